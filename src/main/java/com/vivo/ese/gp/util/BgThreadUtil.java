/*
 * Lazily created singleton that starts a background HandlerThread when constructed and posts
 * Runnables to the main looper. LogMe relies on runOnMainThread to reach its TextView from other
 * threads.
 */
package com.vivo.ese.gp.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class BgThreadUtil {

	private static BgThreadUtil instace = null;

	public static BgThreadUtil get() {
		if (instace == null) {
			synchronized (BgThreadUtil.class) {
				if (instace == null) {
					instace = new BgThreadUtil();
				}
			}
		}
		return instace;
	}


	HandlerThread bgThread = null;
	private Handler bgHandler = null;
	private Handler MainHandler = null;
	private BgThreadUtil() {

		bgThread = new HandlerThread("secard");
		bgThread.start();

		bgHandler = new Handler((bgThread.getLooper()));

	}

	public void runOnMainThread(Runnable runnable) {

		// The main-thread Handler is built on first use rather than in the constructor.
		if(MainHandler == null){
			Looper looper = Looper.getMainLooper();
			MainHandler = new Handler(looper);
		}

		MainHandler.post(runnable);
	}

}
