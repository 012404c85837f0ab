/*
 * Implements IAdas as a thin shell over a class loaded at run time. init asks DexApiManager to
 * start, query and load the adas module. When loading succeeds, the listener fetches the module
 * class's singleton, caches reflective handles to its methods, and calls its init with the given
 * context and callback. Every other method forwards to its cached handle only when both the handle
 * and the instance are set. Before a successful load they do nothing: getAdasConfig returns a new
 * AdasConfig and getVersion returns an empty string. Reflection failures are printed and not
 * rethrown.
 */
package com.ellaza.hamster;

import android.content.Context;

import com.ellaza.android.sdkota.api.ApiDexLoadResultListener;
import com.ellaza.android.sdkota.api.DexApiManager;
import com.ellaza.android.sdkota.model.DexModel;
import com.ellaza.hamster.bean.AdasConfig;
import com.ellaza.hamster.bean.GpsInfo;
import com.ellaza.hamster.core.IAdasCallBack;
import com.ellaza.hamster.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * ADAS外壳类
 * 动态加载ADAS的dex，并通过反射调用其中的核心类
 */
public final class AdasCore implements IAdas {
    private DexApiManager dexManager;
    private Method initMethod;
    private Method authMethod;
    private Method verifyMethod;
    private Method configGetMethod;
    private Method configSetMethod;
    private Method gpsUpdateMethod;
    private Method imageUpdateMethod;
    private Method versionMethod;
    /**
     * The object returned by the loaded class's static getInstance; it is the target of every
     * reflective call.
     */
    private Object adasInstance;

    /**
     * Package-private, so code outside the package obtains the shell through getInstance.
     */
    AdasCore() {
    }

    public static AdasCore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 饿汉式单例的持有类
     */
    public static final class InstanceHolder {
        private InstanceHolder(){}

        /**
         * Created when InstanceHolder is first used, on the first getInstance call; class
         * initialization makes this happen once.
         */
        static final AdasCore INSTANCE = new AdasCore();
    }

    @Override
    public void init(Context context, IAdasCallBack callBack) {

        /** 第一步 */

        String appKey = AdasConstants.APP_KEY;
        String publicKey = AdasConstants.PUBLIC_KEY;
        String appSecret = AdasConstants.APP_SECRET;
        //创建DexApiManager 并调用 start函数启动
        dexManager = DexApiManager.getInstance(context, appKey, publicKey);
        dexManager.start(appSecret);
        dexManager.query(AdasConstants.MODULE_NAME, null);

        /** 第二步 */

        //dex文件名称
        String dexName = AdasConstants.DEX_FILE_NAME;
        //dex中入口类的完整类名，大小写必须一致，否则找不到类。
        String entryClassName = AdasConstants.ADAS_CLASS_NAME;
        // adasInstance and the method handles are set only inside onDexLoadSuccess, so the
        // forwarding methods do nothing until it has run.
        dexManager.loadDexWithInit(AdasConstants.MODULE_NAME, dexName, entryClassName, new ApiDexLoadResultListener() {

            @Override
            public void onDexLoadSuccess(DexModel dexModel, ClassLoader classLoader) {
                Log.d("onDexLoadSuccess");

                /** 第三步 类被加载之后 初始化dex中的核心类   */
                if (dexModel.getModel().equals(AdasConstants.MODULE_NAME) && classLoader != null) {
                    try {

                        //加载DEX文件中的核心类
                        Class<?> coreClz = classLoader.loadClass(AdasConstants.ADAS_CLASS_NAME);

                        //反射获取 getInstance 方法，getMethod只能获取public方法
                        Method getInstanceMethod = coreClz.getMethod(AdasConstants.METHOD_GET_INSTANCE);

                        //通过反射调用getInstance 方法获取到了DEX的内置对象
                        adasInstance = getInstanceMethod.invoke(null);

                        //------------------------------------------------------
                        //将各个函数方法 保存起来 此处 反过来 调用DEX 里面的方法

                        /** 函数Init 是 初始化 */
                        initMethod = coreClz.getMethod(AdasConstants.METHOD_INIT,Context.class, IAdasCallBack.class);
                        if (null != initMethod)
                            //设置权限访问
                            initMethod.setAccessible(true);

                        /** 函数Auth 是 授权 */
                        authMethod = coreClz.getMethod(AdasConstants.METHOD_AUTH,String.class);
                        if (null != authMethod)
                            //设置权限访问
                            authMethod.setAccessible(true);

                        /** 函数verify 是 验证 */
                        verifyMethod = coreClz.getMethod(AdasConstants.METHOD_VERIFY,String.class,String.class);
                        if (null != verifyMethod)
                            //设置权限访问
                            verifyMethod.setAccessible(true);

                        /** 函数getAdasConfig 获取配置参数 */
                        configGetMethod = coreClz.getMethod(AdasConstants.METHOD_GET_ADAS_CONFIG);
                        if (null != configGetMethod)
                            //设置权限访问
                            configGetMethod.setAccessible(true);

                        /** 函数setAdasConfig 设置配置参数 */
                        configSetMethod = coreClz.getMethod(AdasConstants.METHOD_SET_ADAS_CONFIG,AdasConfig.class);
                        if (null != configSetMethod)
                            //设置权限访问
                            configSetMethod.setAccessible(true);

                        /** 函数updateGpsInfo 更新的gps */
                        gpsUpdateMethod = coreClz.getMethod(AdasConstants.METHOD_UPDATE_GPS_INFO,GpsInfo.class);
                        if (null != gpsUpdateMethod)
                            //设置权限访问
                            gpsUpdateMethod.setAccessible(true);

                        /** 函数updateImage 更新图像帧数据 */
                        imageUpdateMethod = coreClz.getMethod(AdasConstants.METHOD_UPDATE_IMAGE,byte[].class);
                        if (null != imageUpdateMethod)
                            //设置权限访问
                            imageUpdateMethod.setAccessible(true);

                        /** 被dex中的 getVersion 获取对应的版本号 */
                        versionMethod = coreClz.getMethod(AdasConstants.METHOD_GET_VERSION);
                        if (null != versionMethod)
                            //设置权限访问
                            versionMethod.setAccessible(true);

                        //------------------------------------------------------
                        /** 进行DEX核心类的初始化 */
                        initMethod.invoke(adasInstance, context,callBack);

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDexFileNotExist(DexModel dexModel) {
                Log.d("onDexFileNotExist");
            }

            @Override
            public void onDexExecuteFail(String s, DexModel dexModel) {
                Log.d("onDexExecuteFail");
            }
        });
    }

    @Override
    public void auth(String authCode) {
        Log.d("shell auth");
        try {
            // Skipped silently while loading has not succeeded.
            if (null != authMethod && null != adasInstance) {
                authMethod.invoke(adasInstance,authCode);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void verify(String deviceId, String secret) {
        Log.d("shell verify " +" deviceID " +deviceId);
        try {
            if (null != verifyMethod && null != adasInstance) {
                verifyMethod.invoke(adasInstance,deviceId,secret);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AdasConfig getAdasConfig() {
        Log.d("shell AdasConfig ");
        try {
            if (null != configGetMethod && null != adasInstance) {
                // The module's result is cast and returned as is, including null; only the
                // fallback below builds a new object.
                return (AdasConfig) configGetMethod.invoke(adasInstance);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Fallback when the handle or instance is missing or the call threw a reflection
        // exception: a default-constructed AdasConfig.
        return new AdasConfig();
    }

    @Override
    public void setAdasConfig(AdasConfig adasConfig) {
        Log.d("shell setAdasConfig  " + adasConfig);
        try {
            if (null != configSetMethod && null != adasInstance) {
                configSetMethod.invoke(adasInstance, adasConfig);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateGpsInfo(GpsInfo gpsInfo) {
        Log.d("shell updateGpsInfo gpsInfo  " + gpsInfo);
        try {
            if (null != gpsUpdateMethod && null != adasInstance) {
                gpsUpdateMethod.invoke(adasInstance,gpsInfo);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateImage(byte[] imgBytes) {
        try {
            if (null != imageUpdateMethod && null != adasInstance) {
                // The explicit Object[] passes the whole byte array as the single argument of
                // updateImage.
                imageUpdateMethod.invoke(adasInstance, new Object[]{imgBytes});
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getVersion() {
        Log.d("shell getVersion ");
        try {
            if (null != versionMethod && null != adasInstance) {
                return (String) versionMethod.invoke(adasInstance);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Empty string when the module is not loaded or the call failed.
        return "";
    }
}
