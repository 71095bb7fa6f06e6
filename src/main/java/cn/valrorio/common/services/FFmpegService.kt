/*
 * Turns media into MP4 files through FFmpegKit, blocking on the IO dispatcher. convertVideoToMp4
 * tries a stream copy of an existing video, then a libx264 transcode, then an mpeg4 transcode.
 * generateImageSequenceVideo and generateDemoVideo share one pipeline: each frame is drawn to a
 * JPEG in a timestamped cache folder, listed with its duration in an ffconcat file, and paired
 * with an audio file as long as the frames. executeGenerateVideo then encodes it and retries with
 * mpeg4 when libx264 fails. Temporary inputs are deleted in finally blocks, while the output MP4
 * in cacheDir is left for the caller.
 */
package cn.valrorio.common.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import cn.valrorio.core.utils.Logger
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Initialized when this file's class is first loaded, so Kotlin callers can use the shared
 * instance without calling getInstance.
 */
val ffmpegService: FFmpegService = FFmpegService.getInstance()
/**
 * The property above already compiles to a JVM getter named getFfmpegService, so this function
 * takes a different JVM name to avoid a signature clash; Java callers see getFfmpegServiceCall.
 */
@JvmName("getFfmpegServiceCall") fun getFfmpegService() = ffmpegService

class FFmpegService private constructor() {
    companion object {
        @Volatile
        private var instance: FFmpegService? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second null check inside synchronized stops two threads from each building an
         * instance.
         */
        fun getInstance(): FFmpegService = instance ?: synchronized(this) {
            instance ?: FFmpegService().also { instance = it }
        }
    }

    private val logger = Logger("FFmpegService")
    /**
     * Fixed output size for demo frames and for image frames when preserveFrameSize is false; both
     * values are even, which yuv420p encoding needs.
     */
    private val frameWidth = 720
    private val frameHeight = 1280
    /**
     * Default per-frame duration, used for every demo frame and for any image frame without its
     * own duration.
     */
    private val frameDurationMs = 800L
    /**
     * Sample rate written into generated WAV headers and used to turn seconds into sample counts.
     */
    private val audioSampleRate = 44100

    /**
     * Produces an MP4 copy of a readable local video in cacheDir. It tries three commands in order
     * and stops at the first one whose return code is success and whose output exceeds 2048 bytes.
     * The caller owns the returned file, and nothing here deletes it on success.
     */
    suspend fun convertVideoToMp4(
        context: Context,
        inputPath: String
    ): FFmpegGenerateResult = withContext(Dispatchers.IO) {
        val inputFile = File(inputPath)
        // Rejects missing, non-regular or unreadable paths before FFmpeg runs, returning a failure
        // result.
        if (!inputFile.exists() || !inputFile.isFile || !inputFile.canRead()) {
            return@withContext FFmpegGenerateResult(false, "", "视频文件不存在或无法读取")
        }

        val outputFile = File(context.cacheDir, "upload_video_${System.currentTimeMillis()}.mp4")
        try {
            // The first attempt only remuxes. The first video stream and any audio streams are
            // copied without re-encoding, and the trailing ? on 0:a lets inputs without audio
            // through. +faststart moves the index to the file start, and make_zero shifts
            // timestamps to begin at zero.
            val copyResult = executeArguments(
                arrayOf(
                    "-i",
                    inputFile.absolutePath,
                    "-map",
                    "0:v:0",
                    "-map",
                    "0:a?",
                    "-c:v",
                    "copy",
                    "-c:a",
                    "copy",
                    "-movflags",
                    "+faststart",
                    "-avoid_negative_ts",
                    "make_zero",
                    "-y",
                    outputFile.absolutePath
                )
            )
            // The 2048-byte floor treats a near-empty file as a failure even when FFmpeg reported
            // success.
            if (copyResult.success && outputFile.exists() && outputFile.length() > 2048L) {
                return@withContext FFmpegGenerateResult(true, outputFile.absolutePath, "视频已转换为MP4")
            }

            // Removing the previous attempt's output means the next existence and size check
            // reflects only the next command.
            deleteFile(outputFile)
            val transcodeResult = executeArguments(
                buildVideoTranscodeArguments(inputFile, outputFile, videoCodec = "libx264")
            )
            if (transcodeResult.success && outputFile.exists() && outputFile.length() > 2048L) {
                return@withContext FFmpegGenerateResult(true, outputFile.absolutePath, "视频已转换为MP4")
            }

            deleteFile(outputFile)
            val mpeg4Result = executeArguments(
                buildVideoTranscodeArguments(inputFile, outputFile, videoCodec = "mpeg4")
            )
            if (mpeg4Result.success && outputFile.exists() && outputFile.length() > 2048L) {
                return@withContext FFmpegGenerateResult(true, outputFile.absolutePath, "视频已转换为MP4")
            }

            deleteFile(outputFile)
            // Reports the first non-blank message, checking the mpeg4 attempt first, then libx264,
            // then the stream copy.
            FFmpegGenerateResult(false, "", mpeg4Result.message.ifBlank { transcodeResult.message.ifBlank { copyResult.message } })
        } catch (e: Exception) {
            // Any thrown exception, including one from FFmpegKit itself, also removes the partial
            // output.
            deleteFile(outputFile)
            logger.error("[FFmpegService] convert video to mp4 error", e.message)
            FFmpegGenerateResult(false, "", e.message ?: "视频转MP4失败")
        }
    }

    /**
     * Builds a full re-encode command. The scale filter rounds each dimension down to even, so
     * 1081x1921 becomes 1080x1920, and format=yuv420p sets the pixel format; -sn and -dn drop
     * subtitle and data streams.
     */
    private fun buildVideoTranscodeArguments(
        inputFile: File,
        outputFile: File,
        videoCodec: String
    ): Array<String> {
        val args = mutableListOf(
            "-i",
            inputFile.absolutePath,
            "-map",
            "0:v:0",
            "-map",
            "0:a?",
            "-sn",
            "-dn",
            "-vf",
            "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p",
            "-c:v",
            videoCodec
        )
        // libx264 is tuned by preset and CRF; any other encoder, here mpeg4, gets a fixed -q:v
        // quality level instead.
        if (videoCodec == "libx264") {
            args += listOf("-preset", "veryfast", "-crf", "20")
        } else {
            args += listOf("-q:v", "3")
        }
        // Audio is always re-encoded to 160k AAC, and the muxer's packet queue limit is raised to
        // 2048.
        args += listOf(
            "-c:a",
            "aac",
            "-b:a",
            "160k",
            "-max_muxing_queue_size",
            "2048",
            "-movflags",
            "+faststart",
            "-avoid_negative_ts",
            "make_zero",
            "-y",
            outputFile.absolutePath
        )
        return args.toTypedArray()
    }

    /**
     * Builds a short demo clip from six gradient frames at the default duration over a generated
     * 880 Hz tone, using the same concat-and-encode path as image sequences.
     */
    suspend fun generateDemoVideo(context: Context): FFmpegGenerateResult = withContext(Dispatchers.IO) {
        val workingDir = File(context.cacheDir, "ffmpeg_demo_${System.currentTimeMillis()}")
        // mkdirs returns false when the folder already exists, so failure is reported only if the
        // folder is still absent afterwards.
        if (!workingDir.mkdirs() && !workingDir.exists()) {
            return@withContext FFmpegGenerateResult(false, "", "创建缓存目录失败")
        }

        val outputFile = File(context.cacheDir, "ffmpeg_demo_${System.currentTimeMillis()}.mp4")
        val temporaryFiles = mutableListOf<File>()

        try {
            val frameFiles = createDemoFrameFiles(workingDir)
            temporaryFiles += frameFiles

            val concatFile = writeConcatFile(workingDir, frameFiles)
            temporaryFiles += concatFile

            // Six frames times 800 ms gives 4.8 seconds, the length of the generated tone.
            val totalDurationSeconds = frameFiles.size * frameDurationMs / 1000.0
            val audioFile = writeDemoAudioFile(workingDir, totalDurationSeconds)
            temporaryFiles += audioFile

            val result = executeGenerateVideo(concatFile, audioFile, outputFile)
            // Encoder failures come back as executeGenerateVideo's result, whose message is drawn
            // from the FFmpeg logs.
            if (!result.success) return@withContext result

            // Same 2048-byte sanity check as convertVideoToMp4.
            if (!outputFile.exists() || outputFile.length() <= 2048L) {
                return@withContext FFmpegGenerateResult(false, "", "生成的视频文件为空")
            }

            FFmpegGenerateResult(true, outputFile.absolutePath, "视频生成成功，已合成音频")
        } catch (e: Exception) {
            logger.error("[FFmpegService] generate demo video error", e.message)
            outputFile.delete()
            FFmpegGenerateResult(false, "", e.message ?: "视频生成失败")
        } finally {
            // Files go first because File.delete removes only empty folders, so the working folder
            // is deleted last.
            temporaryFiles.forEach { deleteFile(it) }
            deleteFile(workingDir)
        }
    }

    /**
     * Renders each non-blank frame path to a JPEG and shows it for its matching duration. Audio
     * comes from audioUrl, or is silence when audioUrl is blank. With preserveFrameSize the frames
     * keep their source size rounded up to even; otherwise they are center-cropped to 720x1280.
     */
    suspend fun generateImageSequenceVideo(
        context: Context,
        framePaths: List<String>,
        frameDurationsMs: List<Int>,
        audioUrl: String = "",
        preserveFrameSize: Boolean = false
    ): FFmpegGenerateResult = withContext(Dispatchers.IO) {
        // Blank entries are dropped here, and their durations are dropped further down so the two
        // lists stay aligned.
        val validFramePaths = framePaths.filter { it.isNotBlank() }
        if (validFramePaths.isEmpty()) {
            return@withContext FFmpegGenerateResult(false, "", "缺少视频画面")
        }

        val workingDir = File(context.cacheDir, "ffmpeg_video_${System.currentTimeMillis()}")
        if (!workingDir.mkdirs() && !workingDir.exists()) {
            return@withContext FFmpegGenerateResult(false, "", "创建缓存目录失败")
        }

        val outputFile = File(context.cacheDir, "share_video_${System.currentTimeMillis()}.mp4")
        val temporaryFiles = mutableListOf<File>()

        try {
            val frameFiles = createFrameFilesFromPaths(workingDir, validFramePaths, preserveFrameSize)
            temporaryFiles += frameFiles

            // Example: paths [a, blank, b] with durations [500, 900] give frames a and b with
            // durations 500 and 800; the last falls back because index 2 has no entry.
            val validFrameDurationsMs = framePaths.indices.filter { framePaths[it].isNotBlank() }
                .map { frameDurationsMs.getOrNull(it) ?: frameDurationMs.toInt() }
            val concatFile = writeConcatFile(workingDir, frameFiles, validFrameDurationsMs)
            temporaryFiles += concatFile

            // frameDurationsMs is matched by position in the original path list, and frames
            // without an entry get the 800 ms default.
            val effectiveDurationsMs = frameFiles.indices.map { index ->
                validFrameDurationsMs.getOrNull(index) ?: frameDurationMs.toInt()
            }
            // Applies the same 120 ms floor that writeConcatFile uses, so the audio length matches
            // the video; durations [500, 50] give 0.62 seconds.
            val totalDurationSeconds = effectiveDurationsMs.sumOf { it.coerceAtLeast(120) } / 1000.0
            // A failed download or a missing local audio file throws, which fails the whole video
            // instead of falling back to silence.
            val audioFile = prepareAudioFile(workingDir, audioUrl, totalDurationSeconds)
            temporaryFiles += audioFile

            val result = executeGenerateVideo(concatFile, audioFile, outputFile)
            if (!result.success) return@withContext result

            if (!outputFile.exists() || outputFile.length() <= 2048L) {
                return@withContext FFmpegGenerateResult(false, "", "生成的视频文件为空")
            }

            FFmpegGenerateResult(true, outputFile.absolutePath, "视频生成成功")
        } catch (e: Exception) {
            logger.error("[FFmpegService] generate image sequence video error", e.message)
            outputFile.delete()
            FFmpegGenerateResult(false, "", e.message ?: "视频生成失败")
        } finally {
            temporaryFiles.forEach { deleteFile(it) }
            deleteFile(workingDir)
        }
    }

    /**
     * Writes frame_000.jpg, frame_001.jpg and so on in list order. A source that cannot be decoded
     * still yields a dark frame, so the frame count matches the path count.
     */
    private fun createFrameFilesFromPaths(
        workingDir: File,
        framePaths: List<String>,
        preserveFrameSize: Boolean = false
    ): List<File> {
        return framePaths.mapIndexed { index, framePath ->
            val file = File(workingDir, String.format(Locale.US, "frame_%03d.jpg", index))
            val bitmap = decodeBitmap(framePath)
            writeImageSequenceFrame(file, bitmap, preserveFrameSize)
            // Each decoded source is recycled once its frame is written, so only one decoded
            // source is kept alive at a time.
            bitmap?.recycle()
            file
        }
    }

    /**
     * Draws one source bitmap onto a black canvas of the output size and saves it as JPEG at
     * quality 90; the canvas bitmap is recycled even when writing fails.
     */
    private fun writeImageSequenceFrame(
        file: File,
        sourceBitmap: Bitmap?,
        preserveFrameSize: Boolean = false
    ) {
        // Video encoders require even frame dimensions
        val outputWidth = if (preserveFrameSize && sourceBitmap != null) {
            // Odd sizes grow by one pixel, so 1081 becomes 1082, and anything below 2 becomes 2.
            sourceBitmap.width.coerceAtLeast(2).let { if (it % 2 == 0) it else it + 1 }
        } else {
            frameWidth
        }
        val outputHeight = if (preserveFrameSize && sourceBitmap != null) {
            sourceBitmap.height.coerceAtLeast(2).let { if (it % 2 == 0) it else it + 1 }
        } else {
            frameHeight
        }
        val bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.BLACK)
            if (sourceBitmap != null) {
                val destRect = RectF(0f, 0f, outputWidth.toFloat(), outputHeight.toFloat())
                // In preserve mode the whole source is stretched onto a canvas at most one pixel
                // larger in each dimension; otherwise the centered crop matching the 720:1280
                // canvas aspect is drawn.
                val srcRect = if (preserveFrameSize) {
                    android.graphics.Rect(0, 0, sourceBitmap.width, sourceBitmap.height)
                } else {
                    centerCropRect(sourceBitmap.width, sourceBitmap.height, destRect.width() / destRect.height())
                }
                canvas.drawBitmap(
                    sourceBitmap,
                    srcRect,
                    destRect,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                )
            } else {
                // A missing or undecodable source becomes a dark gray frame, so the timeline keeps
                // its slot.
                val fallbackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(32, 32, 32)
                }
                canvas.drawRect(0f, 0f, outputWidth.toFloat(), outputHeight.toFloat(), fallbackPaint)
            }
            file.outputStream().use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }
        } finally {
            bitmap.recycle()
        }
    }

    private fun decodeBitmap(source: String): Bitmap? {
        if (source.isBlank()) return null
        return try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                URL(source).openConnection().apply {
                    connectTimeout = 15000
                    readTimeout = 60000
                }.getInputStream().use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            } else {
                val file = File(source.removePrefix("file://").substringBefore("?"))
                if (!file.exists()) null else BitmapFactory.decodeFile(file.absolutePath)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Picks the largest centered source area with the target aspect. A 1080x1080 source against
     * 720/1280 = 0.5625 is wider, so cropWidth = 607 and left = 236; a 1080x2400 source is taller,
     * so cropHeight = 1920 and top = 240.
     */
    private fun centerCropRect(width: Int, height: Int, targetAspect: Float): android.graphics.Rect {
        val sourceAspect = width.toFloat() / height.toFloat()
        return if (sourceAspect > targetAspect) {
            val cropWidth = (height * targetAspect).toInt()
            val left = (width - cropWidth) / 2
            android.graphics.Rect(left, 0, left + cropWidth, height)
        } else {
            val cropHeight = (width / targetAspect).toInt()
            val top = (height - cropHeight) / 2
            android.graphics.Rect(0, top, width, top + cropHeight)
        }
    }

    /**
     * Returns a local copy of the chosen audio inside workingDir, or a silent WAV when the URL is
     * blank. On any failure the partial copy is removed and the exception is rethrown to the
     * caller's catch block.
     */
    private fun prepareAudioFile(workingDir: File, audioUrl: String, durationSeconds: Double): File {
        val normalizedAudioUrl = normalizeAudioUrl(audioUrl)
        if (normalizedAudioUrl.isBlank()) {
            return writeSilentAudioFile(workingDir, durationSeconds)
        }

        // The extension comes from the last path segment with its query removed, defaulting to mp3
        // when there is no dot; .../song.m4a?t=1 gives audio.m4a.
        val extension = normalizedAudioUrl
            .substringBefore("?")
            .substringAfterLast("/")
            .substringAfterLast(".", "mp3")
        val audioFile = File(workingDir, "audio.$extension")
        return try {
            if (normalizedAudioUrl.startsWith("http://") || normalizedAudioUrl.startsWith("https://")) {
                val downloaded = downloadAudio(normalizedAudioUrl, audioFile)
                if (!downloaded) {
                    throw IllegalStateException("下载音频失败")
                }
            } else {
                val sourceFile = File(normalizedAudioUrl.removePrefix("file://").substringBefore("?"))
                if (!sourceFile.exists()) {
                    throw IllegalStateException("音频文件不存在")
                }
                sourceFile.copyTo(audioFile, overwrite = true)
            }
            audioFile
        } catch (e: Exception) {
            deleteFile(audioFile)
            throw e
        }
    }

    /**
     * Trims the URL and switches one specific http host prefix to https; every other value is only
     * trimmed.
     */
    private fun normalizeAudioUrl(audioUrl: String): String {
        val trimmed = audioUrl.trim()
        return if (trimmed.startsWith("http://download.media-host.example/")) {
            trimmed.replaceFirst("http://", "https://")
        } else {
            trimmed
        }
    }

    /**
     * Streams the response body into outputFile, returning false for a non-2xx status or an empty
     * body. I/O errors propagate, and the connection is always disconnected.
     */
    private fun downloadAudio(url: String, outputFile: File): Boolean {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                connectTimeout = 15000
                readTimeout = 60000
                instanceFollowRedirects = true
            }

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) return false

            outputFile.outputStream().use { outputStream ->
                connection.inputStream.use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            outputFile.exists() && outputFile.length() > 0L
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Writes a canonical 44-byte PCM WAV header followed by zero samples: mono, 16-bit, 44100 Hz,
     * never shorter than one second. For 4.8 seconds that is 211680 samples, a 423360-byte data
     * chunk, a RIFF size of 36 + 423360, a byte rate of 88200 and a block align of 2.
     */
    private fun writeSilentAudioFile(workingDir: File, durationSeconds: Double): File {
        val audioFile = File(workingDir, "audio.wav")
        val channelCount = 1
        val bitsPerSample = 16
        val sampleCount = (durationSeconds * audioSampleRate).toInt().coerceAtLeast(audioSampleRate)
        val dataSize = sampleCount * channelCount * bitsPerSample / 8
        val byteBuffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.put("RIFF".toByteArray(Charsets.US_ASCII))
        byteBuffer.putInt(36 + dataSize)
        byteBuffer.put("WAVE".toByteArray(Charsets.US_ASCII))
        byteBuffer.put("fmt ".toByteArray(Charsets.US_ASCII))
        byteBuffer.putInt(16)
        byteBuffer.putShort(1)
        byteBuffer.putShort(channelCount.toShort())
        byteBuffer.putInt(audioSampleRate)
        byteBuffer.putInt(audioSampleRate * channelCount * bitsPerSample / 8)
        byteBuffer.putShort((channelCount * bitsPerSample / 8).toShort())
        byteBuffer.putShort(bitsPerSample.toShort())
        byteBuffer.put("data".toByteArray(Charsets.US_ASCII))
        byteBuffer.putInt(dataSize)
        repeat(sampleCount) {
            byteBuffer.putShort(0)
        }
        audioFile.writeBytes(byteBuffer.array())
        return audioFile
    }

    /**
     * Draws six frames, one per gradient pair, numbered 1 to 6 in file-name order.
     */
    private fun createDemoFrameFiles(workingDir: File): List<File> {
        val colors = listOf(
            0xFFC40000.toInt() to 0xFFFF8A00.toInt(),
            0xFF0066CC.toInt() to 0xFF00B894.toInt(),
            0xFF2D3436.toInt() to 0xFF636E72.toInt(),
            0xFF6C5CE7.toInt() to 0xFF0984E3.toInt(),
            0xFFE17055.toInt() to 0xFFD63031.toInt(),
            0xFF00B894.toInt() to 0xFF55EFC4.toInt()
        )

        return colors.mapIndexed { index, (startColor, endColor) ->
            val file = File(workingDir, String.format(Locale.US, "frame_%03d.jpg", index))
            writeDemoFrame(file, index + 1, startColor, endColor)
            file
        }
    }

    /**
     * Paints a diagonal gradient from top-left to bottom-right, then two translucent circles. On
     * top come a dark rounded card centered horizontally (110 to 610 on a 720-wide frame) and
     * three centered text lines, and the result is saved as a JPEG.
     */
    private fun writeDemoFrame(file: File, frameNumber: Int, startColor: Int, endColor: Int) {
        val bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f,
                    0f,
                    frameWidth.toFloat(),
                    frameHeight.toFloat(),
                    startColor,
                    endColor,
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, 0f, frameWidth.toFloat(), frameHeight.toFloat(), bgPaint)

            val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(55, 255, 255, 255)
            }
            canvas.drawCircle(frameWidth * 0.82f, frameHeight * 0.18f, 170f, circlePaint)
            canvas.drawCircle(frameWidth * 0.18f, frameHeight * 0.78f, 220f, circlePaint)

            val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                textSize = 72f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(220, 255, 255, 255)
                textAlign = Paint.Align.CENTER
                textSize = 34f
            }
            val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(190, 0, 0, 0)
            }

            canvas.drawRoundRect(110f, 500f, 610f, 720f, 36f, 36f, cardPaint)
            canvas.drawText("示例应用", frameWidth / 2f, 585f, titlePaint)
            canvas.drawText("FFmpeg 视频生成测试", frameWidth / 2f, 650f, subtitlePaint)
            canvas.drawText("Frame $frameNumber", frameWidth / 2f, 865f, subtitlePaint)

            file.outputStream().use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Gives every frame the 800 ms default.
     */
    private fun writeConcatFile(workingDir: File, frameFiles: List<File>): File {
        val fallbackDurationsMs = frameFiles.map { frameDurationMs.toInt() }
        return writeConcatFile(workingDir, frameFiles, fallbackDurationsMs)
    }

    /**
     * Writes an ffconcat list with each frame's path in single quotes, backslashes turned into
     * forward slashes, followed by its duration in seconds. Durations are floored at 120 ms and
     * formatted with Locale.US so the decimal separator is a dot: 800 gives duration 0.800 and 50
     * gives 0.120.
     */
    private fun writeConcatFile(workingDir: File, frameFiles: List<File>, frameDurationsMs: List<Int>): File {
        val concatFile = File(workingDir, "concat.txt")
        val content = buildString {
            appendLine("ffconcat version 1.0")
            frameFiles.forEachIndexed { index, frameFile ->
                appendLine("file '${frameFile.absolutePath.replace("\\", "/")}'")
                val durationMs = frameDurationsMs.getOrNull(index) ?: frameDurationMs.toInt()
                appendLine("duration ${String.format(Locale.US, "%.3f", durationMs.coerceAtLeast(120) / 1000.0)}")
            }
            // The last frame is listed again so that its duration is applied
            if (frameFiles.isNotEmpty()) {
                appendLine("file '${frameFiles.last().absolutePath.replace("\\", "/")}'")
            }
        }
        concatFile.writeText(content, Charsets.UTF_8)
        return concatFile
    }

    /**
     * Same WAV layout as writeSilentAudioFile, filled with an 880 Hz sine at 0.28 of full scale, a
     * peak of about 9174.
     */
    private fun writeDemoAudioFile(workingDir: File, durationSeconds: Double): File {
        val audioFile = File(workingDir, "audio.wav")
        val channelCount = 1
        val bitsPerSample = 16
        val frequency = 880.0
        val sampleCount = (durationSeconds * audioSampleRate).toInt().coerceAtLeast(audioSampleRate)
        val dataSize = sampleCount * channelCount * bitsPerSample / 8
        val byteBuffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.put("RIFF".toByteArray(Charsets.US_ASCII))
        byteBuffer.putInt(36 + dataSize)
        byteBuffer.put("WAVE".toByteArray(Charsets.US_ASCII))
        byteBuffer.put("fmt ".toByteArray(Charsets.US_ASCII))
        byteBuffer.putInt(16)
        byteBuffer.putShort(1)
        byteBuffer.putShort(channelCount.toShort())
        byteBuffer.putInt(audioSampleRate)
        byteBuffer.putInt(audioSampleRate * channelCount * bitsPerSample / 8)
        byteBuffer.putShort((channelCount * bitsPerSample / 8).toShort())
        byteBuffer.putShort(bitsPerSample.toShort())
        byteBuffer.put("data".toByteArray(Charsets.US_ASCII))
        byteBuffer.putInt(dataSize)

        repeat(sampleCount) { index ->
            val angle = 2.0 * Math.PI * frequency * index / audioSampleRate
            val sample = (sin(angle) * Short.MAX_VALUE * 0.28).toInt().toShort()
            byteBuffer.putShort(sample)
        }
        audioFile.writeBytes(byteBuffer.array())
        return audioFile
    }

    /**
     * A success carries the output path set by executeArguments; a failure carries the mpeg4
     * message or, if that is empty, the libx264 one.
     */
    private fun executeGenerateVideo(concatFile: File, audioFile: File, outputFile: File): FFmpegGenerateResult {
        val x264Result = executeArguments(buildGenerateArguments(concatFile, audioFile, outputFile, "libx264"))
        if (x264Result.success) return x264Result

        // Fall back to the mpeg4 encoder when libx264 fails
        deleteFile(outputFile)
        val mpeg4Result = executeArguments(buildGenerateArguments(concatFile, audioFile, outputFile, "mpeg4"))
        if (mpeg4Result.success) return mpeg4Result

        return FFmpegGenerateResult(false, "", mpeg4Result.message.ifEmpty { x264Result.message })
    }

    /**
     * The concat input uses -safe 0 so absolute paths are accepted. -stream_loop -1 comes before
     * the audio input and repeats it endlessly, and -shortest stops output when the video ends, so
     * short audio is looped and long audio is trimmed. Mapping 1:a:0 without ? makes an audio file
     * with no audio stream an error.
     */
    private fun buildGenerateArguments(
        concatFile: File,
        audioFile: File,
        outputFile: File,
        videoEncoder: String
    ): Array<String> {
        // fps=24 turns each still into repeated frames at a constant rate, and pad adds a pixel of
        // border to odd dimensions rather than scaling.
        val arguments = mutableListOf(
            "-f",
            "concat",
            "-safe",
            "0",
            "-i",
            concatFile.absolutePath,
            "-stream_loop",
            "-1",
            "-i",
            audioFile.absolutePath,
            "-map",
            "0:v:0",
            "-map",
            "1:a:0",
            "-fflags",
            "+genpts",
            "-vf",
            "fps=24,pad=ceil(iw/2)*2:ceil(ih/2)*2,format=yuv420p",
            "-c:v",
            videoEncoder
        )

        // libx264 uses still-image tuning with the ultrafast preset and CRF 28; mpeg4 uses -q:v 4.
        if (videoEncoder == "libx264") {
            arguments += listOf(
                "-preset",
                "ultrafast",
                "-tune",
                "stillimage",
                "-crf",
                "28"
            )
        } else {
            arguments += listOf(
                "-q:v",
                "4"
            )
        }

        // Audio is upmixed to stereo AAC at 44100 Hz and 128k with its volume doubled; output runs
        // at 24 fps on two threads.
        arguments += listOf(
            "-threads",
            "2",
            "-r",
            "24",
            "-c:a",
            "aac",
            "-ac",
            "2",
            "-ar",
            "44100",
            "-b:a",
            "128k",
            "-af",
            "volume=2.0,aresample=44100",
            "-shortest",
            "-movflags",
            "+faststart",
            "-y",
            outputFile.absolutePath
        )
        return arguments.toTypedArray()
    }

    /**
     * Runs FFmpegKit synchronously on the calling thread. On success the last argument, the output
     * path, is returned as filePath; on failure the full log is written as a warning and condensed
     * into a message.
     */
    private fun executeArguments(
        arguments: Array<String>
    ): FFmpegGenerateResult {
        val session = FFmpegKit.executeWithArguments(arguments)
        if (ReturnCode.isSuccess(session.returnCode)) {
            return FFmpegGenerateResult(true, arguments.last(), "视频生成成功，已合成音频")
        }

        val logs = session.allLogsAsString.orEmpty()
        logger.warn("[FFmpegService] ffmpeg failed", logs)
        val failureMessage = resolveFailureReason(logs)
        return FFmpegGenerateResult(false, "", failureMessage)
    }

    /**
     * Checks known log phrases case-insensitively in a fixed order, and the first match wins.
     * Otherwise it returns the last three non-blank log lines, or a generic message when the log
     * is blank.
     */
    private fun resolveFailureReason(logs: String): String {
        val lowerLogs = logs.lowercase(Locale.US)
        return when {
            lowerLogs.contains("unknown encoder 'libx264'") -> "FFmpeg缺少libx264编码器"
            lowerLogs.contains("unknown encoder 'aac'") -> "FFmpeg缺少AAC编码器"
            lowerLogs.contains("error opening input") -> "FFmpeg读取输入文件失败"
            lowerLogs.contains("invalid data found") -> "FFmpeg输入文件格式异常"
            logs.isNotBlank() -> logs.lineSequence().filter { it.isNotBlank() }.toList().takeLast(3).joinToString("\n")
            else -> "FFmpeg执行失败"
        }
    }

    /**
     * Best-effort delete: exceptions are swallowed, and a non-empty folder stays in place because
     * File.delete only removes empty ones.
     */
    private fun deleteFile(file: File) {
        try {
            if (file.exists()) file.delete()
        } catch (_: Exception) {
        }
    }
}
