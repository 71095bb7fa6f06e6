/*
 * Holds a voice recording's file path and its duration in seconds, and can delete that file.
 */
package cn.valrorio.msg.pages.msg.chat

import java.io.File

internal data class ChatVoiceRecordResult(
    val filePath: String,
    val durationSeconds: Int,
) {
    // Failures while deleting are ignored.
    fun deleteFile() {
        runCatching { File(filePath).delete() }
    }
}
