package app.network

/**
 * A request that answers with a text body; it throws when the request fails.
 */
interface NetworkTask {
    fun execute(): String?
}
