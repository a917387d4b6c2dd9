/*
 * Downloads one byte range of a file over HTTP on a pool thread and hands the bytes to the shared
 * WriteManager for writing. The constructor works out the remaining range from the segment's saved
 * progress and wraps download() in a FutureTask that start() submits and stop() cancels.
 * download() retries in a loop: it sends a Range request, fills pooled buffers from the response
 * and queues each full or final buffer, sleeping five seconds between failed attempts, for at most
 * 500 attempts. readBytes counts bytes queued and steers the next Range request, while
 * downloadedBytes counts bytes reported through addDownloadedBytes and moves the task to state 4
 * once it reaches totalBytes. State changes after construction go through updateState, which
 * copies the state into the segment and notifies the listener.
 */
package com.inter.firesdklib.download.segment;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.download.TaskConverter;
import com.inter.firesdklib.util.ByteArrayPool;
import com.inter.firesdklib.util.NetworkUtils;
import com.inter.firesdklib.util.StatLog;
import com.inter.firesdklib.util.ThreadPools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.ConnectTimeoutException;

public class SegmentTask {

    private SegmentListener listener;
    private DownloadSegment segment;
    private DownloadTaskInfo downloadTask;
    /**
     * Inclusive file positions of the part still to fetch; startOffset stays fixed while readBytes
     * tracks progress past it.
     */
    private int startOffset;
    private int endOffset;
    /**
     * Bytes this task must fetch; it stays 0 when the segment was already complete at
     * construction.
     */
    private int totalBytes;
    private int readBytes;
    private int downloadedBytes;
    /**
     * SEGMENT当前状态
     */
    private volatile int state = 0;
    /**
     * Set by cancelTask before the future is cancelled, so the read loop and retry loop see it
     * even when no interrupt reaches them.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set as the callable begins, so done() can tell a cancel before running from a cancel
     * mid-download.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean finished = new AtomicBoolean();
    private FutureTask<Void> future = null;
    /**
     * Counts attempts on this object and is not reset inside download().
     */
    int retryCount = 0;
    int errorDetail = 0;
    /**
     * 接收下载读到的数据块并负责写出的管理类
     */
    private WriteManager writeManager = WriteManager.getInstance();

    public void setListener(SegmentListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is still null here, so the setState(4) below notifies nobody; it only marks the
     * segment as complete.
     */
    public SegmentTask(final DownloadTaskInfo downloadTask, DownloadSegment segment) {
        this.downloadTask = downloadTask;
        this.segment = segment;
        int downloaded = segment.getDownloadSize();
        // The segment's download size is the count of bytes already written, since
        // addDownloadedBytes adds to it, so the range resumes after them. For example, start pos
        // 1000, length 500 and download size 200 give the range 1200 to 1499 and totalBytes 300.
        startOffset = segment.getStartPos() + downloaded;
        endOffset = segment.getStartPos() + segment.getLength() - 1;
        if(downloaded < segment.getLength()) {
            totalBytes = endOffset - startOffset + 1;
        } else if(downloaded == segment.getLength()) {
            setState(4);
        } else if(downloaded > segment.getLength()) {
            // A download size larger than the segment cannot be resumed, so progress is discarded
            // and the whole segment is fetched again: start pos 1000 and length 500 give the range
            // 1000 to 1499 and totalBytes 500.
            segment.setDownloadSize(0);
            startOffset = segment.getStartPos();
            endOffset = segment.getStartPos() + segment.getLength() - 1;
            totalBytes = endOffset - startOffset + 1;
        }
        // Reads back the segment's state, which for a complete segment is the 4 just stored by
        // setState.
        state = segment.getState();
        future = new FutureTask<Void>(new Callable() {
            @Override
            public Object call() throws Exception {
                return downloadInBackground();
            }

            public Void downloadInBackground() throws Exception {
                started.set(true);
                // Lowers the pool thread's priority on Android for the length of the download.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                SegmentTask.this.download();
                return null;
            }
        }) {
            @Override
            protected void done() {
                finished.set(true);
                StatLog.logInfo("Downloader", downloadTask.getDisplayName() + " segid:" + segment.getIndex() + " 线程跑完了");
                if(!started.get()) {
                    SegmentTask.this.setState(3);
                    StatLog.logInfo("Downloader", downloadTask.getDisplayName() + " segid:" + segment.getIndex() + " 未开始就取消");
                } else if(SegmentTask.this.isCancelled()) {
                    SegmentTask.this.setState(3);
                    StatLog.logInfo("Downloader", downloadTask.getDisplayName() + " segid:" + segment.getIndex() + " 中途下载取消");
                } else {
                    StatLog.logInfo("Downloader", downloadTask.getDisplayName() + " segid:" + segment.getIndex() + " 正常跑完了？？？");
                }
            }
        };
    }

    /**
     * Ownership of data passes to the block; callers drop their reference right after so the
     * finally block in download() does not return the same buffer to the pool.
     */
    private void enqueueWrite(byte[] data, int offset, int length) throws InterruptedException {
        WriteManager.WriteBlock block = this.writeManager.getBlockPool().acquire();
        if (block == null) {
            block = new WriteManager.WriteBlock();
        }
        block.data = data;
        block.offset = offset;
        block.length = length;
        block.task = this;
        if(!isCancelled()) {
            this.writeManager.enqueue(block);
        } else {
            StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "#" + segment.getIndex() + "if downloadTaskSegRunnable isSegCancelled is true,then not add WriteBlock.");
        }
        // readBytes grows whether or not the block was queued.
        addReadBytes(length);
    }

    public void addReadBytes(int readBytes) {
        this.readBytes += readBytes;
        StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "#" + segment.getIndex() + "#已读数据:" + this.readBytes);
    }

    /**
     * Updates both the per-task count and the segment's stored download size, which the
     * constructor uses to resume. For example, totalBytes 300 and writes of 256 then 44 bring
     * downloadedBytes to exactly 300 and set state 4.
     */
    public void addDownloadedBytes(int writeBytes) {
        this.downloadedBytes += writeBytes;
        int downloaded = segment.getDownloadSize();
        downloaded += writeBytes;
        segment.setDownloadSize(downloaded);
        StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "#" + segment.getIndex() + "#已下载数据:" + this.downloadedBytes + "#需要下载数据:" + this.totalBytes);
        if (this.downloadedBytes == this.totalBytes) {
            StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "segid:" + segment.getIndex() + "#STATE_VALIDATE");
            setState(4);
        }
    }

    public String getTempPath() {
        return downloadTask.getTempPath();
    }

    /**
     * A FutureTask runs its callable at most once, so a second start() does not download again.
     */
    public void start() {
        ThreadPools.THREAD_POOL_EXECUTOR.submit(future);
    }

    public void setState(int state) {
        updateState(state, 0);
    }

    /**
     * Runs the listener synchronously on the caller's thread.
     */
    public void updateState(int state, int error) {
        this.state = state;
        this.errorDetail = error;
        // The state is also stored in the segment, and the constructor reads it back from there,
        // so the segment carries the task state into any new SegmentTask built from it.
        segment.setState(state);
        if(listener != null) {
            listener.onStateChanged(this);
        }
    }

    public int getState() {
        return state;
    }

    public int getErrorDetail() {
        return errorDetail;
    }

    public boolean isCompleted() {
        return state == 4;
    }

    /**
     * Returns false when the future has already completed or been cancelled.
     */
    boolean cancelTask(boolean mayInterruptIfRunning) {
        this.cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public boolean isFinished() {
        return finished.get();
    }

    public boolean isStarted() {
        return started.get();
    }

    /**
     * Passing true interrupts a running download, which ends a blocking sleep or write enqueue.
     */
    public void stop() {
        boolean result = cancelTask(true);
        StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "segid:" + segment.getIndex() + " stop:" + result);
    }

    /**
     * Runs on the pool thread; the connection, stream and buffer are declared outside the try so
     * the finally block can release whatever the current attempt still holds.
     */
    public void download() {
        HttpURLConnection conn = null;
        byte[] buffer = null;
        InputStream is = null;

        // Holds the last attempt's error code, reported if the attempts run out.
        int errorType = 0;
        while (true) {
            // 最多尝试500次
            if(retryCount < 500 && !isCancelled()) {
                ++retryCount;
                buffer = null;
                is = null;
                conn = null;
                errorType = 0;
                try {
                    // A fresh URL and connection are made on every attempt.
                    conn = TaskConverter.openConnection(new URL(this.downloadTask.getDownloadUrl()));
                    int responseCode;
                    // The request resumes after the bytes already handed to WriteManager, so blocks
                    // still queued when an attempt fails are neither requested nor counted twice.
                    // For example, startOffset 0, endOffset 99999 and 32768 bytes queued send
                    // "bytes=32768-99999".
                    int offset = startOffset + this.readBytes;
                    assert conn != null;
                    conn.setRequestProperty("Range", "bytes=" + offset + "-" + endOffset);
                    responseCode = conn.getResponseCode();
                    StatLog.logInfo("Downloader", downloadTask.getDisplayName() + " segid:" + segment.getIndex() + " responseCode:" + responseCode + " startOffset:" + startOffset + " - " + endOffset);
                    // 416, 404 and 410 end the task with state 6 and no retry, as does a 200 that
                    // can't serve the range. Any other code besides 200 and 206 falls through to the
                    // sleep and is retried.
                    if(responseCode == 416) {
                        errorType = 12;
                        updateState(6, errorType);
                        break;
                    }

                    if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        errorType = 11;
                        updateState(6, errorType);
                        break;
                    }

                    if(responseCode == HttpURLConnection.HTTP_GONE) {
                        errorType = 15;
                        updateState(6, errorType);
                        break;
                    }

                    // A 200 answer ignored the Range header and sends the file from its first byte,
                    // which only a range running to the end of the file can be read from.
                    if(responseCode == HttpURLConnection.HTTP_OK && endOffset != downloadTask.getFileSize() - 1) {
                        errorType = 12;
                        updateState(6, errorType);
                        break;
                    }

                    if(responseCode != HttpURLConnection.HTTP_PARTIAL && responseCode != HttpURLConnection.HTTP_OK) {
                        // 其他响应码，等待后重试
                    } else {
                        // A cancel seen here ends the loop via the outer break without reading the
                        // body.
                        if(!isCancelled()) {
                            setState(2);
                            StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "#" + segment.getIndex() + "# Start downloading!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            is = conn.getInputStream();
                            // A 200 body starts at file byte 0, so offset bytes are skipped to
                            // reach the resume point; for example offset 32768 skips 32768 bytes.
                            // skip may return fewer than asked, hence the loop, and a zero or
                            // negative result raises an IOException that is retried.
                            for (long skip = responseCode == HttpURLConnection.HTTP_OK ? offset : 0; skip > 0; ) {
                                long skipped = is.skip(skip);
                                if (skipped <= 0) {
                                    throw new IOException("stream ended before offset " + offset);
                                }
                                skip -= skipped;
                            }

                            // 32 KB is the default and is kept for 4G, wifi and any unrecognised
                            // type; 3G uses 16 KB and 2G 8 KB.
                            int bufferSize = 32 * 1024;
                            ByteArrayPool pool = this.writeManager.getBufferPool();
                            String netType = NetworkUtils.getNetworkTypeName(SdkState.appContext);
                            if(netType.equals("4G") || netType.equals("wifi")) {
                                bufferSize = 32 * 1024;
                            } else if(netType.equals("3G")) {
                                bufferSize = 16 * 1024;
                            } else if(netType.equals("2G")) {
                                bufferSize = 8 * 1024;
                            }
                            buffer = pool.getBuffer(bufferSize);
                            int bytesCopied = 0;
                            // A buffer is queued only when full or at end of stream, because read
                            // may return fewer bytes than asked. For example, with 8192-byte
                            // buffers, reads of 5000 and 3192 fill it and queue 8192 bytes at
                            // offset, which then advances by 8192.
                            do {
                                // After a full buffer is queued, bytesCopied still equals
                                // bufferSize, which triggers taking a new buffer here.
                                if(bytesCopied == bufferSize) {
                                    buffer = pool.getBuffer(bufferSize);
                                    bytesCopied = 0;
                                }
                                int len = is.read(buffer, bytesCopied, bufferSize - bytesCopied);
                                if(len != -1) {
                                    bytesCopied += len;
                                    if(bytesCopied == bufferSize) {
                                        this.enqueueWrite(buffer, offset, bytesCopied);
                                        buffer = null;
                                        offset += bufferSize;
                                    }
                                } else {
                                    if(bytesCopied > 0) {
                                        this.enqueueWrite(buffer, offset, bytesCopied);
                                        buffer = null;
                                        offset += bytesCopied;
                                    } else {
                                        // An empty final buffer was never handed off, so it goes
                                        // straight back to the pool.
                                        pool.returnBuffer(buffer);
                                        buffer = null;
                                    }
                                }
                                if (len == -1) {
                                    break;
                                }
                            } while (!isCancelled());
                            if(isCancelled()) {
                                StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "#" + segment.getIndex() + "# cancel!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! haveReadSize:" + this.readBytes);
                            } else {
                                StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "#" + segment.getIndex() + "# normal!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! haveReadSize:" + this.readBytes);
                            }
                            // Once the body is read to its end or a cancel stops reading, the
                            // attempt loop ends without sleeping.
                            break;
                        }
                        break;
                    }
                } catch (MalformedURLException exception) {
                    // A bad URL will not improve on retry, so it ends the task with state 6 and
                    // code 10.
                    exception.printStackTrace();
                    errorType = 10;
                    updateState(6, 10);
                    break;
                } catch (UnknownHostException exception) {
                    exception.printStackTrace();
                    updateState(6, 1);
                    errorType = 1;
                    break;
                } catch (SocketTimeoutException timeoutException) {
                    timeoutException.printStackTrace();
                    errorType = 5;
                } catch (ConnectTimeoutException connectTimeoutException){
                    connectTimeoutException.printStackTrace();
                    errorType = 5;
                } catch (SocketException socketException) {
                    socketException.printStackTrace();
                    // Only this exact message is treated as final; a reset by peer records 17 and
                    // any other socket error 18, and both are retried.
                    if("recvfrom failed: ETIMEDOUT (Connection timed out)".equals(socketException.getMessage())) {
                        updateState(6, 1);
                        errorType = 1;
                        break;
                    } else if("recvfrom failed: ECONNRESET (Connection reset by peer)".equals(socketException.getMessage())) {
                        errorType = 17;
                    } else {
                        errorType = 18;
                    }
                } catch (IOException exception) {
                    // Other I/O errors, including a stream that ends while skipping, keep
                    // errorType 0 and are retried.
                    exception.printStackTrace();
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                    updateState(3, 0);
                    break;
                } finally {
                    // buffer is non-null only when the current attempt still owns it, i.e. it was
                    // not handed to a WriteBlock.
                    if (buffer != null) {
                        writeManager.getBufferPool().returnBuffer(buffer);
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
                try {
                    // Reached only by attempts that did not break; an interrupt here is swallowed
                    // and the loop condition then sees the cancel flag that stop() sets first.
                    TimeUnit.SECONDS.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        // A cancel overrides any state set inside the loop, including state 6.
        if (isCancelled()) {
            setState(3);
            StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "#" + segment.getIndex() + "#再判断一次是否已经取消了！！！！！！！！！");
        } else if (retryCount >= 500) {
            StatLog.logInfo("Downloader", downloadTask.getDisplayName() + "#" + segment.getIndex() + "# repeat connect times errorCode:" + errorType);
            updateState(6, errorType);
        }
    }

    /**
     * Receives every updateState call, on whichever thread made it: the pool worker, or the thread
     * that cancelled the task.
     */
    public interface SegmentListener {
        void onStateChanged(SegmentTask segTask);
    }
}
