/*
 * Holds one byte range of a task's download: the owning task id, the range's place in the
 * sequence, its start offset and length, the amount received and a state code. create fills the
 * first four values, and the others are set through their setters.
 */
package com.inter.firesdklib.download.segment;

/**
 * 此对象需要序列化到数据库
 *
 */
public class DownloadSegment {
    long localId;
    String taskId;
    int index;
    /**
     * Offsets and sizes are int values, so each of them must stay within Integer.MAX_VALUE bytes.
     */
    int startPos;
    int length;
    int downloadSize;
    int state;

    public DownloadSegment() {

    }

    public String getTaskId() {
        return taskId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getLength() {
        return length;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public int getState() {
        return state;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setDownloadSize(int downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * localId, downloadSize and state stay 0 until set.
     */
    public static DownloadSegment create(String taskId, int index, int startPos, int length) {
        DownloadSegment segmentInfo = new DownloadSegment();
        segmentInfo.setTaskId(taskId);
        segmentInfo.setIndex(index);
        segmentInfo.setStartPos(startPos);
        segmentInfo.setLength(length);
        return segmentInfo;
    }
}
