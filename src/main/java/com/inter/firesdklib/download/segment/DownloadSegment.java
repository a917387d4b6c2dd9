package com.inter.firesdklib.download.segment;

/**
 * 此对象需要序列化到数据库
 *
 */
public class DownloadSegment {
    /**
     * Byte positions and counts are ints, so a segment cannot address beyond Integer.MAX_VALUE.
     */
    long offset;
    String taskId;
    int startPos;
    int endPos;
    int downloaded;
    int threadIndex;
    int retryCount;

    public DownloadSegment() {

    }

    public String getTaskId() {
        return taskId;
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public int getThreadIndex() {
        return threadIndex;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public void setThreadIndex(int threadIndex) {
        this.threadIndex = threadIndex;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Offset, threadIndex and retryCount stay 0 until set.
     */
    public static DownloadSegment create(String taskId, int startPos, int endPos, int downLoadedSize) {
        DownloadSegment segmentInfo = new DownloadSegment();
        segmentInfo.setTaskId(taskId);
        segmentInfo.setStartPos(startPos);
        segmentInfo.setEndPos(endPos);
        segmentInfo.setDownloaded(downLoadedSize);
        return segmentInfo;
    }
}
