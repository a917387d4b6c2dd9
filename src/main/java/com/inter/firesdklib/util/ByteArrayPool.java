/*
 * Reuses byte arrays up to a total size of maxSize bytes. Returned buffers sit in two lists at
 * once: one in return order for eviction, and one sorted by length for lookup. getBuffer hands out
 * a buffer at least as long as requested, which can be longer, so callers must rely on their own
 * length. All access is synchronized on the pool.
 */
package com.inter.firesdklib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayPool {

	protected static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>() {

		@Override
		public int compare(byte[] lhs, byte[] rhs) {
			return lhs.length - rhs.length;
		}
	};

	private List<byte[]> lruQueue = new LinkedList<byte[]>();
	private List<byte[]> sizeSortedList = new ArrayList<byte[]>(64);
	private final int maxSize;
	private int currentSize = 0;

	public ByteArrayPool(int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized byte[] getBuffer(int length) {
		for (int i = 0; i < sizeSortedList.size(); i++) {
			byte[] buf = sizeSortedList.get(i);
			// The list is ascending, so the first match is the smallest fit. With pooled lengths
			// 512 and 2048, a request for 1000 returns the 2048 array. The array is removed from
			// both lists and its bytes from the total.
			if (buf.length >= length) {
				currentSize -= buf.length;
				sizeSortedList.remove(i);
				lruQueue.remove(buf);
				return buf;
			}
		}
		return new byte[length];
	}

	public synchronized void returnBuffer(byte[] buf) {
		// Arrays larger than the whole budget are simply dropped, not pooled.
		if (buf == null || buf.length > maxSize) {
			return;
		}
		lruQueue.add(buf);

		int pos = Collections.binarySearch(sizeSortedList, buf, SIZE_COMPARATOR);
		if (pos < 0) {
			// A negative binarySearch result encodes the insertion point as -(point) - 1, which is
			// turned back here so the list stays sorted.
			pos = -pos - 1;
		}
		sizeSortedList.add(pos, buf);
		currentSize += buf.length;
		trimToSize();
	}

	private synchronized void trimToSize() {
		// Evicts in return order, oldest first, until the total fits. For example, with maxSize
		// 4096 and pooled sizes 3000 then 2000, the 3000 array is evicted.
		while (currentSize > maxSize) {
			byte[] buf = lruQueue.remove(0);
			sizeSortedList.remove(buf);
			currentSize -= buf.length;
		}
	}

}
