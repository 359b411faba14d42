/*
 * Exposes a Bluetooth printer SDK to uni-app JavaScript for listing devices, connecting, changing
 * settings, reading the MAC address and printing base64 images. Printing takes two steps. First,
 * doPrint prepares a bitmap no wider than 384 pixels, checks the printer with Vtr_GetPrintStatus,
 * and stores the bitmap with a pending count of one. Second, the Vtr_GetPrintStatus callback
 * installed by initSdk sends that bitmap when it reports status 0. Both printing and the MAC
 * request rely on those callbacks, and the callbacks live in a static SDK field, so initSdk has to
 * run first.
 */
package cn.mivevio.uniplugin.vtr_printer;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zhifujiwen.jiaziisdk.CPrinterSdk;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;

public class PrinterModule extends UniModule {
    String TAG = "58P-PrinterModule";
    CPrinterSdk oPrinterSdk;
    private String printMode;
    /**
     * Widest bitmap in pixels that doPrint keeps; wider images are scaled down to this width.
     */
    private static final int PRINT_MAX_WIDTH = 384;
    /**
     * Count of pending print jobs. doPrint sets it to 1, and the status callback decrements it
     * before sending, so the callback's own status request cannot print the same bitmap twice.
     */
    private int leftPrintNumber = 0;
    /**
     * Becomes 0 only when the status string matches the all-normal text exactly, otherwise 1.
     */
    private int printStatus;
    Bitmap bitmapToPrint = null;
    /**
     * Holds the JavaScript callback for one pending MAC request; the SDK callback invokes it once
     * and then clears it.
     */
    UniJSCallback getBluetoothMacCallback = null;

    public PrinterModule(){
        super();
        // Created in the constructor so every method can reach the SDK, but events are connected
        // only by initSdk.
        oPrinterSdk = new CPrinterSdk();
    }
    private void setTip(String str){
        Log.i(TAG,str);
    }
    //异步，适用于有耗时的调用，需要异步执行，不阻塞JS引擎线程。
    @UniJSMethod(uiThread = false)
    public void initSdk()  {
        Log.e(TAG,"==> initSdk");
        oPrinterSdk.Init();
        // This is a static assignment, so a later initSdk on another module instance replaces
        // these callbacks, and events then update that instance's fields.
        CPrinterSdk.oCallback = new CPrinterSdk.Interface() {
            @Override
            public void DeviceDisconnected() {
                setTip("设备断开");
            }

            @Override
            public void ConnectStatus_String(String str) {

            }

            @Override
            public void Vtr_GetVersion(String str) {
                setTip(str);
            }

            @Override
            public void Vtr_GetModel(String str) {
                setTip(str);
            }

            @Override
            public void Vtr_GetDpi(int nDpi) {
                setTip(String.format("%d",nDpi));
            }

            @Override
            public void Vtr_GetBluetoothMac(String str) {
                // A reply with no stored callback, or a second reply, is dropped because the field
                // is cleared after the first invoke.
                if(getBluetoothMacCallback != null){
                    getBluetoothMacCallback.invoke(str);
                    getBluetoothMacCallback = null;
                }
            }

            @Override
            public void Vtr_GetBluetoothName(String str) {
                setTip(str);
            }

            @Override
            public void Vtr_GetSn(String str) {
                setTip(str);
            }

            @Override
            public void Vtr_GetStatus_String(String str) {
                setTip(str);
                // Only this exact sequence of flags counts as ready; any other order, wording or
                // extra flag marks the printer as not ready.
                if("有纸;常温;常压;合盖;正常;".equals(str)){
                    printStatus = 0;
                }else{
                    printStatus = 1;
                }
            }

            @Override
            public void Vtr_GetBatteryStatus(int nBatteryStatus) {
                setTip(String.format("%d",nBatteryStatus));
            }

            @Override
            public void Vtr_GetPowerDownTime(int nPowerDownTime) {
                setTip(String.format("%d",nPowerDownTime));
            }

            @Override
            public void Vtr_GetDensity(int nDensity) {
                setTip(String.format("%d",nDensity));
            }

            @Override
            public void Vtr_GetPaperType_String(String str) {
                setTip(str);
            }

            @Override
            public void Vtr_GetCache(int Status) {
                setTip(String.format("%d",Status));
            }

            @Override
            public void Vtr_GetPrintMileage(int nMileage) {
                setTip(String.format("%dmm",nMileage));
            }

            @Override
            public void Vtr_GetInformation_String(String str) {
                setTip(str);
            }

            @Override
            public void Vtr_FirmwareOverTheAir_String(String str) {

            }

            @Override
            public void Vtr_GetBuzzer_String(String str) {

            }

            @Override
            public void Vtr_GetPrintStatus(int nStatus) {
                // Nonzero statuses are ignored, and the pending bitmap stays queued until a later
                // status 0 arrives.
                if (nStatus == 0) {
                    if (leftPrintNumber == 0)
                        setTip("没有要打印的了");
                    if (leftPrintNumber > 0)  {
                        // Decremented before sending, so if the status request below triggers this
                        // callback again it finds nothing pending and only logs.
                        leftPrintNumber -= 1;
                        // 设置bmp，x,y偏移,是否压缩,是否反色
                        // 执行顺序:反白-灰度-压缩
                        if (oPrinterSdk.Vtr_SetBitmap(bitmapToPrint, 0, 0, false, true) != 0) {
                            // On failure the queue is cleared, so a later status 0 does not resend
                            // a bitmap the SDK rejected.
                            leftPrintNumber = 0;
                            bitmapToPrint = null;
                            setTip("打印异常");
                            return;
                        }
                        // 调用打印
                        if (oPrinterSdk.Vtr_GetPrintStatus() != 0) {
                            leftPrintNumber = 0;
                            bitmapToPrint = null;
                            setTip("打印异常");
                        }
                    }
                }

            }

            @Override
            public void Vtr_GetWifiConfig_String(String str) {

            }

            @Override
            public void Vtr_SetWifiConfig_String(String str) {

            }
        };
    }

    //异步，适用于有耗时的调用，需要异步执行，不阻塞JS引擎线程。
    @UniJSMethod(uiThread = false)
    public JSONObject listDevices()  {
        Log.e(TAG,"==> listDevices");
        JSONObject jsonObject;
        boolean bBluetoothSupported = oPrinterSdk.IsBluetoothSupported();
        Log.e(TAG,"==> 判断是否支持蓝牙");
        jsonObject = new JSONObject();
        jsonObject.put("success",true);
        // Checks run in order, support first and then whether Bluetooth is on. Each failure
        // returns at once with success false and a message but no device list.
        if (bBluetoothSupported == false){
            jsonObject.put("success",false);
            jsonObject.put("msg","不支持蓝牙");
            return jsonObject;
        }
        Log.e(TAG,"==> 打开蓝牙");
        boolean bBluetoothOpened = oPrinterSdk.IsBluetoothOpened();

        Log.e(TAG,"==> 打开蓝牙:" + bBluetoothOpened);
        if(bBluetoothOpened != true){

            jsonObject.put("success",false);
            jsonObject.put("msg","蓝牙没有打开，请手动打开蓝牙");
            return jsonObject;
        }
        Log.e(TAG,"==> 获取蓝牙列表");
        ArrayList<BluetoothDevice> devices = oPrinterSdk.GetDevices();
        ArrayList<JSONObject> list = new ArrayList<>();
        // An empty list still yields success true with an empty devices array.
        if(devices.size() > 0){
            for (BluetoothDevice device:devices
            ) {
                JSONObject jsonObject2 =  new JSONObject();
                jsonObject2.put("name",device.getName());
                jsonObject2.put("address",device.getAddress());
                list.add(jsonObject2);
            }
        }
        jsonObject.put("devices",list);
        return jsonObject;
    }

    /**
     * 异步
     */
    @UniJSMethod(uiThread = false)
    public void connectPrinter(String address,UniJSCallback callback){
        Log.e(TAG,"==> 连接蓝牙");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success",false);
        // The SDK return code goes back under msg, and 0 alone marks success.
        int ret = oPrinterSdk.Connect(address);
        jsonObject.put("msg",ret);
        if(ret == 0){
            jsonObject.put("success",true);
        }
        callback.invoke(jsonObject);
    }

    /**
     * 异步，不阻塞
     */
    @UniJSMethod(uiThread = false)
    public void connectPrinterAsync(String address,UniJSCallback callback){
        Log.e(TAG,"==> 异步连接蓝牙");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success",false);
        // Unlike connectPrinter, the return code goes back under code, and a null callback is
        // allowed.
        int ret = oPrinterSdk.Connect(address);
        jsonObject.put("code",ret);
        if(ret == 0){
            jsonObject.put("success",true);
        }
        if (callback != null){
            callback.invoke(jsonObject);
        }
    }

    /**
     * 断开蓝牙连接
     */
    @UniJSMethod(uiThread = false)
    public JSONObject disconnect(){
        Log.e(TAG,"==> 断开连接");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success",true);
        // The result of Disconnect is not checked, so success is always true.
        oPrinterSdk.Disconnect();
        return jsonObject;
    }


    /**
     * 蓝牙连接状态查询
     */
    @UniJSMethod(uiThread = false)
    public JSONObject isBluetoothConnected(){
        Log.e(TAG,"==> 蓝牙连接状态查询");
        JSONObject jsonObject = new JSONObject();
        boolean status = oPrinterSdk.Vtr_GetBluetoothStatus();
        // The same boolean is sent under both success and code.
        jsonObject.put("success",status);
        jsonObject.put("code",status);
        return jsonObject;
    }

    /**
     * 设置打印深度
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setDensity(int nDensity){
        JSONObject jsonObject = new JSONObject();
        int code = oPrinterSdk.Vtr_SetDensity(nDensity);

        // Any nonzero SDK code counts as failure.
        if(code !=0){
            jsonObject.put("success",false);
            jsonObject.put("msg","设置深度1失败");
            return jsonObject;
        }else{
            jsonObject.put("success",true);
            return jsonObject;
        }

    }
    /**
     * 获得模块名字
     */
    @UniJSMethod(uiThread = false)
    @Override
    public String getModuleName() {
        // The module name is the same string as the log tag.
        return TAG;
    }


    /**
     * 异步获得蓝牙地址
     */
    @UniJSMethod(uiThread = true)
    public int getBluetoothMacAsync(UniJSCallback getBluetoothMacCallback){
        Log.e(TAG,"==> 异步取得蓝牙地址");
        // The address arrives later through the Vtr_GetBluetoothMac SDK callback. The JS callback
        // is stored only when this request returns 0, so after a failed request the caller must
        // act on the returned code.
        int code = oPrinterSdk.Vtr_GetBluetoothMac();
        if(code == 0){
            this.getBluetoothMacCallback = getBluetoothMacCallback;
        }
        return code;


    }

    /**
     * 打印
     */
    @UniJSMethod(uiThread = false)
    public void doPrint(String base64,UniJSCallback callback,boolean isText){
        Log.e(TAG,"base64=>"+base64+"len="+base64.length());
        // base64 must be a data URL that decodes to an image; anything else is answered as a failure.
        Bitmap bitmap = ImageTools.stringToBitmap(base64);
        if(bitmap == null){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("success",false);
            jsonObject.put("msg","图片解析失败");
            callback.invoke(jsonObject);
            return;
        }
        int bmpWidth = bitmap.getWidth();
        Log.e(TAG,"bitmap.width=>"+bitmap.getWidth());
        // One factor scales both axes to keep the aspect ratio: a 768×1000 image gives 384/768 =
        // 0.5 and becomes 384×500.
        if(bitmap.getWidth() > PRINT_MAX_WIDTH){
            Matrix matrix = new Matrix();
            matrix.postScale((float) PRINT_MAX_WIDTH / bmpWidth, (float) PRINT_MAX_WIDTH / bmpWidth);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Grayscale and dithering run only inside this branch, so images 384 pixels wide or
            // narrower are stored as decoded.
            if(isText != true){
                bitmap = ImageTools.convertGreyImgByFloyd(ImageTools.toGrayscale(bitmap));
            }
            Log.e(TAG,"缩小后的 bitmap.width=>" + bitmap.getWidth());
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success",true);
        // The printer must report status 0 before the bitmap is queued; otherwise any earlier
        // queue is cleared and the caller gets a failure.
        if(oPrinterSdk.Vtr_GetPrintStatus() !=0 ){
            bitmapToPrint = null;
            leftPrintNumber = 0;
            jsonObject.put("msg","打印异常");
            jsonObject.put("success",false);
            callback.invoke(jsonObject);
            return;
        }
        bitmapToPrint = bitmap;
        leftPrintNumber = 1;
        // success here means the bitmap is queued, not printed; printing happens when the status
        // callback later reports 0.
        callback.invoke(jsonObject);

    }

    @UniJSMethod(uiThread = false)
    public void doTextPrint(String base64,UniJSCallback callback){
        // Text mode skips grayscale and dithering even when the image is scaled.
        doPrint(base64,callback,true);
    }

    @UniJSMethod(uiThread = false)
    public void doPicPrint(String base64,UniJSCallback callback){
        // Picture mode dithers only when the image is wider than PRINT_MAX_WIDTH.
        doPrint(base64,callback,false);
    }
}
