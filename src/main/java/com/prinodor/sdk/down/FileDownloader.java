/*
 * Downloads one URL into a file in parallel. download first asks the server for the length and
 * sizes the file to it. It then splits the file into equal blocks, one thread per block, and each
 * thread requests its block with an HTTP Range header and writes it at its offset. The calling
 * thread waits for all threads, then reports the first failure, a byte-count mismatch, or the
 * finished path to the DownloadListener.
 */
package com.prinodor.sdk.down;

import android.content.Context;

import com.prinodor.sdk.utils.Mylog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads one file into path/fileName with several threads, each fetching its own byte range
 * (HTTP Range) and writing it in place.
 */
public class FileDownloader {

	private static final String TAG = "FileDownloader";
	private static final int TIMEOUT = 15000;

	private final String mUrl;
	private final File mSaveFile;
	private final int mThreadCount;
	private final AtomicInteger mDownloaded = new AtomicInteger();
	/**
	 * -1 until the length is known; a non-zero mFailCode marks a failed lookup, and both are kept,
	 * so later calls return without asking the server again.
	 */
	private int mFileSize = -1;
	private int mFailCode = 0;
	private String mFailMsg = null;

	public FileDownloader(Context context, String url, String fileName, String path, int threadCount) {
		mUrl = url;
		mSaveFile = new File(path, fileName);
		mThreadCount = Math.max(1, threadCount);
	}

	private void fail(int code, String msg) {
		mFailCode = code;
		mFailMsg = msg;
		Mylog.w(TAG, code + " " + msg);
	}

	/**
	 * Asks the server for the file's length: -1 when it gives none that can be used.
	 */
	public int getFileSize() {
		if (mFileSize >= 0 || mFailCode != 0) {
			return mFileSize;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			int length = conn.getContentLength();
			conn.disconnect();
			// A 404 gets its own code; any status other than 200, or a missing or zero length,
			// counts as a length failure.
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				fail(DownloadListener.CODE_FILENOTFOUND_EXCEPTION, "not found: " + mUrl);
			} else if (code != HttpURLConnection.HTTP_OK || length <= 0) {
				fail(DownloadListener.CODE_FILE_LENGTH_EXCEPTION, "http " + code + ", length " + length);
			} else {
				mFileSize = length;
			}
		} catch (MalformedURLException e) {
			fail(DownloadListener.CODE_URL_PARSED_EXCEPTION, e.toString());
		} catch (IOException e) {
			fail(DownloadListener.CODE_FILE_LENGTH_EXCEPTION, e.toString());
		}
		return mFileSize;
	}

	/**
	 * Runs the download on the calling thread and reports to the listener: start, progress (bytes
	 * so far), then finish or fail.
	 */
	public void download(final DownloadListener listener) {
		getFileSize();
		if (mFailCode != 0) {
			listener.onDownloadFail(mFailCode, mFailMsg);
			return;
		}
		try {
			RandomAccessFile out = new RandomAccessFile(mSaveFile, "rw");
			try {
				// Sizing the file first lets each thread seek to its offset and write its block in
				// any order.
				out.setLength(mFileSize);
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			listener.onDownloadFail(DownloadListener.CODE_FILENOTFOUND_EXCEPTION, e.toString());
			return;
		} catch (IOException e) {
			listener.onDownloadFail(DownloadListener.CODE_SETLENGTH_EXCEPTION, e.toString());
			return;
		}
		listener.onDownloadStart();

		final IOException[] errors = new IOException[mThreadCount];
		Thread[] threads = new Thread[mThreadCount];
		// Ceiling division makes the blocks cover the whole file: 10 bytes over 3 threads gives
		// blocks of 4, that is 0-3, 4-7 and 8-9.
		int block = (mFileSize + mThreadCount - 1) / mThreadCount;
		for (int i = 0; i < mThreadCount; i++) {
			final int index = i;
			final int start = i * block;
			final int end = Math.min(start + block, mFileSize) - 1;
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// With more threads than bytes a block can be empty: 2 bytes over 3
						// threads gives the last thread start 2 and end 1, so it does nothing.
						if (start <= end) {
							fetchRange(start, end, listener);
						}
					} catch (IOException e) {
						errors[index] = e;
					}
				}
			}, TAG + "-" + i);
			threads[i].start();
		}
		for (Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		for (IOException e : errors) {
			if (e != null) {
				listener.onDownloadFail(e instanceof FileNotFoundException ? DownloadListener.CODE_FILENOTFOUND_EXCEPTION
						: DownloadListener.CODE_FILE_LENGTH_EXCEPTION, e.toString());
				return;
			}
		}
		if (mDownloaded.get() != mFileSize) {
			listener.onDownloadFail(DownloadListener.CODE_FILE_LENGTH_EXCEPTION, "got " + mDownloaded.get() + " of " + mFileSize);
			return;
		}
		listener.onDownloadFinish(mSaveFile.getAbsolutePath(), mFileSize);
	}

	private void fetchRange(int start, int end, DownloadListener listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		int code = conn.getResponseCode();
		// A plain 200 is accepted only when the range asked for is the whole file, as with one
		// thread; otherwise a server that ignores Range would send bytes from offset 0 into this
		// block's place.
		boolean whole = code == HttpURLConnection.HTTP_OK && start == 0 && end == mFileSize - 1;
		if (code != HttpURLConnection.HTTP_PARTIAL && !whole) {
			conn.disconnect();
			throw new IOException("range " + start + "-" + end + " not served: http " + code);
		}
		InputStream in = conn.getInputStream();
		RandomAccessFile out = new RandomAccessFile(mSaveFile, "rw");
		try {
			out.seek(start);
			byte[] buf = new byte[8192];
			int left = end - start + 1;
			// left caps the reads at the block's size, so extra bytes from the server never spill
			// into the next block.
			for (int n; left > 0 && (n = in.read(buf, 0, Math.min(buf.length, left))) != -1;) {
				out.write(buf, 0, n);
				left -= n;
				int total = mDownloaded.addAndGet(n);
				// Locking on the listener keeps progress calls from several threads from
				// overlapping, though the totals can still arrive out of order.
				synchronized (listener) {
					listener.onDownloadProgress(total);
				}
			}
		} finally {
			out.close();
			in.close();
			conn.disconnect();
		}
	}
}
