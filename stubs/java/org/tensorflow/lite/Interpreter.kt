/*
 * Stand-in for TensorFlow Lite's Interpreter: the served one needs Android's native library and
 * does not load on the JVM. This one runs models whose one operator is FULLY_CONNECTED with float32
 * weights and bias and no fused activation, reading the model with the flatbuffers schema classes
 * of tensorflow-lite-metadata. It refuses any other model with an IllegalArgumentException.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.schema.ActivationFunctionType
import org.tensorflow.lite.schema.BuiltinOperator
import org.tensorflow.lite.schema.FullyConnectedOptions
import org.tensorflow.lite.schema.Model
import org.tensorflow.lite.schema.TensorType

class Interpreter(modelBuffer: ByteBuffer, options: Options?) {

    class Options {
        var numThreads = -1
            private set
        var useXNNPACK = false
            private set

        fun setNumThreads(numThreads: Int) = apply { this.numThreads = numThreads }

        fun setUseXNNPACK(useXNNPACK: Boolean) = apply { this.useXNNPACK = useXNNPACK }
    }

    /** weights[unit][i], one row per output unit. */
    private val weights: Array<FloatArray>
    private val bias: FloatArray
    private val inputSize: Int

    init {
        // Like the native interpreter, the model is read from the buffer's start.
        val model = Model.getRootAsModel(modelBuffer.duplicate().apply { rewind() }.order(ByteOrder.LITTLE_ENDIAN))
        require(model.subgraphsLength() == 1) { "Only models with one subgraph are supported" }
        val graph = model.subgraphs(0)
        require(graph.operatorsLength() == 1) { "Only models with one operator are supported" }
        val operator = graph.operators(0)
        val code = model.operatorCodes(operator.opcodeIndex().toInt())
        val builtin = maxOf(code.deprecatedBuiltinCode().toInt(), code.builtinCode())
        require(builtin == BuiltinOperator.FULLY_CONNECTED) { "Unsupported operator: ${BuiltinOperator.name(builtin)}" }
        val options = operator.builtinOptions(FullyConnectedOptions()) as FullyConnectedOptions?
        require(options == null || options.fusedActivationFunction() == ActivationFunctionType.NONE) {
            "Unsupported fused activation"
        }

        fun floats(tensorIndex: Int): FloatArray {
            val tensor = graph.tensors(tensorIndex)
            require(tensor.type() == TensorType.FLOAT32) { "Only float32 tensors are supported" }
            val data = model.buffers(tensor.buffer().toInt()).dataAsByteBuffer()
                ?: throw IllegalArgumentException("Tensor ${tensor.name()} has no data")
            val values = data.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            return FloatArray(values.remaining()).also { values.get(it) }
        }

        val weightTensor = graph.tensors(operator.inputs(1))
        val units = weightTensor.shape(0)
        inputSize = weightTensor.shape(1)
        val flat = floats(operator.inputs(1))
        require(flat.size == units * inputSize) { "Weights do not match their shape" }
        weights = Array(units) { unit -> flat.copyOfRange(unit * inputSize, (unit + 1) * inputSize) }
        bias = if (operator.inputsLength() > 2 && operator.inputs(2) >= 0) floats(operator.inputs(2)) else FloatArray(units)
        require(bias.size == units) { "Bias does not match the weights" }
        require(graph.tensors(graph.inputs(0)).type() == TensorType.FLOAT32) { "Only float32 input is supported" }
    }

    /**
     * inputs[0] is a ByteBuffer of float32 values in its own byte order; outputs[0] an array whose
     * first row receives one value per output unit.
     */
    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        val input = inputs[0] as? ByteBuffer ?: throw IllegalArgumentException("Input must be a ByteBuffer")
        val values = input.duplicate().order(input.order()).apply { rewind() }.asFloatBuffer()
        require(values.remaining() >= inputSize) { "Input has ${values.remaining()} values, the model needs $inputSize" }
        val x = FloatArray(inputSize).also { values.get(it) }
        @Suppress("UNCHECKED_CAST")
        val output = outputs[0] as? Array<FloatArray?> ?: throw IllegalArgumentException("Output 0 must be Array<FloatArray>")
        val row = output[0] ?: FloatArray(weights.size).also { output[0] = it }
        require(row.size == weights.size) { "Output has ${row.size} values, the model gives ${weights.size}" }
        for (unit in weights.indices) {
            var sum = bias[unit]
            val w = weights[unit]
            for (i in 0 until inputSize) sum += w[i] * x[i]
            row[unit] = sum
        }
    }
}
