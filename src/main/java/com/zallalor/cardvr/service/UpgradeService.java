/*
 * Checks remote JSON for a newer build of this app, or of another package named in the start
 * intent, then downloads either the full apk or a patch applied to the installed apk, and reports
 * each step to the main activity. onStartCommand chooses the work from the integer "KEY" extra.
 * Checks run as AsyncTasks and downloads run on plain threads, and each of them posts what-codes 0
 * to 10 to the shared handler, which forwards them to the main activity's listener when that
 * activity is alive. The static fields state, pendingVersion, cleaning and downloading are shared
 * by every instance and task, and a new check or download starts only while state is INIT. A check
 * leaves its result in pendingVersion for a later download command, and after a download state
 * returns to INIT only through onDestroy.
 */
package com.zallalor.cardvr.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.dvr.core.common.UpgradeFileFilter;
import dvrkit.core.app.util.ActivityStack;
import app.dvr.core.manager.AppConfig;
import app.dvr.main.ui.listener.MainEventListener;
import app.screen.FileUtils;

import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.libs.BS;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeService extends Service {

    // tried in order; the system properties upgrade.server.1 and .2 point them elsewhere
    public static final String[] serverUrls = new String[] {
            "https://www.update-one.example/app/MyDvr",
            "https://www.update-two.example/app/MyDvr",
    };
    /**
     * Gate for all work: the check and download commands start only from INIT. Check tasks set it
     * back to INIT when they finish, but after a download it stays on DOWNLOADING_* until
     * onDestroy resets it.
     */
    public static UpgradeState state = UpgradeState.INIT;
    /**
     * Holds a newer VersionInfo only when the check found no live listener to give it to. Download
     * commands 3, 4 and 6 consume it and set it back to null, so it is used at most once.
     */
    public static VersionInfo pendingVersion = null;

    /**
     * Set at construction to the service itself; the inner tasks read it for metadata and
     * resources.
     */
    public Context context = this;
    /**
     * When true, the check reads the "-edog" variants of source.json and version.json.
     */
    public boolean useEdog = false;
    /**
     * True for silent checks: the "checking", "newest" and "unknown" callbacks are skipped, and so
     * is the stop after them.
     */
    public boolean background = true;

    /**
     * KEY -1 selects the cleanup branch in onStartCommand, so launching the service always starts
     * by pruning stale downloads.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, UpgradeService.class);
        intent.putExtra("KEY", -1);
        context.startService(intent);
    }

    /**
     * Removes any queued stop first, so only the latest request counts. For example, a pending
     * 60000 ms stop followed by scheduleStop(0) stops the service at once. The stop itself is
     * ignored while a download is running.
     */
    public final void scheduleStop(long delay) {
        handler.removeMessages(10);
        if (delay > 0) {
            handler.sendEmptyMessageDelayed(10, delay);
        } else {
            handler.sendEmptyMessage(10);
        }
    }

    /**
     * Returns null when MainActivity is not on the stack, is finishing, or does not implement
     * MainEventListener. Every callback below is dropped in those cases.
     */
    public final MainEventListener currentListener() {
        Activity activity = ActivityStack.getInstance().getActivity(MainActivity.class);
        return activity != null && !activity.isFinishing() && activity instanceof MainEventListener
                ? (MainEventListener) activity
                : null;
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The what-codes are: 0 means ready with the path in obj, 1 to 3 are full-apk start,
            // progress and failure, 4 to 6 are the same for a patch, 7 and 8 are patch-apply start
            // and failure, 9 is any other failure, and 10 is a stop. In progress messages arg1
            // holds the bytes so far and arg2 the total.
            switch (msg.what) {
                // file ready to install
                case 0: {
                    String apkPath = (String) msg.obj;

                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onUpgradeReady(apkPath);
                    }
                    // The path is saved whether or not a listener was told, so a ready file is
                    // still recorded after the activity has gone.
                    AppConfig.saveApkPath(getApplicationContext(), apkPath);

                    scheduleStop(0);
                    break;
                }
                case 1: {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onApkDownloadStart();
                    }
                    break;
                }
                case 2: {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onApkDownloadProgress(msg.arg1, msg.arg2);
                    }
                    break;
                }
                case 3: {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onApkDownloadFailed();
                    }
                    break;
                }
                case 4: {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onPatchDownloadStart();
                    }
                    break;
                }
                case 5: {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onPatchDownloading(msg.arg1, msg.arg2);
                    }
                    break;
                }
                case 6: {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onPatchDownloadFailed();
                    }
                    break;
                }
                case 7: {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onPatchApkStart();
                    }
                    break;
                }
                case 8: {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onPatchApkFailed();
                    }
                    break;
                }
                case 9: {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onUpgradeFailed();
                    }
                    break;
                }
                // stop request, ignored while a download runs
                case 10: {
                    // downloading is static and is set by DownloadTask. That task clears it before
                    // it sends its own final stop, so that stop goes through.
                    if (!downloading) {
                        stopSelf();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // cleaning is static and can outlive an earlier instance in the same process, so each new
        // instance starts with it cleared.
        cleaning = false;
    }

    @Override
    public void onDestroy() {
        // Resets the shared statics so that a later start of the service begins from INIT with no
        // leftover pending result.
        background = true;
        useEdog = false;
        state = UpgradeState.INIT;
        pendingVersion = null;
        cleaning = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart that brings no intent does nothing here.
        if (intent != null) {
            // A missing extra reads as -1 and so runs the cleanup branch.
            int action = intent.getIntExtra("KEY", -1);
            switch (action) {
                // Silent check; a request that arrives while other work is running is ignored, not
                // queued.
                case 1: {
                    background = true;
                    useEdog = AppConfig.isEdogBuild(UpgradeService.this);
                    if (state == UpgradeState.INIT) {
                        state = UpgradeState.CHECKING_UPGRADE;
                        new UpgradeCheckTask().execute();
                    }
                    break;
                }
                case 0: {
                    // Delayed stop, 60000 ms by default; it replaces any stop already queued.
                    long delay = intent.getLongExtra("DELAY", 60000);
                    scheduleStop(delay);
                    break;
                }
                // Same as case 1 but in the foreground, so the user sees the checking, newest or
                // unknown result.
                case 2: {
                    background = false;
                    useEdog = AppConfig.isEdogBuild(UpgradeService.this);
                    if (state == UpgradeState.INIT) {
                        state = UpgradeState.CHECKING_UPGRADE;
                        new UpgradeCheckTask().execute();
                    }
                    break;
                }
                // Full-apk download of the result left by the last check.
                case 3: {
                    if (pendingVersion != null && state == UpgradeState.INIT) {
                        state = UpgradeState.DOWNLOADING_APK;
                        new Thread(new DownloadTask(pendingVersion, null)).start();
                        pendingVersion = null;
                    }
                    break;
                }
                case 4: {
                    if (pendingVersion != null && state == UpgradeState.INIT) {
                        // A patch is used only when the native library "bs" is present. The
                        // installed apk path is passed as the base for the patch, and without the
                        // library the full apk is fetched instead.
                        if (FileUtils.hasNativeLib(UpgradeService.this, "bs")) {
                            state = UpgradeState.DOWNLOADING_PATCH;
                            new Thread(new DownloadTask(pendingVersion, getPackageCodePath())).start();
                        } else {
                            state = UpgradeState.DOWNLOADING_APK;
                            new Thread(new DownloadTask(pendingVersion, null)).start();
                        }
                        pendingVersion = null;
                    }
                    break;
                }
                case -1: {
                    // The static cleaning flag stops a second cleanup from starting while one is
                    // still running.
                    if (!cleaning) {
                        cleaning = true;
                        new CleanupTask().execute();
                    }
                    break;
                }
                case 5: {
                    String packageName = intent.getStringExtra("PACKAGE_NAME");
                    int versionCode = intent.getIntExtra("VERSION_CODE", 0);
                    // When no version code is supplied for this one package, a fixed code is used
                    // in its place; other packages keep 0.
                    if (versionCode == 0 && "com.autonavi.amapauto".equals(packageName)) {
                        versionCode = 2005237;
                    }
                    if (state == UpgradeState.INIT) {
                        state = UpgradeState.CHECKING_OTHER;
                        new OtherCheckTask(packageName, versionCode).execute();
                    }
                    break;
                }
                case 6: {
                    // Downloads the full file for another package. Nothing in this file sets
                    // pendingVersion for that case, so it needs a result left there by another
                    // path.
                    if (pendingVersion != null && state == UpgradeState.INIT) {
                        state = UpgradeState.DOWNLOADING_OTHER;
                        new Thread(new DownloadTask(pendingVersion, null)).start();
                        pendingVersion = null;
                    }
                    break;
                }
                // Foreground check that always uses the "-edog" files, whatever AppConfig reports.
                case 7: {
                    background = false;
                    useEdog = true;
                    if (state == UpgradeState.INIT) {
                        state = UpgradeState.CHECKING_UPGRADE;
                        new UpgradeCheckTask().execute();
                    }
                    break;
                }
            }
        }
        // Returns the base class's start mode; every branch above runs its work asynchronously.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only INIT accepts new commands; the other states name the work in progress.
     */
    public enum UpgradeState {
        INIT,
        CHECKING_UPGRADE,
        DOWNLOADING_APK,
        DOWNLOADING_PATCH,
        CHECKING_OTHER,
        DOWNLOADING_OTHER;
    }

    public static boolean cleaning = false;

    /**
     * Deletes downloaded files that are no older than what is installed. For this app it compares
     * SOURCE values; for the other package it compares version codes.
     */
    public class CleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Also set by onStartCommand before execute; setting it here covers any other caller.
            cleaning = true;
        }

        @Override
        public Void doInBackground(Void... params) {
            File apkDir = FileUtils.getApkDir();
            // listFiles returns null when the directory cannot be listed, and that case is skipped
            // below.
            File[] apkFiles = apkDir.listFiles(UpgradeFileFilter.INSTANCE);
            if (apkFiles != null && apkFiles.length > 0) {
                final int currentSource = (int) FileUtils.getMetaData(context, "SOURCE");
                final int currentGaode = FileUtils.getVersionCodeOf(context, "com.autonavi.amapauto");
                FileUtils.getVersionCodeOf(context, "com.autonavi.amapauto");

                for (File apk : apkFiles) {
                    PackageInfo packageInfo = null;
                    try {
                        // Files that fail to parse, or that return null, are skipped and kept.
                        packageInfo = context.getPackageManager()
                                .getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    } catch (Exception e) {
                    }
                    if (packageInfo == null) {
                        continue;
                    }
                    // For this app's own apk, SOURCE is read from the build.json packed inside the
                    // apk, not from the package's version code.
                    if (UpgradeService.this.getPackageName().equals(packageInfo.packageName)) {
                        // read assets/build.json out of the downloaded apk
                        byte[] buildJsonBytes = null;
                        ZipFile zipFile = null;
                        InputStream entryStream = null;
                        try {
                            zipFile = new ZipFile(apk.getAbsolutePath());
                            ZipEntry entry = zipFile.getEntry("assets/build.json");
                            // getSize is -1 when the size is unknown, so only entries with a
                            // known, positive size are read.
                            if (entry != null && !entry.isDirectory() && entry.getSize() > 0) {
                                byte[] bytes = new byte[(int) entry.getSize()];
                                entryStream = zipFile.getInputStream(entry);
                                // readFully fills the buffer to exactly the entry size, or throws,
                                // which leaves buildJsonBytes null.
                                new DataInputStream(entryStream).readFully(bytes);
                                buildJsonBytes = bytes;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (entryStream != null) {
                                try {
                                    entryStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (zipFile != null) {
                                try {
                                    zipFile.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        String buildJsonStr = null;
                        if (buildJsonBytes != null) {
                            try {
                                buildJsonStr = new String(buildJsonBytes, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        String user = null;
                        // When build.json is missing or has no SOURCE key, source stays 0.
                        int source = 0;
                        String date = null;
                        long time = 0;
                        if (!TextUtils.isEmpty(buildJsonStr)) {
                            try {
                                JSONObject jsonObject = new JSONObject(buildJsonStr);
                                if (jsonObject.has("USER")) {
                                    user = jsonObject.getString("USER");
                                }
                                if (jsonObject.has("SOURCE")) {
                                    source = jsonObject.getInt("SOURCE");
                                }
                                if (jsonObject.has("DATE")) {
                                    date = jsonObject.getString("DATE");
                                }
                                if (jsonObject.has("TIME")) {
                                    time = jsonObject.getLong("TIME");
                                }
                            } catch (final JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Deleted only when the installed SOURCE is strictly greater. With an
                        // installed 12, an apk with 10 is deleted and one with 12 is kept. An apk
                        // with no build.json counts as 0, so it is deleted whenever the installed
                        // value is above 0.
                        if (currentSource > source) {
                            apk.delete();
                        }
                    } else if ("com.autonavi.amapauto".equals(packageInfo.packageName) && currentGaode >= packageInfo.versionCode) {
                        apk.delete();
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Stops at once only when no check or download started during the cleanup.
            cleaning = false;
            if (state == UpgradeState.INIT) {
                scheduleStop(0);
            }
        }
    }

    /**
     * Tries each server in turn and returns a VersionInfo or null. A non-null result that is not
     * newer means the app is up to date.
     */
    public class UpgradeCheckTask extends AsyncTask<Void, Void, VersionInfo> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Also set by onStartCommand; it matters only for callers that execute the task
            // another way.
            state = UpgradeState.CHECKING_UPGRADE;
            if (!background) {
                MainEventListener listener = currentListener();
                if (listener != null) {
                    listener.onUpgradeChecking();
                }
            }
        }

        @Override
        public VersionInfo doInBackground(Void... params) {
            VersionInfo info = null;
            // Without SOURCE metadata nothing is fetched and the result is null, which is reported
            // as unknown.
            Integer localSource = (Integer) FileUtils.getMetaData(context, "SOURCE");
            if (localSource != null) {
                String user = (String) FileUtils.getMetaData(context, "USER");
                info = new VersionInfo();
                info.localSource = localSource;

                String language = context.getResources().getConfiguration().locale.getLanguage();
                for (int i = 0; i < serverUrls.length; i++) {
                    // The property index is one-based: upgrade.server.1 replaces serverUrls[0].
                    String server = System.getProperty("upgrade.server." + (i + 1), serverUrls[i]);
                    try {
                        boolean flag = false;
                        // The address has the form <server>/<user>/source.json, or
                        // source-edog.json when useEdog is true.
                        String sourceUrl = server + "/" + user + (useEdog ? "/source-edog.json" : "/source.json");
                        String source = fetchText(UpgradeService.this, sourceUrl);
                        if (!TextUtils.isEmpty(source)) {
                            JSONObject json;
                            try {
                                json = new JSONObject(source);
                                // A missing "source" key leaves remoteSource null, and
                                // hasNewerSource then returns false.
                                info.remoteSource = json.has("source") ? json.getInt("source") : null;
                                flag = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                flag = false;
                            }
                            if (!flag) {
                                Log.w("UpgradeService", "source.json Load Exception");
                            } else {
                                // The first server that answers with a source value that is not
                                // newer ends the search, and no later server is asked.
                                if (!VersionInfo.hasNewerSource(info)) {
                                    return info;
                                }
                                String versionUrl = server + "/" + user + (useEdog ? "/version-edog.json" : "/version.json");
                                String mEdogDownloadUrl = fetchText(UpgradeService.this, versionUrl);
                                if (TextUtils.isEmpty(mEdogDownloadUrl)) {
                                    Log.w("UpgradeService", "version.json Get Exception");
                                } else {
                                    // When parsing fails, the loop moves on to the next server,
                                    // and fields already filled on the shared info are kept.
                                    if (VersionInfo.parseVersion(info, mEdogDownloadUrl, language)) {
                                        return info;
                                    }
                                    Log.w("UpgradeService", "version.json Load Exception");
                                }
                            }
                        } else {
                            Log.w("UpgradeService", "source.json Get Exception");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(VersionInfo result) {
            super.onPostExecute(result);
            // Reset before the listener is called, so a download command sent in response finds
            // INIT.
            state = UpgradeState.INIT;
            if (result != null) {
                if (VersionInfo.hasNewerSource(result)) {
                    // Stored first and cleared only after a live listener has received it, so
                    // without a listener the result waits for commands 3 or 4.
                    pendingVersion = result;
                    Activity activity = ActivityStack.getInstance().getActivity(MainActivity.class);
                    MainEventListener listener = activity != null && !activity.isFinishing()
                            && activity instanceof MainEventListener
                            ? (MainEventListener) activity
                            : null;
                    if (listener != null) {
                        listener.onUpgradeAvailable(pendingVersion);
                        pendingVersion = null;
                    }
                } else if (!background) {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onUpgradeNewest();
                    }
                    // Stops only in the foreground branches. A silent check that finds nothing
                    // newer leaves the service running until another stop request.
                    scheduleStop(0);
                }
            } else {
                if (!background) {
                    MainEventListener listener = currentListener();
                    if (listener != null) {
                        listener.onUpgradeUnknown();
                    }
                    scheduleStop(0);
                }
            }
        }

    }

    /**
     * With a null basePath it downloads the full file named by version. Otherwise it downloads
     * version.patch and applies it against basePath.
     */
    public class DownloadTask implements Runnable {

        public DownloadTask(VersionInfo version, String basePath) {
            this.version = version;
            this.basePath = basePath;
        }

        public VersionInfo version;
        public String basePath;

        @Override
        public void run() {
            // Static flag read by the stop handler; while it is true, stop requests are ignored.
            downloading = true;
            File apkDir = FileUtils.getApkDir();
            // The patch and the full apk have their own names and md5 values, and both are fetched
            // from version.baseUrl.
            String fileName = basePath == null
                    ? version.fileName
                    : version.patch.name;
            String fileMd5 = basePath == null
                    ? version.md5
                    : version.patch.md5;
            String fileUrl = new StringBuilder()
                    .append(version.baseUrl)
                    .append("/")
                    .append(fileName)
                    .toString();

            // What 1 starts a full download and what 4 starts a patch download.
            handler.sendEmptyMessage(basePath == null
                    ? 1
                    : 4);
            try {
                File file = downloadFile(UpgradeService.this, fileUrl, apkDir, fileName, fileMd5);
                // downloadFile catches its own errors and returns null, which is reported here as
                // what 3 or 6.
                if (file != null) {
                    if (basePath == null) {
                        String apkPath = file.getAbsolutePath();
                        handler.sendMessage(handler.obtainMessage(0, apkPath));
                    } else {
                        // The patched apk is written to apkDir under the last part of the full-apk
                        // name, the same place a full download would use.
                        File target = new File(apkDir, new File(version.fileName).getName());
                        handler.sendEmptyMessage(7);
                        // The patch result is checked against the full apk's md5, not the patch's
                        // md5.
                        if (applyPatch(UpgradeService.this, basePath, target, file, version.md5)) {
                            String apkPath = target.getAbsolutePath();
                            handler.sendMessage(handler.obtainMessage(0, apkPath));
                        } else {
                            handler.sendEmptyMessage(8);
                        }
                    }
                } else {
                    handler.sendEmptyMessage(basePath == null
                            ? 3
                            : 6);
                }
            } catch (DownloadException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(basePath == null
                        ? 3
                        : 6);
            } catch (PatchException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(8);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(9);
            }
            // Cleared before the final stop request so the handler accepts it. state is left as it
            // is until onDestroy resets it.
            downloading = false;
            scheduleStop(0);
        }

    }

    /**
     * Inner, non-static exception, so the static helpers create it through service.new.
     */
    public class DownloadException extends RuntimeException {

        public DownloadException(String msg) {
            super(msg);
        }
    }

    public class PatchException extends RuntimeException {

        public PatchException(String msg) {
            super(msg);
        }
    }

    /**
     * Downloads into "<name>.tmp" and resumes from its current size when it exists. After the md5
     * check passes it renames the file to the final name. It returns null on any failure.
     */
    public static File downloadFile(final UpgradeService service, final String downloadUrl, final File saveDir, final String fileName, String md5) {
        File desFile = null;
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        try {
            // the server's name is kept inside saveDir: only its last part names the file
            String localName = new File(fileName).getName();
            // The .tmp file outlives network failures, so the next call resumes from it.
            File tmpFile = new File(saveDir, localName + ".tmp");
            int length = 0;
            int contentLength = 0;
            if (tmpFile.exists()) {
                // The resume offset is the size of the partial file, cast to int.
                length = (int) tmpFile.length();
            } else {
                tmpFile.createNewFile();
            }
            if (length > 0) {
                // resuming: fetch the full size first to verify the remaining range
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "PacificHttpClient");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                // This first request only reads the full length and is closed straight away; the
                // data comes from the ranged request below.
                if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                    throw service.new DownloadException("!200" + downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                }
                contentLength = conn.getContentLength();
                conn.disconnect();
            }
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            // With length 0 this asks for "bytes=0-", which is the whole file.
            conn.setRequestProperty("Range", "bytes=" + length + "-");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            // Only 206 is accepted, so a server that ignores Range and answers 200 makes every
            // download fail.
            if (HttpURLConnection.HTTP_PARTIAL != conn.getResponseCode()) {
                throw service.new DownloadException("!206" + downloadUrl.substring(downloadUrl.lastIndexOf("/")));
            }
            int rangeLength = conn.getContentLength();
            if (contentLength == 0) {
                contentLength = rangeLength;
            } else if (contentLength != rangeLength + length) {
                tmpFile.delete();
                throw service.new DownloadException("!size" + downloadUrl.substring(downloadUrl.lastIndexOf("/")));
            }
            is = conn.getInputStream();
            // Opened in append mode so the new bytes follow the bytes already saved.
            fos = new FileOutputStream(tmpFile, true);
            byte[] buffer = new byte[1024];
            int actualLength = length;
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
                actualLength += count;
                Message message = Message.obtain();
                // One progress message per read of up to 1024 bytes. A name ending in ".apk"
                // reports as what 2, any other name as what 5.
                message.what = fileName.endsWith(".apk")
                        ? 2
                        : 5;
                message.arg1 = actualLength;
                message.arg2 = contentLength;
                service.handler.sendMessage(message);
            }
            fos.flush();
            // The md5 covers the whole file, resumed part included. On a mismatch the .tmp file is
            // deleted, so a corrupt partial file is not resumed.
            String tmpMd5 = FileUtils.getFileMd5(tmpFile);
            if (!TextUtils.equals(tmpMd5, md5)) {
                tmpFile.delete();
                throw service.new DownloadException("!md5" + downloadUrl.substring(downloadUrl.lastIndexOf("/")));
            }
            File renamed = new File(saveDir, localName);
            // If the rename fails, the complete .tmp file stays in place and the next call resumes
            // from its full size.
            if (!tmpFile.renameTo(renamed)) {
                throw service.new DownloadException("!rename" + downloadUrl.substring(downloadUrl.lastIndexOf("/")));
            }
            desFile = renamed;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return desFile;
    }

    /**
     * Joins the body's lines with no separators and returns null on any error. A 404 is turned
     * into an exception here. For other error codes, getInputStream throws an IOException, which
     * also gives null.
     */
    public static String fetchText(UpgradeService service, String textUrl) {
        String result = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(textUrl).openConnection();
            conn.setRequestProperty("User-Agent", "PacificHttpClient");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            if (HttpURLConnection.HTTP_NOT_FOUND == conn.getResponseCode()) {
                throw new RuntimeException("404" + textUrl.substring(textUrl.lastIndexOf("/")));
            }
            is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public static boolean applyPatch(UpgradeService service, String basePath, File destFile, File patchFile, String fileMd5) {
        boolean result = false;
        try {
            // The result is trusted only when this call returns true and the output's md5 equals
            // fileMd5.
            if (BS.a(basePath, destFile.getAbsolutePath(), patchFile.getAbsolutePath())) {
                String apkMd5 = FileUtils.getFileMd5(destFile);
                if (TextUtils.equals(apkMd5, fileMd5)) {
                    result = true;
                } else {
                    // On an md5 mismatch both the output and the patch are deleted, so the next
                    // attempt downloads again.
                    destFile.delete();
                    patchFile.delete();
                    throw service.new DownloadException("!md5");
                }
            } else {
                throw service.new PatchException("!patch");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Built from source.json and version.json. localSource and remoteSource decide whether an
     * update exists, and the other fields describe the file to download.
     */
    public static class VersionInfo {
        public Integer localSource;
        public Integer remoteSource;
        public Integer versionCode;
        public String versionName;
        public String packageName;
        public String baseUrl;
        public String fileName;
        public String md5;
        public int size;
        public PatchInfo patch;
        // read from "doc-<language>", falling back to "doc"
        public List<String> docs;

        /**
         * Strictly newer: local 5 with remote 6 is true, 6 with 6 is false, and a null on either
         * side is false.
         */
        public static boolean hasNewerSource(VersionInfo version) {
            return (version.localSource != null
                    && version.remoteSource != null
                    && version.remoteSource > version.localSource);
        }

        /**
         * Returns false when any required key is missing or has the wrong type, but fields
         * assigned before the failure stay set on info.
         */
        public static boolean parseVersion(VersionInfo info, String content, String language) {
            try {
                JSONObject json = new JSONObject(content);
                info.versionCode = json.getInt("versionCode");
                info.versionName = json.getString("versionName");
                info.packageName = json.getString("packageName");
                info.baseUrl = json.getString("baseUrl");
                info.fileName = json.getString("name");
                info.md5 = json.getString("md5");
                info.size = json.getInt("size");
                if (json.has("patch")) {
                    JSONArray array = json.getJSONArray("patch");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject patch = array.getJSONObject(i);
                        int source = patch.has("source") ? patch.getInt("source") : 0;
                        // Only the first patch entry whose source equals localSource is used. With
                        // localSource 5 and entries for 4 and 5, the second is chosen. An entry
                        // without "source" counts as 0, and a matching entry that is incomplete
                        // ends the search with no patch.
                        if (info.localSource != null && source == info.localSource) {
                            String name = patch.has("name") ? patch.getString("name") : null;
                            String md5 = patch.has("md5") ? patch.getString("md5") : null;
                            int size = patch.has("size") ? patch.getInt("size") : 0;
                            if (name != null && md5 != null && size > 0) {
                                info.patch = new PatchInfo(source, name, md5, size);
                            }
                            break;
                        }
                    }
                }
                String doc = null;
                // With language "de" the key "doc-de" is used when present, and "doc" otherwise. A
                // null or empty language goes straight to "doc".
                if (!TextUtils.isEmpty(language)) {
                    language = "doc-" + language;
                    if (json.has(language)) {
                        doc = language;
                    } else if (json.has("doc"))
                        doc = "doc";
                } else if (json.has("doc")) {
                    doc = "doc";
                }
                if (doc != null) {
                    info.docs = new ArrayList<>();
                    // A doc value that is not a JSON array throws, and the whole parse returns
                    // false.
                    JSONArray array = json.getJSONArray(doc);
                    for (int i = 0; i < array.length(); i++) {
                        String url = array.getString(i);
                        info.docs.add(url);
                    }
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Version{");
            sb.append("localSource=").append(localSource);
            sb.append(", remoteSource=").append(remoteSource);
            sb.append(", versionCode=").append(versionCode);
            sb.append(", versionName='").append(versionName).append('\'');
            sb.append(", packageName='").append(packageName).append('\'');
            sb.append(", baseUrl='").append(baseUrl).append('\'');
            sb.append(", name='").append(fileName).append('\'');
            sb.append(", md5='").append(md5).append('\'');
            sb.append(", size=").append(size);
            sb.append(", patch=").append(patch);
            sb.append(", doc=").append(docs);
            sb.append('}');
            return sb.toString();
        }

        /**
         * The patch entry that matches the installed SOURCE. Its name and md5 replace the full
         * apk's in DownloadTask.
         */
        public static class PatchInfo {
            public int source;
            public String name;
            public String md5;
            public int size;

            public PatchInfo(int source, String name, String md5, int size) {
                this.source = source;
                this.name = name;
                this.md5 = md5;
                this.size = size;
            }

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("Patch{");
                sb.append("source=").append(source);
                sb.append(", name='").append(name).append('\'');
                sb.append(", md5='").append(md5).append('\'');
                sb.append(", size=").append(size);
                sb.append('}');
                return sb.toString();
            }
        }

    }

    /**
     * Checks the server for a version file of another package. It reports the result together with
     * the package name and version code it was asked about.
     */
    public class OtherCheckTask extends AsyncTask<Void, Void, VersionInfo> {

        public String packageName;
        public int versionCode;

        public OtherCheckTask(String packageName, int versionCode) {
            this.packageName = packageName;
            this.versionCode = versionCode;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            state = UpgradeState.CHECKING_OTHER;
            MainEventListener listener = currentListener();
            if (listener != null) {
                // The listener is given the package name as soon as the check starts.
                listener.onMessage(packageName);
            }
        }

        @Override
        public VersionInfo doInBackground(Void... params) {
            VersionInfo info = null;
            // When the feature is off, nothing is fetched and the listener gets a null result.
            if (AppConfig.isOtherEnabled(UpgradeService.this.context)) {
                String user = (String) FileUtils.getMetaData(context, "USER");
                // One info is shared by all servers. Its localSource stays null, so parseVersion
                // never picks a patch for it.
                info = new VersionInfo();
                for (int i = 0; i < serverUrls.length; i++) {
                    String server = System.getProperty("upgrade.server." + (i + 1), serverUrls[i]);
                    try {
                        // The address has the form <server>/<user>/version_<package>.json.
                        String versionUrl = server + "/" + user + "/version_" + packageName + ".json";
                        String content = fetchText(UpgradeService.this, versionUrl);
                        if (TextUtils.isEmpty(content)) {
                            Log.w("UpgradeService", "version_" + packageName + ".json Get Exception");
                            continue;
                        }
                        if (VersionInfo.parseVersion(info, content, null)) {
                            return info;
                        }
                        Log.w("UpgradeService", "version_" + packageName + ".json Load Exception");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(VersionInfo result) {
            super.onPostExecute(result);
            // The listener receives the result, null included; this task does not set
            // pendingVersion.
            state = UpgradeState.INIT;
            MainEventListener listener = currentListener();
            if (listener != null) {
                listener.onUpgradeCheckResult(result, new OtherUpgradeInfo(packageName, versionCode));
            }
        }
    }

    /**
     * Carries back the package name and version code from the request, so the listener can compare
     * them with the result.
     */
    public static class OtherUpgradeInfo {
        public String packageName;
        public int versionCode;

        public OtherUpgradeInfo(String packageName, int versionCode) {
            this.packageName = packageName;
            this.versionCode = versionCode;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Other{");
            sb.append("packageName='").append(packageName).append('\'');
            sb.append(", versionCode=").append(versionCode);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Read by the stop handler so that the service is not stopped in the middle of a download.
     */
    public static boolean downloading = false;

}
