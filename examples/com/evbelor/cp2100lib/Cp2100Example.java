/*
 * Runs the HPRTHelper singleton over Bluetooth, then HPRTUSBHelper over USB, against simulated
 * printers, printing each call and what its listeners receive. SimulatedCp2100.install registers a
 * fake printer under an address or a USB device name, and the two shadows in @Config carry the
 * library's socket and USB traffic to it. Listener answers may arrive on other threads, so each
 * one goes through hear, which prints it and puts it on a queue. await then blocks on that queue
 * for as many answers as the step expects. Calls run in order: init, then connect, then queries,
 * and getAllPic comes before the calls that use a picture it listed.
 */
package com.evbelor.cp2100lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.evbelor.cp2100lib.config.Constant;
import com.evbelor.cp2100lib.data.AreaNameModel;
import com.evbelor.cp2100lib.data.LivePicModel;
import com.evbelor.cp2100lib.data.RemotePicModel;
import com.evbelor.cp2100lib.listener.*;
import com.evbelor.cp2100lib.simulated.SimulatedCp2100;
import com.evbelor.cp2100lib.simulated.SimulatedPrinterSocket;
import com.evbelor.cp2100lib.simulated.SimulatedPrinterUsbConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Does an app's part with the CP2100 library, over Bluetooth and then over USB: init, connect to the
 * simulated printer, run each call and print what the listeners receive.
 * Run: mvn -q test -Dtest=Cp2100Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimulatedPrinterSocket.class, SimulatedPrinterUsbConnection.class})
public class Cp2100Example {
    // The Bluetooth address the simulated printer is installed under, and the address connect is
    // given.
    private static final String MAC = "00:11:22:AA:BB:CC";
    // A thread-safe hand-off from listener callbacks to await; it is cleared after connecting so
    // that earlier answers cannot satisfy later waits.
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    private void hear(String what) {
        System.out.println("  " + what);
        heard.add(what);
    }

    private static void step(String call) {
        System.out.println(call);
    }

    /** Waits for the next things a listener hears. */
    private void await(int answers) throws InterruptedException {
        // Each expected answer gets up to 20 seconds. A timeout prints a marker instead of
        // failing, so the run goes on and the missing answer shows in the output. Answers beyond
        // the count stay queued and are consumed by the next await.
        for (int i = 0; i < answers; i++) {
            if (heard.poll(20, TimeUnit.SECONDS) == null) System.out.println("  (no answer)");
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow adapter is enabled so that the Bluetooth path is available to connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The fake printer is installed under MAC before connecting; SimulatedCp2100.at(MAC) later
        // reaches this same printer to change or read its state.
        SimulatedCp2100.install(MAC);
        HPRTHelper printer = HPRTHelper.INSTANCE;

        System.out.println("init");
        printer.init(app);
        printer.setImgPath(new File(app.getFilesDir(), "pictures").getAbsolutePath());
        // Whether these two profile files exist in the files directory after init is printed next
        // to the image path taken from Constant.
        System.out.println("  profiles: " + new File(app.getFilesDir(), "sRGB2014.icc").exists() + ", "
                + new File(app.getFilesDir(), "CP2000.icm").exists() + "; imgPath " + Constant.INSTANCE.getImgPath());
        // The result and rate listeners are set but ignored; only status answers are heard, and
        // those are what checkState's awaits count.
        printer.setResultListener(data -> { });
        printer.setRateListener(speed -> { });
        printer.setStatusListener(status -> hear("status " + status));

        // A malformed address: both the return value and any listener answer are printed.
        System.out.println("connect to a bad address: " + printer.connect("not-a-mac", connectListener()));
        System.out.println("connect: " + printer.connect(MAC, connectListener()) + ", isConnect " + printer.isConnect());
        // Drops connect-time answers, such as the connect listener's and any status, so each await
        // below counts only its own step.
        heard.clear();

        step("getPrintName");
        // Each query is awaited on its own so that its answer prints under its own step name.
        printer.getPrintName(name -> hear("name " + name));
        await(1);
        step("getSn");
        printer.getSn(sn -> hear("SN " + sn));
        await(1);
        step("getFirmwareVersion");
        printer.getFirmwareVersion(ver -> hear("firmware " + ver));
        await(1);
        step("getModel");
        printer.getModel(model -> hear("model " + model));
        await(1);
        step("getBattery");
        printer.getBattery(battery -> hear("battery " + battery + "%"));
        await(1);
        step("getConsumableModel");
        printer.getConsumableModel(model -> hear("consumable " + model));
        await(1);
        step("operator.getCustomerCode");
        printer.operator.getCustomerCode(code -> hear("customer code " + code));
        await(1);

        step("setDensity(9), getDensity");
        printer.setDensity(9);
        printer.getDensity(density -> hear("density " + density));
        await(1);
        step("setStandbyTime(1200), getStandbyTime");
        printer.setStandbyTime(1200);
        printer.getStandbyTime(time -> hear("standby " + time + " s"));
        await(1);

        step("checkState");
        printer.checkState();
        await(1);
        // This puts the simulated printer into the state the step label calls out of paper. It is
        // reset to 0 afterwards so later steps see a normal printer.
        SimulatedCp2100.at(MAC).setState(0x02);
        step("checkState, printer out of paper");
        printer.checkState();
        await(1);
        SimulatedCp2100.at(MAC).setState(0);

        step("clearBuffer, cancelPrint, delayPhoto(3), setResolution(1), remoteShutter");
        printer.clearBuffer();
        printer.cancelPrint();
        printer.delayPhoto(3);
        printer.setResolution(1);
        // None of the four calls before this one takes a listener, so the single await below is
        // for remoteShutter's answer.
        printer.remoteShutter(shutterListener());
        await(1);

        ArrayList<AreaNameModel> pictures = new ArrayList<>();
        step("getAllPic");
        printer.getAllPic(pictureListListener(pictures));
        await(1);
        // The list listener filled pictures; get(0) throws if getAllPic failed or listed nothing,
        // which ends the run.
        AreaNameModel first = pictures.get(0);
        step("getThumbnailByName");
        printer.getThumbnailByName(first.getArea(), first.getName(), thumbListener());
        await(1);
        step("getOriginalPicByName");
        printer.getOriginalPicByName(first.getArea(), first.getName(), originalListener());
        await(1);

        step("live");
        printer.live(new LiveListener() {
            public void onSuccess(LivePicModel pic) { hear("live frame " + pic.getName()); }
            public void onFail(Exception e) { hear("live failed " + e.getMessage()); }
            public void quit() { hear("live quit"); }
        });
        // Up to three live answers, whether frames or a quit, are allowed to print before liveOff;
        // fewer simply time out.
        await(3);
        step("liveOff");
        printer.liveOff();
        await(1);

        step("printRemote");
        printer.printRemote(first.getArea(), first.getName(), printListener());
        // A print listener can answer twice, once with send complete and once with printed, hence
        // await(2).
        await(2);
        step("printLocal");
        printer.printLocal("photo", new byte[4000], 1, printListener());
        await(2);

        step("delete");
        // Deletes only the last listed picture, passed as a one-element ArrayList copied from the
        // sublist.
        printer.delete(new ArrayList<>(pictures.subList(pictures.size() - 1, pictures.size())), new DeleteListener() {
            public void onSuccess(ArrayList<AreaNameModel> list) { hear("deleted " + list); }
            public void onFail(Exception e) { hear("delete failed " + e.getMessage()); }
        });
        await(1);

        step("upgradeFirmware");
        printer.upgradeFirmware(new ByteArrayInputStream(new byte[10000]), new UpgradeFirmwareListner() {
            public void onFail(Exception e) { hear("firmware failed " + e.getMessage()); }
            // Progress is only printed here; a single queue entry is added at 100, so await(1)
            // ends when the upgrade reaches 100.
            public void onProgress(float progress) { System.out.println("  firmware " + progress + "%"); if (progress == 100f) heard.add("done"); }
        });
        await(1);
        step("upgradeDriver");
        printer.upgradeDriver(new ByteArrayInputStream(new byte[5000]), new UpgradeDriverListner() {
            public void onFail(Exception e) { hear("driver failed " + e.getMessage()); }
            public void onProgress(float progress) { hear("driver " + progress + "%"); }
        });
        // This listener hears every progress call, so three answers are awaited.
        await(3);

        // Writes a filter file under subdirectory 2 of the filter path before upFilter; the same 2
        // is passed to deleteFilter afterwards.
        File filter = new File(Constant.INSTANCE.getFilterPath(), "2/mono.cube");
        filter.getParentFile().mkdirs();
        java.nio.file.Files.write(filter.toPath(), "mono".getBytes());
        step("upFilter");
        printer.upFilter(new UpFilterListener() {
            public void onSuccess() { hear("up filter done"); }
            public void onFail(Exception e) { hear("up filter failed " + e.getMessage()); }
            public void onProgress(float progress) { System.out.println("  up filter " + progress); }
        });
        await(1);
        step("downFilter");
        printer.downFilter(new DownFilterListener() {
            // onSuccess reports whether downFilter left 1/lut.cube in the filter path.
            public void onSuccess() { hear("down filter done: " + new File(Constant.INSTANCE.getFilterPath(), "1/lut.cube").exists()); }
            public void onFail(Exception e) { hear("down filter failed " + e.getMessage()); }
            public void onProgress(float progress) { System.out.println("  down filter " + progress); }
        });
        await(1);
        printer.deleteFilter(2);

        step("getMileage");
        printer.getMileage(mileage -> hear("mileage used " + mileage));
        await(1);
        step("getMileageRemain");
        printer.getMileageRemain(mileage -> hear("mileage remaining " + mileage));
        await(1);
        step("addMileage");
        printer.addMileage("CODE-1234", new AddMileageListener() {
            public void onSuccess() { hear("mileage added"); }
            public void onFail(Exception e) { hear("addMileage refused " + e.getMessage()); }
        });
        await(1);

        // A 640x1024 bitmap filled with one flat colour.
        Bitmap photo = Bitmap.createBitmap(640, 1024, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        step("printYMCBitmap");
        printer.printYMCBitmap(photo, new PrintBitmapListener() {
            // Each progress of 95 or more adds a queue entry, so the await ends once sending is
            // nearly done.
            public void onSendSuccess(int progress) { System.out.println("  sent " + progress + "%"); if (progress >= 95) heard.add("sent"); }
            public void onFail(Exception e) { hear("printYMCBitmap failed " + e.getMessage()); }
        });
        await(1);
        // Waits a further 500 ms after the await before reading what the simulated printer
        // recorded as printed.
        Thread.sleep(500);
        System.out.println("printer printed: " + SimulatedCp2100.at(MAC).getPrinted());

        printer.disconnect();
        System.out.println("disconnect, isConnect " + printer.isConnect());
    }

    @Test
    public void usb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice device = SimulatedPrinterUsbConnection.device("/dev/bus/usb/001/002");
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        SimulatedCp2100.install(device.getDeviceName());
        HPRTUSBHelper printer = HPRTUSBHelper.INSTANCE;

        // This is called before init so that its printed result shows the uninitialised case.
        System.out.println("USB connect before init: " + printer.connect(device));
        printer.init(app);
        HPRTHelper.INSTANCE.setImgPath(new File(app.getFilesDir(), "pictures").getAbsolutePath());
        System.out.println("USB connect: " + printer.connect(device) + ", isConnect " + printer.isConnect());
        // Here the status listener is set through operator, not on the helper as in run.
        printer.operator.setStatusListener(status -> hear("status " + status));

        step("getPrintName, getSn, getFirmwareVersion, getModel, getBattery, getConsumableModel");
        printer.getPrintName(name -> hear("name " + name));
        printer.getSn(sn -> hear("SN " + sn));
        printer.getFirmwareVersion(ver -> hear("firmware " + ver));
        printer.getModel(model -> hear("model " + model));
        printer.getBattery(battery -> hear("battery " + battery + "%"));
        printer.getConsumableModel(model -> hear("consumable " + model));
        // All six queries are sent before any wait, so their answers print in whatever order they
        // arrive; await(6) collects them all.
        await(6);
        step("setDensity(4), getDensity, setStandbyTime(300), getStandbyTime, checkState");
        printer.setDensity(4);
        printer.getDensity(density -> hear("density " + density));
        printer.setStandbyTime(300);
        printer.getStandbyTime(time -> hear("standby " + time + " s"));
        printer.checkState();
        // The two getters and checkState give three answers; the set calls give none.
        await(3);

        step("clearBuffer, cancelPrint, delayPhoto(2), setResolution(0), remoteShutter");
        printer.clearBuffer();
        printer.cancelPrint();
        printer.delayPhoto(2);
        printer.setResolution(0);
        printer.remoteShutter(shutterListener());
        await(1);
        ArrayList<AreaNameModel> pictures = new ArrayList<>();
        step("getAllPic");
        printer.getAllPic(pictureListListener(pictures));
        await(1);
        // Uses the last listed picture, where run used the first.
        AreaNameModel last = pictures.get(pictures.size() - 1);
        step("getThumbnailByName");
        printer.getThumbnailByName(last.getArea(), last.getName(), thumbListener());
        await(1);
        step("getOriginalPicByName");
        printer.getOriginalPicByName(last.getArea(), last.getName(), originalListener());
        await(1);
        step("getMileage");
        printer.getMileage(mileage -> hear("mileage used " + mileage));
        await(1);

        printer.disconnect();
        System.out.println("disconnect, isConnect " + printer.isConnect());
    }

    // Each listener factory passes every outcome to hear, so each callback counts as one answer
    // for await.
    private ShutterResultListener shutterListener() {
        return new ShutterResultListener() {
            public void onSuccess(AreaNameModel model) { hear("shutter took " + model.getName()); }
            public void onFail(Exception e) { hear("shutter failed " + e.getMessage()); }
        };
    }

    private ImageModelListener pictureListListener(ArrayList<AreaNameModel> pictures) {
        return new ImageModelListener() {
            // The caller's list is filled before hear, so by the time await returns the list is
            // ready to read.
            public void onImageModels(int count, ArrayList<AreaNameModel> models) { pictures.addAll(models); hear(count + " pictures " + models); }
            public void onFail(Exception e) { hear("getAllPic failed " + e.getMessage()); }
        };
    }

    private ThumbListener thumbListener() {
        return new ThumbListener() {
            // Prints the thumbnail path and its file size; File.length returns 0 for a missing
            // file, which would show a save that did not happen.
            public void onSuccess(RemotePicModel pic) { hear("thumbnail " + pic.getThumbPath() + " " + new File(pic.getThumbPath()).length() + " bytes"); }
            public void onFail(Exception e) { hear("thumbnail failed " + e.getMessage()); }
        };
    }

    private OriginalListener originalListener() {
        return new OriginalListener() {
            public void onSuccess(RemotePicModel pic) { hear("original " + pic.getOriginalPath() + " " + new File(pic.getOriginalPath()).length() + " bytes"); }
            public void onFail(Exception e) { hear("original failed " + e.getMessage()); }
        };
    }

    private ConnectListener connectListener() {
        return new ConnectListener() {
            public void onSuccess() { hear("connected"); }
            public void onFail(Exception e) { hear("connect failed " + e.getMessage()); }
            public void onDeviceLost(Exception e) { hear("device lost"); }
        };
    }

    private PrintListener printListener() {
        return new PrintListener() {
            public void onSuccess() { hear("printed"); }
            public void onSendComplete() { hear("send complete"); }
            public void onFail(Exception e) { hear("print failed " + e.getMessage()); }
        };
    }
}
