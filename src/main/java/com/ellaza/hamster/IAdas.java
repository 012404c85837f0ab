package com.ellaza.hamster;

import android.content.Context;

import com.ellaza.hamster.bean.AdasConfig;
import com.ellaza.hamster.bean.GpsInfo;
import com.ellaza.hamster.core.IAdasCallBack;

/**
 * ADAS 接口类
 * ADAS功能列表:
 * 1.授权 2.验证 3.配置参数 获取和修改 4.GPS信息更新 5.图像更新
 */
public interface IAdas {
    /**
     * ADAS初始化
     */
    public void init(Context context,IAdasCallBack callBack);

    /**
     * 对ADAS授权
     */
    public void auth(String authCode);

    /**
     * 对授权后的操作验证
     *
     * @param deviceID 设备号
     * @param secret 授权码
     */
    public void verify(String deviceID,String secret);

    /**
     * 获取ADAS配置参数
     */
    public AdasConfig getAdasConfig();

    /**
     * ADAS配置参数更新
     */
    public void setAdasConfig(AdasConfig adasConfig);

    /**
     * GPS位置信息更新
     */
    public void updateGpsInfo(GpsInfo gpsInfo);


    /**
     * 图像更新
     */
    public void updateImage(byte[] imgBytes);

    /**
     * 获取SDK版本号
     */
    public String getVersion();
}
