package com.alibaba.mnnllm.android

import android.util.Log
import java.io.File

class LMNNEngine(private var modelPath: String = "",
                 private var backend: Backend = Backend.CPU,
                 private var numThread: Int = 4,
                 private var precision: Precision = Precision.Low) {

    private var lmPtr: Long? = null
    private var tmPtr: Long? = null

    private var init = false

    /**
     *  Initialize MNN Engine.
     */
    fun init() {
        if (init) return
        loadModel()
        init = true
    }

    /**
     *  Load MNN model File.
     */
    private fun loadModel() {

        // create MNN LlmModule.
        if (lmPtr == null) {
            // Both llm.mnn and tlm.mnn must sit under modelPath. Each handle is created once and
            // kept until release().
            lmPtr = MNNNetNative.nativeCreateLMModel("$modelPath${File.separator}llm.mnn", backend.code, numThread, precision.code)
        }
        if (tmPtr == null) {
            tmPtr = MNNNetNative.nativeCreateLMModel("$modelPath${File.separator}tlm.mnn", backend.code, numThread, precision.code)
        }
    }

    /**
     * Running the model using the input data.
     * @param inputs The input data map.
     * @return MNNTensor
     */
    fun forwardL(inputs: Map<String, MNNTensor>): MNNTensor {
        val time = System.currentTimeMillis()

        // Throws if init() has not run or release() has cleared the handle.
        prepareInput(inputs,lmPtr!!)

        val result = MNNNetNative.nativeRunLLMModel(lmPtr!!)
        // Rows come from integer division by 768, so a result length that is not a multiple of 768
        // loses the remainder from the shape. For example, 1536 floats give shape [2, 768].
        val shape : IntArray = intArrayOf(result.size / 768, 768)
        val output = MNNTensor(result,null, convertLongArray(shape))
        Log.d("MNN", "forward L cos time:${System.currentTimeMillis() - time}")

        return output
    }

    fun forwardT(inputs: Map<String, MNNTensor>): MNNTensor {
        val time = System.currentTimeMillis()

        prepareInput(inputs,tmPtr!!)

        val result = MNNNetNative.nativeRunTLMModel(tmPtr!!)
        val shape = longArrayOf(result.size.toLong())

        val output = MNNTensor(null,result, shape)
        Log.d("MNN", "forward T cos time:${System.currentTimeMillis() - time}")

        return output
    }

    private fun prepareInput(data: Map<String, MNNTensor>,ptr: Long) {

        data.keys.forEach {
            val input = data[it]
            // A tensor may carry both float and int data. Both are then set under the same name,
            // float first.
            input?.floatData?.let { floatData->
                MNNNetNative.nativeSetLModelInputFloatData(ptr, it, floatData, convertIntArray(input.shape))

            }
            input?.intData?.let { intData ->
                MNNNetNative.nativeSetLModelInputIntData(ptr, it, intData, convertIntArray(input.shape))
            }
        }
    }

    /**
     * It is used to reinitialize the model when the model path changes.
     * It will call the release method to release the relevant resources first, and then initialize the model again.
     * @param path MNN model filePath.
     * @param useBackend Inference Backend.
     * @param threads Number of threads required for inference.
     * @param precisionMode Precision of model inference.
     */
    fun reload(path: String, useBackend: Backend = Backend.CPU, threads: Int = 4,
               precisionMode: Precision = Precision.Normal) {
        // Only a path change rebuilds the models. With the same path, new backend, thread or
        // precision values are ignored.
        if (modelPath != path) {
            this.modelPath = path
            this.backend = useBackend
            this.numThread = threads
            this.precision = precisionMode
            init = false
            release()
        }
        this.init()
    }

    /**
     * release method to release the relevant resources.
     */
    fun release() {
        lmPtr?.let { MNNNetNative.nativeReleaseModel(it) }
        tmPtr?.let { MNNNetNative.nativeReleaseModel(it) }
        this.lmPtr = null
        this.tmPtr = null
        this.init = false
    }

    /**
     * convert LongArray to IntArray
     */
    private fun convertIntArray(data: LongArray): IntArray {
        val result = IntArray(data.size)
        for (i in data.indices) {
            result[i] = data[i].toInt()
        }
        return result
    }

    /**
     * convert IntArray to LongArray
     */
    private fun convertLongArray(data: IntArray): LongArray {
        val result = LongArray(data.size)
        for (i in data.indices) {
            result[i] = data[i].toLong()
        }
        return result
    }
}
