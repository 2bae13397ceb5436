/*
 * Stand-in for the WeChat SDK (a sign-in and billing service that is not rebuilt here): only the
 * members this project calls. See README.md.
 */
package com.tencent.mm.sdk.modelbase;

public interface ConstantsAPI {
	int COMMAND_SENDAUTH = 1;
	int COMMAND_SENDMESSAGE_TO_WX = 2;
	int COMMAND_PAY_BY_WX = 5;
}
