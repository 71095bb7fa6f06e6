/*
 * Uploads images, videos and generic files to object storage with signed form POST policies, using
 * a backend route as the last resort for images. An image is first preprocessed within a 30-second
 * limit. It then goes to OSS with the cached policy, gets one retry with a freshly fetched policy
 * on a 403, and finally falls back to the backend, with each outcome reported asynchronously
 * through logImageUpload. Videos are preprocessed and posted through the shared uploadWithConfig
 * multipart builder, after the video policy is refreshed when it is missing or expired. Image and
 * video policies are cached separately on the singleton, and init must run before uploadImage or
 * uploadVideo because both read appContext.
 */
package cn.valrorio.common.services

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import cn.valrorio.common.utils.DeviceBrandUtil
import cn.valrorio.common.utils.ImageUploadPreprocessor
import cn.valrorio.common.utils.PreparedUploadImage
import cn.valrorio.common.utils.VideoUploadPreprocessor
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Singleton obtained through getInstance, so the cached policies and HTTP clients are shared by
 * every caller.
 */
class OssService private constructor() {
    private val logger = Logger("OssService")
    private var appContext: Context? = null
    /**
     * Image policy cache, assigned only when getOssToken parses a response successfully; a failed
     * fetch leaves the previous value in place.
     */
    private var ossConfig: OssConfig? = null
    /**
     * Video policy cache, kept apart from the image one so each can be refreshed on its own
     * schedule.
     */
    private var ossVideoConfig: OssConfig? = null

    /**
     * Base client; imageUploadClient is derived from it with newBuilder, so both share OkHttp's
     * connection pool and dispatcher.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .build()

    companion object {
        @Volatile
        private var instance: OssService? = null

        // Double-checked locking; @Volatile makes the instance written inside the lock visible to
        // threads that read it without locking.
        fun getInstance(): OssService = instance ?: synchronized(this) {
            instance ?: OssService().also { instance = it }
        }
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        // Also initializes the reliable upload service that uploadFile delegates to.
        getReliableOssUploadService().init(context)
    }

    /**
     * Accepts the response only when responseCode is 200 and its "data" parses into a config. Any
     * exception or other code yields null without touching the cached ossConfig.
     */
    suspend fun getOssToken(): OssConfig? {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>("") as Map<String, Any?>
            // responseCode prefers a numeric "code" and otherwise uses "status"; e.g.
            // {"status":200} passes, {"code":500,"status":200} does not.
            if (response.responseCode() == 200) {
                parseOssConfig(response["data"])?.also { ossConfig = it }
            } else {
                null
            }
        } catch (e: Exception) {
            logger.error("[OssService] getOssToken error", e.message)
            null
        }
    }

    /**
     * 确保图片上传用 OSS 下发配置已就绪。
     * 已有缓存且 [forceRefresh] 为 false 时直接返回 true；否则重新拉取 token。
     */
    suspend fun ensureImageTokenReady(forceRefresh: Boolean = false): Boolean {
        // Example: with a cached policy and forceRefresh false this returns true with no network
        // call. With forceRefresh true it fetches, and returns false on failure even though the
        // old ossConfig is still cached.
        if (!forceRefresh && ossConfig != null) {
            return true
        }
        return getOssToken() != null
    }

    /**
     * Same flow as getOssToken, but the result is stored in ossVideoConfig.
     */
    suspend fun getOssVideoToken(): OssConfig? {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>("") as Map<String, Any?>
            if (response.responseCode() == 200) {
                parseOssConfig(response["data"])?.also { ossVideoConfig = it }
            } else {
                null
            }
        } catch (e: Exception) {
            logger.error("[OssService] getOssVideoToken error", e.message)
            null
        }
    }

    /**
     * Returns the first successful UploadResult and otherwise throws IllegalStateException, with
     * coroutine cancellation passed through unchanged at each stage.
     */
    suspend fun uploadImage(
        filePath: String,
        onProgress: ((Int) -> Unit)? = null,
        maxUploadBytes: Long? = null,
    ): UploadResult {
        val context = appContext ?: throw IllegalStateException("OssService not initialized")
        val sourcePath = filePath
        val preparedImage = try {
            // withTimeout throws TimeoutCancellationException, a subclass of
            // CancellationException. That is why its catch clause must come before the generic
            // CancellationException one, or a timeout would escape as a plain cancellation.
            withTimeout(30_000L) {
                prepareUploadImage(maxUploadBytes, context, filePath)
            }
        } catch (e: TimeoutCancellationException) {
            logImageUpload("err", "prepare_timeout", sourcePath, null, "", 0, "图片预处理超过30秒")
            throw IllegalStateException("图片处理超时")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logImageUpload("err", "prepare", sourcePath, null, "", 0, e.message.orEmpty())
            throw IllegalStateException(e.message ?: "Image prepare failed")
        }

        // The finally block deletes the prepared file on every exit, including successful returns
        // from inside the nested tries and cancellation.
        try {
            // Holds the latest OSS failure so its message can stand in when the backend failure
            // has none.
            var ossError: Exception? = null
            try {
                return uploadPreparedImageToOss(preparedImage, onProgress, forceRefreshToken = false)
                    .also { logImageUpload("success", "", sourcePath, preparedImage, it.key, 200, "") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only UploadHttpException carries a status and key; any other failure is logged
                // with status 0 and an empty key.
                val statusCode = (e as? UploadHttpException)?.statusCode ?: 0
                val ossKey = (e as? UploadHttpException)?.key.orEmpty()
                logImageUpload("err", "", sourcePath, preparedImage, ossKey, statusCode, e.message.orEmpty())
                ossError = e
            }

            // OSS 返回 403 时强制刷新 token 后重试一次。
            if ((ossError as? UploadHttpException)?.statusCode == 403) {
                // forceRefreshToken true makes ensureImageTokenReady fetch a new policy, and a new
                // object key is generated for this attempt.
                try {
                    return uploadPreparedImageToOss(preparedImage, onProgress, forceRefreshToken = true)
                        .also { logImageUpload("success", "oss_token_retry", sourcePath, preparedImage, it.key, 200, "") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logImageUpload(
                        "err",
                        "oss_token_retry",
                        sourcePath,
                        preparedImage,
                        (e as? UploadHttpException)?.key.orEmpty(),
                        (e as? UploadHttpException)?.statusCode ?: 0,
                        e.message.orEmpty(),
                    )
                    ossError = e
                }
            }

            // Reached after any OSS failure, whether or not the 403 retry ran.
            try {
                return uploadPreparedImageToBackend(preparedImage, onProgress)
                    .also { logImageUpload("success", "backend_fallback", sourcePath, preparedImage, it.key, 200, "") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logImageUpload(
                    "err",
                    "backend_fallback",
                    sourcePath,
                    preparedImage,
                    "",
                    (e as? UploadHttpException)?.statusCode ?: 0,
                    e.message.orEmpty(),
                )
                // Message precedence is the backend error first, then the last OSS error, then a
                // generic text.
                throw IllegalStateException(e.message ?: ossError?.message ?: "Upload failed")
            }
        } finally {
            preparedImage.cleanup()
        }
    }

    /**
     * Builds the key as normalized dir prefix + genName + "." + extension; e.g. dir "/user//img"
     * gives "user/img/<name>.jpg".
     */
    private suspend fun uploadPreparedImageToOss(
        preparedImage: PreparedUploadImage,
        onProgress: ((Int) -> Unit)?,
        forceRefreshToken: Boolean,
    ): UploadResult {
        // Throws before any upload when no policy can be obtained, which the caller treats like
        // any other OSS failure and moves on to the backend.
        if (!ensureImageTokenReady(forceRefreshToken) || ossConfig == null) {
            throw IllegalStateException("Failed to get OSS token")
        }
        val config = requireNotNull(ossConfig)
        val host = normalizeOssHost(config.host)
        val key = "${normalizeOssDirPrefix(config.dir)}${genName()}.${preparedImage.extension}"
        return uploadWithConfig(
            filePath = preparedImage.file.absolutePath,
            config = config,
            host = host,
            key = key,
            fileName = "image.${preparedImage.extension}",
            contentType = preparedImage.mimeType,
            onProgress = onProgress,
            client = imageUploadClient,
        )
    }

    /**
     * Runs the delegated backend upload on the IO dispatcher, passing this service so that code
     * can reach its members.
     */
    private suspend fun uploadPreparedImageToBackend(
        preparedImage: PreparedUploadImage,
        onProgress: ((Int) -> Unit)?,
    ): UploadResult = withContext(Dispatchers.IO) {
        uploadPreparedImageToBackend(onProgress, preparedImage, this@OssService)
    }

    /**
     * callTimeout caps the whole call, including writing the body, at 25 seconds, so a stalled
     * image upload fails and moves on to the retry or fallback chain.
     */
    internal val imageUploadClient: OkHttpClient = okHttpClient.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps one failed log send from cancelling other log sends launched in this
     * scope.
     */
    private val uploadLogScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Builds one JSON record per upload attempt. tag is "success" or "err", and stage is empty for
     * the first OSS attempt or one of "prepare", "prepare_timeout", "oss_token_retry" and
     * "backend_fallback". preparedImage is null when preparation itself failed, so its fields fall
     * back to empty, zero or false values.
     */
    private fun logImageUpload(
        tag: String,
        stage: String,
        sourcePath: String,
        preparedImage: PreparedUploadImage?,
        key: String,
        statusCode: Int,
        message: String,
    ) {
        // message and path are cut to 1000 characters to bound the size of the record.
        val body = JSONObject()
            .put("tag", tag)
            .put("stage", stage)
            .put("statusCode", statusCode)
            .put("message", message.take(1000))
            .put("path", sourcePath.take(1000))
            .put("sourceKind", ImageUploadPreprocessor.sourceKind(sourcePath))
            .put("key", key)
            .put("mimeType", preparedImage?.mimeType.orEmpty())
            .put("originalSize", preparedImage?.originalSize ?: 0L)
            .put("uploadSize", preparedImage?.uploadSize ?: 0L)
            .put("width", preparedImage?.width ?: 0)
            .put("height", preparedImage?.height ?: 0)
            .put("normalized", preparedImage?.normalized ?: false)
            .put("originalFallback", preparedImage?.originalFallback ?: false)
            .put("vendor", DeviceBrandUtil.manufacturer())
            .put("brand", DeviceBrandUtil.deviceBrand())
            .put("model", Build.MODEL.orEmpty())
            .put("sdk", Build.VERSION.SDK_INT)
        // Fire-and-forget: the single-argument logImageUpload overload runs on the IO scope, so
        // the upload caller never waits for log delivery.
        uploadLogScope.launch { logImageUpload(body) }
    }

    /**
     * Reports 0 at once. When the preprocessor converted the video it then reports 10 and maps
     * upload progress into the 10..100 range.
     */
    suspend fun uploadVideo(filePath: String, onProgress: ((Int) -> Unit)? = null): UploadResult {
        val context = appContext ?: throw IllegalStateException("OssService not initialized")
        onProgress?.invoke(0)
        val preparedVideo = try {
            VideoUploadPreprocessor.prepare(context, filePath)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[OssService] prepare video error", e.message)
            throw IllegalStateException(e.message ?: "")
        }
        // The scaled wrapper is used only for converted videos with a callback; otherwise the raw
        // callback, possibly null, is passed through.
        val uploadProgress: ((Int) -> Unit)? = if (preparedVideo.converted && onProgress != null) {
            { value ->
                val clamped = value.coerceIn(0, 100)
                // Example: upload progress 50 gives 10 + 50*90/100 = 55, 0 gives 10 and 100 gives
                // 100.
                val softProgress = (10 + (clamped * 90 / 100)).coerceIn(10, 100)
                onProgress(softProgress)
            }
        } else {
            onProgress
        }
        return try {
            if (preparedVideo.converted) {
                onProgress?.invoke(10)
            }
            // A cached policy is fetched again once its expire time (epoch seconds) has passed.
            if (ossVideoConfig == null || ossVideoConfig?.expire?.toLongOrNull()?.let { it <= System.currentTimeMillis() / 1000 } == true) {
                // A blank or non-numeric expire makes toLongOrNull return null, so the comparison
                // is never true and such a policy is not refetched for being expired.
                getOssVideoToken()
            }
            // Fails only when ossVideoConfig is still null after the refresh attempt.
            if (ossVideoConfig == null) {
                throw IllegalStateException("Failed to get OSS video token")
            }
            val config = requireNotNull(ossVideoConfig)
            val host = normalizeOssHost(config.host)
            // Video keys carry no extension; the form part is always named video.mp4 and sent as
            // video/mp4.
            val key = "${normalizeOssDirPrefix(config.dir)}${genName()}"
            uploadWithConfig(
                filePath = preparedVideo.uploadPath,
                config = config,
                host = host,
                key = key,
                fileName = "video.mp4",
                contentType = "video/mp4",
                onProgress = uploadProgress,
            )
        } finally {
            preparedVideo.cleanup()
        }
    }

    /**
     * Delegates to the reliable upload service and turns an unsuccessful result into an exception
     * that carries its stage, object key and message.
     */
    suspend fun uploadFile(
        filePath: String,
        suffix: String,
        contentType: String,
        subDir: String = "report/",
    ): UploadResult {
        val primary = getReliableOssUploadService().uploadFile(
            source = filePath,
            suffix = suffix,
            contentType = contentType,
            subDir = subDir,
        )
        if (!primary.success) {
            val reason = "stage=${primary.errorStage}, key=${primary.objectKey}, message=${primary.errorMessage}"
            throw IllegalStateException("File upload failed: $reason")
        }
        return UploadResult(url = primary.url, key = primary.objectKey)
    }

    /**
     * Blocking OkHttp execute is moved onto the IO dispatcher. The signed policy fields come first
     * and the file part is added last.
     */
    private suspend fun uploadWithConfig(
        filePath: String,
        config: OssConfig,
        host: String,
        key: String,
        fileName: String,
        contentType: String,
        onProgress: ((Int) -> Unit)? = null,
        client: OkHttpClient = okHttpClient,
    ): UploadResult = withContext(Dispatchers.IO) {
        try {
            val rawBody = buildUploadBody(filePath, contentType)
            val body = when {
                // The progress wrapper is added only when a callback is supplied, so uploads
                // without one stream the raw body.
                onProgress != null -> ProgressRequestBody(rawBody, onProgress)
                else -> rawBody
            }
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("key", key)
                .addFormDataPart("policy", config.policy)
                .addFormDataPart("OSSAccessKeyId", config.accessid)
                .addFormDataPart("signature", config.signature)
                .addFormDataPart("success_action_status", "200")
                .addFormDataPart("file", fileName, body)
                .build()

            val request = Request.Builder()
                .url(host)
                .post(multipartBody)
                .build()

            val response = client.newCall(request).execute()
            // use closes the response body on both the success and the throwing path.
            response.use { resp ->
                if (resp.code != 200) {
                    // Carries the status and key so uploadImage can spot a 403 and log which key
                    // failed.
                    throw UploadHttpException(resp.code, key, "Upload failed with status ${resp.code}")
                }
                UploadResult(url = joinOssUrl(host, key), key = key)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[OssService] upload error", e.message)
            // UploadHttpException is rethrown as is to keep its status code. Any other failure
            // becomes an IllegalStateException carrying only its message.
            if (e is UploadHttpException) {
                throw e
            }
            throw IllegalStateException(e.message ?: "Upload failed")
        }
    }

    private fun buildUploadBody(filePath: String, contentType: String): RequestBody {
        val path = filePath.trim()
        require(path.isNotEmpty()) { "filePath is empty" }
        val mediaType = contentType.toMediaType()
        return when {
            path.startsWith("content://") -> {
                val context = appContext ?: throw IllegalStateException("OssService not initialized")
                UploadRequestBody(mediaType, this, context, Uri.parse(path))
            }
            else -> {
                val filePath = when {
                    path.startsWith("file://") -> Uri.parse(path).path.orEmpty()
                    else -> path
                }
                val file = File(filePath)
                if (!file.exists() || !file.isFile) {
                    throw IllegalStateException("File not found")
                }
                file.asRequestBody(mediaType)
            }
        }
    }

    /**
     * Same source rules as buildUploadBody, but the whole content is read into memory at once.
     */
    private fun readFileBytes(filePath: String): ByteArray {
        val path = filePath.trim()
        require(path.isNotEmpty()) { "filePath is empty" }
        return when {
            path.startsWith("content://") -> {
                val context = appContext ?: throw IllegalStateException("OssService not initialized")
                val uri = Uri.parse(path)
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("Cannot read content uri")
            }
            else -> {
                val filePath = when {
                    path.startsWith("file://") -> Uri.parse(path).path.orEmpty()
                    else -> path
                }
                val file = File(filePath)
                if (!file.exists() || !file.isFile) {
                    throw IllegalStateException("File not found")
                }
                file.readBytes()
            }
        }
    }

    /**
     * Accepts a JSON string, a map or a JSONObject. Any other value, including null, becomes an
     * empty map and yields a non-null config with empty fields; null is returned only when parsing
     * or normalizing throws.
     */
    private fun parseOssConfig(value: Any?): OssConfig? {
        return try {
            val map = when (value) {
                is String -> JSONObject(value).toMap()
                is Map<*, *> -> value.mapKeys { (k, _) -> k.toString() }
                is JSONObject -> value.toMap()
                else -> emptyMap()
            }
            normalizeOssConfig(OssConfig(
                accessid = map["accessid"].asString(),
                policy = map["policy"].asString(),
                signature = map["signature"].asString(),
                dir = map["dir"].asString(),
                host = map["host"].asString(),
                expire = map["expire"].asString()
            ))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Example: " .PDF " becomes "pdf".
     */
    private fun normalizeSuffix(suffix: String): String {
        val clean = suffix.trim().lowercase()
        return if (clean.startsWith(".")) clean.substring(1) else clean
    }

    private fun normalizeSubDir(subDir: String): String {
        return normalizePathPrefix(subDir)
    }

    /**
     * Normalizing once at parse time means the cached config already has a slash-terminated dir
     * and a host without a trailing slash.
     */
    private fun normalizeOssConfig(config: OssConfig): OssConfig {
        return OssConfig(
            accessid = config.accessid.trim(),
            policy = config.policy.trim(),
            signature = config.signature.trim(),
            dir = normalizeOssDirPrefix(config.dir),
            host = normalizeOssHost(config.host),
            expire = config.expire.trim(),
        )
    }

    /**
     * Example: " h// " becomes "h", so joinOssUrl can add exactly one separator.
     */
    private fun normalizeOssHost(host: String): String {
        return host.trim().trimEnd('/')
    }

    /**
     * Drops empty segments and adds one trailing slash; e.g. "/a//b/" becomes "a/b/", and a blank
     * or all-slash input becomes "".
     */
    private fun normalizePathPrefix(path: String): String {
        val parts = path.trim().split('/').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return ""
        return parts.joinToString("/") + "/"
    }

    private fun normalizeOssDirPrefix(dir: String): String {
        return normalizePathPrefix(dir)
    }

    /**
     * Example: host "h/" and key "/k.jpg" give "h/k.jpg". An empty host returns just the key, and
     * an empty key returns just the host.
     */
    private fun joinOssUrl(host: String, key: String): String {
        val normalizedHost = normalizeOssHost(host)
        val normalizedKey = key.trim().trimStart('/')
        if (normalizedHost.isEmpty()) return normalizedKey
        if (normalizedKey.isEmpty()) return normalizedHost
        return "$normalizedHost/$normalizedKey"
    }

    /**
     * Current milliseconds followed by an unpadded random number from 0 to 9999, so name lengths
     * vary and two calls in the same millisecond clash only when the random parts match.
     */
    private fun genName(): String {
        return "${System.currentTimeMillis()}${Random.nextInt(0, 10000)}"
    }

    private fun extractExtension(filePath: String, fallback: String): String {
        val path = filePath.trim()
        if (path.startsWith("content://")) {
            val uri = Uri.parse(path)
            val resolver = appContext?.contentResolver
            val fromName = runCatching {
                resolver?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                }
            }.getOrNull().validExtension().takeIf { it.isNotBlank() }
            if (fromName != null) return fromName

            val fromMime = runCatching {
                resolver?.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            }.getOrNull().validExtension().takeIf { it.isNotBlank() }
            if (fromMime != null) return fromMime

            val fromSegment = uri.lastPathSegment.validExtension()
            return fromSegment.ifBlank { fallback }
        }
        val rawPath = when {
            path.startsWith("file://") -> Uri.parse(path).path.orEmpty()
            else -> path
        }
        val fromPath = rawPath
            .substringBefore('?')
            .substringBefore('#')
            .validExtension()
        return fromPath.ifBlank { fallback }
    }

    private fun String?.validExtension(): String {
        // Without a dot, substringAfterLast returns the whole trimmed, lowercased string, which is
        // then kept only if it matches the pattern. A null receiver is treated as empty input.
        val clean = (this ?: "").trim().lowercase().substringAfterLast('.').takeIf {
            it.matches(Regex(""))
        }
        return clean.orEmpty()
    }

    private fun resolveContentType(filePath: String, extension: String): String {
        val fromResolver = if (filePath.startsWith("content://")) {
            runCatching { appContext?.contentResolver?.getType(Uri.parse(filePath)) }.getOrNull().orEmpty()
        } else {
            ""
        }
        if (fromResolver.startsWith("video/")) return fromResolver

        val fromMap = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
        if (fromMap.startsWith("video/")) return fromMap

        return "video/$extension"
    }

    /**
     * Returns the descriptor length when it is non-negative. Otherwise it reads the SIZE column,
     * and returns -1 when neither source is available or a lookup throws.
     */
    internal fun resolveContentLength(context: Context, uri: Uri): Long {
        val fromDescriptor = runCatching {
            context.contentResolver.openAssetFileDescriptor(uri, "")?.use { it.length } ?: -1L
        }.getOrDefault(-1L)
        if (fromDescriptor >= 0) return fromDescriptor

        return runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) cursor.getLong(index) else null
            } ?: -1L
        }.getOrDefault(-1L)
    }
}

/**
 * asInt falls back to the "status" value when "code" is missing or not numeric, and both missing
 * gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

/**
 * Values are the raw opt results, so nested objects stay JSONObject and JSON nulls stay
 * JSONObject.NULL.
 */
private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> opt(key) }

private fun Any?.asString(): String = when (this) {
	is String -> this
	is Number, is Boolean -> toString()
	// JSONObject.NULL would otherwise turn into the text "null", so it is mapped to "" like a real
	// null.
	null, JSONObject.NULL -> ""
	else -> toString()
}

/**
 * Numbers are truncated, e.g. 200.0 gives 200. Numeric strings are parsed, and anything else
 * returns the default.
 */
private fun Any?.asInt(default: Int = 0): Int = when (this) {
	is Number -> toInt()
	is String -> toIntOrNull() ?: default
	else -> default
}
