/*
 * Wraps an Android TextToSpeech engine for uni-app JavaScript. initSdk creates the engine and sets
 * Simplified Chinese in its init listener, and that listener is the only place the isInit flag
 * turns true. Callers poll isInit before calling speak, which uses the engine directly. stop and
 * shutdown both skip a missing engine, and shutdown also clears the flag, so initSdk has to run
 * again before speaking.
 */
package cn.mivevio.uniplugin.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;

public class TtsModule extends  UniModule{
    private TextToSpeech textToSpeech;
    String TAG = "TtsModule";
    /**
     * Written later by the init listener, so it stays false between initSdk returning and the
     * engine reporting success.
     */
    private boolean isInit = false;




    //异步，适用于有耗时的调用，需要异步执行，不阻塞JS引擎线程。
    @UniJSMethod(uiThread = false)
    public void initSdk(UniJSCallback uniJSCallback)  {
        Context context = this.mUniSDKInstance.getContext();
        // The callback is invoked only on failure; success is learned by polling isInit().
        // An engine from an earlier call is shut down before it is replaced.
        if(textToSpeech != null) textToSpeech.shutdown();
        // The listener reads the textToSpeech field, not a local variable, so it sets the language
        // on whichever engine the field holds when onInit runs.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.i(TAG,"TTS 初始化");
                //先判断是否初始化成功
                if(status ==  TextToSpeech.SUCCESS){
                    //设置播放语音
                    int result =  textToSpeech.setLanguage(Locale.CHINA);
                    // These three results count as supported; missing data or an unsupported
                    // language takes the failure branch.
                    boolean ok = result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_AVAILABLE
                            || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
                    if(ok){
                        isInit = true;
                    }else{
                        Log.e(TAG,"TTS 初始化失败了, TTS暂时不支持这种语音的朗读");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("success",false);
                        jsonObject.put("msg","TTS暂时不支持这种语音的朗读");
                        uniJSCallback.invoke(jsonObject);
                    }
                }else if(status ==  TextToSpeech.ERROR){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("success",false);
                    jsonObject.put("msg","TTS初始化失败了");
                    Log.e(TAG,"TTS 初始化失败了");
                    uniJSCallback.invoke(jsonObject);
                }

            }
        });
    }


    @UniJSMethod(uiThread = false)
    public boolean isInit(){
        return isInit;
    }

    @UniJSMethod(uiThread = false)
    public void shutdown(UniJSCallback uniJSCallback){
        if(textToSpeech != null) textToSpeech.shutdown();
        // Cleared so isInit reports false until a fresh initSdk succeeds; the callback gets null
        // because there is no result to report.
        isInit = false;
        uniJSCallback.invoke(null);
    }

    @UniJSMethod(uiThread = false)
    public void speak(String str){
        // QUEUE_ADD appends the text behind anything still being spoken instead of interrupting
        // it.
        textToSpeech.speak(str, TextToSpeech.QUEUE_ADD, null, null);
    }

    @UniJSMethod(uiThread = false)
    public void stop(String str){
        // The string argument is not read; stop acts on the engine as a whole.
        if(textToSpeech != null) textToSpeech.stop();
    }



}
