package com.alibaba.mnnllm.android

/**
 * Inference backends; [code] is passed to the native layer.
 */
enum class Backend(val code: Int) {
    CPU(0),
    /**
     * The native layer reads the code rather than the ordinal, and the codes skip values.
     */
    OPENCL(3),
    //自动选择
    AUTO(4),
}
