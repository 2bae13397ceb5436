/*
 * Stand-in for the WeChat SDK (a sign-in and billing service that is not rebuilt here): only the
 * members this project calls. See README.md.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;
	public String imagePath;
	public String imageUrl;

	public WXImageObject() {
	}

	/** Keeps the bitmap's PNG bytes, so the caller may recycle it. */
	public WXImageObject(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		imageData = out.toByteArray();
	}

	public void setImagePath(String path) {
		imagePath = path;
	}
}
