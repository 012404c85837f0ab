/*
 * Static helpers for four jobs: a folder tree on external storage, package-manager lookups,
 * loading native libraries, and reading assets and files. getRootDir creates a root folder on
 * first use, and the other folder getters build subfolders under it through ensureDir. The package
 * lookups swallow NameNotFoundException and return a default instead (0, an empty string, null or
 * false). hasNativeLib and loadNativeLib build the same in-package entry path through getLibPath
 * and getLibFileName. Most methods print and swallow their exceptions, but writeBytes and
 * readFileBytes pass IOException on to the caller.
 */
package app.screen;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.lib.system.AppHolder;
import app.util.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Cached by getLocalDir once first resolved; because the field is public, anything assigned
     * here is returned instead of a freshly ensured folder.
     */
    public static File localDir;
    public static File rootDir;
    public static File tmpDir;

    /**
     * Replaces any existing content of outputFile. Open and write failures reach the caller, while
     * a failure while closing is ignored.
     */
    public static void writeBytes(File outputFile, byte[] bytes) throws IOException {
        FileOutputStream fOuts = null;
        try {
            fOuts = new FileOutputStream(outputFile);
            fOuts.write(bytes);
            fOuts.flush();
        } finally {
            if (fOuts != null) {
                try {
                    fOuts.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Picks the largest unit the value reaches, using 1024-based steps; for example 1536 is below
     * 1048576, so it is divided by 1024 and gives "1.50KB". The decimal separator follows the
     * default locale, and negative values come back as plain digits with no unit.
     */
    public static String formatSize(long sizeByLong) {
        if (sizeByLong < 0) {
            return String.valueOf(sizeByLong);
        } else if (sizeByLong < 1024) {
            return String.format(Locale.getDefault(), "%.2fB", (double) sizeByLong);
        } else if (sizeByLong < 1048576) {
            return String.format(Locale.getDefault(), "%.2fKB", (double) sizeByLong / 1024d);
        } else if (sizeByLong < 1073741824) {
            return String.format(Locale.getDefault(), "%.2fMB", (double) sizeByLong / 1048576d);
        } else {
            return String.format(Locale.getDefault(), "%.2fGB", (double) sizeByLong / 1073741824d);
        }
    }

    /**
     * Masking with 0xFF turns a signed byte into 0..255, so -1 gives "ff" rather than a
     * sign-extended value, and 0x0A gives "a", which is padded to "0a". Each byte therefore adds
     * exactly two lowercase characters; a null or empty array returns null, not "".
     */
    public static String toHex(byte[] buffer) {
        if (buffer != null && buffer.length > 0) {
            StringBuilder builder = new StringBuilder();

            for (byte aBuffer : buffer) {
                int bt = aBuffer & 0xFF;
                String hex = Integer.toHexString(bt);
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex);
            }
            return builder.toString();
        }
        return null;
    }

    /**
     * No caching: this calls ensureDir on every call, so the folder is recreated if it was removed
     * between calls.
     */
    public static File getApkDir() {
        return ensureDir(FileUtils.getRootDir(), "apk");
    }

    /**
     * Returns only the first signature. It returns null when the package is not installed or
     * reports no signatures.
     */
    public static Signature getSignature(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        Signature[] signature = packageInfo != null ? packageInfo.signatures : null;
        return signature == null || signature.length <= 0 ? null : signature[0];
    }

    /**
     * Returns 0 for an empty name or a package that is not installed, so callers cannot tell that
     * case apart from a real version code of 0.
     */
    public static int getVersionCodeOf(Context context, String packageName) {
        int versionCode = 0;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                if (pkgInfo != null) {
                    versionCode = pkgInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return versionCode;
    }

    /**
     * Gives the entry path inside a package file, for example "lib/arm64-v8a/" followed by the
     * file name that getLibFileName builds from name.
     */
    public static String getLibPath(String name, String abi) {
        return "lib/" + abi + "/" + getLibFileName(name);
    }

    public static File getCrashDir() {
        return ensureDir(FileUtils.getRootDir(), "crash");
    }

    /**
     * If something that is not a folder already has this name, it is deleted so that a folder can
     * take its place. A folder that already exists is left as it is.
     */
    public static File ensureDir(File dir, String name) {
        File target = new File(dir, name);
        if (!target.exists()) {
            target.mkdirs();
        } else if (!target.isDirectory()) {
            target.delete();
            target.mkdirs();
        }
        return target;
    }

    /**
     * The intent is made explicit only when exactly one service matches. With zero or several
     * matches, the caller gets the original intent back unchanged.
     */
    public static Intent resolveServiceIntent(Context context, Intent wrapperIntent) {
        List<ResolveInfo> matchLst = context.getPackageManager().queryIntentServices(wrapperIntent, 0);
        if (matchLst != null && matchLst.size() == 1) {
            ResolveInfo resolveInfo = matchLst.get(0);
            String packageName = resolveInfo.serviceInfo.packageName;
            String className = resolveInfo.serviceInfo.name;
            ComponentName componentName = new ComponentName(packageName, className);
            // Works on a copy, so the caller's wrapperIntent keeps no component.
            Intent realIntent = new Intent(wrapperIntent);
            realIntent.setComponent(componentName);
            return realIntent;
        }
        return wrapperIntent;
    }

    public static String getLibFileName(String name) {
        return StoragePaths.concat("lib", name, ".so");
    }

    /**
     * Reads the file in 8 KB chunks, so large files are never held in memory. The result is 32
     * lowercase hex characters, or null if the file cannot be read or MD5 is not available.
     */
    public static String getFileMd5(File src) {
        FileInputStream fis = null;
        MessageDigest md5Gen;
        String md5Str = null;
        try {
            md5Gen = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(src);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                md5Gen.update(buffer, 0, length);
            }
            md5Str = FileUtils.toHex(md5Gen.digest());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }
        return md5Str;
    }

    /**
     * Resolved once and then served from localDir. getRootDir runs first, so the root folder
     * exists before this subfolder is made.
     */
    public static File getLocalDir() {
        if (localDir == null) {
            localDir = ensureDir(FileUtils.getRootDir(), "local");
        }
        return localDir;
    }

    /**
     * The unchecked cast only takes effect at the caller's assignment, so a wrong T fails there,
     * not here. Here, any exception (such as a missing meta-data bundle giving a
     * NullPointerException) is printed and null is returned.
     */
    public static <T> T getMetaData(Context context, String name) {
        try {
            PackageManager ps = context.getPackageManager();
            ApplicationInfo appInfo = ps.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaBundle = appInfo.metaData;
            //noinspection unchecked
            return (T) metaBundle.get(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The root sits directly under the external storage directory and is created on first call.
     * Every other folder getter in this class depends on it.
     */
    public static File getRootDir() {
        if (rootDir == null) {
            rootDir = ensureDir(Environment.getExternalStorageDirectory(), "MyDvr");
        }
        return rootDir;
    }

    public static File getTmpDir() {
        if (tmpDir == null) {
            tmpDir = ensureDir(FileUtils.getRootDir(), "tmp");
        }
        return tmpDir;
    }

    public static int getAppVersionCode(Context context) {
        return FileUtils.getVersionCodeOf(context, context.getPackageName());
    }

    /**
     * Returns an empty string when the package name is empty or the lookup fails.
     */
    public static String getAppVersionName(Context context) {
        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                if (pkgInfo != null) {
                    return pkgInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Tests the app's own package file, not the installed library folder. It tries ABIs in the
     * order the device prefers and stops at the first match.
     */
    public static boolean hasNativeLib(Context context, String name) {
        String[] abiLst;
        ZipFile zfile = null;
        boolean exists = false;
        try {
            String apk = context.getPackageCodePath();
            zfile = new ZipFile(apk);
            // SUPPORTED_ABIS only exists from Lollipop; older devices report at most two ABIs
            // through CPU_ABI and CPU_ABI2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abiLst = Build.SUPPORTED_ABIS;
            } else {
                abiLst = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            }
            for (String abi : abiLst) {
                String path = FileUtils.getLibPath(name, abi);
                ZipEntry zipEntry = zfile.getEntry(path);
                // getSize is -1 when the size is unknown, so requiring more than 0 also rejects
                // entries whose size is not recorded.
                if (zipEntry != null && !zipEntry.isDirectory() && zipEntry.getSize() > 0) {
                    exists = true;
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (zfile != null) {
                try {
                    zfile.close();
                } catch (IOException ignore) {
                }
            }
        }
        return exists;
    }

    /**
     * Checks only the fixed 32-bit system library folder; existsInSystemLib64 does the same for
     * the 64-bit one.
     */
    public static boolean existsInSystemLib(String name) {
        File libFile = new File(StoragePaths.newBuilder("/system/lib/").append(FileUtils.getLibFileName(name)).toString());
        return libFile.exists();
    }

    public static boolean existsInSystemLib64(String name) {
        File libFile = new File(StoragePaths.newBuilder("/system/lib64/").append(FileUtils.getLibFileName(name)).toString());
        return libFile.exists();
    }

    /**
     * Returns true only when the FLAG_SYSTEM bit is set. An empty name or a package that is not
     * installed gives false.
     */
    public static boolean isSystemApp(Context context, String pkg) {
        boolean isSystem = false;
        if (!TextUtils.isEmpty(pkg)) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
                if (info != null) {
                    isSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                }
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return isSystem;
    }

    /**
     * Tries the normal library search first. If that fails, it copies the library out of the
     * package file into app-private storage and loads it from there by absolute path. If every ABI
     * fails, the method returns quietly, so callers only notice later, when a native call fails.
     */
    public static void loadNativeLib(String name) {
        try {
            Log.d("app", "load: " + name);
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            // Fall back to extracting the library from the APK for each supported ABI
            Application app = AppHolder.getApplication();
            // Without an Application from AppHolder, there is no package path or private folder,
            // so the fallback is skipped.
            if (app != null) {
                String packageCodePath = app.getPackageCodePath();
                String[] supportedAbis;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    supportedAbis = Build.SUPPORTED_ABIS;
                } else {
                    supportedAbis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
                }
                // Every ABI writes to the same file name in this folder, so each attempt replaces
                // the copy left by the one before.
                File destDir = app.getDir("libs", Context.MODE_PRIVATE);
                for (String abi : supportedAbis) {
                    boolean libExists = true;
                    String libName = FileUtils.getLibFileName(name);
                    String libPath = FileUtils.getLibPath(name, abi);
                    File libFile = new File(destDir, libName);
                    // The old copy is deleted first, so a file left from an earlier run or another
                    // ABI is never loaded when this ABI's entry is missing.
                    if (libFile.exists()) {
                        libFile.delete();
                    }
                    FileOutputStream fos = null;
                    InputStream ins = null;
                    ZipFile zpf = null;
                    try {
                        zpf = new ZipFile(packageCodePath);
                        ZipEntry entry = zpf.getEntry(libPath);
                        // An entry that is missing, empty or a folder counts as absent. libExists
                        // then becomes false, and the loop moves on to the next ABI.
                        if (entry != null && !entry.isDirectory() && entry.getSize() > 0) {
                            ins = zpf.getInputStream(entry);
                            fos = new FileOutputStream(libFile);
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = ins.read(buffer)) != -1) {
                                fos.write(buffer, 0, bytesRead);
                            }
                            fos.flush();
                        } else {
                            libExists = false;
                        }

                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                        libExists = false;
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignore) {
                            }
                        }
                        if (ins != null) {
                            try {
                                ins.close();
                            } catch (IOException ignore) {
                            }
                        }
                        if (zpf != null) {
                            try {
                                zpf.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }

                    // System.load needs an absolute path. A load failure here is printed, and the
                    // next ABI is tried instead of giving up.
                    if (libExists) {
                        String libFullPath = libFile.getAbsolutePath();
                        try {
                            Log.d("app", "load " + abi + ": " + libFullPath);
                            System.load(libFullPath);
                            // Stops after the first successful load, so ABIs later in the list are
                            // never extracted.
                            return;
                        } catch (UnsatisfiedLinkError ex1) {
                            ex1.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null on any read failure.
     */
    public static byte[] readAssetBytes(Context context, String filename) {
        InputStream ins = null;
        byte[] buffer = null;
        try {
            AssetManager am = context.getResources().getAssets();
            ins = am.open(filename);
            // read to the end: available() and a single read may give less than the whole asset
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = ins.read(chunk)) > 0) {
                out.write(chunk, 0, count);
            }
            buffer = out.toByteArray();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            buffer = null;
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException ignore) {
                }
            }
        }
        return buffer;
    }

    /**
     * Returns null when the asset cannot be read or charSet is not a supported encoding name.
     */
    public static String readAssetString(Context context, String filename, String charSet) {
        byte[] buffer = readAssetBytes(context, filename);
        if (buffer != null) {
            try {
                return new String(buffer, charSet);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The buffer is sized from File.length() and filled with a single read call. Open and read
     * failures reach the caller.
     */
    public static byte[] readFileBytes(File filepath) throws IOException {
        FileInputStream fis = null;
        byte[] buffer;
        try {
            fis = new FileInputStream(filepath);
            buffer = new byte[(int) filepath.length()];
            fis.read(buffer);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }
        return buffer;
    }

    /**
     * Starts the first launcher activity that the package declares. Any failure is printed, and
     * nothing is started, for example when the package is not installed or has no launcher
     * activity.
     */
    public static void launchApp(Context context, String pkg) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            if (pInfo != null) {
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Limiting the query to this package keeps other apps' launcher activities out of
                // the results.
                resolveIntent.setPackage(pInfo.packageName);
                List<ResolveInfo> ris = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
                ResolveInfo ri = ris.iterator().next();
                if (ri != null) {
                    String name = ri.activityInfo.name;
                    String packageName = ri.activityInfo.packageName;
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK is required when context is not an Activity. RESET_TASK_IF_NEEDED
                    // brings the app's existing task to the front in a clean state, as a launcher
                    // would.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    ComponentName cn = new ComponentName(packageName, name);
                    intent.setComponent(cn);
                    context.startActivity(intent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
