/*
 * Runs the SDK end to end from the command line. main hands its arguments to a JUnit run under
 * Robolectric through a system property. The single test streams a chat reply from the model
 * folder, then feeds the float inputs given as arguments to a fixed-shape net and prints its
 * output. All SDK calls run on a worker thread, and the chat runtime is closed before the net is
 * created.
 */
package com.dorralio.sdk;

import com.alibaba.mnnllm.android.Backend;
import com.alibaba.mnnllm.android.MNNEngine;
import com.alibaba.mnnllm.android.MNNTensor;
import com.alibaba.mnnllm.android.Precision;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Example of the library in its Android host, Robolectric (not part of the test run).
 * Arguments: MODEL_DIR PROMPT NET_FILE NAME=V1,V2,... (one per input of the net).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        // JUnitCore takes no arguments, so they travel newline-joined in a system property and are
        // split back in run; an argument that itself contains a newline would come back as two.
        System.setProperty("example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        // The runtime refuses to load on any ABI other than ARM64, so Robolectric is made to
        // report arm64-v8a.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // The SDK refuses the main thread.
        Executors.newSingleThreadExecutor().submit(() -> {
            try (MnnRuntime runtime = new MnnRuntime()) {
                File modelDir = new File(args[0]);
                runtime.load(modelDir, new File(modelDir, "mmap"), 4);
                JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", args[1]));
                // Returning false from the stream lets generation go on, and each piece is printed
                // as soon as it arrives.
                Map<String, Object> result = runtime.chat(messages, 256, piece -> {
                    System.out.print(piece);
                    System.out.flush();
                    return false;
                });
                System.out.println();
                System.out.println(result);
            }
            Map<String, MNNTensor> inputs = new LinkedHashMap<>();
            for (String input : Arrays.copyOfRange(args, 3, args.length)) {
                // The argument is split at its first '=', so "x=1,2.5" becomes input x with data
                // [1.0, 2.5] and shape [2].
                int equals = input.indexOf('=');
                String[] values = input.substring(equals + 1).split(",");
                float[] data = new float[values.length];
                for (int i = 0; i < values.length; i++) {
                    data[i] = Float.parseFloat(values[i]);
                }
                inputs.put(input.substring(0, equals), new MNNTensor(data, null, new long[]{data.length}));
            }
            MNNEngine engine = new MNNEngine(args[2], Backend.CPU, 4, false, Precision.Normal);
            engine.init();
            MNNTensor output = engine.forward(inputs);
            System.out.println("shape " + Arrays.toString(output.getShape()) + " values " + Arrays.toString(output.getFloatData()));
            engine.release();
            // Returning null makes the lambda a Callable, so it may throw checked exceptions;
            // get() blocks until it ends and rethrows them wrapped in an ExecutionException.
            return null;
        }).get();
    }
}
