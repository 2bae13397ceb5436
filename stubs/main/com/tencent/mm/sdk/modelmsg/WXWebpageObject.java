/*
 * Stand-in for the WeChat SDK (a sign-in and billing service that is not rebuilt here): only the
 * members this project calls. See README.md.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
