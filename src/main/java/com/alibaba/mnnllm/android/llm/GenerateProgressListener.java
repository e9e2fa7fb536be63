/*
 * Callback that receives generated text pieces and returns a boolean flag.
 */
package com.alibaba.mnnllm.android.llm;

public interface GenerateProgressListener {
    boolean onProgress(String progress);
}
