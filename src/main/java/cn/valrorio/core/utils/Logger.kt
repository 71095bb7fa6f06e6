/*
 * Wraps android.util.Log under one fixed tag and appends optional data to each message. Debug and
 * info print only when the verbose flag is on, while warn and error always print.
 */
package cn.valrorio.core.utils

import android.util.Log

class Logger(
    private val tag: String,
) {
    companion object {
        /**
         * Because this is a false constant, debug and info return before calling Log.
         */
        private const val ENABLE_VERBOSE = false
    }

    fun debug(
        message: String,
        data: Any? = null,
    ) {
        if (!shouldPrintVerbose()) return
        Log.d(tag, formatMessage(message, data))
    }

    fun info(
        message: String,
        data: Any? = null,
    ) {
        if (!shouldPrintVerbose()) return
        Log.i(tag, formatMessage(message, data))
    }

    fun warn(
        message: String,
        data: Any? = null,
    ) {
        Log.w(tag, formatMessage(message, data))
    }

    fun error(
        message: String,
        data: Any? = null,
    ) {
        Log.e(tag, formatMessage(message, data))
    }

    private fun formatMessage(
        message: String,
        data: Any?,
    ): String {
        // Null data gives the bare message; otherwise data's text follows one space, e.g. "saved"
        // with 3 gives "saved 3".
        if (data == null) {
            return message
        }
        return "$message $data"
    }

    private fun shouldPrintVerbose(): Boolean = ENABLE_VERBOSE
}
