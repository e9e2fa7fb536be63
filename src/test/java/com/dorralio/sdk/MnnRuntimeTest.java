/*
 * Tests MnnRuntime's load, chat, cancel and close, running every call on a worker thread because
 * the runtime refuses the main thread. Each test gets a fresh temporary model folder holding a
 * config.json and a one-byte llm.mnn, and pieces collects what the default stream receives. The
 * assertions pin down what callers rely on: one streamed piece per code point, the prompt_len and
 * decode_len counts in the result map, and stops caused by the stream, by cancel or by the limit.
 * They also pin down the exceptions and messages that load and chat throw.
 */
package com.dorralio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MnnRuntimeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test method, so every test starts with an unloaded
     * runtime.
     */
    private final MnnRuntime runtime = new MnnRuntime();
    private final List<String> pieces = new ArrayList<>();
    private File model;
    private File mmap;

    @Before
    public void setUp() throws IOException {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        model = modelFolder("llm.mnn");
        mmap = new File(tmp.getRoot(), "mmap");
    }

    /** A model folder whose config.json names llmModel; only llm.mnn is written. */
    private File modelFolder(String llmModel) throws IOException {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "config.json").toPath(), ("{\"llm_model\":\"" + llmModel + "\"}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "llm.mnn").toPath(), new byte[]{1});
        return dir;
    }

    /** The SDK refuses the main thread, so calls run on a worker and rethrow what it threw. */
    private <T> T onWorker(Callable<T> call) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException, so assertThrows sees the runtime's own exception
            // type and message.
            throw (Exception) e.getCause();
        }
    }

    private void load(File dir) throws Exception {
        onWorker(() -> {
            runtime.load(dir, mmap, 8);
            return null;
        });
    }

    private Map<String, Object> chat(int maxNewTokens, String... roleContent) throws Exception {
        return chat(maxNewTokens, piece -> {
            pieces.add(piece);
            return false;
        }, roleContent);
    }

    private Map<String, Object> chat(int maxNewTokens, MnnRuntime.Stream stream, String... roleContent) throws Exception {
        JSONArray messages = new JSONArray();
        // Arguments alternate role and content, so ("system", "be brief", "user", "hi") builds two
        // messages.
        for (int i = 0; i < roleContent.length; i += 2) {
            messages.put(new JSONObject().put("role", roleContent[i]).put("content", roleContent[i + 1]));
        }
        return onWorker(() -> runtime.chat(messages, maxNewTokens, stream));
    }

    @Test
    public void loadHandsTheConfigToTheNativeSession() throws Exception {
        load(model);
        // Loading creates the mmap folder, and a token limit of 1 yields exactly one decoded
        // token.
        assertTrue(mmap.isDirectory());
        assertEquals(1L, chat(1, "user", "hi").get("decode_len"));
    }

    @Test
    public void chatStreamsEachPieceAndReturnsTheNativeResult() throws Exception {
        load(model);
        Map<String, Object> result = chat(100, "system", "be brief", "user", "héllo😀");
        // The emoji arrives as one piece even though it takes two UTF-16 chars, so six pieces
        // match a decode_len of 6.
        assertEquals(Arrays.asList("h", "é", "l", "l", "o", "😀"), pieces);
        assertEquals(15L, result.get("prompt_len"));
        assertEquals(6L, result.get("decode_len"));

        // With a 1000-token limit the count still stops at 512, and a limit of 0 still decodes one
        // token; a stream that returns true stops after its first piece.
        assertEquals(512L, chat(1000, "user", "x".repeat(600)).get("decode_len"));
        assertEquals(1L, chat(0, "user", "xyz").get("decode_len"));
        assertEquals(1L, chat(100, piece -> true, "user", "xyz").get("decode_len"));
    }

    @Test
    public void cancelFromAnotherThreadStopsGeneration() throws Exception {
        load(model);
        Map<String, Object> result = chat(100, piece -> {
            pieces.add(piece);
            // Cancel runs on another thread and is joined while chat waits in the stream, so
            // nothing is delivered after the first piece.
            Thread other = new Thread(runtime::cancel);
            other.start();
            other.join();
            return false;
        }, "user", "hello");
        assertEquals(Arrays.asList("h"), pieces);
        assertEquals(1L, result.get("decode_len"));
    }

    @Test
    public void closeReleasesAndLoadWorksAgain() throws Exception {
        load(model);
        onWorker(() -> {
            runtime.close();
            return null;
        });
        // After close the runtime acts as unloaded, yet the same instance can be loaded again.
        assertEquals("请先加载模型", assertThrows(IllegalStateException.class, () -> chat(10, "user", "hi")).getMessage());
        load(model);
        assertEquals(2L, chat(10, "user", "hi").get("decode_len"));
    }

    @Test
    public void refusesWhatTheCodeChecks() throws Exception {
        // Without onWorker the call stays on the test thread, and load refuses it.
        assertThrows(IllegalStateException.class, () -> runtime.load(model, mmap, 1));
        // A config that names a file absent from the folder fails the load with IOException.
        assertEquals("MNN模型加载失败", assertThrows(IOException.class, () -> load(modelFolder("missing.mnn"))).getMessage());
        assertEquals("请先加载模型", assertThrows(IllegalStateException.class, () -> chat(10, "user", "hi")).getMessage());
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        assertEquals("MNN运行时需要ARM64", assertThrows(IOException.class, () -> load(model)).getMessage());
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});

        load(model);
        // After a good load, chat rejects the role tool, an empty message list and a conversation
        // of 4001 characters.
        assertThrows(IllegalArgumentException.class, () -> chat(10, "tool", "hi"));
        assertThrows(IllegalArgumentException.class, () -> chat(10));
        assertThrows(IllegalArgumentException.class, () -> chat(10, "user", "x".repeat(3000), "user", "x".repeat(1001)));
        Exception failure = new Exception("stream failed");
        // An exception thrown by the stream reaches the caller as the same instance.
        assertSame(failure, assertThrows(Exception.class, () -> chat(10, piece -> {
            throw failure;
        }, "user", "hi")));
    }
}
