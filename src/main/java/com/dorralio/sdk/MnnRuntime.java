/*
 * Loads one on-device MNN model and streams chat replies from it on worker threads. load reads the
 * model's config.json, forces CPU with 1–4 threads, and gets a native handle. chat checks the
 * messages, caps the output length, and passes each generated piece to a Stream. close frees the
 * handle. The synchronized methods share session and pointer, so load must run before chat. cancel
 * only sets a volatile flag, which lets another thread stop a running chat.
 */
package com.dorralio.sdk;

import android.os.Build;
import android.os.Looper;
import android.util.Pair;

import com.alibaba.mnnllm.android.llm.LlmSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 端侧MNN推理运行时封装：负责加载模型并流式输出文本。
 */
public final class MnnRuntime implements AutoCloseable {
    /**
     * Volatile so that a cancel() from another thread is seen inside the native callback while
     * chat still holds the monitor.
     */
    private volatile boolean cancelled;

    public interface Stream {
        /**
         * Returning true stops generation after this piece. An exception also stops it and is
         * rethrown from chat.
         */
        boolean onText(String text) throws Exception;
    }

    private LlmSession session;
    /**
     * Native handle; 0 means no model is loaded.
     */
    private long pointer;

    private void requireWorkerThread() {
        // Threads with no looper get null here, so they pass the check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("请在工作线程调用推理SDK");
        }
    }

    public synchronized void load(File modelDir, File mmapDir, int threads) throws Exception {
        requireWorkerThread();
        if (!Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a")) {
            throw new IOException("MNN运行时需要ARM64");
        }
        // Frees any model already loaded. If loading below fails, pointer stays 0.
        close();
        File config = new File(modelDir, "config.json");
        JSONObject cfg = new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8"));
        cfg.put("backend_type", "cpu");
        // Clamps threads to 1..4, so 8 becomes 4 and 0 becomes 1.
        cfg.put("thread_num", Math.max(1, Math.min(4, threads)));
        cfg.put("max_new_tokens", 256);
        mmapDir.mkdirs();
        JSONObject extra = new JSONObject()
                .put("mmap_dir", mmapDir.getPath())
                .put("keep_history", false)
                .put("is_r1", false);
        session = new LlmSession();
        pointer = session.initNative(config.getPath(), new ArrayList<>(), cfg.toString(), extra.toString());
        // session stays assigned on failure, but a zero pointer makes chat reject calls and close
        // skip the release.
        if (pointer == 0L) {
            throw new IOException("MNN模型加载失败");
        }
    }

    public synchronized Map<String, Object> chat(JSONArray messages, int maxNewTokens, Stream stream) throws Exception {
        requireWorkerThread();
        if (pointer == 0L) {
            throw new IllegalStateException("请先加载模型");
        }
        List<Pair<String, String>> history = new ArrayList<>();
        // Running total over all contents, checked after each message: 3000 then 1500 fails on the
        // second message.
        int chars = 0;
        if (messages.length() == 0) {
            throw new IllegalArgumentException("消息不能为空");
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            String role = msg.getString("role");
            String content = msg.getString("content");
            if (!Arrays.asList("user", "system", "assistant").contains(role)) {
                throw new IllegalArgumentException("不支持的角色");
            }
            chars += content.length();
            if (chars > 4000) {
                throw new IllegalArgumentException("首版消息合计最多4000字符");
            }
            history.add(new Pair<>(role, content));
        }
        // Resets any earlier cancel. A cancel() made before this line is lost.
        cancelled = false;
        // Clamps the limit to 1..512, so 1000 becomes 512.
        session.updateMaxNewTokensNative(pointer, Math.max(1, Math.min(512, maxNewTokens)));
        // Carries an exception thrown by the stream callback out of the native call.
        final Exception[] callbackError = {null};
        // Returning true from the listener asks the native side to stop generating.
        HashMap<String, Object> result = session.submitFullHistoryNative(pointer, history, piece -> {
            // Once cancelled, later pieces skip the stream.
            if (cancelled) {
                return true;
            }
            try {
                if (piece != null && stream.onText(piece)) {
                    cancelled = true;
                }
            } catch (Exception e) {
                callbackError[0] = e;
                cancelled = true;
            }
            return cancelled;
        });
        if (callbackError[0] != null) {
            throw callbackError[0];
        }
        // A null native result becomes an empty map, so callers never get null.
        return result == null ? new HashMap<>() : result;
    }

    /**
     * Not synchronized, so it can run while chat holds the lock.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public synchronized void close() {
        // close also rejects the main thread, so try-with-resources on it throws.
        requireWorkerThread();
        if (pointer != 0L && session != null) {
            session.releaseNative(pointer);
        }
        pointer = 0L;
        session = null;
    }
}
