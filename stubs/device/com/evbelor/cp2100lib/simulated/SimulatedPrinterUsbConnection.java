package com.evbelor.cp2100lib.simulated;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric shadow for UsbDeviceConnection, the cable to the simulated CP2100: claiming the
 * interface of an installed SimulatedCp2100's device joins the connection to that printer; bulk
 * transfers to the OUT endpoint go to the printer, transfers from the IN endpoint return what it
 * answered, or -1 when nothing came within the timeout. Use with
 * @Config(shadows = SimulatedPrinterUsbConnection.class).
 */
@Implements(UsbDeviceConnection.class)
public class SimulatedPrinterUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection connection;
    private PipedOutputStream toPrinter;
    private PipedInputStream fromPrinter;

    /** A USB printer-class device (interface class 7) with one bulk IN and one bulk OUT endpoint. */
    public static UsbDevice device(String name) {
        UsbInterface printer = new UsbInterface(0, 0, "CP2100", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        return new UsbDevice.Builder(name, 0x20d1, 0x7008, 0, 0, 0, "HPRT", "CP2100", "1.0",
                new UsbConfiguration[]{configuration}, "SIM0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SIM0001";
                    }
                });
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        SimulatedCp2100 printer = SimulatedCp2100.at(device.getDeviceName());
        if (printer == null) return false;
        try {
            fromPrinter = new PipedInputStream(1 << 16);
            PipedInputStream printerInput = new PipedInputStream(1 << 16);
            toPrinter = new PipedOutputStream(printerInput);
            printer.serve(printerInput, new PipedOutputStream(fromPrinter));
        } catch (IOException e) {
            return false;
        }
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (toPrinter == null) return -1;
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toPrinter.write(buffer, 0, length);
                toPrinter.flush();
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            while (fromPrinter.available() == 0) {
                if (System.currentTimeMillis() >= end) return -1;
                Thread.sleep(5);
            }
            return fromPrinter.read(buffer, 0, Math.min(length, fromPrinter.available()));
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Closing the connection unplugs the cable: the printer sees its link end. */
    @Implementation
    protected void close() {
        try {
            if (toPrinter != null) toPrinter.close();
        } catch (IOException ignored) {
        }
        toPrinter = null;
    }
}
