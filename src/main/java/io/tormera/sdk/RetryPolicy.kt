package io.tormera.sdk

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal object RetryPolicy {
    /**
     * Runs [block] up to [times] times while it throws, waiting [initialDelay] first and doubling up to
     * [maxDelay]; null when every attempt threw.
     */
    suspend fun <T> retry(
        logger: Logger,
        times: Int,
        initialDelay: Long,
        maxDelay: Long,
        block: suspend () -> T,
    ): T? {
        var waitMillis = initialDelay
        for (attempt in 1..times) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.logError("retry - attempt $attempt of $times failed: $e")
            }
            if (attempt < times) {
                delay(waitMillis)
                waitMillis = (waitMillis * 2).coerceAtMost(maxDelay)
            }
        }
        return null
    }
}
