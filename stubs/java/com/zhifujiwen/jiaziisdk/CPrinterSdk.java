/*
 * The device field set by Connect and cleared by Disconnect gates every Vtr_ command, which
 * returns -1 until a connection is made. Init must run first, since the adapter it fetches is what
 * Connect and the Bluetooth checks read. Each reply reads oCallback only when it runs on the main
 * looper, so a callback set after the call still receives it.
 */
package com.zhifujiwen.jiaziisdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for the 58 mm printer's SDK, a device that can't be had here: only the members
 * PrinterModule calls. Bluetooth support, state and bonded devices come from Android's
 * BluetoothAdapter; the printer's replies reach oCallback later on the main looper, never inside
 * the call; Vtr_SetBitmap logs the size and the black/white make-up of what it was given.
 */
public class CPrinterSdk {
    private static final String TAG = "CPrinterSdk";

    public static Interface oCallback;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    public interface Interface {
        void DeviceDisconnected();

        void ConnectStatus_String(String str);

        void Vtr_GetVersion(String str);

        void Vtr_GetModel(String str);

        void Vtr_GetDpi(int nDpi);

        void Vtr_GetBluetoothMac(String str);

        void Vtr_GetBluetoothName(String str);

        void Vtr_GetSn(String str);

        void Vtr_GetStatus_String(String str);

        void Vtr_GetBatteryStatus(int nBatteryStatus);

        void Vtr_GetPowerDownTime(int nPowerDownTime);

        void Vtr_GetDensity(int nDensity);

        void Vtr_GetPaperType_String(String str);

        void Vtr_GetCache(int Status);

        void Vtr_GetPrintMileage(int nMileage);

        void Vtr_GetInformation_String(String str);

        void Vtr_FirmwareOverTheAir_String(String str);

        void Vtr_GetBuzzer_String(String str);

        void Vtr_GetPrintStatus(int nStatus);

        void Vtr_GetWifiConfig_String(String str);

        void Vtr_SetWifiConfig_String(String str);
    }

    public void Init() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean IsBluetoothSupported() {
        return adapter != null;
    }

    public boolean IsBluetoothOpened() {
        return adapter != null && adapter.isEnabled();
    }

    public ArrayList<BluetoothDevice> GetDevices() {
        return new ArrayList<>(adapter.getBondedDevices());
    }

    /**
     * 0 when connected; -1 for an address that is not a Bluetooth address, -2 with Bluetooth off.
     */
    public int Connect(String address) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) return -1;
        if (!IsBluetoothOpened()) return -2;
        device = adapter.getRemoteDevice(address);
        reply(cb -> cb.ConnectStatus_String("connected " + address));
        return 0;
    }

    public void Disconnect() {
        if (device == null) return;
        device = null;
        reply(Interface::DeviceDisconnected);
    }

    public boolean Vtr_GetBluetoothStatus() {
        return device != null;
    }

    public int Vtr_SetDensity(int nDensity) {
        if (device == null) return -1;
        reply(cb -> cb.Vtr_GetDensity(nDensity));
        return 0;
    }

    public int Vtr_GetBluetoothMac() {
        if (device == null) return -1;
        String mac = device.getAddress();
        reply(cb -> cb.Vtr_GetBluetoothMac(mac));
        return 0;
    }

    /**
     * The printer answers 0, ready, through Vtr_GetPrintStatus(int).
     */
    public int Vtr_GetPrintStatus() {
        if (device == null) return -1;
        reply(cb -> cb.Vtr_GetPrintStatus(0));
        return 0;
    }

    public int Vtr_SetBitmap(Bitmap bitmap, int x, int y, boolean compress, boolean invert) {
        if (device == null || bitmap == null) return -1;
        int black = 0, white = 0, other = 0;
        for (int row = 0; row < bitmap.getHeight(); row++) {
            for (int col = 0; col < bitmap.getWidth(); col++) {
                int rgb = bitmap.getPixel(col, row) & 0xFFFFFF;
                if (rgb == 0) black++;
                else if (rgb == 0xFFFFFF) white++;
                else other++;
            }
        }
        Log.i(TAG, "Vtr_SetBitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " black=" + black + " white=" + white + " other=" + other);
        return 0;
    }

    private interface Reply {
        void to(Interface callback);
    }

    private void reply(Reply reply) {
        handler.post(() -> {
            if (oCallback != null) reply.to(oCallback);
        });
    }
}
