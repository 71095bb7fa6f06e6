/*
 * Turns a user-chosen video reference (a content URI, a file URI or a plain path) into something
 * that can be uploaded as MP4. prepare reads the source's extension through resolveSourceInfo. MP4
 * sources are only checked for readability and passed through unchanged. Any other source is
 * converted by the ffmpeg service, first being copied into the cache directory if it is a content
 * URI. The temporary copy and the converted output are returned as cleanupFiles, and the cleanup
 * of stale files in the cache directory runs before any new file is written there.
 */
package cn.valrorio.common.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import cn.valrorio.common.services.ffmpegService
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 256 KiB (262144 bytes) per read in copyCancellable, which also sets how much is copied between
 * cancellation checks.
 */
private const val VIDEO_UPLOAD_COPY_BUFFER_SIZE = 256 * 1024

/**
 * 24 hours expressed in milliseconds (86,400,000).
 */
private const val VIDEO_UPLOAD_STALE_FILE_MS = 24L * 60L * 60L * 1000L

object VideoUploadPreprocessor {
    /**
     * Runs entirely on the IO dispatcher because it does content-resolver queries, file checks,
     * copying and conversion.
     */
    suspend fun prepare(context: Context, source: String): PreparedUploadVideo =
        withContext(Dispatchers.IO) {
            val trimmed = source.trim()
            require(trimmed.isNotEmpty()) { "视频地址为空" }

            val info = resolveSourceInfo(context, trimmed)
            // Only the resolved extension decides whether conversion is skipped; a MIME type alone
            // counts only when the name gives no usable extension.
            if (info.extension == "mp4") {
                validateReadableSource(context, trimmed)
                return@withContext PreparedUploadVideo(trimmed, false, emptyList())
            }

            val cacheDir = File(context.cacheDir, "video_upload").apply { mkdirs() }
            cleanupStaleFiles(cacheDir)

            // Collects every file this call creates, so a failure in any later step can delete
            // them all.
            val temporaryFiles = mutableListOf<File>()
            try {
                // Content URIs are copied into the cache so the converter can read them by path.
                val inputFile = if (trimmed.startsWith("content://")) {
                    // A missing extension falls back to "video", giving names like
                    // source_<uuid>.video.
                    val extension = info.extension.ifBlank { "video" }
                    val target = File(cacheDir, "source_${UUID.randomUUID()}.$extension")
                    val input = context.contentResolver.openInputStream(Uri.parse(trimmed))
                        ?: throw IllegalStateException("无法读取所选视频")
                    input.use { copyCancellable(it, target) }
                    temporaryFiles += target
                    target
                } else {
                    val sourcePath = if (trimmed.startsWith("file://")) {
                        // A file URI is reduced to its path component; a plain string is used as
                        // the path directly.
                        Uri.parse(trimmed).path.orEmpty()
                    } else {
                        trimmed
                    }
                    File(sourcePath).also { file ->
                        require(file.exists() && file.isFile && file.canRead()) {
                            "视频文件不存在或无法读取"
                        }
                    }
                }

                val convert = ffmpegService.convertVideoToMp4(
                    context = context,
                    inputPath = inputFile.absolutePath
                )
                // Treats a blank output path as failure even when success is reported, and prefers
                // the converter's own message for the error text.
                if (!convert.success || convert.filePath.isBlank()) {
                    throw IllegalStateException(convert.message.ifBlank { "视频转MP4失败" })
                }

                val outputFile = File(convert.filePath)
                require(outputFile.exists() && outputFile.isFile && outputFile.length() > 0L) {
                    "MP4视频生成失败"
                }
                // Added only after the output is validated, so on success the caller receives both
                // the content copy (if any) and the MP4 in cleanupFiles.
                temporaryFiles += outputFile
                PreparedUploadVideo(
                    uploadPath = outputFile.absolutePath,
                    converted = true,
                    cleanupFiles = temporaryFiles
                )
            } catch (error: Exception) {
                // Deletion failures are swallowed so the original error is the one rethrown.
                temporaryFiles.forEach { file ->
                    runCatching { file.delete() }
                }
                throw error
            }
        }

    /**
     * Derives the extension from the display name, or for non-content sources from the path. The
     * example "/v/clip.MOV?x=1" becomes "mov".
     */
    private fun resolveSourceInfo(context: Context, source: String): VideoSourceInfo {
        val displayName: String
        val mimeType: String

        if (source.startsWith("content://")) {
            val uri = Uri.parse(source)
            mimeType = runCatching { context.contentResolver.getType(uri).orEmpty() }
                .getOrDefault("")
            displayName = runCatching {
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        .takeIf { it >= 0 && cursor.moveToFirst() }
                        ?.let(cursor::getString)
                }.orEmpty()
            }.getOrDefault("")
        } else {
            mimeType = ""
            // The query string and fragment are stripped before the extension is read.
            displayName = source.substringBefore('?').substringBefore('#')
        }

        // Only 1 to 10 lowercase letters or digits are accepted, so "archive.tar.gz" gives "gz"
        // while a name without a dot gives "".
        val extension = displayName.substringAfterLast('.', "")
            .trim()
            .lowercase(Locale.ROOT)
            .takeIf { it.matches(Regex("[a-z0-9]{1,10}")) }
            .orEmpty()
        val mimeExtension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mimeType.lowercase(Locale.ROOT))
            ?.lowercase(Locale.ROOT)
            .orEmpty()

        // The extension taken from the name wins; the MIME-derived one is used only when the name
        // gives none.
        return VideoSourceInfo(
            extension = extension.ifBlank { mimeExtension },
            mimeType = mimeType
        )
    }

    private fun validateReadableSource(context: Context, source: String) {
        if (source.startsWith("content://")) {
            // Opening and immediately closing a descriptor proves readability; a null descriptor
            // or any thrown error counts as unreadable.
            val readable = runCatching {
                context.contentResolver.openAssetFileDescriptor(Uri.parse(source), "r")
                    ?.use { true } == true
            }.getOrDefault(false)
            require(readable) { "无法读取所选视频" }
            return
        }

        val path = if (source.startsWith("file://")) {
            Uri.parse(source).path.orEmpty()
        } else {
            source
        }
        val file = File(path)
        require(file.exists() && file.isFile && file.canRead()) { "视频文件不存在或无法读取" }
    }

    /**
     * Writes the whole stream to target through a buffered stream; the caller closes the input.
     */
    private suspend fun copyCancellable(input: InputStream, target: File) {
        target.outputStream().buffered().use { output ->
            val buffer = ByteArray(VIDEO_UPLOAD_COPY_BUFFER_SIZE)
            while (true) {
                // Checked before every read, so a cancelled job stops after at most one more
                // blocking read.
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                // Zero-byte reads are skipped rather than treated as end of stream; only a
                // negative count ends the loop.
                if (read > 0) {
                    output.write(buffer, 0, read)
                }
            }
            output.flush()
        }
    }

    /**
     * Deletes plain files last modified more than 24 hours ago, which leaves recent files from
     * other calls in place.
     */
    private fun cleanupStaleFiles(directory: File) {
        val cutoff = System.currentTimeMillis() - VIDEO_UPLOAD_STALE_FILE_MS
        // listFiles returns null when the directory cannot be listed, in which case nothing is
        // deleted.
        directory.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < cutoff) {
                runCatching { file.delete() }
            }
        }
    }

    /**
     * Holds the normalized lowercase extension (possibly empty) together with the raw MIME type,
     * which is empty for non-content sources.
     */
    private data class VideoSourceInfo(
        val extension: String,
        val mimeType: String
    )
}
