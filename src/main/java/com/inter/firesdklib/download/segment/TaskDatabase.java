/*
 * Persists download tasks and their segments in a SQLite database named "downloader", version 1,
 * through a lazily built singleton on SdkState.appContext. Tasks sit in one table and segments in
 * another, linked by unique_id, the task id, with segments further numbered by segId. toValues
 * turns either model into column values for inserts and updates, while the readers rebuild models
 * by column position from "select *", so they depend on the column order in onCreate. Failures
 * come back as return codes (0 success, -1 nothing inserted or matched, -2 exception) or as null
 * from queries, not as thrown exceptions.
 */
package com.inter.firesdklib.download.segment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.inter.firesdklib.core.SdkState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskDatabase extends DatabaseHelper {

    private TaskDatabase(Context context) {
        super(context, "downloader",
                null, 1);
        // The handle opened here is reused by every later call, and opening it runs onCreate when
        // the database file is new. If it is null, later calls fail inside their try blocks and
        // return -2 or null.
        database = getDatabase();
    }

    private static volatile TaskDatabase instance = null;

    /**
     * The first call builds the instance under the class lock; volatile makes it visible to other
     * threads once published.
     */
    public static TaskDatabase getInstance() {
        if (instance == null) {
            synchronized (TaskDatabase.class) {
                if (instance == null) {
                    instance = new TaskDatabase(SdkState.appContext);
                }
            }
        }
        return instance;
    }


    /**
     * Both names are read whenever onCreate or a query builds its SQL.
     */
    public static String taskTable = "dowload_task";
    public static String segmentTable = "dowload_seg";

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Columns are read back by position: 0 _id, 1 unique_id, 2 download_url, 3 local_path, 4
    	// temp_path, 5 icon_url, 6 show_name, 7 file_size, 8 download_size, 9 res_type, 10 state,
    	// 11 time, 12 err_code, 13 bp_support, 14 extend_map. Reordering them here breaks
    	// readTasks.
    	String sql = "CREATE TABLE " + taskTable + "("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," //本地数据库主键
                            + "unique_id TEXT, " //任务的唯一ID
                            + "download_url TEXT, " //下载地址
                            + "local_path TEXT, "
                            + "temp_path TEXT, "
                            + "icon_url TEXT, " //图标Url地址
                            + "show_name TEXT, "
                            + "file_size INTEGER, " //整个文件的大小
                            + "download_size INTEGER, " //已下载的文件大小
                            + "res_type INTEGER, " //资源类型
                            + "state INTEGER, "
                            + "time BIGINT, " //创建任务的时间
                            + "err_code INTEGER, "//错误码
                            + "bp_support BOOLEAN, " //表明文件是否支持断点下载
                            + "extend_map TEXT);"//用于存放扩展字段
                            ;
        db.execSQL(sql);

        // As toValues writes them, segId holds the segment's index, offset its first byte,
        // segSize its length, downloadSize the bytes written and state the segment state.
        sql = "CREATE TABLE " + segmentTable + "("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "unique_id TEXT, " //任务的唯一id
                            + "segId INTEGER, " //文件分块的序号
                            + "offset INTEGER, " //文件分块的起始位置
                            + "segSize INTEGER, " //文件分块的大小
                            + "downloadSize INTEGER, " //分块已下载的大小
                            + "state INTEGER);"; //分块的状态
        // Segment columns are read by position too: 0 _id, 1 unique_id, 2 segId, 3 offset, 4
        // segSize, 5 downloadSize, 6 state.
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies each step in order: going from 1 to 3 calls migrate for 2, then for 3. With no
        // cases in migrate, an upgrade leaves the tables unchanged.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            migrate(db, i);
        }
    }

    /**
     * DB 升级, 目前没有需要迁移的版本
     */
    private void migrate(SQLiteDatabase db, int toVersion) {
        switch(toVersion) {

        }
    }

    /**
     * 类型转换
     */
    public static ContentValues toValues(DownloadTaskInfo download){
        // _id is not set, so the database assigns it; unique_id carries the task id that every
        // update and delete matches on.
        ContentValues values = new ContentValues();
        values.put("unique_id", download.getTaskId());
        values.put("download_url", download.getDownloadUrl());
        values.put("local_path", download.getFilePath());
        values.put("temp_path", download.getTempPath());
        values.put("icon_url", download.getIconUrl());
        values.put("show_name", download.getDisplayName());
        values.put("file_size", download.getFileSize());
        values.put("download_size", download.getDownloadSize());
        values.put("res_type", download.getSourceType());
        values.put("state", download.getState());
        values.put("time", download.getCreateTime());
        values.put("err_code", download.getErrorCode());
        // Stored as 1 or 0 and read back by readTasks as greater than zero.
        values.put("bp_support", download.getBpSupport());
        // Extra task fields are packed into one text column; readTasks unpacks it with
        // parseExtendMap.
        values.put("extend_map", download.toExtendMap());
        return values;
    }

    /**
     * 类型转换
     */
    public static ContentValues toValues(DownloadSegment segment){
        ContentValues values = new ContentValues();
        values.put("unique_id", segment.getTaskId());
        values.put("segId", segment.getIndex());
        values.put("offset", segment.getStartPos());
        values.put("segSize", segment.getLength());
        values.put("downloadSize", segment.getDownloadSize());
        values.put("state", segment.getState());
        return values;
    }

    /**
     * Returns tasks keyed by task id, an empty map for an empty table, and null only if the query
     * throws.
     */
    public HashMap<String, DownloadTaskInfo> queryAllTasks() {
        Cursor cursor = null;
        HashMap<String, DownloadTaskInfo> taskHashMap = null;

        String sql = "select * from " + taskTable;
        try	{
            cursor = database.rawQuery(sql, null);
            taskHashMap = readTasks(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return taskHashMap;
    }

    public DownloadTaskInfo queryTask(String taskId) {
        Cursor cursor = null;
        DownloadTaskInfo dt = null;

        String sql = "select * from " + taskTable + " where unique_id = ?";
        try	{
            cursor = database.rawQuery(sql, new String[]{String.valueOf(taskId)});
            HashMap<String, DownloadTaskInfo> taskHashMap = readTasks(cursor);
            // Yields null when no row has this id; if several do, the last one read wins.
            dt = taskHashMap.get(taskId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return dt;
    }

    /**
     * Column 3 (local_path) goes to filePath and column 4 (temp_path) to tempPath. If unique_id
     * repeats, only the last row read is kept. The caller closes the cursor.
     */
    public HashMap<String, DownloadTaskInfo> readTasks(Cursor cursor) {
        HashMap<String, DownloadTaskInfo> taskHashMap = new HashMap<>();


        while (cursor.moveToNext()) {

            DownloadTaskInfo dt = new DownloadTaskInfo();

            dt.setLocalId(cursor.getLong(0));
            dt.setTaskId(cursor.getString(1));
            dt.setDownloadUrl(cursor.getString(2));
            dt.setFilePath(cursor.getString(3));
            dt.setIconUrl(cursor.getString(5));
            dt.setFileSize(cursor.getInt(7));
            dt.setDownloadSize(cursor.getInt(8));
            dt.setTempPath(cursor.getString(4));
            dt.setDisplayName(cursor.getString(6));
            dt.setSourceType(cursor.getInt(9));
            dt.setState(cursor.getInt(10));
            dt.setCreateTime(cursor.getLong(11));
            dt.setErrorCode(cursor.getInt(12));
            dt.setBpSupport(cursor.getInt(13) > 0);
            // The raw text is kept as extraInfo and also parsed into the task's extended fields.
            String extraInfo = cursor.getString(14);
            dt.setExtraInfo(extraInfo);
            dt.parseExtendMap(extraInfo);
            taskHashMap.put(dt.getTaskId(), dt);
        }
        return taskHashMap;
    }

    /**
     * Groups segments into one list per task id in cursor order. The query has no ORDER BY, so a
     * list is not guaranteed to be sorted by segId.
     */
    public HashMap<String, List<DownloadSegment>> queryAllSegments() {
        Cursor cursor = null;
        HashMap<String, List<DownloadSegment>> sgmHashMap = null;

        String sql = "select * from " + segmentTable;
        try	{
            cursor = database.rawQuery(sql, null);
            sgmHashMap = new HashMap<>();
            while (cursor.moveToNext()){
                DownloadSegment sgm = new DownloadSegment();
                // Column 0 is the row _id, kept in the segment's localId. insertSegments fills the
                // same field with the new row id.
                sgm.setLocalId(cursor.getInt(0));
                sgm.setTaskId(cursor.getString(1));
                sgm.setIndex(cursor.getInt(2)); //查询出来的段序号
                sgm.setDownloadSize(cursor.getInt(5)); //查询出来的已下载大小
                sgm.setStartPos(cursor.getInt(3)); //查询出来的段起始位置
                sgm.setLength(cursor.getInt(4));
                sgm.setState(cursor.getInt(6));

                List<DownloadSegment> list;
                String taskId = sgm.getTaskId();
                list = sgmHashMap.get(taskId);
                if (list == null) {
                    list = new ArrayList<>();
                    sgmHashMap.put(taskId, list);
                }
                list.add(sgm);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception discards the partial map and returns null instead.
            sgmHashMap = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return sgmHashMap;
    }

    /**
     * Returns null both when the task has no segments and when the query fails, never an empty
     * list.
     */
    public List<DownloadSegment> querySegments(String taskID) {
        Cursor cursor = null;
        List<DownloadSegment> segment = null;

        String sql = "select * from " + segmentTable + " where unique_id = ?";
        try	{
            cursor = database.rawQuery(sql, new String[]{String.valueOf(taskID)});
            while (cursor.moveToNext()){
                if (segment == null) {
                    segment = new ArrayList<>();
                }
                DownloadSegment sgm = new DownloadSegment();
                sgm.setLocalId(cursor.getInt(0));
                sgm.setTaskId(cursor.getString(1));
                sgm.setIndex(cursor.getInt(2));
                sgm.setDownloadSize(cursor.getInt(5));
                sgm.setStartPos(cursor.getInt(3));
                sgm.setLength(cursor.getInt(4));
                sgm.setState(cursor.getInt(6));

                // add to list
                segment.add(sgm);
            }
        } catch (Exception e) {
            e.printStackTrace();
            segment = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return segment;
    }

    /**
     * On success the new row id is written into the task's localId and 0 is returned; -1 means the
     * insert was rejected, -2 that it threw.
     */
    public int insertTask(DownloadTaskInfo task) {
        int code = 0;
        try {
            // insert values
            ContentValues values = toValues(task);
            long c = database.insert(taskTable, null, values);
            if (c == -1) { //返回-1代表插入失败
                code = -1;
            } else {
                task.setLocalId(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -2;
        }

        return code;
    }

    /**
     * Deletes only the task row; its segments stay until deleteSegments is called with the same
     * id. Returns -1 when nothing matched, e.g. on a repeated delete.
     */
    public int deleteTask(String uniqueId) {
        int code = 0;
        try {
            int c = database.delete(taskTable,
                    "unique_id=?", new String[]{String.valueOf(uniqueId)});
            if (c <= 0) {
                code = -1;
            }
        } catch (Exception e) {
            code = -2;
        }

        return code;
    }

    /**
     * Only the columns present in values change. Returns -1 when no row has this unique_id.
     */
    public int updateTask(String uniqueId, ContentValues values){
        int code = 0;
        try {
            int c = database.update(taskTable, values,
                    "unique_id=?", new String[]{String.valueOf(uniqueId)});
            if (c <= 0) {
                code = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -2;
        }

        return code;
    }

    /**
     * Each helper builds a partial ContentValues so only the named columns are rewritten.
     */
    public int updateFileSizeAndSupport(String taskId, int fileSize, boolean bpSupport) {
        ContentValues cv = new ContentValues();
        cv.put("file_size", fileSize);
        cv.put("bp_support", bpSupport);
        return updateTask(taskId, cv);
    }

    public int updateDownloadSize(String taskId, int downloadSize) {
        ContentValues cv = new ContentValues();
        cv.put("download_size", downloadSize);
        return updateTask(taskId, cv);
    }

    /**
     * State, error code and extend map are always written together, so changing the state also
     * replaces extend_map.
     */
    public int updateState(String taskId, int state, int errCode, String extendMap) {
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        cv.put("err_code", errCode);
        cv.put("extend_map", extendMap);
        return updateTask(taskId, cv);
    }

    /**
     * 将所有插入操作放到事务中
     */
    public int insertSegments(List<DownloadSegment> list) {
        int code = 0;
        try {
            // All inserts share one transaction: the early return on a failed insert skips
            // setTransactionSuccessful, so endTransaction in finally rolls back every segment
            // inserted in this call.
            database.beginTransaction();
            // insert values
            for (DownloadSegment segment : list) {
                ContentValues values = toValues(segment);
                long c = database.insert(segmentTable, null, values);
                if (c == -1) {
                    code = -1;
                    return code;
                } else {
                    segment.setLocalId(c);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            code = -2;
        } finally {
            database.endTransaction();
        }

        return code;
    }

    public int updateSegments(List<DownloadSegment> list){
        int code = 0;
        try {
            // Same all-or-nothing pattern as insertSegments: a thrown exception skips
            // setTransactionSuccessful and every update in the batch is rolled back.
            database.beginTransaction();
            for (DownloadSegment segment : list) {
                ContentValues values = toValues(segment);
                // Rows are matched by task id and segment index, so a segment's index must stay
                // the same between insert and update.
                long c = database.update(segmentTable, values,
                        "unique_id=? and segId=" + segment.getIndex(),
                        new String[]{String.valueOf(segment.getTaskId())});
                if (c == -1) {
                    code = -1;
                    return code;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            code = -2;
        } finally {
            database.endTransaction();
        }

        return code;
    }

    public int deleteSegments(String taskId) {
        int code = 0;
        try {
            int c = database.delete(segmentTable,
                    "unique_id=?", new String[]{String.valueOf(taskId)});
            // Returns -1 when the task had no segment rows.
            if (c <= 0) {
                code = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -2;
        }

        return code;
    }
}
