/*
 * Tags each message with a level prefix and passes it to write, which defaults to println and
 * which tests replace.
 */
package io.tormera.sdk

internal class Logger(private val write: (String) -> Unit = ::println) {
    fun d(message: () -> String) = write("D/Tormera: ${message()}")

    fun log(message: String) = write("I/Tormera: $message")

    fun logError(message: String) = write("E/Tormera: $message")
}
