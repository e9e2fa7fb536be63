package com.alibaba.mnnllm.android

/**
 * Normal(0)
High(1)
Low(2)
BF16(3)
 */
enum class Precision(val code: Int) {
    /**
     * The code, not the declaration order, is passed to native calls.
     */
    Normal(0),
    High(1),
    Low(2),
    BF16(3)
}
