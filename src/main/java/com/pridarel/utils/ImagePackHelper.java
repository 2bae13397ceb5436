/*
 * Lets Lua script pick an image from the camera or the gallery, optionally crop it to a 240×240
 * square, and get the file path back through a Lua callback. callImagePicker stores the Lua
 * function handle and the edit flag in static fields and launches the request on the UI thread.
 * The host activity must forward its results to handleActivityResult, which may chain a crop
 * request before calling handleImagePackCallback. That callback resolves the URI to a file path on
 * the GL thread, passes the path or "" to Lua, and releases the handle. Camera and crop results go
 * through fixed temporary files in external storage.
 */
package com.pridarel.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class ImagePackHelper {

	/**
	 * These request codes are passed to startActivityForResult and matched in handleActivityResult
	 * to tell camera, gallery and crop results apart.
	 */
	private static final int REQ_CODE_CAMERA = 12;
	private static final int REQ_CODE_DCIM = 13;
	private static final int REQ_CODE_CROP = 14;
	/**
	 * Lua function handle for the pending pick. 0 means none.
	 */
	private static int mListener = 0;
	/**
	 * When set, camera and gallery results go through the crop step before Lua is called.
	 */
	private static boolean mAllowEdit = false;
	public static void addScriptListener(int listener_) 
	{	
		// A listener left by a pick that gave no result is released first.
		if(mListener != 0)
		{
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mListener);
		}
		mListener=listener_;
	}
	public static void callImagePicker(final String type, final int listener_,final boolean allowEdit)
	{		
		// Starting activities must happen on the UI thread. The new listener replaces mListener.
		Cocos2dxHelper.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				addScriptListener(listener_);
				mAllowEdit = allowEdit;
				// Any type other than "camera" opens the gallery.
				if("camera".equals(type))
				{
					openCamera();
				}
				else
				{
					openDCIM();
				}
			}
		});
	}
	private static void handleImagePackCallback(final Uri uri)
	{
		// With no listener set, the result is dropped.
		if(mListener != 0)
		{
			// The handle is copied because the runnable runs later on the GL thread.
			final int tlistener = mListener;
			Cocos2dxHelper.runOnGLThread(new Runnable()
			{        
				@Override
				public void run()
				{
					// A null path from getRealFilePath makes fileIsExists return false, so Lua
					// gets "".
					String fullpath = getRealFilePath(Cocos2dxActivity.getContext(), uri);
					if(!fileIsExists(fullpath))
					{
						fullpath="";
					}
					int state = Cocos2dxLuaJavaBridge.callLuaFunctionWithString(tlistener,fullpath);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(tlistener);
					// Clearing the field stops addScriptListener from releasing the same handle a
					// second time.
					mListener = 0;
					Log.i("ImagePackHelper","call lua state="+state +"  path: " + fullpath);
				}
			});				
		}
	}
	
	private static String getPhotoPath()
	{		
		// A fixed path, so each camera shot overwrites the previous one.
		return Environment.getExternalStorageDirectory().getPath()+File.separator+"temp_avatar.png";
	}
	private static String getCropPhotoPath() 
	{
		return Environment.getExternalStorageDirectory().getPath()+File.separator+"temp_avatar_corp.png";
	}
	
	@SuppressWarnings("deprecation")
	private static long getSDFreeSize()
	{
		File path = Environment.getExternalStorageDirectory();  
		StatFs sf = new StatFs(path.getPath()); 
		long blockSize = sf.getBlockSize(); 
		long freeBlocks = sf.getAvailableBlocks();
		// Bytes are converted to whole MB by integer division. Under 1 MB free gives 0, which
		// blocks the camera.
		return (freeBlocks * blockSize)/1024/1024;
	}
	
	private static void openCamera() {		
		if(getSDFreeSize()<=0)
		{
			ToastUtil.showToast(Cocos2dxActivity.getContext(), "默认存储空间已满！");	
			return;
		}
		
		if(!hasCamera())
		{
			ToastUtil.showToast(Cocos2dxActivity.getContext(), "系统相机不可用！");	
			return ;
		}
		File photoFile = new File(getPhotoPath());
		// The old photo is removed so a leftover file from an earlier shot is not reported as the
		// new one.
		if (photoFile.exists()) 
		{
			photoFile.delete();
		}
		try {
			photoFile.createNewFile();
		} catch (IOException e) {
			ToastUtil.showToast(Cocos2dxActivity.getContext(), "创建临时文件失败！");
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the image to this file URI instead of returning it in the result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		((Activity)Cocos2dxActivity.getContext()).startActivityForResult(intent, REQ_CODE_CAMERA);
	}
    /**
     * A null uri gives null. No scheme or a file scheme gives the URI path. A content URI gives
     * the DATA column of the first row. Any other scheme gives null.
     */
    static String getRealFilePath(final Context context, final Uri uri ) {  
        if ( null == uri ) return null;  
        final String scheme = uri.getScheme();  
        String data = null;  
        if ( scheme == null )  
            data = uri.getPath();  
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {  
            data = uri.getPath();  
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {  
            Cursor cursor = context.getContentResolver().query( uri, new String[] { ImageColumns.DATA }, null, null, null );  
            if ( null != cursor ) {  
                // An empty cursor leaves data null, but the cursor is still closed.
                if ( cursor.moveToFirst() ) {  
                    int index = cursor.getColumnIndex( ImageColumns.DATA );  
                    if ( index > -1 ) {  
                        data = cursor.getString( index );  
                    }  
                }  
                cursor.close();  
            }  
        }  
        return data;  
    } 
	
	private static void openDCIM() {
		// The picked image's content URI comes back in data.getData().
		Intent intent = new Intent(Intent.ACTION_PICK,
				null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		((Activity)Cocos2dxActivity.getContext()).startActivityForResult(intent, REQ_CODE_DCIM);
	}
	private static void startCropActivity(Activity activity, Uri uri) {

		// 启动裁切程序
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// Asks for a 1:1 crop scaled to 240×240. With return-data the bitmap comes back in the
		// "data" extra, which handleActivityResult saves as PNG.
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.PNG.toString());
		activity.startActivityForResult(intent, REQ_CODE_CROP);
	}
	private static boolean fileIsExists(String strFile) 
	{
		try 
		{
			// new File(null) throws NullPointerException, which the catch turns into false.
			File f = new File(strFile);
			if (!f.exists()) 
			{
				return false;
			}

		} 
		catch (Exception e) 
		{
			return false;
		}

		return true;
	}
	
	private static boolean hasCamera()
	{
		PackageManager pckManager = Cocos2dxActivity.getContext().getPackageManager();
	    Intent l_intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    List<ResolveInfo> list =pckManager.queryIntentActivities(l_intent, PackageManager.MATCH_DEFAULT_ONLY);
	    // True when at least one activity handles ACTION_IMAGE_CAPTURE.
	    return list.size()>0;
	}
	
	public static void handleActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		// Any failure here, including a cancelled crop with null data, deletes the crop file, so
		// the callback gives Lua "".
		if (requestCode == REQ_CODE_CROP) {
			// A crop result is always reported through this crop file, whether the source was the
			// camera or the gallery.
			File cropPhotoFile = new File(getCropPhotoPath()); // 保存的临时文件
			Uri photoUri = Uri.fromFile(cropPhotoFile);
			if (!cropPhotoFile.exists()) 
			{
				try 
				{
					cropPhotoFile.createNewFile();
					
				}
				catch (IOException e)
				{
					ToastUtil.showToast(activity, "创建临时文件失败！");
					return;
				}
			}
			try 
			{
				// Null data or a missing bitmap throws here and lands in the catch.
				Bitmap photo = data.getExtras().getParcelable("data"); // 剪裁的图片
				ByteArrayOutputStream slimBlob = new ByteArrayOutputStream(2048);
				// 直接保存成png
				photo.compress(Bitmap.CompressFormat.PNG, 90, slimBlob); 
				FileOutputStream outstream = new FileOutputStream(cropPhotoFile);
				outstream.write(slimBlob.toByteArray());
				outstream.close();
			}
			catch (Exception e) 
			{
				cropPhotoFile.delete();
			}
			// Runs even after a failure; the deleted file then makes the callback send "".
			handleImagePackCallback(photoUri);

		} 
		else if (requestCode == REQ_CODE_CAMERA)
		{
			File photoFile = new File(getPhotoPath());// 保存的临时文件
			Uri photoUri = Uri.fromFile(photoFile);
			if (resultCode == Activity.RESULT_OK)
			{
				if(fileIsExists(photoFile.getPath()))
				{
					ImageUtil.setPictureDegreeZero(photoFile.getPath());
					if (mAllowEdit) {
						startCropActivity(activity, photoUri);
						
					}
					else 
					{
						handleImagePackCallback(photoUri);
					}
				}
				else 
				{
					// The photo file is missing, so the callback sends "".
					handleImagePackCallback(photoUri);
				}

			}
			else
			{
				// The empty file made before launch holds no photo, so Lua gets "".
				photoFile.delete();
				handleImagePackCallback(photoUri);
			}
		} 
		else if (requestCode == REQ_CODE_DCIM)
		{
			// A cancelled gallery pick returns null data. No callback fires then, and the listener
			// stays set until the next pick releases it.
			if(data!=null)
			{
				if (mAllowEdit)
				{
					// The gallery URI goes straight to the crop activity, and its result returns
					// under REQ_CODE_CROP.
					startCropActivity(activity, data.getData());
				}
				else 
				{
					handleImagePackCallback(data.getData());
				}
				
			}
		} 
	}
	
}
