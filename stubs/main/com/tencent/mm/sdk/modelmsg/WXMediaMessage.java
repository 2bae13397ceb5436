/*
 * Stand-in for the WeChat SDK (a sign-in and billing service that is not rebuilt here): only the
 * members this project calls. See README.md.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** What a message carries: a web page or an image. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
