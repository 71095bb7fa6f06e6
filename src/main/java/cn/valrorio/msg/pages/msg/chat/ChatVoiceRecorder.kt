/*
 * Records mono AAC voice clips from the microphone into .m4a files in the app cache directory,
 * each with its own name. The recorder, its output file and the start time together make up one
 * session. start first clears any earlier session, and finish, cancel or release end a session and
 * reset all three fields. Only a successful finish keeps the file and returns its path with a
 * whole-second duration; every other path deletes it.
 */
package cn.valrorio.msg.pages.msg.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

internal class ChatVoiceRecorder(
    private val context: Context
) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startTimeMs: Long = 0L

    fun start(): Boolean {
        // Ending any earlier session here deletes its unfinished file, so a second call to start
        // does not leave an old recorder running.
        release()
        // A timestamp plus a random suffix from 0 to 9999 keeps names apart when two starts fall
        // in the same millisecond.
        val file = File(
            context.cacheDir,
            "chat_voice_${System.currentTimeMillis()}_${(0..9999).random()}.m4a"
        )
        val newRecorder = createRecorder(context)
        return try {
            // MediaRecorder needs this order: source, then format, then encoder and its settings,
            // then output path, then prepare and start; a different order makes the calls throw.
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            newRecorder.setAudioEncodingBitRate(64_000)
            newRecorder.setAudioSamplingRate(16_000)
            newRecorder.setAudioChannels(1)
            newRecorder.setOutputFile(file.absolutePath)
            newRecorder.prepare()
            newRecorder.start()
            // The fields are set only after start succeeds, so a failure leaves no half-open
            // session behind.
            recorder = newRecorder
            outputFile = file
            startTimeMs = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            runCatching { newRecorder.release() }
            runCatching { file.delete() }
            recorder = null
            outputFile = null
            startTimeMs = 0L
            false
        }
    }

    fun finish(): ChatVoiceRecordResult? {
        val currentRecorder = recorder ?: return null
        val currentFile = outputFile ?: return null
        // Duration is cut down to whole seconds, so 2,999 ms gives 2, and a clock that moved
        // backwards gives 0.
        val durationSeconds = (
            (System.currentTimeMillis() - startTimeMs).coerceAtLeast(0L) / 1_000L
        ).toInt()
        try {
            // stop throws if no valid audio was captured, for example when it runs right after
            // start; the catch then deletes the partial file and returns null.
            currentRecorder.stop()
            return ChatVoiceRecordResult(
                filePath = currentFile.absolutePath,
                durationSeconds = durationSeconds
            )
        } catch (e: Exception) {
            runCatching { currentFile.delete() }
            return null
        } finally {
            // The finally block frees the recorder and clears the session whether stop succeeded
            // or not.
            runCatching { currentRecorder.release() }
            recorder = null
            outputFile = null
            startTimeMs = 0L
        }
    }

    fun cancel() {
        val currentRecorder = recorder
        val currentFile = outputFile
        if (currentRecorder != null) {
            // Unlike release, cancel stops the recorder before freeing it; both ignore errors and
            // delete the file.
            runCatching { currentRecorder.stop() }
            runCatching { currentRecorder.release() }
        }
        runCatching { currentFile?.delete() }
        recorder = null
        outputFile = null
        startTimeMs = 0L
    }

    fun release() {
        val currentRecorder = recorder
        val currentFile = outputFile
        if (currentRecorder != null) {
            runCatching { currentRecorder.release() }
        }
        runCatching { currentFile?.delete() }
        recorder = null
        outputFile = null
        startTimeMs = 0L
    }

    private fun createRecorder(context: Context): MediaRecorder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
    }
}
