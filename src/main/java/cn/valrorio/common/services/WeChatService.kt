/*
 * Wraps the WeChat OpenSDK for login, payment, sharing and opening the app, behind a lazily
 * created singleton. It keeps two independent IWXAPI handles: initApi sets api for login and the
 * suspend pay, while init reads WECHAT_APP_ID and WECHAT_MCH_ID from manifest metadata and sets
 * wxApi for handleIntent, sharing, openWeChatApp and the other pay. Each share method first calls
 * isInstall, which can lazily run init and prompts the user when WeChat is missing. It then
 * validates its input and hands a media object to shareMessage. Images and thumbnails come from
 * data URIs, content or file URIs, absolute paths or http(s) URLs, copied or downloaded into
 * cacheDir/wechat_share when needed.
 */
package cn.valrorio.common.services

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

private const val WX_CACHE_DIR = "wechat_share"
private const val WX_THUMB_MAX_BYTES = 65536

val weChatService: WeChatService = WeChatService.getInstance()
/**
 * The JvmName avoids a JVM signature clash with the getter getWeChatService that the weChatService
 * property already generates.
 */
@JvmName("getWeChatServiceCall") fun getWeChatService() = weChatService

/**
 * 微信服务封装
 *
 * - 通过 WeChatService.getInstance() 获取单例
 */
@Suppress("unused")
class WeChatService private constructor() {
    /**
     * Set only by initApi and used by login and the suspend pay; it is separate from wxApi.
     */
    private var api: IWXAPI? = null
    private var apiAppId: String = ""

    fun initApi(
        context: Context,
        appId: String = ""
    ): IWXAPI {
        val resolvedAppId = appId.trim()
        // A blank or whitespace-only id throws IllegalStateException before any SDK call.
        check(resolvedAppId.isNotBlank()) { "WeChatService.initApi requires AppService.appId" }
        apiAppId = resolvedAppId
        api = WXAPIFactory.createWXAPI(context, resolvedAppId).also {
            it.registerApp(resolvedAppId)
        }

        return this.api!!
    }

    suspend fun login(state: String = ""): Boolean {
        // Calling this before initApi throws IllegalStateException rather than returning false.
        val platformApi = api ?: error("WeChatService.login before initApi")
        val resolvedState = state.trim().ifEmpty { "express-rider-login" }
        // Returns only sendReq's boolean, and any exception thrown by sendReq becomes false.
        return runCatching {
            platformApi.sendReq(
                SendAuth.Req().apply {
                    scope = "snsapi_userinfo"
                    this.state = resolvedState
                },
            )
        }.getOrDefault(false)
    }

    suspend fun pay(params: Any?): Boolean {
        // Anything other than a WeChatPayParams, including null, returns false before the initApi
        // check, so it never throws for that reason.
        val normalizedParams = params as? WeChatPayParams ?: return false
        val platformApi = api ?: error("WeChatService.pay before initApi")
        // Returns false with no prompt when WeChat is missing. partnerId is sent as given, and
        // sendReq exceptions are not caught here, unlike login.
        if (!platformApi.isWXAppInstalled) return false
        // A blank appId falls back to the id given to initApi.
        val resolvedAppId = normalizedParams.appId.trim().ifEmpty { apiAppId }
        return platformApi.sendReq(
            PayReq().apply {
                appId = resolvedAppId
                partnerId = normalizedParams.partnerId
                prepayId = normalizedParams.prepayId
                packageValue = normalizedParams.packageValue
                this.nonceStr = normalizedParams.nonceStr
                timeStamp = normalizedParams.timeStamp
                sign = normalizedParams.sign
                extData = normalizedParams.extData
            },
        )
    }

    private val logger = Logger("WeChatService")

    /**
     * Created by init from manifest metadata; it stays null until init runs with a non-blank
     * WECHAT_APP_ID.
     */
    private var wxApi: IWXAPI? = null
    private var wxId: String = ""
    private var wxMchId: String = ""
    /**
     * Application context captured by init; image sharing, thumbnail loading and openWeChatApp
     * return early while it is null.
     */
    private var appContext: Context? = null

    companion object {
        @Volatile
        private var instance: WeChatService? = null
        /**
         * Double-checked locking: the volatile read skips the lock once created, and the second
         * check inside synchronized stops two threads from each building an instance.
         */
        fun getInstance(): WeChatService = instance ?: synchronized(this) {
            instance ?: WeChatService().also { instance = it }
        }
    }

    fun init(context: Context) {
        // Storing the application context means an Activity passed in is not retained.
        appContext = context.applicationContext

        wxId = metaDataString(context, "WECHAT_APP_ID")
        wxMchId = metaDataString(context, "WECHAT_MCH_ID")

        // With a blank id, appContext is still set but wxApi is left unchanged, so sharing and
        // handleIntent keep failing until a valid id is configured.
        if (wxId.isBlank()) {
            logger.warn("[WeChatService] WECHAT_APP_ID is empty")
            return
        }

        // The third argument turns on the SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(appContext, wxId, true).apply {
            registerApp(wxId)
        }
    }

    /**
     * 处理微信回调 Intent
     *
     * @return 是否已消费该 Intent
     */
    fun handleIntent(intent: Intent): Boolean {
        // Returns false without touching the intent until init has created wxApi.
        val api = wxApi ?: return false
        // A fresh handler per call is enough because it holds no state and only forwards to
        // WXShareEventHandler.
        return api.handleIntent(intent, WeChatEventHandler())
    }

    /**
     * 等同于 init
     */
    fun bindContext(context: Context) = init(context)

    /**
     * 等同于 handleIntent
     */
    fun handleWant(intent: Intent): Boolean = handleIntent(intent)

    /**
     * 是否安装微信；未安装时自动引导到应用市场
     */
    fun isInstall(): Boolean {
        // Falls back to the current activity's application context when init has not run yet.
        val context = appContext ?: Uni.currentActivity?.applicationContext
        // Lazy init lets the first check configure wxApi from manifest metadata.
        if (wxApi == null && context != null) {
            init(context)
        }
        // The SDK check and the package lookup are OR-ed, so either one counts as installed; an
        // SDK exception counts as not installed.
        val installed = runCatching { wxApi?.isWXAppInstalled == true }.getOrDefault(false)
        val finalInstalled = installed || (context != null && isWeChatPackageInstalled(context))
        // The prompt appears only when a context exists, and the method returns false without
        // waiting for the user's choice.
        if (!finalInstalled && context != null) {
            Uni.showModal(
                title = "提示",
                content = "没有安装微信，请前往应用市场安装！",
                showCancel = true,
                confirmText = "前往安装",
                cancelText = "取消"
            ) { result ->
                if (result.confirm) openWeChatMarket(context)
            }
        }
        return finalInstalled
    }

    /**
     * getPackageInfo throws when the package is not found; a launch intent for the package is then
     * used as a second check.
     */
    private fun isWeChatPackageInstalled(context: Context): Boolean {
        val pm = context.packageManager
        return try {
            @Suppress("DEPRECATION")
            pm.getPackageInfo("com.tencent.mm", 0)
            true
        } catch (_: Throwable) {
            pm.getLaunchIntentForPackage("com.tencent.mm") != null
        }
    }

    /**
     * 分享文本
     */
    suspend fun shareText(text: String, config: MessageConfig = MessageConfig()): Boolean {
        // Every share entry point runs isInstall first, so a missing WeChat shows the install
        // prompt and returns false before any input is checked.
        if (!isInstall()) return false
        val content = text.trim()
        if (content.isEmpty()) {
            Uni.showFailToast("分享内容为空")
            return false
        }
        val message = WXTextObject().apply { this.text = content }
        return shareMessage(message, config)
    }

    /**
     * 分享图片
     */
    suspend fun shareImage(imageUrl: String, config: MessageConfig = MessageConfig()): Boolean {
        if (!isInstall()) return false
        val context = appContext
        if (context == null) {
            Uni.showFailToast("分享初始化失败，请重试")
            return false
        }
        val source = imageUrl.trim()
        if (source.isEmpty()) {
            Uni.showFailToast("图片资源不可用，无法分享")
            return false
        }

        // data:image URIs are decoded into bytes held in the message. Any other source becomes a
        // local file exposed through a FileProvider URI string.
        val message = if (source.startsWith("data:image")) {
            val imageData = decodeBase64DataUri(source)
            if (imageData == null) {
                Uni.showFailToast("图片数据错误，无法分享")
                return false
            }
            WXImageObject(imageData)
        } else {
            val imageUri = resolveImageProviderUri(context, source)
            if (imageUri == null) {
                Uni.showFailToast("图片下载失败，无法分享")
                return false
            }
            // imagePath carries the content URI string, which WeChat can read because
            // fileProviderUriForPath grants it read permission.
            WXImageObject().apply { imagePath = imageUri.toString() }
        }
        return shareMessage(message, config)
    }

    /**
     * 分享网页
     */
    suspend fun shareWeb(url: String, config: MessageConfig = MessageConfig()): Boolean {
        if (!isInstall()) return false
        val target = url.trim()
        if (target.isEmpty()) {
            Uni.showFailToast("分享链接为空")
            return false
        }
        val message = WXWebpageObject().apply { webpageUrl = target }
        return shareMessage(message, config)
    }

    /**
     * 分享小程序
     */
    suspend fun shareMiniProgram(miniProgram: MiniProgramConfig, config: MessageConfig = MessageConfig()): Boolean {
        if (!isInstall()) return false
        // Only userName is required; path and webpageUrl may be blank after trimming.
        val userName = miniProgram.userName.trim()
        if (userName.isEmpty()) {
            Uni.showFailToast("小程序参数缺失")
            return false
        }
        val message = WXMiniProgramObject().apply {
            this.userName = userName
            this.path = miniProgram.path.trim()
            this.webpageUrl = miniProgram.webpageUrl.trim()
            // Any value other than 1 or 2 becomes 0; for example, 5 is sent as 0.
            this.miniprogramType = normalizeMiniProgramType(miniProgram.miniprogramType)
            this.withShareTicket = miniProgram.withShareTicket
        }
        // 小程序分享固定发送到会话
        val finalConfig = config.copy(shareType = SendMessageToWX.Req.WXSceneSession)
        return shareMessage(message, finalConfig)
    }

    fun openWeChatApp(): Boolean {
        if (!isInstall()) return false
        // Without any context, isInstall cannot run init, and this returns false.
        val context = appContext ?: return false
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage("com.tencent.mm")
            if (launchIntent == null) {
                Uni.showFailToast("暂无可用打开方式")
                return false
            }
            startActivity(context, launchIntent)
            return true
        } catch (e: Exception) {
            logger.error("[WeChatService] openWeChatApp failed", e.message)
            Uni.showFailToast("暂无可用打开方式")
            return false
        }
    }

    /**
     * 发起微信支付
     */
    fun pay(params: WeChatPayParams): Boolean {
        if (!isInstall()) return false
        val api = wxApi ?: return false

        val req = PayReq().apply {
            // Blank appId and partnerId fall back to the WECHAT_APP_ID and WECHAT_MCH_ID values
            // that init read from metadata.
            appId = params.appId.ifBlank { wxId }
            partnerId = params.partnerId.ifBlank { wxMchId }
            prepayId = params.prepayId
            nonceStr = params.nonceStr
            timeStamp = params.timeStamp
            packageValue = params.packageValue
            sign = params.sign
            signType = params.signType
            extData = params.extData
        }

        val sent = api.sendReq(req)
        if (!sent) {
            Uni.showFailToast("发起微信支付失败")
        }
        return sent
    }

    private fun metaDataString(context: Context, key: String): String {
        // Any failure, including a missing metadata bundle or key, yields an empty string.
        // Non-string values are stringified, so a numeric 123 becomes "123".
        return runCatching {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            appInfo.metaData?.get(key)?.toString().orEmpty()
        }.getOrDefault("")
    }

    // --- 分享相关工具方法 ---
    private suspend fun shareMessage(mediaObject: WXMediaMessage.IMediaObject, config: MessageConfig): Boolean {
        val api = wxApi ?: run {
            logger.error("[WeChatService] shareMessage failed: api is null")
            Uni.showFailToast("分享初始化失败，请重试")
            return false
        }

        // A thumbnail is loaded only for a non-blank thumb. If loading fails, thumbData is set to
        // null and the share still goes ahead.
        val message = WXMediaMessage(mediaObject).apply {
            title = config.title
            description = config.description
            if (config.thumb.isNotBlank()) {
                thumbData = resolveThumbData(config.thumb)
            }
        }

        val req = SendMessageToWX.Req().apply {
            // The transaction is tagged with the current millisecond timestamp.
            transaction = "wechat_share_${System.currentTimeMillis()}"
            scene = config.shareType
            this.message = message
        }

        // Callbacks join the shared registry before sendReq, so a response routed through
        // handleIntent reaches them. Nothing here removes them; that is left to the registry's
        // unregister methods.
        config.onReq?.let { WXShareEventHandler.registerOnWXReqCallback(it) }
        config.onResp?.let { WXShareEventHandler.registerOnWXRespCallback(it) }

        val sent = api.sendReq(req)
        if (!sent) {
            Uni.showFailToast("分享失败，请稍后再试")
        }
        return sent
    }

    private fun openWeChatMarket(context: Context) {
        try {
            val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mm"))
            startActivity(context, marketIntent)
        } catch (e: Exception) {
            logger.error("[WeChatService] open market failed", e.message)
        }
    }

    /**
     * Prefers the current activity, so no new task is needed. Only the context fallback adds
     * FLAG_ACTIVITY_NEW_TASK, which starting from a non-Activity context requires.
     */
    private fun startActivity(context: Context, intent: Intent) {
        val activity = Uni.currentActivity
        if (activity != null) {
            activity.startActivity(intent)
            return
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private suspend fun resolveImagePath(context: Context, source: String): String {
        if (source.startsWith("content://")) {
            return copyUriToCachePath(context, source.toUri(), "wx_image", "jpg")
        }
        if (source.startsWith("file://")) {
            val file = source.toUri().path.orEmpty()
            if (File(file).exists()) return file
            return copyUriToCachePath(context, source.toUri(), "wx_image", "jpg")
        }
        if (source.startsWith("/")) {
            return if (File(source).exists()) source else ""
        }
        if (source.startsWith("http://") || source.startsWith("https://")) {
            return downloadToCachePath(context, source, "wx_image")
        }
        return source
    }

    private suspend fun resolveImageProviderUri(context: Context, source: String): Uri? {
        val path = resolveImagePath(context, source)
        // An empty path from any step means failure and yields null.
        if (path.isEmpty()) return null

        val shareablePath = ensureShareableImagePath(context, path)
        if (shareablePath.isEmpty()) return null

        return fileProviderUriForPath(context, shareablePath)
    }

    private suspend fun ensureShareableImagePath(context: Context, path: String): String {
        val sourceFile = File(path)
        // Missing or zero-length files end here, which catches unknown source strings that are not
        // real files.
        if (!sourceFile.exists() || sourceFile.length() <= 0L) return ""

        // Files already in cacheDir or filesDir are used in place; all others are first copied
        // into cacheDir/wechat_share.
        return if (isUnder(sourceFile, context.cacheDir) || isUnder(sourceFile, context.filesDir)) {
            sourceFile.absolutePath
        } else {
            copyFileToCachePath(context, sourceFile, "wx_image")
        }
    }

    private fun fileProviderUriForPath(context: Context, path: String): Uri? {
        val file = File(path)
        if (!file.exists() || file.length() <= 0L) return null
        return try {
            // The authority is packageName plus ".fileprovider" and must match a declared
            // provider. getUriForFile throws for a file outside the provider's configured paths,
            // which lands in the catch below and yields null.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            // 授予微信读取该文件的权限
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri
        } catch (e: Exception) {
            logger.warn("[WeChatService] fileProviderUriForPath failed", e.message)
            null
        }
    }

    private suspend fun resolveThumbData(source: String): ByteArray? {
        // Without appContext no thumbnail is loaded at all.
        val context = appContext ?: return null
        val value = source.trim()
        if (value.isEmpty()) return null

        val bytes = when {
            value.startsWith("data:image") -> decodeBase64DataUri(value)
            value.startsWith("http://") || value.startsWith("https://") -> {
                // Downloaded thumbnails are written to cache first and then read back as bytes.
                val cachedPath = downloadToCachePath(context, value, "wx_thumb")
                readFileBytes(cachedPath)
            }
            value.startsWith("content://") -> readUriBytes(context, value.toUri())
            value.startsWith("file://") -> {
                val uri = value.toUri()
                readFileBytes(uri.path.orEmpty()) ?: readUriBytes(context, uri)
            }
            else -> readFileBytes(value)
        }

        if (bytes == null) return null
        return compressThumb(bytes)
    }

    private fun decodeBase64DataUri(value: String): ByteArray? {
        val commaIndex = value.indexOf(',')
        // Rejects a string with no comma or with nothing after the comma; for example,
        // "data:image/png;base64," returns null.
        if (commaIndex < 0 || commaIndex == value.lastIndex) return null
        val base64 = value.substring(commaIndex + 1).trim()
        return try {
            // Invalid Base64 makes decode throw IllegalArgumentException, which the catch turns
            // into null.
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            logger.warn("[WeChatService] decode base64 failed", e.message)
            null
        }
    }

    /**
     * Returns bytes no larger than WX_THUMB_MAX_BYTES, or null when that cannot be reached.
     */
    private fun compressThumb(raw: ByteArray): ByteArray? {
        if (raw.isEmpty()) return null
        // 缩略图数据上限 64KB
        if (raw.size <= WX_THUMB_MAX_BYTES) return raw

        // Only oversized input is decoded; bytes that BitmapFactory cannot decode return null.
        val source = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
        var targetWidth = source.width
        var targetHeight = source.height
        var quality = 80

        // The first pass keeps the original size. Each failed pass lowers quality by 10 and scales
        // both sides to 85%, so quality runs 80, 70, 60, 50, 40, 30, at most six tries. For
        // example, 1000x800 becomes 850x680, 722x578, 613x491, 521x417, then 442x354.
        while (quality >= 30) {
            val scaled = Bitmap.createScaledBitmap(
                source,
                targetWidth.coerceAtLeast(1),
                targetHeight.coerceAtLeast(1),
                true
            )
            val output = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
            val compressed = output.toByteArray()
            if (compressed.size <= WX_THUMB_MAX_BYTES) {
                return compressed
            }

            quality -= 10
            targetWidth = (targetWidth * 0.85f).toInt()
            targetHeight = (targetHeight * 0.85f).toInt()
        }

        logger.warn("[WeChatService] thumbData too large")
        return null
    }

    private suspend fun downloadToCachePath(context: Context, url: String, prefix: String): String {
        val ext = getImageExtension(url)
        // Files get timestamped names under cacheDir/wechat_share, with the extension taken from
        // the URL and jpg as the fallback.
        val targetFile = File(context.cacheDir, "wechat_share/${prefix}_${System.currentTimeMillis()}.$ext")
        return try {
            downloadFile(url, targetFile)
            targetFile.absolutePath
        } catch (e: Exception) {
            logger.warn("[WeChatService] downloadToCachePath failed", e.message)
            ""
        }
    }

    /**
     * Runs on the IO dispatcher and returns the byte count from copyTo.
     */
    private suspend fun downloadFile(url: String, targetFile: File): Long = withContext(Dispatchers.IO) {
        targetFile.parentFile?.mkdirs()
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // HttpURLConnection follows redirects only within the same protocol, not between http
            // and https.
            conn.instanceFollowRedirects = true
            conn.inputStream.use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun copyUriToCachePath(
        context: Context,
        uri: Uri,
        prefix: String,
        defaultExt: String
    ): String = withContext(Dispatchers.IO) {
        // The extension is the text after the last dot of the last path segment, lowercased, and
        // kept only if it is 2–6 characters long. For example, "photo.JPEG" gives "jpeg", while a
        // segment with no dot gives defaultExt.
        val ext = uri.lastPathSegment
            ?.substringBefore('?')
            ?.substringAfterLast('.', defaultExt)
            ?.lowercase()
            .let { if (it != null && it.length in 2..6) it else defaultExt }
        val targetFile = File(context.cacheDir, "wechat_share/${prefix}_${System.currentTimeMillis()}.$ext")
        try {
            targetFile.parentFile?.mkdirs()
            // A null stream from the resolver returns an empty path at once.
            context.contentResolver.openInputStream(uri)?.use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return@withContext ""
            // A copy that produced an empty file counts as failure, and the method falls through
            // to "".
            if (targetFile.exists() && targetFile.length() > 0L) {
                return@withContext targetFile.absolutePath
            }
        } catch (e: Exception) {
            logger.warn("[WeChatService] copyUriToCachePath failed", e.message)
        }
        ""
    }

    private suspend fun copyFileToCachePath(
        context: Context,
        sourceFile: File,
        prefix: String
    ): String = withContext(Dispatchers.IO) {
        val ext = sourceFile.name
            .substringBefore('?')
            .substringAfterLast('.', "jpg")
            .lowercase()
            .let { if (it.length in 2..6) it else "jpg" }
        val targetFile = File(context.cacheDir, "wechat_share/${prefix}_${System.currentTimeMillis()}.$ext")
        try {
            targetFile.parentFile?.mkdirs()
            FileInputStream(sourceFile).use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            if (targetFile.exists() && targetFile.length() > 0L) {
                return@withContext targetFile.absolutePath
            }
        } catch (e: Exception) {
            logger.warn("[WeChatService] copyFileToCachePath failed", e.message)
        }
        ""
    }

    /**
     * Returns null both on an exception and when the resolver returns no stream.
     */
    private fun readUriBytes(context: Context, uri: Uri): ByteArray? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            logger.warn("[WeChatService] readUriBytes failed", e.message)
            null
        }
    }

    private fun readFileBytes(path: String): ByteArray? {
        if (path.isBlank()) return null
        return try {
            val file = File(path)
            // A missing or empty file gives null rather than an empty array.
            if (!file.exists() || file.length() <= 0L) null else file.readBytes()
        } catch (e: Exception) {
            logger.warn("[WeChatService] readFileBytes failed", e.message)
            null
        }
    }

    private fun getImageExtension(url: String): String {
        // For example, "b.PNG?x=1" gives "png". No dot, or an extension shorter than 2 or longer
        // than 6 characters, gives jpg.
        val ext = url.substringBefore('?').substringAfterLast('.', "").lowercase()
        return if (ext.length in 2..6) ext else "jpg"
    }

    private fun isUnder(file: File, parent: File?): Boolean {
        if (parent == null) return false
        return try {
            // Canonical paths resolve symlinks and ".." before the prefix check. Path.startsWith
            // compares whole name elements, so /data/cache2 does not count as under /data/cache.
            file.canonicalFile.toPath().startsWith(parent.canonicalFile.toPath())
        } catch (e: Exception) {
            false
        }
    }

    // 1: 测试版，2: 体验版，其余按正式版 0 处理
    private fun normalizeMiniProgramType(value: Int): Int = when (value) {
        1 -> 1
        2 -> 2
        else -> 0
    }
}
