package com.inter.firesdklib.util;

public class ObjectPools {

    /**
     * Keeps up to maxSize released objects for reuse; safe to share between threads.
     */
    public static class SynchronizedPool<T> {
        private final Object[] pool;
        private int size;

        public SynchronizedPool(int maxSize) {
            pool = new Object[maxSize];
        }

        /**
         * Returns null when the pool is empty.
         */
        @SuppressWarnings("unchecked")
        public synchronized T acquire() {
            if (size == 0) {
                return null;
            }
            T instance = (T) pool[--size];
            pool[size] = null;
            return instance;
        }

        /**
         * Returns false, keeping nothing, when the pool is full.
         */
        public synchronized boolean release(T instance) {
            if (size == pool.length) {
                return false;
            }
            pool[size++] = instance;
            return true;
        }
    }
}
