/*
 * Stand-in for the pop-up camera's step-motor HAL (a device: the motor with its hall sensors).
 * getService() gives one instance. A command runs the motor on the HAL's own thread for the time
 * a full travel takes, then reports the stop to the registered callback: the command's cookie,
 * the status (2 popped up, 1 pushed back) and the milliseconds the travel took.
 */
package vendor.hardware.vibhall.V1_0;

public class IVibHall {
    public static final int STATUS_PUSH_OK = 1;
    public static final int STATUS_POPUP_OK = 2;
    /** Milliseconds a full travel of the motor takes. */
    private static final long TRAVEL_MS = 500;

    private static final IVibHall sService = new IVibHall();

    private IVibHallCallback mCallback;

    public static IVibHall getService() {
        return sService;
    }

    public void setCallback(IVibHallCallback callback) {
        mCallback = callback;
    }

    public void openStepVibrator(int cookie) {
        run(cookie, STATUS_POPUP_OK);
    }

    public void closeStepVibrator(int cookie) {
        run(cookie, STATUS_PUSH_OK);
    }

    private void run(final int cookie, final int status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                try {
                    Thread.sleep(TRAVEL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                IVibHallCallback callback = mCallback;
                if (callback != null) {
                    callback.onStepVibratorStop(cookie, status, (System.nanoTime() - start) / 1000000);
                }
            }
        }, "vibhall").start();
    }
}
