/*
 * Wraps the Douyin open SDK as a process-wide singleton for sharing content to Douyin and
 * launching the Douyin app. `init` stores the application context and reads the client key from
 * manifest metadata, and the SDK itself is initialised lazily on the first share or callback.
 * `share` sends LINK content to a mini-program share to contacts. Text, image and video content is
 * turned into SDK media: local or remote files are copied into the cache, exposed through a
 * FileProvider URI, and granted read access to each known Douyin package. When no media can be
 * built, the text goes to the clipboard and the app is opened, while callback intents are routed
 * through `handleIntent` and the responses are logged by `handleShareResponse`.
 */
package cn.valrorio.common.services

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.MicroAppObject
import com.bytedance.sdk.open.aweme.base.TextObject
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.bytedance.sdk.open.douyin.ShareToContact

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from `getInstance`, and all callers share the
 * same context, client key and SDK flag.
 */
class DouyinService private constructor() {

    companion object {
        @Volatile
        private var instance: DouyinService? = null

        /**
         * Double-checked locking: the first read skips the lock once the instance exists, and the
         * second check inside `synchronized` stops two racing threads from each creating one.
         */
        fun getInstance(): DouyinService {
            return instance ?: synchronized(this) {
                instance ?: DouyinService().also { instance = it }
            }
        }
    }

    private val logger = Logger("DouyinService")
    /**
     * Stays null until `init` runs, and each public entry point checks it first. Holding the
     * application context rather than the caller's context avoids keeping an Activity alive.
     */
    private var appContext: Context? = null
    /**
     * Blank until `init` finds the `DOUYIN_APP_ID` metadata, and a blank key makes
     * `initSdkIfNeeded` return false.
     */
    private var clientKey: String = ""
    /**
     * Becomes true only when the factory's `init` returns true, so a rejected key or an exception
     * leaves it false and the next call tries again.
     */
    private var sdkInitialized: Boolean = false

    /**
     * Order matters here. `findInstalledPackage` returns the first entry that has a launch intent,
     * and `openMarket` always uses the first entry, while `grantReadPermission` grants to all
     * three.
     */
    private val packageNames = listOf(
        "com.ss.android.ugc.aweme",
        "com.ss.android.ugc.aweme.lite",
        "com.ss.android.ugc.live"
    )

    /**
     * This must be called before any share or open. Otherwise `share` and `openApp` show a toast
     * and return false, and `isInstall` reports the app as missing.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        clientKey = readMetaData(context, "DOUYIN_APP_ID")
    }

    /**
     * Reports false when `init` has not run, because the context is null. The modal is
     * asynchronous, so this returns before the user answers, and confirming opens the market only
     * when a context exists.
     */
    fun isInstall(showPrompt: Boolean = true): Boolean {
        val context = appContext
        val installed = context != null && findInstalledPackage(context) != null

        if (!installed && showPrompt) {
            Uni.showModal(
                title = "提示",
                content = "没有安装抖音，请前往应用市场安装！",
                showCancel = true,
                confirmText = "前往安装",
                cancelText = "取消"
            ) { result ->
                if (result.confirm && context != null) {
                    openMarket(context)
                }
            }
        }

        return installed
    }

    /**
     * The checks run in a fixed order: context, foreground activity, SDK initialisation, installed
     * package. Each failure shows its own toast or prompt and returns false before any SDK request
     * is built.
     */
    suspend fun share(content: ShareContent): Boolean {
        val context = appContext ?: run {
            Uni.showFailToast("分享初始化失败，请重试")
            return false
        }
        val activity = Uni.getCurrentActivity() ?: run {
            Uni.showFailToast("唤起抖音分享失败，请重试")
            return false
        }
        if (!initSdkIfNeeded()) {
            Uni.showFailToast("抖音分享配置缺失")
            return false
        }

        if (findInstalledPackage(context) == null) {
            isInstall(true)
            return false
        }

        // LINK content never reaches media resolution and always goes to the mini-program path.
        if (content.type == ShareType.LINK) {
            return shareMiniProgram(context, activity, content)
        }

        // Media is null when the built text is blank or the file source cannot be resolved to a
        // provider URI. The clipboard fallback then runs, and `share` returns false whether or not
        // Douyin was opened.
        val media = resolveShareMedia(context, content)
        if (media == null) {
            copyTextAndOpenDouyin(context, content)
            return false
        }

        return try {
            val api = DouYinOpenApiFactory.create(activity)
            // The SDK's own install check can disagree with the launch-intent check above, so it
            // is repeated here.
            if (!api.isAppInstalled) {
                isInstall(true)
                return false
            }

            val supportShare = api.isAppSupportShare
            val supportShareToPublish = api.isAppSupportShareToPublish
            // The request targets the publish screen only when plain share is unsupported. For
            // example, supportShare=false and supportShareToPublish=true gives
            // shareToPublish=true, while supportShare=true always gives false.
            if (!supportShare && !supportShareToPublish) {
                Uni.showFailToast("当前抖音版本不支持分享，请升级抖音")
                return false
            }

            // Permission is granted before `api.share`, so Douyin can open the FileProvider URI.
            // Text media carries a null URI and skips this step.
            media.uri?.let { grantReadPermission(context, it) }

            val request = Share.Request().apply {
                mClientKey = this@DouyinService.clientKey
                mCallerPackage = context.packageName
                // The entry activity name is built from this app's package name, and the SDK sends
                // its callback to that activity.
                callerLocalEntry = "${context.packageName}.douyinapi.DouYinEntryActivity"
                // The state token is unique per millisecond and is returned in the response.
                mState = "csj_${System.currentTimeMillis()}"
                shareToPublish = !supportShare && supportShareToPublish
                newShare = true
                mMediaContent = media.content
            }

            val shared = api.share(request)
            if (!shared) {
                Uni.showFailToast("唤起抖音分享失败，请重试")
            }
            shared
        } catch (e: Exception) {
            logger.error("[DouyinService] sdk share failed", e.message)
            Uni.showFailToast("唤起抖音分享失败，请重试")
            false
        }
    }

    /**
     * Resolves the first installed package and starts its launcher intent. A missing context, a
     * missing package, a missing launch intent or a start failure each returns false.
     */
    fun openApp(): Boolean {
        val context = appContext ?: run {
            Uni.showFailToast("初始化失败，请重试")
            return false
        }
        val pkg = findInstalledPackage(context) ?: run {
            isInstall(true)
            return false
        }

        return try {
            // The launch intent is looked up again, and a null result is treated as "no way to
            // open".
            val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: run {
                Uni.showFailToast("暂无可用打开方式")
                return false
            }

            startActivity(context, intent)
            true
        } catch (e: Exception) {
            logger.error("[DouyinService] open app failed", e.message)
            Uni.showFailToast("暂无可用打开方式")
            false
        }
    }

    /**
     * A null intent, or an SDK that cannot be initialised, returns false without touching the
     * handler. SDK exceptions are logged and also give false.
     */
    fun handleIntent(
        activity: Activity,
        intent: Intent?,
        handler: IApiEventHandler
    ): Boolean {
        val safeIntent = intent ?: return false
        if (!initSdkIfNeeded()) return false

        return runCatching {
            DouYinOpenApiFactory.create(activity).handleIntent(safeIntent, handler)
        }.onFailure {
            logger.error("[DouyinService] handle callback failed", it.message)
        }.getOrDefault(false)
    }

    /**
     * This only logs, and it distinguishes success, cancel and error for regular and contact
     * shares. Any other response type is ignored.
     */
    fun handleShareResponse(response: BaseResp) {
        when (response) {
            is Share.Response -> when {
                response.isSuccess -> logger.info("[DouyinService] share success")
                response.isCancel -> logger.info("[DouyinService] share cancel")
                else -> {
                    logger.error(
                        "[DouyinService] share response error",
                        "${response.errorCode}:${response.subErrorCode}:${response.errorMsg}"
                    )
                }
            }

            is ShareToContact.Response -> when {
                response.isSuccess -> logger.info("[DouyinService] share mini program success")
                response.isCancel -> logger.info("[DouyinService] share mini program cancel")
                else -> {
                    logger.error(
                        "[DouyinService] share mini program response error",
                        "${response.errorCode}:${response.errorMsg}"
                    )
                }
            }
        }
    }

    @Synchronized
    private fun initSdkIfNeeded(): Boolean {
        if (sdkInitialized) return true
        if (clientKey.isBlank() || appContext == null) return false

        // An exception is logged with its class name and message, and it yields false with the
        // flag left unset.
        return runCatching {
            val initialized = DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
            sdkInitialized = initialized
            if (!initialized) {
                logger.error("[DouyinService] sdk init failed", "clientKey rejected")
            }
            initialized
        }.onFailure {
            logger.error("[DouyinService] sdk init failed", "${it::class.java.simpleName}:${it.message.orEmpty()}")
        }.getOrDefault(false)
    }

    /**
     * Both `dyid` and `imageId` must be non-blank after trimming, or a toast is shown and the
     * method returns false before any SDK call.
     */
    private fun shareMiniProgram(
        context: Context,
        activity: Activity,
        content: ShareContent
    ): Boolean {
        val miniProgram = content.miniProgram
        val dyid = miniProgram.dyid.trim()
        val imageId = miniProgram.imageId.trim()
        if (dyid.isBlank() || imageId.isBlank()) {
            Uni.showFailToast("抖音小程序分享参数缺失")
            return false
        }

        return try {
            val api = DouYinOpenApiFactory.create(activity)
            if (!api.isAppInstalled) {
                isInstall(true)
                return false
            }
            if (!api.isAppSupportShareToContacts) {
                Uni.showFailToast("当前抖音版本不支持分享小程序，请升级抖音")
                return false
            }

            // A blank title falls back to the href, and the result is capped at 30 characters. For
            // example, a 35-character title becomes its first 27 characters plus "...".
            val title = content.title.trim().ifBlank { content.href.trim() }.truncateDouyinMiniTitle()
            val request = ShareToContact.Request().apply {
                mClientKey = this@DouyinService.clientKey
                callerPackage = context.packageName
                callerLocalEntry = "${context.packageName}.douyinapi.DouYinEntryActivity"
                mState = "csj_mini_${System.currentTimeMillis()}"
                mMediaContent = MediaContent(
                    MicroAppObject().apply {
                        appId = dyid
                        this.title = title
                        path = miniProgram.path.trim()
                        query = ""
                        this.imageId = imageId
                    }
                )
            }

            val shared = api.shareToContacts(request)
            if (!shared) {
                Uni.showFailToast("唤起抖音分享失败，请重试")
            }
            shared
        } catch (e: Exception) {
            logger.error("[DouyinService] mini program share failed", e.message)
            Uni.showFailToast("唤起抖音分享失败，请重试")
            false
        }
    }

    /**
     * Maps each share type to SDK media. Text becomes a TextObject with no URI, while image and
     * video become a FileProvider URI string plus that URI, so `share` can grant access to it.
     */
    private suspend fun resolveShareMedia(
        context: Context,
        content: ShareContent
    ): DouyinMedia? {
        return when (content.type) {
            ShareType.TEXT, ShareType.LINK -> {
                val text = buildShareText(content)
                // With blank text, the clipboard fallback in `share` also finds the text blank and
                // shows the "needs image or video" toast.
                if (text.isBlank()) return null
                DouyinMedia(
                    content = MediaContent(TextObject().apply { this.text = text }),
                    uri = null
                )
            }

            ShareType.IMAGE -> {
                val source = content.imageUrl.trim()
                if (source.isBlank()) return null
                // "jpg" is only used when the source name has no usable extension.
                val uri = resolveShareMediaUri(context, source, "jpg") ?: return null
                DouyinMedia(
                    content = MediaContent(ImageObject(arrayListOf(uri.toString()))),
                    uri = uri
                )
            }

            ShareType.VIDEO -> {
                val source = content.mediaUrl.trim()
                if (source.isBlank()) return null
                val uri = resolveShareMediaUri(context, source, "mp4") ?: return null
                DouyinMedia(
                    content = MediaContent(
                        VideoObject().apply {
                            mVideoPaths = arrayListOf(uri.toString())
                        }
                    ),
                    uri = uri
                )
            }
        }
    }

    /**
     * Copies the share text and opens Douyin. Its result is the result of `openApp`, or false when
     * there is no text to copy.
     */
    private fun copyTextAndOpenDouyin(
        context: Context,
        content: ShareContent
    ): Boolean {
        val text = buildShareText(content)
        if (text.isBlank()) {
            Uni.showFailToast("抖音分享需要图片或视频")
            return false
        }

        Uni.setClipboardData(text)
        Uni.showToast("内容已复制，请在抖音中粘贴分享")
        return openApp()
    }

    /**
     * Only non-blank fields are kept, each trimmed and joined by newlines. For example, title "A",
     * a blank summary and href "u" give "A\nu", and all-blank fields give "".
     */
    private fun buildShareText(content: ShareContent): String {
        val parts = mutableListOf<String>()
        if (content.title.isNotBlank()) parts.add(content.title.trim())
        if (content.summary.isNotBlank()) parts.add(content.summary.trim())
        if (content.href.isNotBlank()) parts.add(content.href.trim())
        return parts.joinToString("\n")
    }

    /**
     * Dispatches on the source prefix. Every branch aims for a non-empty local path in the cache
     * or files directory, and an unknown prefix gives "" and so null.
     */
    private suspend fun resolveShareMediaUri(
        context: Context,
        source: String,
        defaultExt: String
    ): Uri? {
        val trimmed = source.trim()
        if (trimmed.isEmpty()) return null

        val uri = Uri.parse(trimmed)
        val path = when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> {
                downloadToCachePath(context, trimmed, defaultExt)
            }

            trimmed.startsWith("file://") -> {
                val filePath = uri.path.orEmpty()
                if (filePath.isNotBlank() && File(filePath).exists()) {
                    ensureShareablePath(context, filePath, defaultExt)
                } else {
                    copyUriToCachePath(context, uri, defaultExt)
                }
            }

            trimmed.startsWith("content://") -> {
                copyUriToCachePath(context, uri, defaultExt)
            }

            // A bare absolute path is treated like an existing file path.
            trimmed.startsWith("/") -> {
                ensureShareablePath(context, trimmed, defaultExt)
            }

            else -> ""
        }

        if (path.isBlank()) return null
        // All successful branches end here and become a content URI through the FileProvider.
        return fileUriForPath(context, path)
    }

    /**
     * Downloads to a timestamped file in `douyin_share`. An exception or an empty downloaded file
     * yields "", which the caller treats as unresolvable.
     */
    private suspend fun downloadToCachePath(
        context: Context,
        url: String,
        defaultExt: String
    ): String {
        val ext = getFileExtension(url, defaultExt)
        val target = File(context.cacheDir, "douyin_share/share_${System.currentTimeMillis()}.$ext")
        return try {
            downloadFile(url, target)
            target.takeIf { it.exists() && it.length() > 0L }?.absolutePath.orEmpty()
        } catch (e: Exception) {
            logger.warn("[DouyinService] download media failed", e.message)
            ""
        }
    }

    /**
     * Rejects missing or empty files. `FileProvider.getUriForFile` throws when the file lies
     * outside the provider's configured roots, and that error is logged and mapped to null.
     */
    private fun fileUriForPath(context: Context, path: String): Uri? {
        val file = File(path)
        if (!file.exists() || file.length() <= 0L) return null
        return try {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            logger.warn("[DouyinService] build provider uri failed", e.message)
            null
        }
    }

    /**
     * Files already under the cache or files directory are returned as they are. Any other
     * existing, non-empty file is copied into the cache first, and a missing or empty one gives
     * "".
     */
    private suspend fun ensureShareablePath(
        context: Context,
        path: String,
        defaultExt: String
    ): String {
        val file = File(path)
        if (!file.exists() || file.length() <= 0L) return ""
        if (isUnder(file, context.cacheDir) || isUnder(file, context.filesDir)) {
            return file.absolutePath
        }
        return copyFileToCachePath(context, file, defaultExt)
    }

    /**
     * The extension comes from the last path segment. For example, "photo.PNG" gives "png", while
     * a segment without a dot falls back to the default, and any result outside 2–8 characters is
     * replaced by the default.
     */
    private suspend fun copyUriToCachePath(
        context: Context,
        uri: Uri,
        defaultExt: String
    ): String = withContext(Dispatchers.IO) {
        val ext = uri.lastPathSegment
            ?.substringBefore('?')
            ?.substringAfterLast('.', defaultExt)
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.length in 2..8 }
            ?: defaultExt
        val target = File(context.cacheDir, "douyin_share/share_${System.currentTimeMillis()}.$ext")
        try {
            target.parentFile?.mkdirs()
            // When the resolver gives no stream, the method returns "" without creating the target
            // file.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            } ?: return@withContext ""
            target.takeIf { it.exists() && it.length() > 0L }?.absolutePath.orEmpty()
        } catch (e: Exception) {
            logger.warn("[DouyinService] copy uri media failed", e.message)
            ""
        }
    }

    /**
     * This mirrors `copyUriToCachePath` for a plain file, taking the extension from the file name
     * and copying on the IO dispatcher. Any exception or an empty copy gives "".
     */
    private suspend fun copyFileToCachePath(
        context: Context,
        sourceFile: File,
        defaultExt: String
    ): String = withContext(Dispatchers.IO) {
        val ext = sourceFile.name
            .substringBefore('?')
            .substringAfterLast('.', defaultExt)
            .lowercase(Locale.ROOT)
            .takeIf { it.length in 2..8 }
            ?: defaultExt
        val target = File(context.cacheDir, "douyin_share/share_${System.currentTimeMillis()}.$ext")
        try {
            target.parentFile?.mkdirs()
            FileInputStream(sourceFile).use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            target.takeIf { it.exists() && it.length() > 0L }?.absolutePath.orEmpty()
        } catch (e: Exception) {
            logger.warn("[DouyinService] copy file media failed", e.message)
            ""
        }
    }

    /**
     * Returns the number of bytes copied, which the caller ignores. For HTTP error statuses,
     * `inputStream` throws, and `downloadToCachePath` catches that. The connect timeout is 15 s
     * and the read timeout is 30 s.
     */
    private suspend fun downloadFile(url: String, targetFile: File): Long =
        withContext(Dispatchers.IO) {
            targetFile.parentFile?.mkdirs()
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.instanceFollowRedirects = true
                connection.inputStream.use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }
            } finally {
                // The connection is disconnected in `finally`, so it is released even when the
                // copy throws.
                connection.disconnect()
            }
        }

    /**
     * Grants are made to all known Douyin packages, not only the installed one. Each failure is
     * swallowed on its own, so one missing package does not stop the rest.
     */
    private fun grantReadPermission(context: Context, uri: Uri) {
        packageNames.forEach { packageName ->
            runCatching {
                context.grantUriPermission(
                    packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
    }

    private fun getFileExtension(url: String, defaultExt: String): String {
        return (Uri.parse(url).lastPathSegment ?: "")
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
            .takeIf { it.length in 2..8 }
            ?: defaultExt
    }

    /**
     * A package counts as installed only when `getLaunchIntentForPackage` returns an intent, so a
     * package that is not visible to this app counts as missing.
     */
    private fun findInstalledPackage(context: Context): String? {
        return packageNames.firstOrNull { packageName ->
            context.packageManager.getLaunchIntentForPackage(packageName) != null
        }
    }

    /**
     * Only the first package is offered in the market. A start failure, such as no market app, is
     * logged and dropped.
     */
    private fun openMarket(context: Context) {
        val packageName = packageNames.firstOrNull() ?: return
        runCatching {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")
            )
            startActivity(context, intent)
        }.onFailure {
            logger.error("[DouyinService] open market failed", it.message)
        }
    }

    /**
     * The current activity is preferred. Starting from the application context needs
     * `FLAG_ACTIVITY_NEW_TASK`, which is why the flag is added only in that branch.
     */
    private fun startActivity(context: Context, intent: Intent) {
        val activity = Uni.getCurrentActivity()
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Uses the flags-object overload from Android 13 (TIRAMISU) on, and the deprecated int
     * overload below that. A missing key, a value that is not a String, or any lookup failure
     * yields "".
     */
    private fun readMetaData(context: Context, key: String): String {
        return runCatching {
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
            }
            appInfo.metaData?.getString(key).orEmpty()
        }.getOrDefault("")
    }

    /**
     * Canonical paths resolve ".." and symlinks. `Path.startsWith` compares whole name components,
     * so "/cache2/x" is not considered under "/cache". Errors give false, which leads to copying
     * the file.
     */
    private fun isUnder(file: File, parent: File?): Boolean {
        if (parent == null) return false
        return try {
            file.canonicalFile.toPath().startsWith(parent.canonicalFile.toPath())
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Strings longer than 30 characters become 27 characters plus "...", exactly 30 in total,
     * while shorter ones are unchanged.
     */
    private fun String.truncateDouyinMiniTitle(): String {
        return if (length > 30) "${take(27)}..." else this
    }

    /**
     * `uri` is null for text media, and a non-null value triggers the read-permission grant in
     * `share`.
     */
    private data class DouyinMedia(
        val content: MediaContent,
        val uri: Uri?
    )
}
