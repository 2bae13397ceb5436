package com.pridarel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtil {

	private static final String TAG = "ImageUtil";

	/**
	 * The file path the media store holds for the Uri, or null when it has none.
	 */
	public static String getFilePathByContentResolver(Context context, Uri uri) {
		return ImagePackHelper.getRealFilePath(context, uri);
	}

	/**
	 * Turns the photo upright by its EXIF orientation and saves it so, with the orientation then
	 * normal. A photo that is already upright is left as it is.
	 */
	public static void setPictureDegreeZero(String path) {
		try {
			int degree;
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				return;
			}
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp == null) {
				return;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap upright = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			FileOutputStream out = new FileOutputStream(path);
			upright.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			exif.saveAttributes();
		} catch (IOException e) {
			Log.e(TAG, "setPictureDegreeZero " + path, e);
		}
	}

	/**
	 * The bitmap's PNG bytes; the bitmap is recycled when needRecycle is set.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
