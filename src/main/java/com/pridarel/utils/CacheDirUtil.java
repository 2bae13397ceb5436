package com.pridarel.utils;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 外部存储目录
 */
public class CacheDirUtil {

	/**
	 * The app's own directory on external storage, or "" when there is none.
	 */
	public static String getExternalDirectory() {
		File dir = Cocos2dxActivity.getContext().getExternalFilesDir(null);
		return dir == null ? "" : dir.getAbsolutePath();
	}
}
