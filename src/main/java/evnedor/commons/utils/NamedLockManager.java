package evnedor.commons.utils;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands out one ReentrantLock per key and keeps it in the map only while some caller still holds a
 * reference. Counting references under one shared monitor lets getLock and releaseLock agree on
 * when an entry can be dropped. Each getLock must be matched by exactly one releaseLock, as
 * runOnLock and waitFor do in finally blocks.
 */
public class NamedLockManager<T> {


    /**
     * Guards lockMap and the counts. The per-key locks are acquired outside this monitor, so
     * waiting on one key does not hold up callers of other keys.
     */
    private final Object lock = new Object();
    private final HashMap<T, ReferenceCountObject<ReentrantLock>> lockMap = new HashMap<>();

    public ReentrantLock getLock(T key) {
        synchronized (lock) {
            ReferenceCountObject<ReentrantLock> lock = lockMap.get(key);
            if (lock == null) {
                lock = new ReferenceCountObject<>(new ReentrantLock());
                lockMap.put(key, lock);
            }

            // Counting before the caller blocks on the lock keeps the entry in the map while it
            // waits, so a later caller gets the same lock instance.
            lock.incCount();
            return lock.get();
        }
    }

    public void releaseLock(T key) {
        synchronized(lock) {
            ReferenceCountObject<ReentrantLock> lock = lockMap.get(key);
            if (lock != null) {
                lock.decCount();
                // Once no reference is left the entry is removed, and the next getLock for the key
                // builds a fresh lock.
                if (lock.getCount() <= 0) {
                    lockMap.remove(key);
                }
            }
        }
    }


    public void runOnLock(T key, Runnable task) {
        ReentrantLock lock = getLock(key);
        try {
            lock.lock();
            try {
                task.run();
            } finally {
                lock.unlock();
            }
        } finally {
            releaseLock(key);
        }
    }

    public void runOnLockAsync(T key, Runnable task) {
        // Starts a new thread per call and returns at once; the task's exceptions stay in that
        // thread.
        new Thread(() -> {
            runOnLock(key, task);
        }).start();
    }

    public <V> V runOnLock(T key, Callable<V> callable) throws Exception {
        ReentrantLock lock = getLock(key);
        try {
            lock.lock();
            try {
                return callable.call();
            } finally {
                lock.unlock();
            }
        } finally {
            releaseLock(key);
        }
    }


    /**
     * Waits until no one holds the key's lock, then releases it at once. It returns true if the
     * lock was free within the timeout and false otherwise, and nothing is held after it returns.
     */
    public boolean waitFor(T key, long timeOut, TimeUnit timeUnit) throws InterruptedException {
        ReentrantLock lock = getLock(key);
        try {
            if (!lock.tryLock(timeOut, timeUnit)) {
                return false;
            }

            lock.unlock();
            return true;
        } finally {
            releaseLock(key);
        }
    }
}
