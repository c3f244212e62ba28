package app.network

import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Runs network tasks off the calling thread and answers on the task's thread: onSuccess with the
 * result, or onError with the failure's message.
 */
class NetworkExecutor private constructor() {

    private val executor = Executors.newCachedThreadPool()

    fun execute(task: NetworkTask, callback: ResultCallback<String?>) = execute(Callable { task.execute() }, callback)

    fun <T> execute(task: Callable<T>, callback: ResultCallback<T>) {
        executor.execute {
            val result = try {
                task.call()
            } catch (e: Exception) {
                callback.onError(e.message ?: e.javaClass.simpleName)
                return@execute
            }
            callback.onSuccess(result)
        }
    }

    companion object {
        val instance: NetworkExecutor by lazy { NetworkExecutor() }
    }
}
