/*
 * Stand-in for the WeChat SDK (a sign-in and billing service that is not rebuilt here): only the
 * members this project calls. See README.md.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelbase.ConstantsAPI;

public final class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		/** The auth code the game's server trades for a token. */
		public String code;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDAUTH;
		}
	}
}
