package com.alibaba.mnnllm.android

/**
 * param floatData Input data in float format
 * param intData Input data in int format
 * param shape Shape of tensor
 */
data class MNNTensor(val floatData: FloatArray? = null,
                     val intData: IntArray? = null,
                     val shape:LongArray)
