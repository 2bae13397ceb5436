package com.prinodor.sdk.down;

public interface DownloadListener {
	/**
	 * 没找到文件
	 */
	public final static int CODE_FILENOTFOUND_EXCEPTION = 101;
	/**
	 * 设置文件大小的异常
	 */
	public final static int CODE_SETLENGTH_EXCEPTION = 102;
	/**
	 * 远程文件长度异常
	 */
	public final static int CODE_FILE_LENGTH_EXCEPTION = 103;
	/**
	 * 下载文件的URL异常
	 */
	public final static int CODE_URL_PARSED_EXCEPTION = 104;
	/**
	 * 文件路径为空
	 */
	public final static int CODE_FILEPATH_NULL_EXCEPTION = 105;
	/**
	 * 文件路径错误
	 */
	public final static int CODE_FILEPATH_ERROR_EXCEPTION = 106;
	/**
	 * 文件开始下载
	 */
	void onDownloadStart();
	/**
	 * 文件下载进度
	 * @param downloadSize
	 */
	void onDownloadProgress(int downloadSize);
	/**
	 * 文件下载完成
	 * @param saveFilePath
	 * @param totalSize
	 */
	void onDownloadFinish(String saveFilePath, int totalSize);
	/**
	 * 文件下载失败
	 * @param code
	 * @param msg
	 */
	void onDownloadFail(int code, String msg);
}
