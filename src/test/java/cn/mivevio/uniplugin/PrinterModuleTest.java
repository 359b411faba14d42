/*
 * Checks PrinterModule's methods under Robolectric against a shadow Bluetooth adapter with two
 * bonded devices. Every test starts with the adapter on and a fresh module that has been given a
 * UniSDKInstance and has run initSdk. Callback answers collect in answers in arrival order. Print
 * jobs are posted to the main looper, so tests idle it before counting bitmaps, which are read
 * back from log lines under the CPrinterSdk tag. Printer events are raised by calling
 * CPrinterSdk.oCallback directly.
 */
package cn.mivevio.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import cn.mivevio.uniplugin.vtr_printer.PrinterModule;
import com.alibaba.fastjson.JSONObject;
import com.zhifujiwen.jiaziisdk.CPrinterSdk;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterModuleTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final PrinterModule printer = new PrinterModule();
    /**
     * Holds every callback value in order. After a connect, index 0 is the connect answer, so
     * print answers are read at index 1.
     */
    private final List<Object> answers = new ArrayList<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device("58P", MAC));
        bonded.add(device("Other", "66:77:88:99:AA:BB"));
        shadowOf(adapter).setBondedDevices(bonded);
        printer.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        printer.initSdk();
    }

    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> bitmapsSent() {
        // Each log message stands for one bitmap handed to the SDK; tests match its size and its
        // black, white and other pixel counts.
        return ShadowLog.getLogsForTag("CPrinterSdk").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static String pngDataUrl(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Grey rises across x with no flat band: width 10 gives 0, 25, 51 and so on up to
                // 229, so most pixels are mid-grey.
                int grey = 255 * x / width;
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void listDevicesGivesTheBondedOnesOrSaysBluetoothIsOff() {
        JSONObject list = printer.listDevices();
        assertEquals(true, list.get("success"));
        // The expected JSON lists the devices in bonded-set order, each with address before name.
        assertEquals("[{\"address\":\"00:11:22:33:44:55\",\"name\":\"58P\"},{\"address\":\"66:77:88:99:AA:BB\",\"name\":\"Other\"}]",
                JSONObject.toJSONString(list.get("devices")));
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, listDevices answers with a message instead of a device list.
        assertEquals("蓝牙没有打开，请手动打开蓝牙", printer.listDevices().get("msg"));
    }

    @Test
    public void connectTakesAGoodAddressOnly() {
        // A truncated address is refused: the callback gets success false and no connection exists
        // afterwards.
        printer.connectPrinter("00-11", answers::add);
        assertEquals(false, ((JSONObject) answers.get(0)).get("success"));
        assertEquals(false, printer.isBluetoothConnected().get("success"));
        printer.connectPrinterAsync(MAC, answers::add);
        assertEquals(true, ((JSONObject) answers.get(1)).get("success"));
        assertEquals(0, ((JSONObject) answers.get(1)).get("code"));
        assertEquals(true, printer.isBluetoothConnected().get("code"));
    }

    @Test
    public void disconnectEndsTheConnection() {
        printer.connectPrinter(MAC, answers::add);
        assertEquals(true, printer.disconnect().get("success"));
        assertEquals(false, printer.isBluetoothConnected().get("success"));
    }

    @Test
    public void setDensityNeedsAConnection() {
        // Without a connection setDensity answers with a failure message; the same call succeeds
        // once connected.
        assertEquals("设置深度1失败", printer.setDensity(8).get("msg"));
        printer.connectPrinter(MAC, answers::add);
        assertEquals(true, printer.setDensity(8).get("success"));
    }

    @Test
    public void macArrivesLaterAndIsAnsweredOnce() {
        printer.connectPrinter(MAC, answers::add);
        answers.clear();
        // The method returns 0 and answers nothing yet. After idling, the Vtr_GetBluetoothMac
        // callback triggers a single answer carrying the connected MAC, not the address the
        // callback passed.
        assertEquals(0, printer.getBluetoothMacAsync(answers::add));
        assertTrue(answers.isEmpty());
        idle();
        CPrinterSdk.oCallback.Vtr_GetBluetoothMac("AA:AA:AA:AA:AA:AA");
        assertEquals(List.of(MAC), answers);
    }

    @Test
    public void pictureIsScaledToThePrinterWidthAndDithered() {
        printer.connectPrinter(MAC, answers::add);
        printer.doPicPrint(pngDataUrl(576, 300), answers::add);
        assertEquals(true, ((JSONObject) answers.get(1)).get("success"));
        // No bitmap appears before idling, which shows the job is posted. After idling there is
        // exactly one: 576x300 scaled by 2/3 to 384x200, with only black and white pixels.
        assertTrue(bitmapsSent().isEmpty());
        idle();
        assertEquals(1, bitmapsSent().size());
        assertTrue(bitmapsSent().get(0), bitmapsSent().get(0).matches("Vtr_SetBitmap 384x200 black=[1-9]\\d* white=[1-9]\\d* other=0"));
    }

    @Test
    public void textImageGoesAsDecoded() {
        printer.connectPrinter(MAC, answers::add);
        printer.doTextPrint(pngDataUrl(200, 100), answers::add);
        idle();
        // The text path keeps 200x100 and still contains grey pixels, so it is not dithered.
        assertTrue(bitmapsSent().get(0), bitmapsSent().get(0).matches("Vtr_SetBitmap 200x100 .* other=[1-9]\\d*"));
    }

    @Test
    public void aJobIsSentOnceHoweverOftenThePrinterSaysReady() {
        printer.connectPrinter(MAC, answers::add);
        printer.doTextPrint(pngDataUrl(10, 10), answers::add);
        idle();
        // A further ready status after the job has been sent does not resend it; the count stays
        // 1.
        CPrinterSdk.oCallback.Vtr_GetPrintStatus(0);
        idle();
        assertEquals(1, bitmapsSent().size());
    }

    @Test
    public void printFailsWithoutAConnection() {
        printer.doTextPrint(pngDataUrl(10, 10), answers::add);
        // Without a connection the print answers at once with a failure message, and nothing is
        // sent even after idling.
        assertEquals("打印异常", ((JSONObject) answers.get(0)).get("msg"));
        idle();
        assertTrue(bitmapsSent().isEmpty());
    }

    @Test
    public void aStringThatIsNoPictureIsAnsweredAsAFailure() {
        printer.connectPrinter(MAC, answers::add);
        // A string that is not a data URL gives success false at index 1, after the connect
        // answer.
        printer.doPicPrint("no picture here", answers::add);
        assertEquals(false, ((JSONObject) answers.get(1)).get("success"));
        idle();
        assertTrue(bitmapsSent().isEmpty());
    }

    @Test
    public void onlyTheFullNormalStatusStringMeansReady() throws Exception {
        // printStatus is private, so it is read by reflection. The two strings differ only in
        // their first field: the first gives 1 and the full normal string gives 0.
        Field printStatus = PrinterModule.class.getDeclaredField("printStatus");
        printStatus.setAccessible(true);
        CPrinterSdk.oCallback.Vtr_GetStatus_String("缺纸;常温;常压;合盖;正常;");
        assertEquals(1, printStatus.getInt(printer));
        CPrinterSdk.oCallback.Vtr_GetStatus_String("有纸;常温;常压;合盖;正常;");
        assertEquals(0, printStatus.getInt(printer));
    }
}
