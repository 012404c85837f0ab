/*
 * Holds the fixed names AdasCore uses to load the ADAS module at run time. These are the module
 * and key strings passed to DexApiManager, the archive file name, the entry class name, and the
 * names of the public methods it looks up by reflection.
 */
package com.ellaza.hamster;

public class AdasConstants {
    //---------------------------------------------------------------------
    //模块名称
    public static final String MODULE_NAME = "adas";

    //应用的key
    public static final String APP_KEY = "YOUR_APP_KEY";

    //应用密钥
    public static final String APP_SECRET = "YOUR_APP_SECRET";

    //应用的RSA密钥
    public static final String PUBLIC_KEY = "YOUR_RSA_KEY";

    //---------------------------------------------------------------------
    //ADAS核心包名
    public static final String DEX_FILE_NAME = "adas.zip";

    /**
     * Used both as the entry class for loadDexWithInit and for loadClass.
     */
    public static final String ADAS_CLASS_NAME = "com.ellaza.hamster.core.AdasCore";

    //---------------------------------------------------------------------
    /** ADAS核心所有方法的名称 */

    public static final String METHOD_GET_INSTANCE = "getInstance";

    /**
     * Each method name must match a public method of the loaded class with the parameter types
     * AdasCore passes to getMethod; otherwise lookup throws NoSuchMethodException.
     */
    public static final String METHOD_INIT = "init";

    public static final String METHOD_AUTH = "auth";

    public static final String METHOD_VERIFY = "verify";

    public static final String METHOD_SET_ADAS_CONFIG = "setAdasConfig";

    public static final String METHOD_GET_ADAS_CONFIG = "getAdasConfig";

    public static final String METHOD_UPDATE_GPS_INFO = "updateGpsInfo";

    public static final String METHOD_UPDATE_IMAGE = "updateImage";

    public static final String METHOD_GET_VERSION = "getVersion";
}
