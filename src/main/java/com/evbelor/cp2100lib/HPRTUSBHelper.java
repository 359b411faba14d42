/*
 * Mirrors the Bluetooth helper for USB: one shared HPRTUSBHelper owns a lazily created UsbOperator
 * and forwards each call to it. init only stores the application context and turns off log
 * headers. Unlike the Bluetooth helper, it clears no cache and copies no profiles. connect is the
 * only method that checks for a missing init; every other method builds the operator from whatever
 * mContext holds. The helper offers queries, settings and image retrieval, but no print, upgrade
 * or listener-setter calls.
 */
package com.evbelor.cp2100lib;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.blankj.utilcode.util.LogUtils;
import com.evbelor.cp2100lib.listener.BatteryListener;
import com.evbelor.cp2100lib.listener.ConsumableListener;
import com.evbelor.cp2100lib.listener.ConsumableModelListener;
import com.evbelor.cp2100lib.listener.DensityListener;
import com.evbelor.cp2100lib.listener.FirmwareListener;
import com.evbelor.cp2100lib.listener.ImageModelListener;
import com.evbelor.cp2100lib.listener.MileageListener;
import com.evbelor.cp2100lib.listener.ModelListener;
import com.evbelor.cp2100lib.listener.NameListener;
import com.evbelor.cp2100lib.listener.OriginalListener;
import com.evbelor.cp2100lib.listener.ShutterResultListener;
import com.evbelor.cp2100lib.listener.SnListener;
import com.evbelor.cp2100lib.listener.StandbyTimeListener;
import com.evbelor.cp2100lib.listener.ThumbListener;
import com.evbelor.cp2100lib.operator.BaseOperator;
import com.evbelor.cp2100lib.operator.usb.UsbOperator;

/**
 * @Desc USB打印帮助类
 */

public class HPRTUSBHelper {

    /**
     * Separate from HPRTHelper.isDebug and false by default. No method in this class reads or
     * changes it.
     */
    public static boolean isDebug = false;

    /**
     * Static, and null until init runs. It is independent of HPRTHelper's mContext, so
     * initialising one helper does not initialise the other.
     */
    public static Context mContext;
    public BaseOperator operator;
    /**
     * Same holder idiom as the Bluetooth helper; the private constructor keeps this the only
     * instance.
     */
    public static HPRTUSBHelper INSTANCE = SingleHolder.INSTANCE;
    private static class SingleHolder {
        private final static HPRTUSBHelper INSTANCE = new HPRTUSBHelper();
    }

    private HPRTUSBHelper() {
    }

    /**
     * Unlike the Bluetooth init, this does not touch the operator, so the UsbOperator is still
     * created on the first call after init.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        LogUtils.getConfig().setLogHeadSwitch(false);
    }

    /**
     * Builds the UsbOperator once, from mContext as it stands at that moment. If any method other
     * than connect runs before init, the operator is built with a null context and kept.
     */
    private BaseOperator getOperator() {
        if (operator == null)
            operator = new UsbOperator(mContext);
        return operator;
    }

    /**
     * Returns false without creating the operator when init has not run.
     */
    public boolean connect(UsbDevice device) {
        if (mContext == null) {
            LogUtils.d("connect fail, please init first");
            return false;
        }
        // Uses the BaseOperator overload that takes a context and a UsbDevice, not the
        // address-and-listener form that the Bluetooth helper calls. The returned value is the
        // operator's result.
        return getOperator().connect(mContext, device);
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        getOperator().disconnect();
    }

    /**
     * 得到连接状态
     */
    public boolean isConnect() {
        return getOperator().isConnect();
    }

    /**
     * 得到打印机设备名
     */
    public void getPrintName(NameListener listener) {
        getOperator().printerName(listener);
    }

    /**
     * 得到SN
     */
    public void getSn(SnListener listener) {
        getOperator().getSn(listener);
    }


    /**
     * 得到固件版本
     */
    public void getFirmwareVersion(FirmwareListener listener) {
        getOperator().getFirmwareVersion(listener);
    }

    /**
     * 设置打印浓度
     */
    public void setDensity(int density) {
        getOperator().setDensity(density);
    }

    /**
     * 查询打印浓度
     */
    public void getDensity(DensityListener listener) {
        getOperator().getDensity(listener);
    }

    /**
     * 设置待机时间
     */
    public void setStandbyTime(int standbyTime) {
        getOperator().setStandbyTime(standbyTime);
    }

    /**
     * 查询待机时间
     */
    public void getStandbyTime(StandbyTimeListener listener) {
        getOperator().getStandbyTime(listener);
    }

    /**
     * 获取电量
     */
    public void getBattery(BatteryListener listener) {
        getOperator().getBattery(listener);
    }

    /**
     * 获取打印机型号
     */
    public void getModel(ModelListener listener) {
        getOperator().getModel(listener);
    }

    /**
     * 清空缓存
     */
    public void clearBuffer() {
        getOperator().clearBuffer();
    }

    /**
     * 检查打印机状态
     */
    public void checkState() {
        getOperator().checkState();
    }

    /**
     * 取消本次打印
     */
    public void cancelPrint() {
        getOperator().cancelPrint();
    }

    /**
     * 远程拍照
     */
    public void remoteShutter(ShutterResultListener listener) {
        getOperator().remoteShutter(listener);
    }

    /**
     * 延迟拍照
     */
    public void delayPhoto(int delayPhoto) {
        getOperator().delayPhoto(delayPhoto);
    }

    /**
     * 设置分辨率
     */
    public void setResolution(int resolution) {
        getOperator().setResolution(resolution);
    }

    /**
     * 获取所有照片名称
     */
    public void getAllPic(ImageModelListener listener) {
        getOperator().getAllPic(listener);
    }

    /**
     * 图 片 缩 略 图
     */
    public void getThumbnailByName(int thumbType, String name, ThumbListener listener) {
        getOperator().getThumbnailByName(thumbType, name, listener);
    }

    /**
     * 获得原始图 片
     */
    public void getOriginalPicByName(int originalType, String name, OriginalListener listener) {
        getOperator().getOriginalPicByName(originalType, name, listener);
    }

    /**
     * 耗 材 信 息 -- 剩 余 量 查 询
     */
    public void getConsumableRemaining(ConsumableListener listener) {
        getOperator().getConsumableRemaining(listener);
    }

    /**
     * 耗 材 信 息 -- 耗 材 型 号 查 询
     */
    public void getConsumableModel(ConsumableModelListener listener) {
        getOperator().getConsumableModel(listener);
    }

    /**
     * Only the mileage query is offered here; remaining-mileage and add-mileage calls exist only
     * on the Bluetooth helper.
     */
    public void getMileage(MileageListener mileageListener) {
        getOperator().getMileage(mileageListener);
    }

}
