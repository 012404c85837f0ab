/*
 * Application class that runs in each of the app's processes: it works out which process it is in,
 * installs a crash handler, initialises shared singletons and then starts the work for that
 * process type. The main process starts its services and, when an earlier crash has left the
 * is_crash_collect flag set, clears it and rotates crash logs on a background task. The dvr and
 * adas processes start their services by intent. On a crash, handleCrash shows a toast in the main
 * process and writeCrashReport saves a text report in the crash directory, then either sets the
 * flag or calls rotateCrashLogs, which keeps one file per distinct content and records names in
 * crash.json.
 */
package com.zallalor.cardvr;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import app.lib.common.CrashFileFilter;
import app.lib.common.CrashHandler;
import dvrkit.core.app.util.ActivityStack;
import dvrkit.core.app.util.SettingsStore;
import app.screen.DebugConfig;
import app.screen.FileUtils;
import app.lib.manager.core.CoreManager;
import app.lib.system.AppHolder;

import com.zallalor.binddvr.IAdasService;
import com.zallalor.binddvr.IDvrService;
import com.zallalor.cardvr.service.MainService;
import com.zallalor.cardvr.service.UpgradeService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainApplication extends MultiDexApplication {
	// ===== field ==========================================================
	public Context appContext;

	/**
	 * Takes "main", "dvr", "adas" or "edog" from resolveProcessName, and stays null for any other
	 * name that contains a colon.
	 */
	public String processType;
	public String processName;

	/**
	 * The handler that was in place before installCrashHandler replaced it.
	 */
	public Thread.UncaughtExceptionHandler defaultExceptionHandler;

	// ===== life cycle =====================================================
	public MainApplication() {
		this.appContext = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must run before anything else, because crash report names and the branch below both read
		// processType.
		resolveProcessName();
		installCrashHandler();

		AppHolder.init(this);

		CoreManager.getInstance().init(this);
		
		// A null or "edog" processType matches no branch, so those processes get only the shared
		// setup above.
		if ("main".equals(this.processType)) {
			DebugConfig.init(this);
			registerActivityLifecycleCallbacks(ActivityStack.getInstance());
			MainService.startMainService(this);
			UpgradeService.launch(this);
			
			// The key is read through SettingsStore but removed from the dvr_app_shared
			// preferences, and rotation then runs on an AsyncTask worker instead of the startup
			// thread.
			if (SettingsStore.getBoolean(this.appContext, "is_crash_collect", false)) {
				// Clear the crash collect flag
				this.appContext.getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).edit()
					.remove("is_crash_collect")
					.apply();

				// Collect crash log files
				new CrashUploadTask().execute();
			}
		}
		else if ("dvr".equals(this.processType)) {
			this.startService(
					FileUtils.resolveServiceIntent(
							this,
							new Intent(IDvrService.class.getName())
					)
			);
		}
		else if ("adas".equals(this.processType)) {
			this.startService(
					FileUtils.resolveServiceIntent(
							this,
							new Intent(IAdasService.class.getName())
					)
			);
		}
	}

	// ===== crash handling ==================================================
	public final boolean handleCrash(final Throwable throwable) {
		// A null throwable is refused and no report is written.
		if (null == throwable) {
			return false;
		}

		// Toast needs a Looper, so a fresh thread prepares its own and can show the message even
		// when the crashing thread's loop cannot go on, and Looper.loop keeps that thread alive
		// afterwards.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				if ("main".equals(MainApplication.this.processType)) {
					Toast.makeText(MainApplication.this.appContext, "Crash !!!", Toast.LENGTH_LONG).show();
				}

				Looper.loop();
			}
		}.start();

		// Write crash log file
		this.writeCrashReport(throwable);

		// True only means a report was attempted, since writeCrashReport logs its own failures and
		// swallows them.
		return true;
	}

	public final void installCrashHandler() {
		this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	}

	public final void resolveProcessName() {
		// A null name counts as main, as does the package name itself or any name without a colon;
		// a name like pkg:push leaves processType as it was.
		this.processName = AppHolder.getProcessName(android.os.Process.myPid());

		if (null == this.processName) {
			this.processType = "main";
		}
		else if (this.getPackageName().equals(this.processName)) {
			this.processType = "main";
		}
		else if (this.processName.endsWith(":dvr")) {
			this.processType = "dvr";
		}
		else if (this.processName.endsWith(":adas")) {
			this.processType = "adas";
		}
		else if (this.processName.endsWith(":edog")) {
			this.processType = "edog";
		}
		else if (!this.processName.contains(":")) {
			this.processType = "main";
		}
	}

	public final void writeCrashReport(Throwable throwable) {
		StringBuffer sb = new StringBuffer();

		// These are declared outside the try because the file name below uses them, and if the
		// lookups fail both stay null, so the name starts with "nullnull".
		Integer source = null;
		String user    = null;
		try {
			// A failing lookup or cast skips the rest of this header section, but the stack trace
			// and the file are still written.
			user   = (String)FileUtils.getMetaData(this.appContext, "USER");
			source = (Integer)FileUtils.getMetaData(this.appContext, "SOURCE");
			String hash = (String)FileUtils.getMetaData(this.appContext, "HASH");
			String date = (String)FileUtils.getMetaData(this.appContext, "DATE");

			sb.append("USER");
			sb.append(": ");
			sb.append(user);
			sb.append("\n");

			sb.append("SOURCE");
			sb.append(": ");
			sb.append(source);
			sb.append("\n");

			sb.append("HASH");
			sb.append(": ");
			sb.append(hash);
			sb.append("\n");

			sb.append("DATE");
			sb.append(": ");
			sb.append(date);
			sb.append("\n");

			sb.append("\n");

			sb.append("ProcessName");
			sb.append(": ");
			sb.append(this.processName);
			sb.append("\n");

			sb.append("PackageName");
			sb.append(": ");
			sb.append(this.appContext.getPackageName());
			sb.append("\n");

			sb.append("VersionCode");
			sb.append(": ");
			sb.append(FileUtils.getAppVersionCode(this.appContext));
			sb.append("\n");

			sb.append("VersionName");
			sb.append(": ");
			sb.append(FileUtils.getAppVersionName(this.appContext));
			sb.append("\n");

			sb.append("\n");

			// This has its own try so that an exception from the telephony calls, such as a
			// missing phone-state permission, drops only these two lines.
			try {
				TelephonyManager telephonyManager = (TelephonyManager)this.appContext.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					sb.append("SimSerialNumber");
					sb.append(": ");
					sb.append(telephonyManager.getSimSerialNumber());
					sb.append("\n");

					sb.append("DeviceId");
					sb.append(": ");
					sb.append(telephonyManager.getDeviceId());
					sb.append("\n");
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			sb.append("\n");

			// Reads the static fields by reflection: fld.get(null) works only for statics, and a
			// primitive array fails the Object[] cast, so such a field is skipped because the
			// append comes after it.
			Field[] fields = Build.VERSION.class.getDeclaredFields();
			if (fields != null) {
				for (Field fld : fields) {
					try {
						fld.setAccessible(true);

						String key = fld.getName();

						Object val = fld.get(null);
						if (val != null) {
							if (val.getClass().isArray()) {
								val = Arrays.toString((Object[])val);
							}
							else {
								val = val.toString();
							}
						}

						sb.append(key);
						sb.append(": ");
						sb.append(val);
						sb.append("\n");
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			sb.append("\n");

			fields = Build.class.getDeclaredFields();
			if (fields != null) {
				for (Field fld : fields) {
					try {
						fld.setAccessible(true);

						String key = fld.getName();

						Object val = fld.get(null);
						if (val != null) {
							if (val.getClass().isArray()) {
								val = Arrays.toString((Object[])val);
							}
							else {
								val = val.toString();
							}
						}

						sb.append(key);
						sb.append(": ");
						sb.append(val);
						sb.append("\n");
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			sb.append("\n");
		}
		catch (Exception ex) {
			Log.w("app", ex.getMessage());
		}

		try {
			StringWriter  writer = new StringWriter();
			PrintWriter printer = new PrintWriter(writer);

			throwable.printStackTrace(printer);

			// printStackTrace already prints the cause chain, so each cause then appears a second
			// time as its own full trace.
			Throwable cause = throwable.getCause();
			while (cause != null) {
				cause.printStackTrace(printer);
				cause = cause.getCause();
			}

			printer.close();

			sb.append(writer.toString());
			// Also prints to the standard error stream, apart from the report text.
			throwable.printStackTrace();
		}
		catch (Exception ex) {
			Log.w("app", ex.getMessage());
		}

		try {
			SimpleDateFormat format = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
			// The time stamp sorts by name in time order, so within one user, source and process
			// prefix a later crash sorts after an earlier one.
			format.applyPattern("yyyyMMdd_HHmmss_SSS");

			String time     = format.format(new Date());
			// For example, user "u1", source 7 and processType "dvr" give u17_dvr-<time>.txt.
			String fileName = user + source + "_" + this.processType + "-" + time + ".txt";
			File   dir      = FileUtils.getCrashDir();
			File   file     = new File(dir, fileName);

			FileUtils.writeBytes(file, sb.toString().getBytes());

			// A crash while the flag is clear only sets it, while a crash with the flag already
			// set rotates logs right away in this process.
			if (SettingsStore.getBoolean(this.appContext, "is_crash_collect", false)) {
				this.rotateCrashLogs();
			}
			else {
				SettingsStore.putBoolean(this.appContext, "is_crash_collect", true);
			}
		}
		catch (Exception ex) {
			Log.w("app", ex.getMessage());
		}
	}
	
	// ===== api ===========================================================
	public final void rotateCrashLogs() {
		File dir = FileUtils.getCrashDir();

		// Scan crash log files
		File[] files = dir.listFiles(CrashFileFilter.INSTANCE);
		// With no matching files nothing happens, and crash.json is left untouched.
		if (null != files && files.length > 0) {
			// Files are sorted by path, so for each content hash the last in sort order is the one
			// the loop below keeps.
			Arrays.sort(files);
 
			// Crash log meta file
			File crashFile = new File(dir, "crash.json");
			// 512 * 1024 = 524288 bytes, and a larger index is moved aside to old.json.
			if (crashFile.length() > (512 * 1024)) {
				File oldFile = new File(dir, "old.json");

				// Clean old meta file
				try {
					// For every key in old.json this deletes the last name in its array, the one
					// most recently added for that hash, and then deletes old.json.
					if (oldFile.exists() && oldFile.length() > 0) {
						// Read crash log meta info from meta file
						byte[] data = FileUtils.readFileBytes(oldFile);
						if (data.length > 0) {
							// Read meta info from meta file
							JSONObject json = new JSONObject(new String(data, "UTF-8"));

							Iterator<String> iter = json.keys();
							while (iter.hasNext()) {
								String key = iter.next();

								JSONArray array = json.getJSONArray(key);
								int length = array != null ? array.length() : 0;

								if (length > 0) {
									String logName = array.getString(length - 1);

									File logFile = new File(dir, logName);
									if (logFile.exists()) {
										logFile.delete();
									}
								}
							}
						}

						oldFile.delete();
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				finally {

					// Runs in finally, so crash.json is moved aside even when cleaning old.json
					// fails, and the read below then starts from an empty index.
					try {
						// Replace old meta file
						crashFile.renameTo(oldFile);
					}
					catch(Exception ex) {
					}
				}
			}

			// Last log file seen for each key
			HashMap<String, File> allFiles = new HashMap<String, File>();
	
			// Read crash log meta info from meta file
			JSONObject json = null;
			// A missing, empty or unparsable index all lead to an empty JSONObject.
			try {
				if (crashFile.exists() && crashFile.length() > 0) {
					byte[] data = FileUtils.readFileBytes(crashFile);
	
					if (data.length > 0) {
						// Read meta info from meta file
						json = new JSONObject(new String(data, "UTF-8"));
					}
					else {
						json = new JSONObject();
					}
				}
				else {
					json = new JSONObject();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				json = new JSONObject();
			}

			// Scan all log files
			try {
				for (File file : files) {
					String md5  = FileUtils.getFileMd5(file);
					String name = file.getName();
	
					// Each MD5 maps to every name seen with that content, and a name already in
					// the array is not added twice.
					if (json.has(md5)) {
						JSONArray array = json.getJSONArray(md5);
						int total = array.length();
						int index = 0;
	
						for (index = 0; index < total; ++index) {
							String val = array.getString(index);
							if (val.equals(name)) {
								break;
							}
						}
	
						if (total == index) {
							array.put(name);
						}
					}
					else {
						JSONArray array = new JSONArray();
						array.put(name);
	
						json.put(md5, array);
					}

					// Within this pass an earlier file with the same MD5 is deleted. For example,
					// a.txt and b.txt with equal content give {md5:[a.txt,b.txt]}, and only b.txt
					// remains.
					File previous = allFiles.get(md5);
					if (previous != null && previous.exists()) {
						previous.delete();
					}

					allFiles.put(md5, file);
				}
	
				// The index is written only after the whole loop, so an exception midway leaves
				// crash.json unchanged even though some files may already be deleted.
				FileUtils.writeBytes(crashFile, json.toString().getBytes());
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}

			allFiles.clear();
		}
	}
	
	// ===== inner class =====================================================
	public class CrashUploadTask extends AsyncTask<Void, Void, Void> {
		// ===== life cycle =================================================
		public CrashUploadTask() {
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// Runs on the AsyncTask worker thread, keeping file hashing and deletion off the
			// thread that started the task.
			MainApplication.this.rotateCrashLogs();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
