/*
 * Declares the JNI entry points of the native MNN library, and every handle passed or returned is
 * a Long native pointer. Fixed-shape nets go from a net pointer to a session, whose input tensor
 * pointers are filled, run and then read back as dimensions and float data. Dynamic-shape models
 * take each input by name with its shape. LM models return their float or int results as arrays.
 * Each family has its own create and release calls, and session calls take both the net and the
 * session pointer.
 */
package com.alibaba.mnnllm.android

/**
 * JNI binding of the MNN native library; handles are native pointers.
 */
object MNNNetNative {
    init {
        // Runs once, on first access to the object, so the library is loaded before any external
        // function can be called; if the library is missing, that first access fails.
        System.loadLibrary("MNN")
    }

    // Fixed-shape nets: net -> session -> input and output tensors.
    external fun nativeCreateNetFromFile(modelPath: String): Long
    external fun nativeCreateSession(netPtr: Long, backend: Int, numThread: Int,
                                     saveTensors: Array<String>?, outputTensors: Array<String>?): Long
    external fun nativeGetSessionInputAll(netPtr: Long, sessionPtr: Long): HashMap<String, Long>
    external fun nativeSetInputFloatData(tensorPtr: Long, data: FloatArray, isCPU: Boolean)
    external fun nativeSetInputIntData(tensorPtr: Long, data: IntArray, isCPU: Boolean)
    external fun nativeRunSession(netPtr: Long, sessionPtr: Long)
    external fun nativeGetSessionOutput(netPtr: Long, sessionPtr: Long, name: String?): Long
    external fun nativeGetSessionOutputAll(netPtr: Long, sessionPtr: Long): HashMap<String, Long>
    external fun nativeTensorGetDimensions(tensorPtr: Long): IntArray
    external fun nativeTensorGetData(tensorPtr: Long, dest: FloatArray)
    external fun nativeReleaseSession(netPtr: Long, sessionPtr: Long)
    external fun nativeReleaseNet(netPtr: Long)

    // Dynamic-shape models: inputs are set by name with their shape.
    external fun nativeCreateModel(modelPath: String, backend: Int, numThread: Int, precision: Int): Long
    external fun nativeSetModelInputFloatData(modelPtr: Long, name: String, data: FloatArray, shape: IntArray)
    external fun nativeSetModelInputIntData(modelPtr: Long, name: String, data: IntArray, shape: IntArray)
    external fun nativeRunModel(modelPtr: Long): Long
    external fun nativeRunModelAll(modelPtr: Long): HashMap<String, Long>
    external fun nativeReleaseModel(modelPtr: Long)

    // LM models (LMNNEngine).
    external fun nativeCreateLMModel(modelPath: String, backend: Int, numThread: Int, precision: Int): Long
    external fun nativeSetLModelInputFloatData(modelPtr: Long, name: String, data: FloatArray, shape: IntArray)
    external fun nativeSetLModelInputIntData(modelPtr: Long, name: String, data: IntArray, shape: IntArray)
    external fun nativeRunLLMModel(modelPtr: Long): FloatArray
    external fun nativeRunTLMModel(modelPtr: Long): IntArray
}
