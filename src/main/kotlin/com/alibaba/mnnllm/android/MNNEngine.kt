package com.alibaba.mnnllm.android

import android.util.Log

/**
 * MNN通用推理引擎入口
 * @param modelPath MNN模型路径
 * @param backend MNN模型推理的后端
 * @param numThread MNN模型推理所需的线程数
 * @param dynamicShape MNN模型是否是动态输入
 * 由于部分模型并不支持动态形状进行推理，所以默认为false
 * @param precision 模型的推理精度
 */
class MNNEngine(private var modelPath: String = "",
                private var backend: Backend = Backend.CPU,
                private var numThread: Int = 4,
                private var dynamicShape: Boolean = false,
                private var precision: Precision = Precision.Normal) {

    private var instancePtr: Long? = null//模型+后端+线程+精度
    private var sessionPtr: Long? = null//会话

    private var inputs: HashMap<String,Long>? = null

    private var init = false

    /**
     * 初始化MNN模型
     */
    fun init() {
        if (init) return
        loadModel()
        init = true
    }

    /**
     * 加载MNN模型文件
     */
    private fun loadModel() {
        // Dynamic-shape models use one model handle with no session or cached inputs. Fixed-shape
        // models need the net, a session and that session's input tensors.
        if (dynamicShape) {
            // create MNN net
            if (instancePtr == null) {
                instancePtr = MNNNetNative.nativeCreateModel(modelPath, backend.code, numThread, precision.code)
            }
        } else {
            // create MNN net
            if (instancePtr == null) {
                instancePtr = MNNNetNative.nativeCreateNetFromFile(modelPath)
            }
            // create MNN session
            if (sessionPtr == null) {
                sessionPtr = MNNNetNative.nativeCreateSession(instancePtr!!, backend.code,numThread, null,null)
            }
            if (inputs == null) {
                // Input tensors are fetched once and reused by prepareInput. They belong to this
                // session, so releaseSession and release clear them.
                inputs = MNNNetNative.nativeGetSessionInputAll(instancePtr!!, sessionPtr!!)
            }
        }
    }

    /**
     * 使用传入的数据进行模型推理
     * @param inputs 模型的输入
     * @return 各输出名对应的MNNTensor
     */
    fun forwardAll(inputs: Map<String, MNNTensor>): Map<String, MNNTensor> {
        val time = System.currentTimeMillis()

        val outputs = mutableMapOf<String, MNNTensor>()
        // set model datas to MNN tensor
        prepareInput(inputs)

        // run model
        val output =    if (dynamicShape) {
            MNNNetNative.nativeRunModelAll(instancePtr!!)
        } else {
            MNNNetNative.nativeRunSession(instancePtr!!, sessionPtr!!)
            MNNNetNative.nativeGetSessionOutputAll(instancePtr!!, sessionPtr!!)//All
        }

        output.keys.forEach { key ->
            val outputTensor = output[key]
            outputTensor?.let {
                // get MNN tensor dimensions of model output
                val dimensions = MNNNetNative.nativeTensorGetDimensions(outputTensor)

                var elementSize = 1
                for (dim in dimensions) {
                    // The element count is the product of the dimensions. For example, [1, 3, 224,
                    // 224] gives 150528, and an empty dimension list gives 1.
                    elementSize *= dim
                }
                // create output data array
                val result = FloatArray(elementSize)
                val newOutput = MNNTensor(result, shape = convertLongArray(dimensions))

                // get output data from MNN tensor
                MNNNetNative.nativeTensorGetData(outputTensor, result)
                outputs[key] = newOutput
            }
        }

        Log.d("MNN", "forward cos time:${System.currentTimeMillis() - time}")
        return outputs
    }

    fun forward(inputs: Map<String, MNNTensor>): MNNTensor {
        val time = System.currentTimeMillis()

        // set model datas to MNN tensor
        prepareInput(inputs)

        // run model
        val output =    if (dynamicShape) {
            MNNNetNative.nativeRunModel(instancePtr!!)
        } else {
            MNNNetNative.nativeRunSession(instancePtr!!, sessionPtr!!)
            MNNNetNative.nativeGetSessionOutput(instancePtr!!, sessionPtr!!,null)//Single
        }
        // get MNN tensor dimensions of model output
        val dimensions = MNNNetNative.nativeTensorGetDimensions(output)

        var elementSize = 1
        for (dim in dimensions) {
            elementSize *= dim
        }

        // create output data array
        val result = FloatArray(elementSize)
        val outputTensor = MNNTensor(result, shape = convertLongArray(dimensions))

        // get output data from MNN tensor
        MNNNetNative.nativeTensorGetData(output, result)

        Log.d("MNN", "forward cos time:${System.currentTimeMillis() - time}")
        return outputTensor
    }

    /**
     * 数据准备
     * 设置模型输入数据
     */
    private fun prepareInput(data: Map<String, MNNTensor>) {
        if (dynamicShape) {
            data.keys.forEach {
                val input = data[it]
                input?.let {  inputTensor ->
                    inputTensor.floatData?.let { floatData ->
                        MNNNetNative.nativeSetModelInputFloatData(instancePtr!!, it, floatData, convertIntArray(inputTensor.shape))
                    }
                    inputTensor.intData?.let { intData ->
                        MNNNetNative.nativeSetModelInputIntData(instancePtr!!, it, intData, convertIntArray(inputTensor.shape))
                    }
                }
            }

        } else {
            inputs?.let {
                val isCPU = (backend == Backend.CPU)
                inputs?.keys?.forEach { key ->
                    inputs?.get(key)?.let {
                        // Every cached session input needs an entry in data, or the !! throws.
                        // Keys in data that are not session inputs are ignored.
                        data[key]!!.floatData?.let { floatData ->
                            MNNNetNative.nativeSetInputFloatData(it, floatData, isCPU)
                        }
                        data[key]!!.intData?.let { intData ->
                            MNNNetNative.nativeSetInputIntData(it, intData, isCPU)
                        }
                    }
                }
            }
        }

    }

    /**
     * 模型重新加载[重新初始化]
     * 当用户进行模型文件、后端、线程数选择做出更新时，需要重新初始化模型
     * 会先进行release方法释放相关资源再进行模型的初始化
     * @param path MNN模型文件路径
     * @param useBackend MNN模型推理使用的后端
     * @param threads MNN模型推理使用的线程数
     * @param precisionMode MNN模型推理使用的精度
     */
    fun reload(path: String, useBackend: Backend = Backend.CPU, threads: Int = 4,
               precisionMode: Precision = Precision.Normal) {
        if (modelPath != path) {
            this.modelPath = path
            this.backend = useBackend
            this.numThread = threads
            this.precision = precisionMode
            init = false
            release()
        }
        // This runs after the path branch has already stored the new values, so a path change
        // never reaches it. With the same path, a thread or backend change rebuilds only the
        // session and keeps the net. A precision change alone is ignored.
        if (numThread != threads || useBackend != backend) {
            releaseSession()
            this.backend = useBackend
            this.numThread = threads
            init = false
        }
        // 参数变化时，先释放再初始化
        this.init()
    }

    /**
     * 释放相关资源
     */
    fun release() {
        // The release call must match how the handle was created: a model handle for dynamic
        // shape, a net otherwise.
        instancePtr?.let {
            if (dynamicShape) {
                MNNNetNative.nativeReleaseModel(it)
            } else {
                MNNNetNative.nativeReleaseNet(it)
            }
        }
        this.instancePtr = null
        this.sessionPtr = null
        this.inputs = null
        this.init = false
    }

    /**
     * 释放会话
     */
    private fun releaseSession() {
        sessionPtr?.let {
            // The session is freed through its net, so instancePtr must still be set here.
            MNNNetNative.nativeReleaseSession(instancePtr!!, it)
        }
        sessionPtr = null
        // 输入张量属于旧会话，需要重新获取
        this.inputs = null
    }

    /**
     * 转换
     */
    private fun convertIntArray(data: LongArray): IntArray {
        // go through the data and convert each element
        val result = IntArray(data.size)
        for (i in result.indices) {
            result[i] = data[i].toInt()
        }
        return result
    }

    private fun convertLongArray(data: IntArray): LongArray {
        // go through the data and convert each element
        val result = LongArray(data.size)
        for (i in result.indices) {
            result[i] = data[i].toLong()
        }
        return result
    }
}
