/*
 * Collects accelerometer samples into a shared in-memory buffer and serves a one-second window of
 * them on request, thinned to the upload rate. start() registers the sensor listener, whose
 * callback appends each sample under lock, and launches a background thread that every 2 seconds
 * drops samples older than 2000 ms from the front of the buffer. getAccDataByTime() copies the
 * buffer under the same lock, filters the copy by system time and resamples it when it is longer
 * than bufferLimit. stop() clears the running flag, which ends the cleanup loop, unregisters the
 * listener and empties the buffer, and queries return an empty list unless running.
 */
package com.tortetia.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SensorController {
    private Context context;
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;

    //上传频率，单位（ms）
    private int uploadRateMs = 200;
    /**
     * Samples in arrival order: the sensor callback appends at the end and the cleanup thread
     * removes from the front, and every access goes through lock.
     */
    private LinkedList<AccData> dataBuffer = new LinkedList<>();
    private int bufferLimit = 0;//最大的数据量

    /**
     * Volatile because the cleanup thread polls it in its loop condition while start() and stop()
     * change it from the caller's thread.
     */
    private volatile boolean running = false;
    private final Object lock = new Object();

    /**
     * 初始化服务
     */
    SensorController(Context context, SensorCallback callback) {
        this.context = context;
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Only accelerometer events are buffered; sysTime holds wall-clock milliseconds
                // used by the cleanup and the time window, while timestamp is the event's own
                // clock used for resampling.
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    AccData sample = new AccData();
                    sample.setX(event.values[0]);
                    sample.setY(event.values[1]);
                    sample.setZ(event.values[2]);
                    sample.setTimestamp(event.timestamp);
                    sample.setSysTime(System.currentTimeMillis());
                    synchronized (lock) {
                        if (dataBuffer == null) {
                            dataBuffer = new LinkedList<>();
                        }
                        dataBuffer.add(sample);
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * 开始采集加速度数据
     *
     * @param outRateMs{int} gSensor采集频率，多久采集一次加速度数据
     * @param uploadRateMs{int}  高频加速度数据定时上传，多久上传一次数据
     */
    void start(int outRateMs, int uploadRateMs) {
        AppLog.debug("start() ---isRunning " + running);
        // A repeated start() neither registers the listener again nor launches another cleanup
        // thread.
        if (running) {
            return;
        }
        AppLog.debug("SensorController", "start() called with: outRateMs = [" + outRateMs + "], uploadRateMs = [" + uploadRateMs + "]");
        running = true;
        // A non-positive upload rate keeps the previous value (200 ms at first), so the divisor
        // below is never zero; a negative sampling period falls back to the upload rate.
        if (uploadRateMs > 0) this.uploadRateMs = uploadRateMs;
        if (outRateMs < 0) outRateMs = this.uploadRateMs;

        // Expected samples per second plus a margin of 5: 200 ms gives 1000 / 200 + 5 = 10, and
        // 300 ms gives 3 + 5 = 8 by integer division.
        bufferLimit = (1000 / this.uploadRateMs) + 5;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        //启动加速度传感器
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        AppLog.debug("SensorController", " 加速度传感器为 sensor = " + sensor);
        // registerListener takes the period in microseconds, so 20 ms becomes 20000; without an
        // accelerometer nothing is registered and the buffer stays empty.
        if (sensor != null)
            sensorManager.registerListener(sensorListener, sensor, outRateMs * 1000);
        //每2秒清理一次过期数据
        final SensorController controller = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (controller.running) {
                    try {
                        synchronized (controller.lock) {
                            if (!dataBuffer.isEmpty()) {
                                //根据时间戳删除超过2秒的数据
                                int length = dataBuffer.size();
                                // Each pass examines at most half the current size, removing the
                                // head while it is older than 2000 ms by system time; once a fresh
                                // head is reached the remaining iterations remove nothing.
                                length = length / 2;
                                for (int loop = 0; loop < length; loop++) {
                                    if ((System.currentTimeMillis() - dataBuffer.getFirst().getSysTime()) > 2000) {
                                        dataBuffer.removeFirst();
                                    }
                                }
                            }
                        }
                    } catch (Exception err) {
                        AppLog.error("SensorController", "deleteSensorData  err,", err);
                    }
                    try {
                        // An interrupt is only logged; the loop ends when running is found false
                        // after a sleep.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        AppLog.error("SensorController", "", e);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Builds a sample whose x, y and z come from Interpolation.interpolate applied per axis with
     * both event timestamps and the target time; only the axes are set, and a null endpoint or an
     * exception yields an AccData with nothing set.
     */
    private static AccData interpolate(AccData start, AccData end, long targetTime) {
        AccData data = new AccData();
        try {
            if (start == null || end == null) {
                AppLog.debug("SensorController", "getData3  sensorObj1==null||sensorObj2==null  ");
                return data;
            }
            double x = Interpolation.interpolate(start.getX(), end.getX(), start.getTimestamp(), end.getTimestamp(), targetTime);
            double y = Interpolation.interpolate(start.getY(), end.getY(), start.getTimestamp(), end.getTimestamp(), targetTime);
            double z = Interpolation.interpolate(start.getZ(), end.getZ(), start.getTimestamp(), end.getTimestamp(), targetTime);
            data.setX(x);
            data.setY(y);
            data.setZ(z);
        } catch (Exception ex) {
            AppLog.error("SensorController", "getData3  err:", ex);
        }
        return data;
    }

    /**
     * 停止采集数据
     */
    void stop() {
        if (!running) {
            return;
        }
        AppLog.debug("SensorController", "停止加速度传感器");
        // Clearing the flag first lets the cleanup thread exit after its current sleep; the buffer
        // is cleared under lock so it cannot interleave with a callback's append.
        running = false;
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
        synchronized (lock) {
            if (dataBuffer != null) dataBuffer.clear();
        }
    }

    /**
     * 获取密集的原始数据，处理线程安全问题
     */
    private ArrayList<AccData> getSensorData() {
        // Copies the buffer under lock into a new list so filtering and resampling run without
        // holding the lock; the AccData elements are shared, not copied.
        ArrayList<AccData> queue = new ArrayList<>();
        try {
            synchronized (lock) {
                if (dataBuffer == null) {
                    dataBuffer = new LinkedList<>();
                }
                int size = dataBuffer.size();
                for (int i = 0; i < size; i++) {
                    queue.add(dataBuffer.get(i));
                }
            }
        } catch (Exception err) {
            AppLog.error("SensorController", "getSensorData  err:", err);
        }
        return queue;
    }

    /**
     * 自定义时间获取对应的重力感应数据
     *
     * @param time{long} 需要查询的时间
     * @return ArrayList<AccData>
     */

    public final ArrayList<AccData> getAccDataByTime(long time) {
        if (!running) {
            return new ArrayList<>();
        }
        ArrayList<AccData> list = getSensorData();
        try {
            if (!list.isEmpty()) {
                //删除时间不对的数据
                int size = list.size();
                // Keeps samples whose sysTime lies in [time - 1000, time]: for time = 5000,
                // samples at 3999 or 5001 are removed and those at 4000 or 5000 stay; null entries
                // are kept.
                long preTime = time - 1000;
                // Walks from the end, so a removal never shifts a sample still to be checked.
                for (int loop = size - 1; loop >= 0; loop--) {
                    AccData obj = list.get(loop);
                    if (obj != null)
                        if (obj.getSysTime() < preTime || obj.getSysTime() > time) {
                            list.remove(obj);
                        }
                }
                if (list.size() > 0 && list.size() > bufferLimit) {
                    //根据上传频率重采样
                    long interval = 1000000L * uploadRateMs;
                    List<AccData> sResult = new ArrayList<>();

                    long slowTimeStamp = list.get(0).getTimestamp();
                    sResult.add(list.get(0));

                    for (int i = 1; i < list.size(); i++) {
                        long sampleTimestamp = list.get(i).getTimestamp();
                        long delta = sampleTimestamp - slowTimeStamp;
                        // At most one output per input: when the gap reaches the interval,
                        // slowTimeStamp advances by exactly one interval, and an exact hit keeps
                        // the sample while any other gap interpolates between the previous and
                        // current sample. With 200 ms and a first sample at 0, a sample at 150 is
                        // skipped, one at 250 yields a point at 200, and one at 400 matches
                        // exactly and is kept.
                        if (delta >= interval) {
                            slowTimeStamp += interval;
                            if (delta == interval) {
                                sResult.add(list.get(i));
                            } else {
                                AccData aData = interpolate(list.get(i - 1), list.get(i), slowTimeStamp);
                                sResult.add(aData);
                            }
                        }
                    }
                    list.clear();
                    list.addAll(sResult);
                }
            }
        } catch (Exception err) {
            AppLog.error("SensorController", "getAccDataByTime err:", err);
        }
        return list;
    }

}
