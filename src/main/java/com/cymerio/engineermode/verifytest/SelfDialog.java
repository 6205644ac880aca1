/*
 * A password-gated dialog that switches an external background service on or off for one
 * verify-test list item. showDialog sets the title and button labels and wires the yes, no and
 * more buttons and cancel to handlers that compare the typed text with the expected password, then
 * shows itself. onCreate inflates the layout and copies the stored labels into the views, so the
 * setters must run before the dialog is first created. A match on yes, or on more followed by
 * picking the first location, writes a system property and calls controlBSPService, which runs an
 * am shell command on a worker thread. Wrong passwords, the no button and cancel clear the item's
 * isChecked flag.
 */
package com.cymerio.engineermode.verifytest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class SelfDialog extends Dialog {
	private String titleStr;
	private String messageStr;

	private String yesStr, noStr, moreStr;
	private onNoOnclickListener noOnclickListener;
	private onYesOnclickListener yesOnclickListener;
	private onMoreOnclickListener moreOnclickListener;
	private Button yes, no, more;
	private TextView titleTv;
	private EditText ev_message;
	/**
	 * Static so that controlBSPService can reach resources. Each constructor call overwrites it,
	 * so it holds the context of the most recently built dialog.
	 */
	private static Context mContext ;

	public interface onYesOnclickListener {
		public void onYesClick();
	}

	public interface onNoOnclickListener {
		public void onNoClick();
	}


	public interface onMoreOnclickListener {
		public void onMoreClick();
	}

	/**
	 * A null label keeps the earlier label, or the layout's own text. The listener is replaced
	 * even when it is null, which makes the button do nothing.
	 */
	public void setNoOnclickListener(String str, onNoOnclickListener onNoOnclickListener) {
		if (str != null) {
			noStr = str;
		}
		this.noOnclickListener = onNoOnclickListener;
	}

	public void setMoreOnclickListener(String str, onMoreOnclickListener onMoreOnclickListener) {
		if (str != null) {
			moreStr = str;
		}
		this.moreOnclickListener = onMoreOnclickListener;
	}

	public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
		if (str != null) {
			yesStr = str;
		}
		this.yesOnclickListener = onYesOnclickListener;
	}

	public SelfDialog(Context context) {
		super(context, R.style.MyDialog);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views exist only after setContentView, so initView must run before initEvent and
		// initData, which use those references.
		setContentView(R.layout.mydialog);
		// Only touches outside are ignored; the back key still cancels and so reaches the cancel
		// listener set in showDialog.
		setCanceledOnTouchOutside(false);
		initView();
		initEvent();
		initData();
	}

	/**
	 * Each handler reads its listener field when the click happens, so a listener set after
	 * onCreate still takes effect.
	 */
	private void initEvent() {
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (yesOnclickListener != null) {
					yesOnclickListener.onYesClick();
				}
			}
		});
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (noOnclickListener != null) {
					noOnclickListener.onNoClick();
				}
			}
		});


		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (moreOnclickListener != null) {
					moreOnclickListener.onMoreClick();
				}
			}
		});
	}

	/**
	 * Labels are copied into the views only once, here; calling setTitle or a setter after the
	 * dialog has been created does not update what is shown.
	 */
	private void initData() {
		if (titleStr != null) {
			titleTv.setText(titleStr);
		}

		if (yesStr != null) {
			yes.setText(yesStr);
		}

		if (noStr != null) {
			no.setText(noStr);
		}
		if (moreStr != null) {
			more.setText(moreStr);
		}
	}

	private void initView() {
		yes = (Button) findViewById(R.id.yes);
		no = (Button) findViewById(R.id.no);
		more = (Button) findViewById(R.id.more);
		titleTv = (TextView) findViewById(R.id.title);
		ev_message = (EditText) findViewById(R.id.ev_message);

	}

	/**
	 * This overload takes a String, so showDialog's call lands here rather than on Dialog's window
	 * title; it only stores the text for initData.
	 */
	public void setTitle(String title) {
		this.titleStr = title;
	}

	/**
	 * Valid only after onCreate has assigned ev_message.
	 */
	public String getEditText() {
		return ev_message.getText().toString();
	}

	/**
	 * The summary is updated at once on the calling thread, and the am command runs on a new
	 * thread so that waitFor does not block the UI. When starting, the property is reset to "0"
	 * and isChecked is cleared only if exec or waitFor throws. When stopping, the property is set
	 * to "0" before the command runs. It depends on mContext, so a dialog must have been
	 * constructed first.
	 */
	public static void controlBSPService(boolean startFlag, final EngineerVerifyTestBase.VerifyItem item) {
		if (startFlag) {
			item.setSummaryString(mContext.getString(R.string.auto_test_tips_on));
			new Thread(new Runnable() {
				public void run() {
					try {
						// waitFor blocks the worker until the am process exits; its exit code is
						// not checked.
						Runtime.getRuntime().exec("am startservice com.vivo.bspservice/.ConnectService").waitFor();
						LogUtil.d("selfDialog", "start service com.vivo.bspservice/.ConnectService");
					} catch (Exception e) {
						item.isChecked = false;
						SystemProperties.set("persist.sys.bspservice", "0");
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			SystemProperties.set("persist.sys.bspservice", "0");
			item.setSummaryString(mContext.getString(R.string.auto_test_tips_off));
			new Thread(new Runnable() {
				public void run() {
					try {
						Runtime.getRuntime().exec("am force-stop com.vivo.bspservice").waitFor();
						LogUtil.d("selfDialog", "stop com.vivo.bspservice");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * The password check uses String.equals, so only an exact, case-sensitive match passes.
	 * Location names are read up front and held final so the inner listeners can use them.
	 */
	public void showDialog(final String passWord, final EngineerVerifyTestBase.VerifyItem verifyItem) {
		String title = mContext.getString(R.string.enter_password);
		String ok = mContext.getString(R.string.ok);
		String no = mContext.getString(R.string.auto_time_cancel);
		String more = mContext.getString(R.string.more);

		final String test_address = mContext.getString(R.string.test_address);
		final String test_address_shenzhen = mContext.getString(R.string.test_address_shenzhen);
		final String test_address_changan = mContext.getString(R.string.test_address_changan);
		final String test_address_other = mContext.getString(R.string.test_address_other);

		this.setTitle(title);

		this.setMoreOnclickListener(more, new onMoreOnclickListener() {
			@Override
			public void onMoreClick() {
				// The array order fixes the index passed as which: 0 is the first location.
				final String[] items = new String[] {test_address_shenzhen,test_address_changan,test_address_other};
				if (getEditText().equals(passWord)) {
					LogUtil.d("selfDialog", "AUTO_TEST_AUTHENTICATION OK:");
					
					final AlertDialog dialog = new AlertDialog.Builder(mContext)
							.setTitle(test_address)
							.setIcon(R.drawable.icon)
							.setSingleChoiceItems(items, -1,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									Toast.makeText(mContext, items[which],
											Toast.LENGTH_SHORT).show();
									// Only index 0 writes "11" and starts the service. Picking 1
									// or 2 shows the toast and closes both dialogs, leaving
									// isChecked unchanged.
									if (which == 0) {
										SystemProperties.set("persist.sys.bspservice", "11");
										controlBSPService(true,verifyItem);
									}
									dialog.dismiss();
									SelfDialog.this.dismiss();
								}
							}).create();
					// Cancelling the location list clears isChecked but leaves the password dialog
					// open.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(mContext, R.string.test_address,Toast.LENGTH_SHORT).show();
							verifyItem.isChecked = false;
							dialog.dismiss();
						}
					});
					dialog.show();

				} else {
					verifyItem.isChecked = false;
					Toast.makeText(mContext, R.string.password_error,Toast.LENGTH_SHORT).show();
					SelfDialog.this.dismiss();
				}

			}
		});
		
		this.setYesOnclickListener(ok, new onYesOnclickListener() {
			@Override
			public void onYesClick() {

				
				// Any outcome dismisses the dialog. A match writes "1", while the more path's
				// first location writes "11".
				if (getEditText().equals(passWord)) {
					LogUtil.d("selfDialog", "AUTO_TEST_AUTHENTICATION OK:");
					SystemProperties.set("persist.sys.bspservice", "1");
					controlBSPService(true,verifyItem);
				} else {
					verifyItem.isChecked = false;
					Toast.makeText(mContext, R.string.password_error,
							Toast.LENGTH_SHORT).show();
				}
				SelfDialog.this.dismiss();
			}

		});
		// The no button is handled like a wrong password: the same toast appears and isChecked is
		// cleared.
		this.setNoOnclickListener(no, new onNoOnclickListener() {
			@Override
			public void onNoClick() {
				verifyItem.isChecked = false;
				Toast.makeText(mContext, R.string.password_error,
						Toast.LENGTH_SHORT).show();
				SelfDialog.this.dismiss();
			}
		});
		// Back-key cancels take the same path as the no button.
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				verifyItem.isChecked = false;
				Toast.makeText(mContext, R.string.password_error,
						Toast.LENGTH_SHORT).show();
				SelfDialog.this.dismiss();
			}
		});
		this.show();
	}

}
