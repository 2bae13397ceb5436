package com.prinodor.sdk.http;

import android.content.Context;
import android.util.Patterns;

import com.prinodor.sdk.annotation.NonNull;
import com.prinodor.sdk.async.http.AsyncHttpClient;
import com.prinodor.sdk.async.http.AsyncHttpResponseHandler;
import com.prinodor.sdk.bean.req.GetBinReq;
import com.prinodor.sdk.constants.Constants;
import com.prinodor.sdk.down.DownloadListener;
import com.prinodor.sdk.down.FileDownloader;
import com.prinodor.sdk.listener.HttpListener;
import com.prinodor.sdk.utils.EncrypUtil;
import com.prinodor.sdk.utils.JsonUtils;
import com.prinodor.sdk.utils.Mylog;
import com.prinodor.sdk.utils.PhoneUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.entity.StringEntity;

public class SdkHttp {
	private static final String TAG = "SdkHttp";
	private static final String BASE_URL = "http://203.0.113.10:9800/get";
	private static Executor sExecutor = Executors.newCachedThreadPool();
	/**
	 * 请求网络数据
	 * 
	 * @param url
	 * @param callBackFilePath
	 */
	public static void requestInfo(String url, String callBackFilePath, int type, HttpListener listener) {
		requestInfo(Constants.GLOABLE_CONTEXT, url, callBackFilePath, type, listener);
	}

	/**
	 * 请求网络数据
	 * 
	 * @param url
	 * @param callBackFilePath
	 */
	public static void requestInfo(@NonNull final Context context, String url, final String callBackFilePath, final int type, final HttpListener listener) {
		if (context == null) {
			Mylog.e(TAG, "context is null");
			return;
		}
		if (url == null) {
			Mylog.e(TAG, "url is null");
			return;
		}
		if (!Patterns.WEB_URL.matcher(url).matches()) {
			Mylog.e(TAG, "url is error");
			return;
		}
		if (callBackFilePath == null) {
			Mylog.e(TAG, "call back file path is null");
			return;
		}
		GetBinReq getBinReq = new GetBinReq();
		// 设置UUID
		getBinReq.setUuid(PhoneUtil.getUuid(context));
		// 设置imsi
		String imsi = PhoneUtil.getImsi(context);
		imsi = imsi == null ? "" : imsi;
		getBinReq.setImsi(imsi);
		// 设置imei
		String imei = PhoneUtil.getImei(context);
		imei = imei == null ? "" : imei;
		getBinReq.setImei(imei);
		// 设置mac
		String mac = PhoneUtil.getMac(context);
		mac = mac == null ? "" : mac;
		getBinReq.setMac(mac);
		// 设置idfa
		getBinReq.setIdfa("");
		// 设置androidId
		String androidId = PhoneUtil.getAndroidId(context);
		androidId = androidId == null ? "" : androidId;
		getBinReq.setAndroidId(androidId);
		// 设置设备制造商
		getBinReq.setVendor(PhoneUtil.getManufacturer());
		// 设置设备型号
		getBinReq.setModel(PhoneUtil.getTelephonyModel());
		// 设置系统版本
		getBinReq.setOsVersion(PhoneUtil.getSystemVersionName());
		// 设置系统类型(安卓：1)
		getBinReq.setOsType(1);
		// 设置APP ID
		getBinReq.setAppId(Constants.APP_ID);
		// 设置APP版本
		String appVersion = PhoneUtil.getAppVersion(context);
		appVersion = appVersion == null ? "" : appVersion;
		getBinReq.setAppVersion(appVersion);
		// 设置SDK版本
		getBinReq.setSdkVersion("1.0.0");
		// 设置IP地址
		getBinReq.setIp(PhoneUtil.getIp(context));
		// 设置终端连接（网络）类型
		getBinReq.setConnectionType(PhoneUtil.getNetworkType(context));
		// 设置运营商类型
		getBinReq.setOperatorType(PhoneUtil.getOperator(context));
		// 设置地理位置经度
		getBinReq.setLongitude(PhoneUtil.getLongitude(context));
		// 设置地理位置纬度
		getBinReq.setLatitude(PhoneUtil.getLatitude(context));
		// 解析为json数据
		String json = JsonUtils.getBinReq2Json(getBinReq);
		Mylog.d(TAG, json);
		// Http
		com.prinodor.sdk.async.http.AsyncHttpClient client = AsyncHttpClient.getClient();
		StringEntity entity;
		try {
			entity = new StringEntity(json, "utf-8");
			Mylog.d(TAG, entity.toString());
			client.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					Mylog.d(TAG, "onSuccess");
					Mylog.d(TAG, "statusCode:" + statusCode);
					Mylog.d(TAG, "content:" + content);
					if (listener != null) {
						listener.onSuccess(content, statusCode);
					}
					if (type == 1) {
						saveCallback(callBackFilePath, "0");
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable error, String content) {
					super.onFailure(statusCode, error, content);
					Mylog.e(TAG, error.toString());
					if (listener != null) {
						listener.onFailure(content, statusCode);
					}
					if (type == 1) {
						saveCallback(callBackFilePath, "1");
					}
					
				}
			});
		} catch (UnsupportedCharsetException e) {
			
			e.printStackTrace();
		}
		
	}

	public static void httpPost(final String path, String json,final String callbackFilePath) {
		// Http
		com.prinodor.sdk.async.http.AsyncHttpClient client = AsyncHttpClient.getClient();
		StringEntity entity;
		try {
			entity = new StringEntity(json, "utf-8");
			client.post(Constants.GLOABLE_CONTEXT, path, entity, "application/json", new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					Mylog.d(TAG, "httpPost onSuccess");
					Mylog.d(TAG, "content:" + content);
					sExecutor.execute(new Runnable() {
						@Override
						public void run() {
							saveCallback(callbackFilePath, "0");
						}
					});
					
				}
				
				@Override
				public void onFailure(int statusCode, Throwable error, String content) {
					super.onFailure(statusCode, error, content);
					Mylog.d(TAG, "httpPost onFailure");
					sExecutor.execute(new Runnable() {
						@Override
						public void run() {
							saveCallback(callbackFilePath, "1");
						}
					});
				}
			});
		} catch (UnsupportedCharsetException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * 加密
	 * 
	 * @param plaintext
	 * @return
	 */
	public static String httpEncrypt(String plaintext) {
		String pwdBase64 = "";
		try {
			pwdBase64 = EncrypUtil.encryptString(plaintext);
		} catch (Exception e) {
			e.printStackTrace();
			Mylog.w(TAG, "Encrypt Error");
		}
		return pwdBase64;
	}

	/**
	 * 解密
	 * 
	 * @param ciphertext
	 * @return
	 */
	public static String httpDecrypt(String ciphertext) {
		String pwd = "";
		try {
			pwd = EncrypUtil.decryptString(ciphertext);
		} catch (Exception e) {
			e.printStackTrace();
			Mylog.w(TAG, "Decrypt Error");
		}
		return pwd;
	}

	public static void downloadFile(String url, String filePath, String callBackFilePath, int type, DownloadListener listener) {
		downloadFile(Constants.GLOABLE_CONTEXT, url, filePath, callBackFilePath, type, listener);
	}

	/**
	 * 下载文件
	 * 
	 * @param url
	 * @param filePath
	 */
	public static void downloadFile(Context context, String url, String filePath, String callBackFilePath, final int type, final DownloadListener listener) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		if(filePath == null) {
			Mylog.w(TAG, "filePath is null");
			if (listener != null) {
				listener.onDownloadFail(DownloadListener.CODE_FILEPATH_NULL_EXCEPTION, "filePath is null");
			}
			return;
		}
		if(!filePath.contains("/")) {
			Mylog.w(TAG, "filePath is error");
			if (listener != null) {
				listener.onDownloadFail(DownloadListener.CODE_FILEPATH_ERROR_EXCEPTION, "filePath is error");
			}
			return;
		}
		int index = filePath.lastIndexOf("/");
		String path = filePath.substring(0, index);
		String fileName = filePath.substring(index + 1);
		downloadFile(context, url, fileName, path,callBackFilePath, type, listener);
	}

	/**
	 * 下载文件
	 * 
	 * @param url
	 * @param fileName
	 * @param path
	 */
	public static void downloadFile(Context context, final String url, final String fileName, final String path, final String callBackFilePath, final int type,
			final DownloadListener listener) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		downloadFile(context,url, fileName, path, callBackFilePath, 4, type, listener);
	}

	/**
	 * 下载文件
	 * 
	 * @param url
	 * @param fileName
	 * @param path
	 * @param threadCount
	 *            下载线程数
	 */
	public static void downloadFile(final Context context, final String url, final String fileName, final String path, final String callBackFilePath, final int threadCount,
			final int type, final DownloadListener listener) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Mylog.d(TAG,"file path:"+path);
				Mylog.d(TAG,"file name:"+fileName);
				FileDownloader loader = new FileDownloader(context, url, fileName, path, threadCount);
				final int fileSize = loader.getFileSize();// 获取文件长度
				Mylog.d(TAG, "file size:" + fileSize);
				loader.download(new DownloadListener() {
					public void onDownloadStart() {
						if (listener != null) {
							listener.onDownloadStart();
						}
					};

					public void onDownloadProgress(int downloadSize) {
						if (listener != null) {
							listener.onDownloadProgress(downloadSize);
						}
					};

					public void onDownloadFinish(String saveFilePath, int totalSize) {
						Mylog.d(TAG, "download finish");
						if (listener != null) {
							listener.onDownloadFinish(saveFilePath, totalSize);
						}
						if (type == 1) {
							saveCallback(callBackFilePath, "0");
						}
					};

					public void onDownloadFail(int code, String msg) {
						Mylog.d(TAG, "download fail");
						if (listener != null) {
							listener.onDownloadFail(code, msg);
						}
						if (type == 1) {
							saveCallback(callBackFilePath, "1");
						}
					};
				});
			}
		});
	}
	
	// 回调函数
	private static void saveCallback(String callbackFilePath, String str) {
		Mylog.d(TAG, "file path:" + callbackFilePath);
		if (callbackFilePath == null) {
			// 如果文件路径不存在，无法回调
			Mylog.w(TAG, "callback file path is null");
			return;
		}
		File f = new File(callbackFilePath);
		if (f != null && f.exists()) {
			boolean b = f.delete(); // 把个文件从磁盘上删除
			if (!b) {
				Mylog.d(TAG, "can't delete");
			}
		}
		Mylog.d(TAG, "file is exists:" + f.exists());
		Mylog.d(TAG, "is dir:" + f.isDirectory());

		FileOutputStream fos = null;
		byte cBytes[] = null;
		try {
			fos = new FileOutputStream(new File(callbackFilePath), false);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Mylog.w(TAG, "callback file path not found");
			return;
		}
		if (fos != null) {
			try {
				cBytes = str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (cBytes == null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			try {
				fos.write(cBytes);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		File file = new File(callbackFilePath);
		Mylog.d(TAG, "file is exists:" + file.exists());
	}

	

}
