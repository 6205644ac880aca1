/*
 * Shows a factory test record screen: a list of test stations built from the subdirectories of
 * /sdcard/testreport, each marked pass or fail by its newest report file, a QR code of the serial
 * number, and a button that copies an AT command log from /cache/recovery to a temporary file for
 * viewing. findStations fills the parallel lists stations and stationFiles once in onCreate, so a
 * list position in the adapter, in the click handler and in stationFiles always refers to the same
 * directory. Tapping a station offers its sorted report files and opens the chosen one as HTML
 * through a content URI. The temporary AT log copy is deleted when the viewer activity returns.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class TestRecordActivity extends Activity{

	/**
	 * Holds the AT log paths shown in the most recent dialog; the dialog's item click reads it by
	 * index.
	 */
	String[] atLogFileString = null;

	/**
	 * Request code that lets onActivityResult recognise the return from the AT log viewer so the
	 * temporary copy can be removed.
	 */
	private final int INTENT_AT_LOG = 1;
	ImageView imageView;
	Button atLogButton;
	ListView testRecordList;
	BaseAdapter adapter;
	public static final String TAG = "TestRecordActivity";
	/**
	 * One shared comparator used to sort each station's file names by the text after their last
	 * underscore.
	 */
	Compare compare = new Compare();
	private TextView pcb;
	private Bitmap mEmmcidBitmap;
	
	List<StationInfo> stations = new ArrayList<StationInfo>();
	/**
	 * Parallel to stations: entry i holds the sorted file names of station i, and list clicks
	 * index both lists with the same position.
	 */
	List<String[]> stationFiles = new ArrayList<String[]>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_record);
		
		imageView = (ImageView) findViewById(R.id.test_record_QRcode);
		atLogButton = (Button) findViewById(R.id.test_record_atlog);
		testRecordList = (ListView) findViewById(R.id.test_record_list);
		pcb = (TextView) findViewById(R.id.test_record_pcb);
		
		atLogButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogUtil.d(TAG, "atLogButton clicked");
				
				File[] atLogFile = null;
				
				// Only the two file names accepted below are offered; if the directory is missing
				// or neither file exists, the click does nothing.
				File cacheRecoveryFile = new File("/cache/recovery");
				
				if (cacheRecoveryFile.exists()) {
					atLogFile = cacheRecoveryFile.listFiles(new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String filename) {
							return filename.equals("last_atcmd0") || filename.equals("last_atcmd1");
						}
					});
				}
				
				
				if (atLogFile == null || atLogFile.length == 0) {
					return;
				}
				
				atLogFileString = new String[atLogFile.length];
				
				for (int i = 0; i < atLogFile.length; i++) {
					atLogFileString[i] = atLogFile[i].getAbsolutePath();
					LogUtil.d(TAG, "atLogFile: " + atLogFileString[i]);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TestRecordActivity.this);
				builder.setTitle("ATLOG");
				builder.setItems(atLogFileString, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						String tarPath = "/sdcard/AtLogtemp";
						// make the log readable for the copy, then restrict it again
						AppFeature.sendMessage("executeCmd chmod 644 "+atLogFileString[which]);
						
						// The copy always goes to the same fixed path, so picking another log
						// overwrites the previous copy.
						copyToSDCard(atLogFileString[which], tarPath);
						
						AppFeature.sendMessage("execCmd chmod 600 "+atLogFileString[which]);
						
						Intent intent = new Intent(TestRecordActivity.this, ShowATLogTempActivity.class);
						intent.putExtra("filePath", tarPath);
						
						// Started for a result so onActivityResult can delete the copy once the
						// viewer closes.
						startActivityForResult(intent, INTENT_AT_LOG);
						
					}
				});
				builder.setPositiveButton(android.R.string.cancel, null);
				builder.create().show();
				
			}
		});
		
		// Must run before the adapter is built, because the adapter keeps a reference to this same
		// list and shows whatever it holds.
		findStations(stations);
		adapter = new MyAdapter(stations, R.layout.test_record_list_item, this);
		testRecordList.setAdapter(adapter);
		testRecordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TestRecordActivity.this);
				builder.setItems(stationFiles.get(position), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Rebuilds the path from the station directory name and the file name at
						// the clicked index of the sorted array, e.g. station A and file
						// r_pass.html give /sdcard/testreport/A/r_pass.html.
						String srcFile = "/sdcard/testreport/" + stations.get(position).station + "/" + stationFiles.get(position)[which];
						LogUtil.d(TAG, "srcFile: " + srcFile);
						
						// A FileProvider content URI is used instead of a file URI, with read and
						// write grants added so the target viewer package can open it.
						Uri uri = getUri(srcFile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setPackage("com.android.htmlviewer");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						intent.setDataAndType(uri, "text/html");
						
						startActivity(intent);
					}
				});
				builder.setTitle(stations.get(position).station);
				builder.setPositiveButton(android.R.string.cancel, null);
				builder.create().show();
				
			}
		});
		
		setQRImage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any result code, so the temporary AT log copy is removed whether the viewer
		// finished normally or was cancelled.
		switch (requestCode) {
		case INTENT_AT_LOG:
			String tarPath = "/sdcard/AtLogtemp";
			File f = new File(tarPath);
			if (f.exists()) {
				f.delete();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Streams the source to the target in 1 KB blocks, writing only the bytes read each time; any
	 * exception is only logged, so the caller still goes on to open the viewer.
	 */
	private void copyToSDCard(String srcPath, String targetPath){

        try {
        	InputStream is = new FileInputStream(srcPath);
        	OutputStream os = new FileOutputStream(targetPath);
        	byte[] buffer = new byte[1024];

        	int b;
        	while ((b = is.read(buffer)) != -1){
        		os.write(buffer, 0, b);
        	}
        	is.close();
        	os.close();
        } catch (Exception e) {
        	LogUtil.d(TAG,"copytoSdcard fail");
        	e.printStackTrace();
        }
    }

	/**
	 * The authority must match a FileProvider declared for the app and the file must lie under its
	 * configured paths, or getUriForFile throws IllegalArgumentException.
	 */
	private Uri getUri(String file){
		LogUtil.d(TAG, "uri from FileProvider ");
		Uri uri = FileProvider.getUriForFile(this, "com.cymerio.engineermode.provider", new File(file));
		return uri;
	}

	private void showName(){
		
		File sourceDir = new File("/sdcard/testreport");
		File[] files = sourceDir.listFiles();
		LogUtil.d(TAG, "file length:" + files.length);
		for(File f : files){
			LogUtil.d(TAG, "file name:" + f.getAbsolutePath());
		}
		
	}
	
	/**
	 * Returns true for an empty station list, since no station can fail then.
	 */
	private boolean isAllPassed() {
		for (StationInfo stationInfo : stations) {
			if (!stationInfo.isPass) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Clears both lists first so they are rebuilt in step; if the report directory is missing or
	 * has no subdirectories, both stay empty.
	 */
	private void findStations(List<StationInfo> StationInfos) {
		StationInfos.clear();
		stationFiles.clear();
		
		File stationParent = new File("/sdcard/testreport");
		if (stationParent.exists()) {
			File[] stationNames = stationParent.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						return true;
					} else {
						return false;
					}
				}
			});
			
			if (stationNames == null || stationNames.length == 0) {
				LogUtil.d(TAG, "empty stationNames!");
				return;
			}
			
			for (File file : stationNames) {
				LogUtil.d(TAG, "stationNames:" + file);
			}
			
			for (int i = 0;i < stationNames.length;i++) {
				
				String[] files = stationNames[i].list();
				stationFiles.add(files);
				// Sorts, in place, the array just added to stationFiles, so the station dialog
				// shows files ordered by suffix.
				Arrays.sort(stationFiles.get(i), compare);
				
				// Pass or fail depends only on whether the file with the largest suffix contains
				// "pass" in any letter case; a station with no files gets "" and counts as failed.
				String maxFile = maxStationFile(files);
				
				StationInfo stationInfo = new StationInfo();
				stationInfo.station = stationNames[i].getName();
				
				if (maxFile.toLowerCase().contains("pass")) {
					stationInfo.isPass = true;
				} else {
					stationInfo.isPass = false;
				}
				
				StationInfos.add(stationInfo);
			}
			
			for (StationInfo stationInfo : StationInfos) {
				LogUtil.d(TAG, "station:" + stationInfo.station + "    isPass:" + stationInfo.isPass);
			}
		} else {
			LogUtil.d(TAG, "do not have permission!");
		}
		
	}
	
	/**
	 * Keeps the name whose text after the last underscore is largest in string order; on equal
	 * suffixes the later name wins because of <=. For x_0101 and y_0202 the suffixes 0101 and 0202
	 * give y_0202, and a name with no underscore uses its whole text as the suffix.
	 */
	private String maxStationFile(String[] files) {
		if (files == null || files.length == 0) {
			return "";
		}
		String max = files[0];
		if (files.length < 2) {
			return max;
		}
		
		for (int i = 1; i < files.length; i++) {
			String maxSuffix = max.substring(max.lastIndexOf("_") + 1);
			String fileSuffix = files[i].substring(files[i].lastIndexOf("_") + 1);
			if (maxSuffix.compareTo(fileSuffix) <= 0) {
				max = files[i];
			}
		}
		return max;
	}
	
	private class StationInfo {
		String station;
		boolean isPass;
		
		
	}
	
	/**
	 * Orders names by the text after the last underscore, the same key maxStationFile uses, so
	 * when suffixes differ the last sorted name is the one it picks.
	 */
	private class Compare implements Comparator<String>{
		
		
		/**
		 * Identity equality, giving the same result as Object.equals.
		 */
		@Override
		public boolean equals(Object object) {
			return this == object;
		}

		@Override
		public int compare(String lhs, String rhs) {
			LogUtil.d(TAG, "campare " + lhs + " and " + rhs);
			String lhsSuffix = lhs.substring(lhs.lastIndexOf("_") + 1);
			String rhsSuffix = rhs.substring(rhs.lastIndexOf("_") + 1);
			
			return lhsSuffix.compareTo(rhsSuffix);
		}
	}

	/**
	 * Shows one row per StationInfo with its name and a pass or fail icon, reading the list it was
	 * given directly rather than a copy.
	 */
	class MyAdapter extends BaseAdapter {

		List<StationInfo> mList;
		Context mContext;
		int mResourceId;

		public MyAdapter(List<StationInfo> list, int resId, Context context) {
			mList = list;
			mContext = context;
			mResourceId = resId;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(mContext).inflate(mResourceId, null);
			TextView textView = (TextView) view.findViewById(R.id.test_record_list_text);
			ImageView imageView = (ImageView) view.findViewById(R.id.test_record_list_status);

			textView.setText(mList.get(position).station);
			if (mList.get(position).isPass) {
				imageView.setImageResource(R.drawable.pass);
			} else {
				imageView.setImageResource(R.drawable.fail);
			}

			return view;
		}

	}
	
	/**
	 * Shows the serial number from AppFeature as PCB text even when it is null, and draws a
	 * 200-pixel QR code of it only when it is non-empty; an encoding error just leaves the image
	 * unset.
	 */
	private void setQRImage() {
		String code = AppFeature.getSerailNumber();
		if (SystemUtil.is_factory_mode_func()) { 
			LogUtil.d(TAG,"PCB:"+code);
		}
		
		pcb.setText("PCB:"+code);
		if (code != null && code.length() > 0) {
			try {
				mEmmcidBitmap = EncodingHandler.createQRImage(code, 200);
				imageView.setBackground(new BitmapDrawable(getResources(), mEmmcidBitmap));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Reads the serial from one of two system properties depending on the solution AppFeature
	 * reports, returning the text "null" when the property is unset.
	 */
	private String getPcbCode() {
		String code = "";
		if (AppFeature.getSolution().equals("MTK")) {
			code = SystemProperties.get("vendor.gsm.serial", "null");
		} else {
			code = SystemProperties.get("gsm.serial", "null");
		}
		
		return code;
	}
	
	// Calls StrictMode.disableDeathOnFileUriExposure reflectively; returns true if the call failed
	private boolean disableFileUriExposure(boolean bool) {
		// Passing false skips the call and returns false, the same value a successful call
		// returns.
		if (!bool)
	        return false;
	     else {
	        String className = "android.os.StrictMode";
	        String methodName = "disableDeathOnFileUriExposure";
	        Class[] params = null;
	        try {
				// A null parameter array selects the no-argument method, and invoke with a null
				// target calls it as a static method.
				Class.forName(className).getMethod(methodName, params).invoke(null);
				return false;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			 return true;
	    }
	}
}
