/*
 * Downloads one file in segments. fetchFileInfo must run first: it either reuses the stored size
 * or asks the server, retrying, and then loads or creates segments. startDownload then sizes the
 * temp file and starts a SegmentTask for each unfinished segment. It blocks in monitorProgress,
 * which publishes progress once a second. Each SegmentTask calls back into onStateChanged, which
 * sets the task state when all segments agree or when every started segment has finished. The
 * volatile stopped and quiet flags are shared by these loops, cancel and the callbacks.
 */
package com.inter.firesdklib.download.segment;

import android.text.TextUtils;

import com.inter.firesdklib.download.DownloadPaths;
import com.inter.firesdklib.download.TaskConverter;
import com.inter.firesdklib.util.StatLog;
import com.inter.firesdklib.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Drives one download: resolves the file size, splits the file into segments, runs one SegmentTask
 * per segment and folds their state changes into the task state recorded through manager.
 */
public class DownloadTask implements SegmentTask.SegmentListener {
	DownloaderManager manager;
	DownloadTaskInfo info;
	/**
	 * Volatile so the retry loop and the monitor loop see writes made by cancel or onStateChanged
	 * from other threads.
	 */
	private volatile boolean stopped = false;
	private volatile boolean quiet = false;
	private Object lock = new Object();
	List<DownloadSegment> segments;
	List<SegmentTask> segmentTasks;

	public DownloadTask(DownloadTaskInfo info) {
		this.info = info;
		manager = DownloaderManager.getInstance();
	}

	/**
	 * Returns true once segments are loaded or created. Returns false after any failure or stop,
	 * with the outcome already recorded through manager.
	 */
	public boolean fetchFileInfo() {
		// 如果Filesize > 0, 直接读取或创建分段
		boolean isSupportRange = false;
		// A size above zero means it was resolved before, so no request is made and stored
		// segments are reused. The true result here signals success, not range support.
		if (info.getFileSize() > 0) {
			segments = manager.getSegments(info.getTaskId());
			if (segments == null) {
				createSegments();
			}
			isSupportRange = true;
		} else {
			// 获取文件信息，创建分段
			int errorCode = 0;
			int retryCount = 0;
			// retryCount is raised before each attempt, so up to 501 requests are made, each
			// followed by a 5-second sleep.
			while (retryCount <= 500 && !stopped) {
				retryCount++;
				// Each attempt starts with 5, which stays when a SocketTimeoutException or
				// ConnectTimeoutException is caught.
				errorCode = 5;
				try {
					manager.updateState(info, 2, 1);
					URL uri = new URL(info.getDownloadUrl());
					HttpURLConnection connection = TaskConverter
							.openConnection(uri);
					int resultCode = connection.getResponseCode();
					// Checked after the blocking request returns. A quiet stop writes no state here.
					if (stopped) {
						if (!quiet) {
							manager.updateState(info, 3, 0);
						}
						return isSupportRange;
					}

					if (resultCode == HttpURLConnection.HTTP_NOT_FOUND) {
						errorCode = 11;
						manager.updateState(info, 6, errorCode);
						return isSupportRange;
					} else if (resultCode == HttpURLConnection.HTTP_GONE) {
						errorCode = 15;
						manager.updateState(info, 6, errorCode);
						return isSupportRange;
					} else if (resultCode == HttpURLConnection.HTTP_OK) {
						int totalLength = parseTotalLength(connection);
						if (totalLength <= 0) {
							// 文件大小无效时，收集响应信息，并设置文件错误
							HashMap<String, String> alert = new HashMap<String, String>();
							alert.put("header", connection.getHeaderFields()
									.toString());
							alert.put("302url", connection.getURL().toString());
							alert.put("url", info.getDownloadUrl());

							errorCode = 16;
							manager.updateState(info, 6, errorCode);
							return isSupportRange;
						}
						// 解析url header;
						String acceptRange = connection
								.getHeaderField("Accept-Ranges");

						// Range support stays false unless the header is exactly "bytes".
						// createSegments makes a single segment when getBpSupport is false.
						if (!TextUtils.isEmpty(acceptRange)) {
							isSupportRange = acceptRange.equals("bytes");
						}
						manager.updateFileInfo(info, totalLength, isSupportRange);
						segments = manager.getSegments(info.getTaskId());
						if (segments == null) {
							createSegments();
						}
						// True means segments exist, even when ranges are unsupported.
						return true;
					} else {
						// Any other status leaves code 0 and retries after the sleep.
						errorCode = 0;
					}
				} catch (MalformedURLException e) {
					errorCode = 10;
					manager.updateState(info, 6, errorCode);
					return isSupportRange;
				} catch (SocketException e) {

					// The message is matched exactly. A timed-out receive ends the task with code
					// 1, a reset retries with 17, and any other socket error retries with 18.
					if ("recvfrom failed: ETIMEDOUT (Connection timed out)".equals(
							e.getMessage())) {
						errorCode = 1;
						manager.updateState(info, 6, errorCode);
						return isSupportRange;
					} else if ("recvfrom failed: ECONNRESET (Connection reset by peer)"
							.equals(e.getMessage())) {
						errorCode = 17;
					} else {
						errorCode = 18;
					}
				} catch (UnknownHostException e) {
					errorCode = 1;
					manager.updateState(info, 6, errorCode);
					return isSupportRange;
				} catch (SocketTimeoutException e) {
					// 超时，稍后重试
				} catch (ConnectTimeoutException e) {
					// 超时，稍后重试
				} catch (IOException e) {
					// Other I/O failures retry with code 0. The more specific IOException
					// subclasses must be caught above this one.
					errorCode = 0;
				}
				// The sleep is skipped after a stop so the loop exits at once. An interrupt is
				// swallowed and the loop continues.
				if (!stopped) {
					try {
						TimeUnit.SECONDS.sleep(5);
					} catch (InterruptedException e) {
					}
				}
			}
			// 重试次数用完
			if (retryCount >= 500) {
				manager.updateState(info, 6, errorCode);
			}
			// A stop seen here records state 3 with 1, while a stop seen right after a request
			// returns records it with 0.
			if (stopped && !quiet) {
				manager.updateState(info, 3, 1);
			}
		}
		return isSupportRange;
	}

	public void createSegments() {
		int fileSize = info.getFileSize();
		boolean isRange = info.getBpSupport();
		int threadCount = calcThreadCount(fileSize);

		// Without range support the whole file is one segment.
		threadCount = isRange ? threadCount : 1;

		// Rounds up. For example, 1,000,000 bytes gives 3 segments of 333,334 bytes, and the last
		// one shrinks to 333,332.
		int blockLength = 0;
		if (fileSize % threadCount == 0) {
			blockLength = fileSize / threadCount;
		} else {
			blockLength = fileSize / threadCount + 1;
		}
		List<DownloadSegment> segList = new ArrayList();
		for (int i = 0; i < threadCount; i++) {
			int startLoc = blockLength * i; // 线程开始下载的位置
			int endLoc = (i + 1) * blockLength - 1; // 线程结束下载的位置
			// The last segment absorbs the rounding, so segment lengths always sum to fileSize.
			if (i == (threadCount - 1)) {
				endLoc = fileSize - 1; // 如果是最后一个线程,将剩下的文件全部交给这个线程完成
			}
			int segmentLength = endLoc - startLoc + 1;
			DownloadSegment seg = DownloadSegment.create(info.getTaskId(), i,
					startLoc, segmentLength);
			segList.add(seg);
			StatLog.logInfo("Downloader", info
					.getDisplayName()
					+ "创建分段数据:"
					+ info.getTaskId()
					+ "#"
					+ i
					+ "#"
					+ startLoc
					+ "#" + segmentLength);
		}
		segments = segList;
		// Saved so a later fetchFileInfo with a known size finds these segments through
		// getSegments.
		manager.saveSegments(info.getTaskId(), segList);
	}

	/**
	 * Needs segments from fetchFileInfo. Blocks in monitorProgress until the task is stopped.
	 */
	public void startDownload() {
		if (!StorageUtils.isExternalStorageMounted()) {
			// No mounted storage fails the task with code 3.
			manager.updateState(info, 6, 3);
		} else {
			// 初始化临时文件
			int errorcode = DownloadPaths.ensureFileExists(info);
			if (errorcode != 0) {
				manager.updateState(info, 6, errorcode);
			} else {
				File file = new File(info.getTempPath());
				// Sizes the temp file to the full length so each segment can write at its own
				// offset. A file that already has the right length is kept, which preserves
				// partial data when resuming.
				if (file.length() != info.getFileSize()) {
					RandomAccessFile filew;
					try {
						filew = new RandomAccessFile(file, "rw");
						filew.setLength(info.getFileSize());
						filew.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						manager.updateState(info, 6, 6);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						String errorMsg = e.getMessage();
						// An out-of-space message maps to code 4, and any other I/O error maps to
						// code 8.
						if (errorMsg != null
								&& (errorMsg.contains("ENOSPC") || errorMsg
										.contains("No space"))) {
							manager.updateState(info, 6, 4);
							return;
						} else {
							manager.updateState(info, 6, 8);
							return;
						}
					}
				}
				// 更新列表状态，开启每个线程
				if (segmentTasks == null) {
					segmentTasks = new ArrayList();
				}
				for (DownloadSegment segment : segments) {
					SegmentTask segmentTask = new SegmentTask(info, segment);
					segmentTask.setListener(this);
					segmentTasks.add(segmentTask);

					// A segment written in full (state 4) is not fetched again.
					if (!segmentTask.isCompleted()) {
						segmentTask.start();
					}
				}
				// Every segment was already complete, so state 4 is recorded directly and no
				// monitoring runs.
				if (allInState(4)) {
					StatLog.logError("Downloader",
							"下载100%，又重新开始???????????????");
					manager.updateState(info, 4, 0);
				} else {
					// State 2 is recorded before blocking, and monitorProgress only returns once
					// stopped or quiet is set.
					manager.updateState(info, 2, 0);
					monitorProgress();
				}
			}
		}
	}

	/**
	 * Polls once a second until stopped.
	 */
	public void monitorProgress() {
		while (!stopped && !quiet) {
			try {
				if (stopped) {
					StatLog.logInfo("Downloader",
							info.getDisplayName()
									+ "# startListener()  ============  停止监听");
					break;
				}
				// Persists per-segment progress on each tick.
				manager.updateSegments(segments);
				int downloaded = getDownloadedBytes();
				int oldLength = info.getDownloadSize();
				if (downloaded != oldLength) {
					// Integer division runs before the result widens to double, so a gain of 1500
					// bytes over a tick gives a speed of 1.0.
					double speed = (downloaded - oldLength) / 1024;
					info.addSpeed(speed);
					manager.updateProgress(info, downloaded, speed);
				}
				TimeUnit.MILLISECONDS.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passing true makes the stop quiet, for a caller that records the state itself (a delete).
	 * That suppresses the state writes in onStateChanged and the stop state in fetchFileInfo.
	 */
	public void cancel(boolean quiet) {
		// quiet is written before any segment stops, so state callbacks triggered by stop already
		// see it.
		stopped = true;
		this.quiet = quiet;
		if (segmentTasks != null) {
			for (SegmentTask segmentTask : segmentTasks) {
				if (segmentTask != null) {
					segmentTask.stop();
				}
			}
		}
	}

	/**
	 * False while any segment has started and not finished its run.
	 */
	public boolean allDone() {
		// A segment that was never started, because it was already complete, counts as done.
		for (SegmentTask segmentTask : segmentTasks) {
			if (!segmentTask.isFinished() && segmentTask.isStarted()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Covers every task, including segments that were already complete and were not started.
	 */
	public boolean allInState(int state) {
		for (SegmentTask segmentTask : segmentTasks) {
			if (segmentTask.getState() != state) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the error of the first failed segment in list order, or 0 if none failed.
	 */
	public int getFirstErrorCode() {
		for (SegmentTask segmentTask : segmentTasks) {
			if (segmentTask.isFinished()
					&& segmentTask.getState() == 6) {
				return segmentTask.getErrorDetail();
			}
		}
		return 0;
	}

	// 获得总计下载量
	private int getDownloadedBytes() {
		// Sums the per-segment counts, and gives 0 before segments exist.
		int length = 0;
		if (segments != null) {
			for (DownloadSegment segment : segments) {
				length += segment.getDownloadSize();
			}
		}
		return length;
	}

	public static int parseTotalLength(HttpURLConnection conn) {
		int length = -1;
		try {
			// From a header like "bytes 0-99/1234" the text after the slash gives 1234. A
			// non-numeric total throws, and the exception is swallowed.
			String range = conn.getHeaderField("Content-Range");
			if (!TextUtils.isEmpty(range)) {
				int ix = range.indexOf("/");
				if (ix >= 0) {
					length = Integer.valueOf(range.substring(ix + 1));
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			// Falls back to Content-Length. A missing header or a value beyond int range throws,
			// leaving -1, which fetchFileInfo reports as code 16.
			if (length == -1) {
				length = Integer.valueOf(conn.getHeaderField("Content-Length"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return length;
	}

	public static int calcThreadCount(int totalBytes) {
		int threadCount = 1;

		// Up to 256 KiB uses 1 segment, up to 512 KiB uses 2, and anything larger uses 3.
		if (totalBytes <= 262144) {
			threadCount = 1;
		} else if (totalBytes <= 524288) {
			threadCount = 2;
		} else {
			threadCount = 3;
		}
		return threadCount;
	}

	/**
	 * Ignored after a quiet stop. When every segment shares a state, that state becomes the task
	 * state.
	 */
	public void onStateChanged(int state) {
		if (!quiet) {
			if (allInState(state)) {
				// States 6, 4 and 3 end the task, so setting stopped ends the monitor loop.
				if (state == 6
						|| state == 4
						|| state == 3) {
					stopped = true;
				}
				StatLog.logInfo("Downloader",
						info.getDisplayName() + "# segRunnableStateChange "
								+ "所有线程的状态:" + state);
				// Counts the final bytes into the speed history, since monitorProgress may not
				// have seen them.
				if (state == 4) {
					int downloaded = getDownloadedBytes();
					int oldLength = info.getDownloadSize();
					if (downloaded != oldLength) {
						double speed = (downloaded - oldLength) / 1024;
						info.addSpeed(speed);
					}
				}
				manager.updateSegments(segments);
				manager.updateProgress(info, getDownloadedBytes(), 0);
				int errorcode = 0;
				if (state == 6) {
					errorcode = getFirstErrorCode();
				}
				manager.updateState(info, state, errorcode);
			} else {
				// States differ, but no started segment is still running. With no segment error
				// this is recorded as a stop, otherwise as failure with the first error.
				if (allDone()) {
					stopped = true;
					int errorcode = getFirstErrorCode();
					if (errorcode == 0) {
						manager.updateState(info, 3, 0);
						StatLog.logInfo("Downloader", info
								.getDisplayName()
								+ "# 所有线程已经跑完，没有发生错误，正常取消");
					} else {
						manager.updateState(info, 6, errorcode);
						StatLog.logInfo("Downloader", info
								.getDisplayName()
								+ "# 所有线程已经跑完，其中某条线程错误码:" + errorcode);
					}
				} else {
					StatLog.logInfo("Downloader", info
							.getDisplayName()
							+ "# 还有线程没有跑完");
				}
			}
		}
	}

	/**
	 * Only the state is forwarded, because the decision always looks at every segment.
	 */
	@Override
	public void onStateChanged(SegmentTask segmentTask) {
		onStateChanged(segmentTask.getState());
	}
}
