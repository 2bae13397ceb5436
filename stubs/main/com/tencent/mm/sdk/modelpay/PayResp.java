/*
 * Stand-in for the WeChat SDK (a sign-in and billing service that is not rebuilt here): only the
 * members this project calls. See README.md.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelbase.ConstantsAPI;

public class PayResp extends BaseResp {
	@Override
	public int getType() {
		return ConstantsAPI.COMMAND_PAY_BY_WX;
	}
}
