/*
 * Serialises writes of downloaded data to disk on one background thread shared by the whole
 * process. Producers fill a WriteBlock with a pooled buffer, an absolute file offset, a byte count
 * and the owning SegmentTask, then enqueue it. The thread takes blocks in FIFO order and writes
 * each at its offset. It then credits the bytes to the task and returns the buffer and the block
 * to their pools. The thread starts when getInstance first creates the instance.
 */
package com.inter.firesdklib.download.segment;

import android.os.Process;

import com.inter.firesdklib.util.ByteArrayPool;
import com.inter.firesdklib.util.ObjectPools;
import com.inter.firesdklib.util.StatLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class WriteManager {
	private static volatile WriteManager instance = null;
	private WriteManager(){
		writeThread = new WriteThread(writeQueue,openFiles);
		writeThread.start();
	}


	/**
	 * Double-checked locking, which relies on instance being volatile, so only one WriteManager
	 * and one writer thread are created.
	 */
	public static WriteManager getInstance() {
		if (instance == null) {
			synchronized (WriteManager.class) {
				if (instance == null) {
					instance = new WriteManager();
				}
			}
		}
		return instance;
	}

	// byte[] buffer pool
	ByteArrayPool bufferPool = new ByteArrayPool(524288);
	public ByteArrayPool getBufferPool(){
		return bufferPool;
	}


	ObjectPools.SynchronizedPool<WriteBlock> blockPool = new ObjectPools.SynchronizedPool<WriteBlock>(10);
	public ObjectPools.SynchronizedPool<WriteBlock> getBlockPool() {
		return blockPool;
	}

	ConcurrentHashMap<String,RandomAccessFile> openFiles = new ConcurrentHashMap<String,RandomAccessFile>();

	private LinkedBlockingQueue<WriteBlock> writeQueue = new LinkedBlockingQueue<WriteBlock>();
	private WriteThread writeThread;

	/**
	 * The queue has no set capacity, so put does not wait for space in practice.
	 */
	public void enqueue(WriteBlock block) throws InterruptedException {
		writeQueue.put(block);
	}

	/*
	 * WriteBlock 写入存储介质实体对象
	 */
	public static class WriteBlock {
		byte[] data;
		/**
		 * Number of valid bytes in data, which can be fewer than the buffer holds.
		 */
		int length;
		int offset;
		SegmentTask task;
	};

	static class WriteThread extends Thread {
		LinkedBlockingQueue<WriteBlock> queue;
		ConcurrentHashMap<String, RandomAccessFile> files;

		public WriteThread(LinkedBlockingQueue<WriteBlock> queue,ConcurrentHashMap<String, RandomAccessFile> files) {
			setName("WriteBlockThread");
			this.queue = queue;
			this.files = files;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				try {
					// 获取Block数据
					WriteBlock block = queue.take();
					byte[] bytes = block.data;

					SegmentTask task = block.task;
					// Blocks of a cancelled task are skipped without writing or crediting bytes.
					if(task.isCancelled()){
						StatLog.logInfo("Downloader", "WriteThreadManager downloadTaskSegRunnable.isCancelled()");
						continue;
					}

					String tempPath = task.getTempPath();
					try {
						// Opened with "rwd", so content is written through to the device, and the
						// file is opened and closed for every block.
						RandomAccessFile file = new RandomAccessFile(tempPath, "rwd");
						try {
							file.seek(block.offset);
							file.write(bytes, 0, block.length);
						} finally {
							file.close();
						}
					} catch (IOException e) {
						// A block that can't be written stops its segment, so its later blocks are
						// dropped and the written count stays the start of its range. The state
						// tells the task, also when the segment had read everything already.
						task.stop();
						task.setState(3);
						// Rethrown to the outer catch, which prints it, and the loop then takes
						// the next block.
						throw e;
					}
					// Bytes are credited only after the write succeeds.
					task.addDownloadedBytes(block.length);
					// 释放回去
					WriteManager.getInstance().getBufferPool().returnBuffer(bytes);
					// References are cleared so a pooled block keeps no buffer or task alive.
					block.data = null;
					block.task = null;
					WriteManager.getInstance().getBlockPool().release(block);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}


	}
}
