/*
 * Installs a plugin from a packed asset, or loads one already installed, and then loads a class
 * from its dex through a DexClassLoader. loadPlugin either goes straight to loadDexInBackground
 * when the plugin file exists, or runs initFromAssets, which copies the pack's zip data to
 * storage, unzips it and calls doSplit. doSplit reads filesystem_config.txt and queues one
 * dispatcher task per DEX or SO entry to move that file into place. Each task posts a message to
 * the main-thread handler, which counts them and starts the load once the count reaches the list
 * size. Results reach the caller only through LoadCallback, with onLoaded called on a dispatcher
 * thread.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.util.StoragePaths;
import com.ellaza.android.sdkota.constant.SdkConstants;
import com.ellaza.android.sdkota.model.DecodeInfo;
import com.ellaza.android.sdkota.model.DexFileInfo;
import com.ellaza.android.sdkota.model.DexInnerModel;
import com.ellaza.android.sdkota.model.FileInfo;
import com.ellaza.android.sdkota.model.FileInfo.FileType;
import com.ellaza.android.sdkota.model.FileSystemConfig;
import com.ellaza.android.sdkota.model.SoFileInfo;

/**
 * 动态插件加载
 */
public class DexPluginLoader {

    /**
     * Set when doSplit starts and read by the handler to log how long the moves took; a second
     * split on the same loader overwrites it.
     */
    private long startTime;
    private LoadCallback mCallback;//加载接口回调

    /**
     * Part of every storage path built through PathHelper and of the unzip target under the files
     * directory.
     */
    private String sdkName;
    private Context mContext;
    private TaskDispatcher mTaskExecutor;

    public DexPluginLoader(Context context, LoadCallback callback, String sdkName) {
        this.mCallback = callback;
        this.mContext = context;
        this.sdkName = sdkName;
        mTaskExecutor = TaskDispatcher.getInstance();
    }

    /**
     * Runs on the main looper, so its counters are only touched on the main thread and need no
     * locking; they are shared by every split started on this loader.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        private DexInnerModel pluginModel;
        private boolean haveSo = false;
        // Taken from each message; the load starts when moveSuccessNum equals it.
        private int fileNum = 0;
        // Counts arrived messages whatever each move returned, and is reset to 0 once the load is
        // started.
        private int moveSuccessNum = 0;
        private String className;
        private String soFileName;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                pluginModel = (DexInnerModel) msg.obj;
                Bundle bundle = msg.getData();
                fileNum = bundle.getInt("FILE_NUM_KEY");
                // OR-ed so that one SO message among several DEX messages is enough to load with
                // the native path.
                haveSo |= bundle.getBoolean("HAVE_SO_KEY");
                className = bundle.getString("CLASS_NAME_KEY");
                soFileName = bundle.getString("SO_FILE_KEY");
                moveSuccessNum++;
                DexLog.log("DOSPLIT", pluginModel.getName() + "  MOVE_SUCCESS moveSuccessNum = " + moveSuccessNum);
            }
            // Example: with three listed entries, two DEX and one SO, the third message brings the
            // count to 3, the counter resets, haveSo is true and the load uses soFileName.
            if (moveSuccessNum == fileNum) {
                DexLog.log("DOSPLIT", pluginModel.getName() + " 文件操作完毕，开始加载，" + (haveSo ? "有so文件" : "无so文件"));
                long endTime = System.currentTimeMillis();
                DexLog.log("TEST", pluginModel.getName() + "doSplit cast time:" + (endTime - startTime));
                moveSuccessNum = 0;
                // soFileName becomes the native library search path when any message of this split
                // came from an SO task.
                if (haveSo) {
                    // Cleared so the next split on this loader starts without a native path unless
                    // its own SO messages set it again.
                    haveSo = false;
                    loadDexInBackground(pluginModel, className, soFileName);
                } else {
                    loadDexInBackground(pluginModel, className, null);
                }
            }
        }
    };

    /**
     * 重新加载插件
     */
    private void loadDexInBackground(final DexInnerModel model, final String className, final String soPath) {
        // Timing starts before execute queues the task, so the logged time includes any wait in
        // the dispatcher.
        final long startTimeTest = System.currentTimeMillis();

        // Everything inside runs on a dispatcher thread, so onLoaded and onError are called there,
        // not on the main thread; a null model makes the task do nothing and call no callback.
        mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (model != null) {
                        if (soPath != null) {
                            // Prepends soPath to the native library directories of the app's own
                            // class loader, in addition to passing it to the DexClassLoader below.
                            addNativeLibDir(DexPluginLoader.this, mContext, soPath);
                        }
                        final String filepath = model.getDir();
                        final String fileName = model.getFileName();
                        // The dex path is dir/fileName and the same directory receives the
                        // optimized output; soPath is the library search path (null when there is
                        // none), and the app's loader is the parent, so classes it already has are
                        // resolved from it first.
                        DexClassLoader loader = new DexClassLoader(filepath + File.separator + fileName,
                                filepath, soPath, mContext.getClassLoader());
                        // Loading the class here makes a missing or broken entry class fail now,
                        // through onError, instead of later in the caller.
                        loader.loadClass(className);
                        DexLog.log("DexLoader", "mSDKOTAStorageCtrl  loadPlugin  filepath :" + filepath + File.separator +
                                fileName + ",soPath: " + soPath);
                        long endTimeTest = System.currentTimeMillis();
                        DexLog.log("TEST", model.getName() + " loadPlugin cast time:" + (endTimeTest - startTimeTest));

                        if (mCallback != null) {
                            mCallback.onLoaded(model, loader);// 将数据返回给 接口回掉
                        }

                    }
                } catch (Exception e) {
                    DexLog.log("DexLoader", "loadPlugin called with :" + e);
                    if (mCallback != null) {
                        mCallback.onError(e + "", model);
                    }
                }
            }
        });

    }

    /**
     * Loads an installed plugin without any asset step; the path is built with StoragePaths, and a
     * missing file goes to onMissing instead of onError.
     */
    public final void checkAndLoad(DexInnerModel model, String className, String soPath) {
        if (model != null) {
            final String filepath = model.getDir();
            final String fileName = model.getFileName();
            File pluginFile = new File(StoragePaths.concat(StoragePaths.buildPath(filepath), File.separator, fileName));
            if (pluginFile.exists()) {
                loadDexInBackground(model, className, soPath);
            } else {
                mCallback.onMissing(model);//回调插件不存在
            }
        }
    }

    // 初始化包中的默认版本到内部存储
    @SuppressWarnings("resource")
    private void initFromAssets(final DexInnerModel model, String assetName, final String className, final String soPath) {
        AssetManager assetManager = mContext.getAssets();
        InputStream InitPackFis = null;
        long startTimeTest = System.currentTimeMillis();
        try {
            // 插件初始化时如果assets下没有插件，则调用getResourceAsStream方法获取
            if (model != null) {
                String name = model.getName();
                // Source order: the named asset first; if open returns null or throws, the same
                // name as a Java resource next to SdkConstants; without an AssetManager, a
                // resource next to this class.
                if (assetManager != null) {
                    try {
                        InitPackFis = assetManager.open(assetName);
                        if (InitPackFis == null) {
                            InitPackFis = SdkConstants.class.getResourceAsStream(assetName);
                            DexLog.log("DexLoader", "initInitVersion  InitPackFis == null");
                        }
                    } catch (Exception e) {
                        InitPackFis = SdkConstants.class.getResourceAsStream(assetName);
                        DexLog.log("DexLoader", "initInitVersion  assetManager.open get exception :" + e);
                    }
                } else {
                    InitPackFis = DexPluginLoader.class.getResourceAsStream(assetName);
                    DexLog.log("DexLoader", "initInitVersion  assetManager == null");
                }

                //Object -- name
                int len;
                // The pack starts with a header of fields, most stored as a 4-byte length decoded
                // by ByteUtil.bytesToInt followed by that many bytes; they are read here to move
                // the stream up to the zip data.
                byte[] len_bys = new byte[4];
                InitPackFis.read(len_bys, 0, 4);
                len = ByteUtil.bytesToInt(len_bys);
                byte[] Object_bys = new byte[len];
                InitPackFis.read(Object_bys, 0, len);
                //key -- name
                InitPackFis.read(len_bys, 0, 4);
                len = ByteUtil.bytesToInt(len_bys);
                byte[] key_name_bys = new byte[len];
                InitPackFis.read(key_name_bys, 0, len);
                //Object  -- class
                InitPackFis.read(len_bys, 0, 4);
                len = ByteUtil.bytesToInt(len_bys);
                byte[] Object_class_bys = new byte[len];
                InitPackFis.read(Object_class_bys, 0, len);
                //key -- class
                InitPackFis.read(len_bys, 0, 4);
                len = ByteUtil.bytesToInt(len_bys);
                byte[] key_class_bys = new byte[len];
                InitPackFis.read(key_class_bys, 0, len);
                //Object  -- version
                InitPackFis.read(len_bys, 0, 4);
                len = ByteUtil.bytesToInt(len_bys);
                byte[] Object_verion_bys = new byte[len];
                InitPackFis.read(Object_verion_bys, 0, len);
                //Object  -- filesize
                byte[] Object_filesize_bys = new byte[4];
                InitPackFis.read(Object_filesize_bys, 0, 4);
                //key -- filesize
                InitPackFis.read(len_bys, 0, 4);
                len = ByteUtil.bytesToInt(len_bys);
                byte[] key_filesize_bys = new byte[len];
                InitPackFis.read(key_filesize_bys, 0, len);
                //Object  -- data
                InitPackFis.read(len_bys, 0, 4);
                DecodeInfo decodeFile = new DecodeInfo();
                // Both names come from PathHelper with version 0, the same version used later for
                // the dex and so targets.
                String jarFileName = PathHelper.getDecodeFileName(sdkName, name, 0);//解压文件名字
                String decodeDir = PathHelper.getDecodeDir(mContext, sdkName, name, 0);//解压路径
                DexLog.log("DexLoader", ">>>>>>getDecodeTargetPath decodeFile: " + decodeDir + File.separator + jarFileName);
                decodeFile.setDir(decodeDir);
                decodeFile.setFileName(jarFileName);
                decodeFile.setModelName(name);
                decodeFile.setType(0);

                String zipFilePath = decodeFile.getDir() + File.separator + decodeFile.getFileName();
                FileOutputStream fos_decode = null;
                String storeFilePath = decodeFile.getDir();
                File storeFilePathDir = new File(storeFilePath);
                // mkdirs creates any missing parent directories; its result is only logged, so a
                // failure shows up as an exception from the FileOutputStream below.
                if (!storeFilePathDir.exists()) {
                    boolean ismkdirs = storeFilePathDir.mkdirs();
                    DexLog.log("DexLoader", "压缩文件路径创建结果:" + ismkdirs);
                }

                fos_decode = new FileOutputStream(zipFilePath);

                int size = 0;
                byte[] buffer = new byte[1024];
                // Copies until read returns 0 or -1; FileOutputStream writes straight to the file,
                // so the bytes are on disk when ZipFile opens it below even though this stream is
                // closed later.
                while ((size = InitPackFis.read(buffer, 0, buffer.length)) > 0) {
                    fos_decode.write(buffer, 0, size);
                }

                // 解压
                String sdkName = this.sdkName;
                String filesDir = mContext.getFilesDir().getAbsolutePath();
                // Dots, dashes and slashes are stripped from the model name, so a name "a.b-c"
                // gives "abc" and the target becomes filesDir/sdkName/abc/0/initFile.
                String dirPrefix = name.replace(".", "").replace("-", "").replace("/", "");
                String sysPackFilePath = filesDir + File.separator + sdkName + File.separator + dirPrefix + File.separator + 0 + File.separator + "initFile";
                DexLog.log("DexLoader", "解压  zipFile:" + zipFilePath
                        + ", unzipTargetPath : " + sysPackFilePath);

                ZipFile zipFile = new ZipFile(zipFilePath);
                Enumeration<?> e = zipFile.entries();
                byte[] _buffer = new byte[1024];
                while (e.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) e.nextElement();
                    // Directory entries are created with mkdir, which needs the parent to exist
                    // already, so nested directories depend on their parents being listed earlier
                    // in the archive.
                    if (ze.isDirectory()) {
                        DexLog.log("TAG", "ze.getName() = " + ze.getName());
                        String dirstr = sysPackFilePath + File.separator + ze.getName();
                        // 目录名按GB2312重新解码
                        dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
                        DexLog.log("TAG", "str = " + dirstr);
                        File f = new File(dirstr);
                        f.mkdir();
                        continue;
                    }
                    DexLog.log("TAG", "ze.getName() = " + ze.getName());
                    // 解压的文件的路径
                    OutputStream os = new BufferedOutputStream(
                            new FileOutputStream(UnzipHelper.getOutFile(sysPackFilePath, ze.getName())));
                    InputStream is = new BufferedInputStream(
                            zipFile.getInputStream(ze));
                    int readLen = 0;
                    // 每次读取1024byte，循环读取
                    while ((readLen = is.read(_buffer, 0, 1024)) != -1) {
                        os.write(_buffer, 0, readLen);
                    }
                    is.close();
                    os.close();
                }
                fos_decode.flush();
                fos_decode.close();
                InitPackFis.close();
                zipFile.close();

                long endTimeTest = System.currentTimeMillis();
                DexLog.log("TEST", name + " initInitVersionTest cast time :" + (endTimeTest - startTimeTest));
                // Moving the files and loading go on asynchronously from doSplit; this method
                // returns once the tasks are queued.
                doSplit(sysPackFilePath, model, className, soPath);
            }
        } catch (Exception e) {
            // Any failure while reading, copying or unzipping ends the install here and is
            // reported through onError on the calling thread.
            e.printStackTrace();
            DexLog.log("DexLoader", model.getName() + " initInitVersion get a exception :" + e);
            mCallback.onError(e + "", model);
        }
    }

    /**
     * 检测并且初始化资源。
     */
    public final void loadPlugin(DexInnerModel model, String assetName, String className, String soPath) {
        File zipFile = null;
        try {
            // A null model throws here and is reported through onError with a null model.
            final String filepath = model.getDir();
            final String fileName = model.getFileName();
            zipFile = new File(filepath + File.separator + fileName);
            // A plugin not flagged as from assets and with init flag 0 is always installed from
            // the pack first, even if the file already exists.
            if (!model.isFromAssets() && model.getInitFlag() == 0) {
                initFromAssets(model, assetName, className, soPath);
            } else {
                if (zipFile.exists()) {
                    DexLog.log("DexLoader", "插件存在直接加载");
                    boolean isExit = true;
                    // The native directory is used only if it exists, is a directory and lists at
                    // least one file; otherwise the dex is loaded with no library path, so an
                    // empty so directory gives soPath null.
                    if (soPath != null) {
                        final File file = new File(soPath);
                        if (!file.exists()) {
                            isExit = false;
                            DexLog.log("DexLoader", "soPath is not exists");
                        } else if (!file.isDirectory()) {
                            isExit = false;
                            DexLog.log("DexLoader", "soPath is not a directory");
                        } else if (file.list().length == 0) {
                            isExit = false;
                            DexLog.log("DexLoader", "soPath文件夹下无文件");
                        }
                    }
                    if (isExit) {
                        loadDexInBackground(model, className, soPath);
                    } else {
                        loadDexInBackground(model, className, null);
                    }
                } else {
                    mCallback.onMissing(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // as in initFromAssets: the caller learns that the load failed
            mCallback.onError(e + "", model);
        }
    }

    /**
     * Before Android M the nativeLibraryDirectories field of pathList is a File array; the new
     * array puts soPath first and shifts the old entries, so [a, b] becomes [soPath, a, b] and
     * soPath is searched first.
     */
    private void addNativeLibDirLegacy(Context context, String soPath) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // The cast throws ClassCastException when the context's loader is not a PathClassLoader;
        // loadDexInBackground reports that through onError.
        Object pathList = getPathList((PathClassLoader) context.getClassLoader());
        Field pathListField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
        pathListField.setAccessible(true);
        File[] nativeLibraryDirectories = (File[]) pathListField.get(pathList);
        File[] newLibraryDirectories = (File[]) Array.newInstance(File.class, nativeLibraryDirectories.length + 1);

        newLibraryDirectories[0] = new File(soPath);
        for (int i = 1; i < nativeLibraryDirectories.length + 1; i++) {
            newLibraryDirectories[i] = nativeLibraryDirectories[i - 1];
        }
        pathListField.set(pathList, newLibraryDirectories);
    }

    private Object getPathList(Object instance) throws ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException {
        // pathList is declared on BaseDexClassLoader, not on its subclasses, so the field is
        // looked up there and read from the given loader instance.
        Field field = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * When the class is absent, addNativeLibDir does nothing and the load goes on with only the
     * DexClassLoader's library path.
     */
    private static boolean isDalvikLoaderAvailable() {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 准备拆包过程
     */
    private void doSplit(final String packFilePath, final DexInnerModel model, final String className, final String soPath) {
        String modelName = model.getName();
        DexLog.log("DexLoader", "init pack doSplit packFilePath:" + packFilePath + "---------model:" + model.getName());
        startTime = System.currentTimeMillis();

        // The config is read from update/filesystem_config.txt under the unzip target; when this
        // yields null the method ends with no task, message or callback.
        FileSystemConfig FileInfor = FileHelper.readFileSystemConfig(StoragePaths.buildPath(packFilePath) + File.separator
                + "update" + File.separator
                + "filesystem_config.txt");
        DexLog.log("DexLoader", "doSplit getUnZipFileInfor :FileInfor" + packFilePath + "---------model:" + model.getName());

        if (FileInfor != null) {
            try {
                List<FileInfo> fileInfos = FileInfor.getFileInfos();
                // size counts every listed entry, and each DEX or SO entry sends one message; the
                // handler starts loading when the number of messages equals size.
                final int size = fileInfos.size();
                // Tasks run concurrently on the dispatcher, so their messages can reach the
                // handler in any order; only the count matters.
                for (final FileInfo info : fileInfos) {
                    FileType type = info.getType();
                    if (type == FileType.DEX) {
                        int fileNum = size;
                        mTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                String unZipDexFilePath = packFilePath + File.separator + "update" + File.separator + info.getName();
                                // The move result is not checked; the message is posted whether or
                                // not the file moved.
                                initDexFile(DexPluginLoader.this, unZipDexFilePath, modelName);
                                Message msg = new Message();
                                msg.what = 1;
                                Bundle bundle = new Bundle();
                                bundle.putInt("FILE_NUM_KEY", fileNum);
                                bundle.putString("CLASS_NAME_KEY", className);
                                bundle.putString("SO_FILE_KEY", soPath);
                                // The bundle carries className and soPath unchanged, so every
                                // message of one split sends the same values and the handler's
                                // last copy is the one used.
                                msg.obj = model;
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }
                        });
                    }
                    if (type == FileType.SO) {
                        DexLog.log("DexLoader", "doSplit have so file: " + info.getName());
                        final int fileNum = size;
                        mTaskExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                final String fileName = info.getName();// 获取文件名
                                String unZipSoFilePath = packFilePath + File.separator + "update" + File.separator + fileName;
                                boolean result = initSoFile(DexPluginLoader.this, unZipSoFilePath, modelName, fileName);
                                DexLog.log("DexLoader", "insert so update task , unZipSoFilePath: " + unZipSoFilePath + "  result : " + result);
                                Message msg = new Message();
                                msg.what = 1;
                                Bundle bundle = new Bundle();
                                bundle.putInt("FILE_NUM_KEY", fileNum);
                                bundle.putString("CLASS_NAME_KEY", className);
                                bundle.putString("SO_FILE_KEY", soPath);
                                // Only SO messages set this key; DEX messages leave it absent,
                                // which getBoolean reads as false.
                                bundle.putBoolean("HAVE_SO_KEY", true);
                                msg.obj = model;
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Catches failures while queuing; a failure inside a queued task does not come
                // back here.
                DexLog.log("DexLoader", "doSplit get exception : " + e);
                mCallback.onError(e.toString(), model);
            }
        }

    }

    /**
     * On M and later nativeLibraryDirectories is a List, replaced by a new ArrayList with soPath
     * at index 0 followed by the old entries; each call prepends again, so repeated loads can list
     * the same directory more than once.
     */
    public static void addNativeLibDir(DexPluginLoader dexPluginLoader, Context activity, String soPath) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        if (isDalvikLoaderAvailable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Object pathList = dexPluginLoader.getPathList((PathClassLoader) activity.getClassLoader());
                Field pathListField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
                pathListField.setAccessible(true);
                List<File> nativeLibraryDirectories = (List<File>) pathListField.get(pathList);
                List<File> newLibraryDirectories = new ArrayList<File>();
                newLibraryDirectories.add(0, new File(soPath));
                for (int i = 1; i < nativeLibraryDirectories.size() + 1; i++) {
                    newLibraryDirectories.add(i, nativeLibraryDirectories.get(i - 1));
                }
                pathListField.set(pathList, newLibraryDirectories);
            } else {
                dexPluginLoader.addNativeLibDirLegacy(activity, soPath);
            }
        }
    }

    /**
     * Moves an unzipped dex to the directory and name that PathHelper gives for this sdk and model
     * at version 0; DexFileInfo only holds those values while the path is built.
     */
    public static boolean initDexFile(DexPluginLoader dexPluginLoader, final String unZipDexFilePath, final String modelName) {
        DexFileInfo dexFile = new DexFileInfo();
        String dexFilePath = PathHelper.getDexDir(dexPluginLoader.mContext, dexPluginLoader.sdkName, modelName, 0);
        String dexFileName = PathHelper.getDexFileName(dexPluginLoader.sdkName, modelName, 0);
        DexLog.log("DexLoader", "getLoadDexPathByModel  dexFilePath: " + dexFilePath + File.separator + dexFileName);
        dexFile.setModelName(modelName);
        dexFile.setDir(dexFilePath);
        dexFile.setFileName(dexFileName);
        dexFile.setType(0);

        final String filePath = dexFile.getDir();
        final String fileName = dexFile.getFileName();
        DexLog.log("DexLoader", "初始化DEX,model: " + modelName + "--dexFilePath: " + filePath + "--dexFileName: " + fileName);

        boolean result = FileHelper.moveFile(unZipDexFilePath, filePath, fileName);

        return result;
    }

    /**
     * Moves an unzipped library into the so directory PathHelper gives for version 0, keeps its
     * original file name and returns the move result.
     */
    public static boolean initSoFile(DexPluginLoader dexPluginLoader, final String unZipSoFilePath, final String modelName, final String fileName) {
        SoFileInfo soFile = new SoFileInfo();
        String soFilePath = PathHelper.getSoDir(dexPluginLoader.mContext, dexPluginLoader.sdkName, modelName, 0);
        DexLog.log("DexLoader", "getLoadDexModel isUpdate:  isUpdate>>>> soFilePath: " + soFilePath);
        soFile.setModelName(modelName);
        soFile.setDir(soFilePath);
        soFile.setType(0);

        final String soPath = soFile.getFilePath();

        DexLog.log("DexLoader", "doSoInit unZipSoFilePath  :  " + unZipSoFilePath);
        DexLog.log("DexLoader", "doSoInit soFilePath  :  " + soPath);
        DexLog.log("DexLoader", "doSoInit soName  :  " + fileName);

        boolean result = FileHelper.moveFile(unZipSoFilePath, soPath, fileName);
        return result;
    }

}
