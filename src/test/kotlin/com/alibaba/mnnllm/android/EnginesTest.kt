/*
 * Tests MNNEngine and LMNNEngine end to end. The fixed-shape model files written here are text,
 * one line per input with its name and dims. The expectations show each output echoing an input:
 * fixed-shape outputs take their dims from the net file, dynamic-shape outputs take the shapes
 * given in the call, and int inputs come back as floats. Other tests cover reload, release, the
 * two models of an LM folder, and failures on a missing input or on a call made before init.
 */
package com.alibaba.mnnllm.android

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** A fixed-shape model file of the stand-in: one line per input, its name and dims. */
    private fun net(vararg inputs: String) = tmp.newFile().apply { writeText(inputs.joinToString("\n")) }.path

    private fun floats(vararg values: Float) = MNNTensor(values, shape = longArrayOf(values.size.toLong()))

    /**
     * Compares floats with zero tolerance; a null tensor fails with NullPointerException rather
     * than an assertion error.
     */
    private fun assertTensor(shape: LongArray, values: FloatArray, tensor: MNNTensor?) {
        assertArrayEquals(shape, tensor!!.shape)
        assertArrayEquals(values, tensor.floatData, 0f)
    }

    @Test
    fun fixedShapeForwardGivesTheSingleOutputAndForwardAllEachByName() {
        val engine = MNNEngine(net("image 1 2", "ids 3"))
        engine.init()
        val inputs = mapOf("image" to floats(0.5f, 2f), "ids" to MNNTensor(intData = intArrayOf(7, 8, 9), shape = longArrayOf(3)))

        // The image input is given shape [2] but comes back as [1, 2], the dims declared on its
        // net line.
        assertTensor(longArrayOf(1, 2), floatArrayOf(0.5f, 2f), engine.forward(inputs))
        val outputs = engine.forwardAll(inputs)
        assertEquals(setOf("image", "ids"), outputs.keys)
        // ids was given as the ints 7, 8, 9 and is read back as floats.
        assertTensor(longArrayOf(3), floatArrayOf(7f, 8f, 9f), outputs["ids"])
    }

    @Test
    fun dynamicShapeTakesTheShapesOfTheCall() {
        val engine = MNNEngine(tmp.newFile().path, dynamicShape = true)
        engine.init()
        val inputs = mapOf("x" to MNNTensor(floatArrayOf(1f, 2f, 3f, 4f), shape = longArrayOf(2, 2)),
            "ids" to MNNTensor(intData = intArrayOf(5, 6), shape = longArrayOf(2)))

        assertTensor(longArrayOf(2, 2), floatArrayOf(1f, 2f, 3f, 4f), engine.forward(inputs))
        assertTensor(longArrayOf(2), floatArrayOf(5f, 6f), engine.forwardAll(inputs)["ids"])
    }

    @Test
    fun reloadRebuildsForTheNewModelAndReleaseFrees() {
        val engine = MNNEngine(net("a 2"))
        engine.init()
        assertTensor(longArrayOf(2), floatArrayOf(1f, 2f), engine.forward(mapOf("a" to floats(1f, 2f))))

        val other = net("b 3")
        engine.reload(other)
        assertTensor(longArrayOf(3), floatArrayOf(4f, 5f, 6f), engine.forward(mapOf("b" to floats(4f, 5f, 6f))))
        // Reloading the same file with the OPENCL backend and 2 threads still yields the input.
        engine.reload(other, Backend.OPENCL, threads = 2)
        assertTensor(longArrayOf(3), floatArrayOf(7f, 8f, 9f), engine.forward(mapOf("b" to floats(7f, 8f, 9f))))

        engine.release()
        // After release, forward fails with NullPointerException.
        assertThrows(NullPointerException::class.java) { engine.forward(mapOf("b" to floats(1f, 2f, 3f))) }
    }

    @Test
    fun lmEngineRunsBothModelsOfItsFolder() {
        fun folder() = tmp.newFolder().apply { File(this, "llm.mnn").createNewFile(); File(this, "tlm.mnn").createNewFile() }.path
        val engine = LMNNEngine(folder())
        engine.init()
        val hidden = FloatArray(1536) { it.toFloat() }
        // 1536 floats come back with shape [2, 768]; after the reload below, 768 floats come back
        // as [1, 768].
        assertTensor(longArrayOf(2, 768), hidden, engine.forwardL(mapOf("hidden" to MNNTensor(hidden, shape = longArrayOf(2, 768)))))
        val tokens = engine.forwardT(mapOf("ids" to MNNTensor(intData = intArrayOf(3, 1, 2), shape = longArrayOf(3))))
        assertArrayEquals(longArrayOf(3), tokens.shape)
        assertArrayEquals(intArrayOf(3, 1, 2), tokens.intData)

        engine.reload(folder())
        assertTensor(longArrayOf(1, 768), FloatArray(768), engine.forwardL(mapOf("hidden" to floats(*FloatArray(768)))))
        engine.release()
        assertThrows(NullPointerException::class.java) { engine.forwardT(emptyMap()) }
    }

    @Test
    fun refusesAMissingSessionInputAndForwardBeforeInit() {
        val engine = MNNEngine(net("a 1", "b 1"))
        engine.init()
        assertThrows(NullPointerException::class.java) { engine.forward(mapOf("a" to floats(1f))) }
        // Leaving out b, which the net declares, fails forward; an LMNNEngine that was never
        // initialised fails forwardL the same way.
        assertThrows(NullPointerException::class.java) { LMNNEngine(tmp.root.path).forwardL(emptyMap()) }
    }
}
