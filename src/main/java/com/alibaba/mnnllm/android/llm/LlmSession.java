/*
 * JNI bridge to the native MNN language-model runtime. Every call after initNative takes the long
 * handle that initNative returned, so the lifecycle is init, then token-limit updates and submits,
 * then a single release.
 */
package com.alibaba.mnnllm.android.llm;

import android.util.Pair;

import java.util.HashMap;
import java.util.List;

public final class LlmSession {


    static {
        // Runs once when the class is first initialized, before any native method on it can be
        // invoked.
        System.loadLibrary("MNN");
        System.loadLibrary("mnnllmapp");
    }

    public native long initNative(
            String configPath,
            List<String> history,
            String configJson,
            String extraConfigJson);

    public native HashMap<String, Object> submitFullHistoryNative(long llmPtr, List<Pair<String, String>> history, GenerateProgressListener listener);

    public native void updateMaxNewTokensNative(long llmPtr, int maxNewTokens);

    public native void releaseNative(long llmPtr);
}
