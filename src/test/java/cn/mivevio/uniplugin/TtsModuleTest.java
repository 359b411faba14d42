/*
 * Checks TtsModule against Robolectric's shadow TextToSpeech. startEngine calls initSdk, then
 * fires the newest shadow engine's init listener by hand with the chosen status. Where a test
 * needs Chinese, the language is registered as available on the shadow first. Failures arrive as
 * JSON answers in answers; a successful init adds none.
 */
package cn.mivevio.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import cn.mivevio.uniplugin.tts.TtsModule;
import com.alibaba.fastjson.JSONObject;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TtsModuleTest {
    private final TtsModule tts = new TtsModule();
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // A fresh UniSDKInstance over the application context is set before every test, ahead of
        // initSdk.
        tts.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    }

    private ShadowTextToSpeech startEngine(int status) {
        tts.initSdk(answers::add);
        // The last shadow instance is the engine this initSdk call just created, so each
        // startEngine call works on a new engine.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(status);
        return engine;
    }

    @Test
    public void initSdkTakesChineseWhenTheEngineHasIt() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ShadowTextToSpeech engine = startEngine(TextToSpeech.SUCCESS);
        assertTrue(tts.isInit());
        assertEquals(Locale.CHINA, engine.getCurrentLanguage());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void initSdkFailsWithoutChineseOrWhenTheEngineFails() {
        // Only US is available, so the first start fails on language and the second fails on the
        // ERROR status. That gives two failure answers, in that order.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        startEngine(TextToSpeech.SUCCESS);
        startEngine(TextToSpeech.ERROR);
        assertFalse(tts.isInit());
        assertEquals(2, answers.size());
        for (Object answer : answers) assertEquals(false, ((JSONObject) answer).get("success"));
        assertEquals("TTS暂时不支持这种语音的朗读", ((JSONObject) answers.get(0)).get("msg"));
        assertEquals("TTS初始化失败了", ((JSONObject) answers.get(1)).get("msg"));
    }

    @Test
    public void speakQueuesAfterWhatIsSpeaking() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ShadowTextToSpeech engine = startEngine(TextToSpeech.SUCCESS);
        tts.speak("一");
        tts.speak("二");
        assertEquals(Arrays.asList("一", "二"), engine.getSpokenTextList());
        // With QUEUE_ADD the second phrase waits for the first instead of flushing it.
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
    }

    @Test
    public void stopStopsTheEngine() {
        // No language is registered before this start; the test checks only that stop reaches the
        // engine.
        ShadowTextToSpeech engine = startEngine(TextToSpeech.SUCCESS);
        tts.stop("");
        assertTrue(engine.isStopped());
    }

    @Test
    public void shutdownEndsTheEngineAndAnswers() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ShadowTextToSpeech engine = startEngine(TextToSpeech.SUCCESS);
        tts.shutdown(answers::add);
        assertTrue(engine.isShutdown());
        assertFalse(tts.isInit());
        // shutdown answers through its callback exactly once.
        assertEquals(1, answers.size());
    }
}
