package com.vivo.ese.synclock;

/**
 * The hand-off between a thread that starts the SE service and the service's onConnected
 * callback: lock() waits for unLock(), at most Sm.WAIT_TIME ms.
 */
public class SynchronizedManager {
    private static SynchronizedManager sInstance = null;

    private final Sm mSm = new Sm();

    public static synchronized SynchronizedManager getInstance() {
        if (sInstance == null) {
            sInstance = new SynchronizedManager();
        }
        return sInstance;
    }

    public Sm getSm() {
        return mSm;
    }

    public static class Sm {
        private static final long WAIT_TIME = 5000L;
        private final Object locker = new Object();
        /**
         * Set by unLock and taken by the next lock, so a callback that comes before lock() is not
         * missed.
         */
        private boolean released = false;

        /**
         * Returns when unLock has been called, or after WAIT_TIME without it.
         */
        public void lock() {
            synchronized (locker) {
                if (!released) {
                    try {
                        locker.wait(WAIT_TIME);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                released = false;
            }
        }

        public void unLock() {
            synchronized (locker) {
                released = true;
                locker.notifyAll();
            }
        }
    }
}
