/*
 * Drives TtsModule and then PrinterModule under Robolectric, giving each module a UniSDKInstance
 * over the application context before any of its methods run. Answers come either through the
 * shared print callback or as return values, and both are written to standard output without any
 * asserts. The speech engine is a Robolectric shadow, so its init listener is fired here by hand
 * before anything is spoken. Bluetooth is a shadow adapter, switched on, with two bonded devices.
 * The main looper is idled after each call whose work is posted there, so later output reflects
 * finished jobs.
 */
package cn.mivevio.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import cn.mivevio.uniplugin.tts.TtsModule;
import cn.mivevio.uniplugin.vtr_printer.PrinterModule;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does the uni-app host's part, no more: creates each module as the runtime would, hands it an
 * instance over the application context, calls its JS methods and prints what comes back.
 * Run: mvn -q test -Dtest=UniPluginExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UniPluginExample {
    /**
     * Every callback-taking call below shares this callback; it only prints what it receives.
     */
    private final UniJSCallback print = data -> System.out.println("  callback: " + data);

    @Test
    public void run() {
        // Both modules share this one instance, which is assigned to mUniSDKInstance before any of
        // their methods are called.
        UniSDKInstance instance = new UniSDKInstance(RuntimeEnvironment.getApplication());

        System.out.println("== TtsModule");
        // Chinese is registered on the shadow before initSdk; TtsModuleTest shows init answering a
        // language failure when Chinese is not available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        TtsModule tts = new TtsModule();
        tts.mUniSDKInstance = instance;
        tts.initSdk(print);
        // The engine starts.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // This reads true only because the shadow engine's onInit was fired with SUCCESS on the
        // line above.
        System.out.println("isInit() = " + tts.isInit());
        tts.speak("你好");
        tts.speak("打印完成");
        // The most recent shadow engine lists both phrases in call order; TtsModuleTest checks
        // that they are queued with QUEUE_ADD.
        System.out.println("engine spoke: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        tts.stop("");
        tts.shutdown(print);
        // After shutdown the module reports itself as not initialised, as
        // shutdownEndsTheEngineAndAnswers also asserts.
        System.out.println("isInit() = " + tts.isInit());

        System.out.println("== PrinterModule");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter enabled, listDevices reports the bonded set instead of its
        // Bluetooth-off message.
        shadowOf(adapter).setEnabled(true);
        // LinkedHashSet keeps insertion order, so the printer entry comes before the headset in
        // the listing.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device("58P-Printer", "00:11:22:33:44:55"));
        bonded.add(device("Headset", "66:77:88:99:AA:BB"));
        shadowOf(adapter).setBondedDevices(bonded);

        PrinterModule printer = new PrinterModule();
        printer.mUniSDKInstance = instance;
        System.out.println("module name: " + printer.getModuleName());
        printer.initSdk();
        System.out.println("listDevices() = " + printer.listDevices());
        // A malformed address: the callback receives a failure answer and no connection is made.
        printer.connectPrinter("not an address", print);
        // This connects to the first bonded device, and every print call below relies on that
        // connection.
        printer.connectPrinterAsync("00:11:22:33:44:55", print);
        System.out.println("isBluetoothConnected() = " + printer.isBluetoothConnected());
        System.out.println("setDensity(8) = " + printer.setDensity(8));
        // The return value comes back at once, but the MAC itself reaches the callback only later,
        // after the looper runs.
        System.out.println("getBluetoothMacAsync() = " + printer.getBluetoothMacAsync(print));
        idle();
        // At 576 wide the picture is scaled to the printer width and dithered; PrinterModuleTest
        // expects a 384x200 black-and-white bitmap from this size.
        printer.doPicPrint(pngDataUrl(576, 300), print);
        idle();
        // The text path sends the decoded image at its own size, keeping its grey levels.
        printer.doTextPrint(pngDataUrl(200, 100), print);
        idle();
        // The tests read each bitmap handed to the SDK from log lines under this tag, so these
        // lines show what was sent.
        ShadowLog.getLogsForTag("CPrinterSdk").forEach(log -> System.out.println("printer: " + log.msg));
        System.out.println("disconnect() = " + printer.disconnect());
        System.out.println("isBluetoothConnected() = " + printer.isBluetoothConnected());
    }

    /**
     * Builds a shadow device that carries both a name and an address, the two fields listDevices
     * reports.
     */
    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A grey gradient with a dark band, as a PNG data URL. */
    private static String pngDataUrl(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The top quarter is a flat dark band. Below it, grey rises with x: at width 576
                // it is 0 at x=0 and 255*575/576 = 254 in the last column.
                int grey = y < height / 4 ? 20 : 255 * x / width;
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the base64 text on one line, so the data URL contains no line breaks.
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper by the print and MAC calls, which Robolectric's
        // paused looper does not run by itself.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
