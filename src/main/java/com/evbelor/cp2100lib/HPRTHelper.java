/*
 * Gives an app one shared entry point to a Bluetooth printer: a single HPRTHelper instance owns
 * one BaseOperator, a BluetoothOperator built on first use, and each public call is forwarded to
 * it. init must run first, because it stores the application context that getOperator passes to
 * the operator's constructor. Query calls hand their listener to the operator and return nothing,
 * so their results reach the caller only through those listeners. Status, result and rate
 * listeners are registered on that same operator, so they stay in effect for later calls.
 */
package com.evbelor.cp2100lib;

import android.content.Context;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.evbelor.cp2100lib.data.AreaNameModel;
import com.evbelor.cp2100lib.listener.AddMileageListener;
import com.evbelor.cp2100lib.listener.BatteryListener;
import com.evbelor.cp2100lib.listener.ConnectListener;
import com.evbelor.cp2100lib.listener.ConsumableListener;
import com.evbelor.cp2100lib.listener.ConsumableModelListener;
import com.evbelor.cp2100lib.listener.DeleteListener;
import com.evbelor.cp2100lib.listener.DensityListener;
import com.evbelor.cp2100lib.listener.DownFilterListener;
import com.evbelor.cp2100lib.listener.FirmwareListener;
import com.evbelor.cp2100lib.listener.ImageModelListener;
import com.evbelor.cp2100lib.listener.LiveListener;
import com.evbelor.cp2100lib.listener.MileageListener;
import com.evbelor.cp2100lib.listener.MileageRemainListener;
import com.evbelor.cp2100lib.listener.ModelListener;
import com.evbelor.cp2100lib.listener.NameListener;
import com.evbelor.cp2100lib.listener.OriginalListener;
import com.evbelor.cp2100lib.listener.PrintBitmapListener;
import com.evbelor.cp2100lib.listener.PrintListener;
import com.evbelor.cp2100lib.listener.RateListener;
import com.evbelor.cp2100lib.listener.ResultListener;
import com.evbelor.cp2100lib.listener.ShutterResultListener;
import com.evbelor.cp2100lib.listener.SnListener;
import com.evbelor.cp2100lib.listener.StandbyTimeListener;
import com.evbelor.cp2100lib.listener.StatusListener;
import com.evbelor.cp2100lib.listener.ThumbListener;
import com.evbelor.cp2100lib.listener.UpFilterListener;
import com.evbelor.cp2100lib.listener.UpgradeDriverListner;
import com.evbelor.cp2100lib.listener.UpgradeFirmwareListner;
import com.evbelor.cp2100lib.operator.BaseOperator;
import com.evbelor.cp2100lib.operator.bluetooth.BluetoothOperator;
import com.evbelor.cp2100lib.utils.CP2Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * @Desc 蓝牙打印帮助类
 */

public class HPRTHelper {

    /**
     * Public static flag, true by default. init(Context, boolean) overwrites it before the rest of
     * initialisation runs. Nothing in this class reads it.
     */
    public static boolean isDebug = true;

    /**
     * Static so that the lazily built operator can be constructed from it. init stores the
     * application context, not the caller's context. It stays null until init runs.
     */
    public static Context mContext;


    /**
     * Works without init. It creates the directory if it does not exist yet, then records the path
     * in the config package's Constant singleton, which is a different class from the Constant in
     * this package.
     */
    public void setImgPath(String imgPath){
        FileUtils.createOrExistsDir(imgPath);
        com.evbelor.cp2100lib.config.Constant.INSTANCE.setImgPath(imgPath);
    }


    /**
     * Public, and set only while it is null, so a later init does not replace it. The operator
     * keeps the context it was first built with.
     */
    public BaseOperator operator;
    /**
     * Holder idiom: the single HPRTHelper is created inside SingleHolder, and the private
     * constructor keeps it the only instance.
     */
    public static HPRTHelper INSTANCE = SingleHolder.INSTANCE;

    private static class SingleHolder {
        private final static HPRTHelper INSTANCE = new HPRTHelper();

    }

    private HPRTHelper() {
    }

    /**
     * Order matters here. mContext is assigned before clearCache, and clearCache is the first call
     * that goes through getOperator, so the operator is built with the application context. Moving
     * clearCache above the assignment would build the operator with a null context if none exists
     * yet.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        LogUtils.getConfig().setLogHeadSwitch(false);
        clearCache();
        try {
            // Passes each profile name from this package's Constant, with the app's files
            // directory path, to CP2Util.copyFileToLocal. Both calls share one try, so if the
            // first throws, the second is skipped.
            CP2Util.copyFileToLocal(context, context.getFilesDir().getAbsolutePath(), Constant.IN_Profile);
            CP2Util.copyFileToLocal(context, context.getFilesDir().getAbsolutePath(), Constant.OUT_Profile);
        } catch (IOException e) {
            // The IOException is printed and swallowed, so init returns normally even when a
            // profile copy fails.
            e.printStackTrace();
        }
    }

    /**
     * Sets the static debug flag first, so it already holds the new value while init(Context)
     * runs.
     */
    public void init(Context context, boolean isDebug) {
        HPRTHelper.isDebug = isDebug;
        init(context);
    }

    /**
     * Lazy and unsynchronised. The first call from any method creates the BluetoothOperator from
     * mContext as it stands, and later calls reuse it.
     */
    private BaseOperator getOperator() {
        if (operator == null)
            operator = new BluetoothOperator(mContext);
        return operator;
    }

    /**
     * Returns the operator's own result; the listener is passed through unchanged.
     */
    public boolean connect(String address, ConnectListener listener) {
        return getOperator().connect(address, listener);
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

    public void upFilter(UpFilterListener listener) {
        getOperator().upFilter(listener);
    }

    public void downFilter(DownFilterListener listener) {
        getOperator().downFilter(listener);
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
     * 实 时 取 景
     */
    public void live(LiveListener listener) {
        getOperator().live(listener);
    }

    /**
     * 关闭取景
     */
    public void liveOff() {
        getOperator().liveOff();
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
     * 下发图片打印
     */
    public void printLocal(String id, byte[] data, int copies, PrintListener listener) {
        // Local print passes first argument 1, type 0, the caller's image bytes and the copy
        // count.
        getOperator().print(1, 0, id, data, copies, listener);
    }
    /**
     * 下发图片打印
     */
    public void printRemote(int type,String id,PrintListener listener) {
        // Remote print passes first argument 0 with the caller's type and id, an empty byte array
        // and zero copies. No image data is sent from this side.
        getOperator().print(0, type, id, new byte[0], 0, listener);
    }

    /**
     * The stream and listener go straight to the operator; this method does not close the stream.
     */
    public void upgradeFirmware(InputStream in, final UpgradeFirmwareListner listner) {
        getOperator().upgradeFirmware(in, listner);
    }

    public void upgradeDriver(InputStream in, final UpgradeDriverListner listner) {
        getOperator().upgradeDriver(in, listner);
    }

    public void getMileage(MileageListener mileageListener) {
        getOperator().getMileage(mileageListener);
    }

    public void getMileageRemain(MileageRemainListener mileageRemainListener) {
        getOperator().getMileageRemain(mileageRemainListener);
    }

    public void addMileage(String password, AddMileageListener addMileageListener) {
        getOperator().addMileage(password, addMileageListener);
    }

    /**
     * This setter and the two below register on the shared operator. They apply to all later
     * calls, and they create the operator if it does not exist yet.
     */
    public void setStatusListener(StatusListener statusListener) {
        getOperator().setStatusListener(statusListener);
    }

    public void setResultListener(ResultListener resultListener) {
        getOperator().setResultListener(resultListener);
    }

    public void setRateListener(RateListener rateListener) {
        getOperator().setRateListener(rateListener);
    }
    /**
     * Also called by init(Context), after mContext has been assigned.
     */
    public void clearCache() {
        getOperator().clearCache();
    }

    public void delete(ArrayList<AreaNameModel> list, DeleteListener deleteListener) {
        getOperator().delete(list, deleteListener);
    }

    public void deleteFilter(int id) {
        getOperator().deleteFilter(id);
    }
    /**
     * No conversion happens here; the Bitmap goes as is to the operator's printBitmap.
     */
    public void printYMCBitmap(Bitmap bitmap, PrintBitmapListener printBitmapListener){
        getOperator().printBitmap(bitmap,printBitmapListener);
    }

}
