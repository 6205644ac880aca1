/*
 * Appends tagged log lines to an attached TextView as colored HTML. The e, d and i methods may be
 * called from any thread: log runs logInternal directly on the main thread, or posts it there
 * through BgThreadUtil. The view is held only weakly, so output is dropped when nothing is
 * attached or the view has been collected. attach must come before logging shows anything, and
 * dettach clears the text before dropping the reference.
 */
package com.vivo.ese.gp.log;

import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import com.vivo.ese.gp.util.BgThreadUtil;

import java.lang.ref.WeakReference;

public class LogMe {

	private static LogMe instance = null;

	public static LogMe get() {
		if (instance == null) {
			synchronized (LogMe.class) {
				if (instance == null) {
					instance = new LogMe();
				}
			}
		}
		return instance;
	}

	private WeakReference<TextView> mLog;


	public void attach(TextView v) {
		mLog = new WeakReference<TextView>(v);
	}

	public void dettach() {
		clear();
		mLog = null;
	}

	private boolean inMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	private final int LOGV = 0;
	private final int LOGI = 1;
	private final int LOGD = 2;
	private final int LOGW = 3;
	private final int LOGE = 4;

	public void log(final String _tag, final String _text, final int level) {

		if (inMainThread()) {
			logInternal(_tag,_text,level);
		}
		else{
			BgThreadUtil.get().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					logInternal(_tag,_text,level);
				}
			});


		}
	}


	/**
	 * Splits on the literal tags <br> or <br/>, so "a<br/>b" appends two lines. LOGE colors the
	 * whole line red, while the other levels color only the tag.
	 */
	private void logInternal(String _tag, String _text, int level) {
		if (mLog == null || mLog.get() == null) {
			return;
		}

		String[] lines =  _text.split("<br>|<br/>");

		for (String line : lines) {


			if (level == LOGE) {
				mLog.get().append(Html.fromHtml("<font color=\"#ff0000\">" + _tag + " : " + line + "</font><br>"));

			} else {
				mLog.get().append(Html.fromHtml("<font color=\"#007f7f\">" + _tag + "</font> : " + line + "<br>"));
			}
		}
	}

	public void e(final String _tag, final String _text) {
		log(_tag, _text, LOGE);
	}

	/**
	 * The exception message is appended with no separator, so "fail" plus "io" logs "failio".
	 */
	public void e(String _tag, String _text, Exception _e) {
		log(_tag, _text + _e.getMessage(), LOGE);
	}

	public void d(final String _tag, final String _text) {
		log(_tag, _text, LOGD);
	}

	public void i(final String _tag, final String _text) {
		log(_tag, _text, LOGI);
	}


	public void clear() {
		if (mLog == null || mLog.get() == null) {
			return;
		}

		if (inMainThread()) {
			mLog.get().setText("");
		}else{
			// Captures the current reference so the posted task still clears that view, even if
			// dettach nulls mLog before the task runs.
			final WeakReference<TextView> ref = mLog;
			BgThreadUtil.get().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					TextView v = ref.get();
					if (v != null) {
						v.setText("");
					}
				}
			});
		}
	}

}
