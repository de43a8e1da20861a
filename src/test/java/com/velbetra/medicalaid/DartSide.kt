/*
 * Helpers that stand in for Dart. callFromDart invokes a method on one of the activity engine's
 * channels and returns the DartAnswer given to the handler. inputDataSent lists the arguments the
 * app sent toward Dart on input_data, oldest first.
 */
package com.velbetra.medicalaid

import io.flutter.plugin.common.MethodChannel

/** Plays the Dart side of a channel: what one call was answered. */
class DartAnswer : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = "$errorCode: $errorMessage"
    }

    override fun notImplemented() {
        notImplemented = true
    }

    /**
     * notImplemented wins over an error, and an error over success; error("E", "x", null) prints
     * "E: x".
     */
    override fun toString() = if (notImplemented) "notImplemented" else error ?: "success $value"
}

fun MainActivity.callFromDart(channel: String, method: String, arguments: Any? = null) =
    DartAnswer().also { flutterEngine.dartExecutor.invokeMethod(channel, method, arguments, it) }

fun MainActivity.inputDataSent() = flutterEngine.dartExecutor.callsToDart("input_data").map { it.arguments }
