/*
 * Turns a ShareContent into an Android ACTION_SEND intent and launches it through the system
 * chooser. share() picks a builder by content type: text and link content become plain text, while
 * image and video sources are resolved to a content URI, with local files wrapped by FileProvider
 * and http(s) sources downloaded into the cache first. Failures show toasts; failures for
 * non-media types retry through a text-only fallback and, for links, finally by opening the URL.
 * init must run before share, otherwise share shows a toast and returns false.
 */
package cn.valrorio.common.services

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.copyTo
import kotlin.io.use

/**
 * 系统分享管理器
 */
class SystemShareService private constructor() {

    /**
     * Double-checked locking: the volatile field and the synchronized block together make
     * concurrent first calls create a single instance.
     */
    companion object {
        @Volatile
        private var instance: SystemShareService? = null

        fun getInstance(): SystemShareService {
            return instance ?: synchronized(this) {
                instance ?: SystemShareService().also { instance = it }
            }
        }
    }

    private val logger = Logger("SystemShareService")

    /**
     * Stays null until init runs; share checks it before doing anything else.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        // Keeps the application context rather than the passed one, so the long-lived singleton
        // does not hold on to an Activity.
        appContext = context.applicationContext
    }

    /**
     * Returns true once the chooser is launched, and false when init has not run, no intent can be
     * built, or launching fails. It suspends because a remote media source may be downloaded
     * first.
     */
    suspend fun share(content: ShareContent): Boolean {
        val context = appContext
        if (context == null) {
            Uni.showFailToast("分享初始化失败，请重试")
            return false
        }
        return try {
            val shareIntent = buildShareIntent(context, content)
            // A null intent means the text was blank or the media source could not be resolved to
            // an existing file.
            if (shareIntent == null) {
                Uni.showFailToast("不支持的分享类型或参数缺失")
                false
            } else {
                startShare(context, shareIntent, content.title)
                true
            }
        } catch (e: ActivityNotFoundException) {
            logger.error("[SystemShareService] share activity not found", e.message)
            Uni.showFailToast("唤起分享失败，请检查是否安装目标应用")
            false
        } catch (e: Exception) {
            logger.error("[SystemShareService] system share failed", e.message)
            // Media types get no fallback because startFallbackShare only builds text intents.
            if (content.type == ShareType.IMAGE || content.type == ShareType.VIDEO) {
                Uni.showFailToast("唤起系统分享失败，请重试")
                false
            } else {
                // 降级方案：尝试纯文本或链接分享
                startFallbackShare(context, content)
            }
        }
    }

    private suspend fun buildShareIntent(context: Context, content: ShareContent): Intent? {
        return when (content.type) {
            ShareType.TEXT -> {
                // Summary wins over title; if both are blank, buildTextIntent returns null.
                val text = if (content.summary.isNotBlank()) content.summary else content.title
                buildTextIntent(text)
            }
            ShareType.LINK -> {
                buildTextIntent(buildLinkText(content))
            }
            ShareType.IMAGE -> {
                buildMediaIntent(
                    context = context,
                    source = content.imageUrl,
                    defaultExt = "jpg",
                    mimeType = "image/*",
                    title = content.title,
                    text = content.summary
                )
            }
            ShareType.VIDEO -> {
                buildMediaIntent(
                    context = context,
                    source = content.mediaUrl,
                    defaultExt = "mp4",
                    mimeType = "video/*",
                    title = content.title,
                    text = content.summary
                )
            }
        }
    }

    /**
     * Whitespace-only text yields null, which share reports as missing parameters.
     */
    private fun buildTextIntent(text: String): Intent? {
        val content = text.trim()
        if (content.isEmpty()) {
            return null
        }
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, content)
        }
    }

    private suspend fun buildMediaIntent(
        context: Context,
        source: String,
        defaultExt: String,
        mimeType: String,
        title: String,
        text: String
    ): Intent? {
        val mediaUri = resolveShareMediaUri(context, source, defaultExt) ?: return null
        return Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, mediaUri)
            if (title.isNotBlank()) {
                putExtra(Intent.EXTRA_TITLE, title)
            }
            if (text.isNotBlank()) {
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // Lets the receiving app read the content URI passed in EXTRA_STREAM.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Trims each non-blank part and joins them with newlines; for example, title "A", a blank
     * summary and href "h" give "A\nh".
     */
    private fun buildLinkText(content: ShareContent): String {
        val parts = mutableListOf<String>()
        if (content.title.isNotBlank()) {
            parts.add(content.title.trim())
        }
        if (content.summary.isNotBlank()) {
            parts.add(content.summary.trim())
        }
        if (content.href.isNotBlank()) {
            parts.add(content.href.trim())
        }
        return parts.joinToString("\n")
    }

    private fun startShare(context: Context, intent: Intent, title: String) {
        // A blank title falls back to the default chooser caption.
        val chooser = Intent.createChooser(intent, if (title.isBlank()) "分享" else title)
        startActivity(context, chooser)
    }

    /**
     * 降级分享方案
     * 当主要分享方法失败时使用
     */
    private fun startFallbackShare(context: Context, content: ShareContent): Boolean {
        return try {
            val intent = when (content.type) {
                ShareType.TEXT, ShareType.LINK -> {
                    // The LINK fallback shares only href, dropping the title and summary.
                    val text = if (content.type == ShareType.LINK) {
                        content.href
                    } else {
                        if (content.summary.isNotBlank()) {
                            content.summary
                        } else {
                            content.title
                        }
                    }
                    buildTextIntent(text)
                }
                else -> null
            } ?: return false
            startShare(context, intent, content.title)
            true
        } catch (e: Exception) {
            logger.error("[SystemShareService] fallback share failed", e.message)
            
            // 最后的降级方案：直接打开链接
            if (content.type == ShareType.LINK && content.href.isNotBlank()) {
                openLinkDirectly(context, content.href)
            } else {
                Uni.showFailToast("唤起分享失败，请检查是否安装目标应用")
                false
            }
        }
    }

    /**
     * 直接打开链接（最后的降级方案）
     */
    private fun openLinkDirectly(context: Context, url: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(context, intent)
            true
        } catch (e: Exception) {
            logger.error("[SystemShareService] open link directly failed", e.message)
            false
        }
    }

    /**
     * Uses the current activity when there is one; starting from a non-activity context requires
     * FLAG_ACTIVITY_NEW_TASK.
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

    private suspend fun resolveShareMediaUri(
        context: Context,
        source: String,
        defaultExt: String
    ): Uri? {
        val normalized = source.trim()
        if (normalized.isEmpty()) {
            return null
        }
        val uri = Uri.parse(normalized)
        // Content URIs are returned unchanged, with no existence check.
        if (normalized.startsWith("content://")) {
            return uri
        }
        if (normalized.startsWith("file://")) {
            // A URI without a path becomes "", which does not exist, so the result is null.
            return fileUriForPath(context, uri.path ?: "")
        }
        if (normalized.startsWith("/")) {
            return fileUriForPath(context, normalized)
        }
        if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            val ext = getFileExtension(normalized, defaultExt)
            val cacheFile = File(
                context.cacheDir,
                "system_share/share_${System.currentTimeMillis()}.$ext"
            )
            downloadFile(normalized, cacheFile)
            return fileUriForPath(context, cacheFile.absolutePath)
        }
        // Any other scheme is returned as parsed, without a check.
        return uri
    }

    private fun fileUriForPath(context: Context, path: String): Uri? {
        val file = File(path)
        // A missing file gives null, so share reports missing parameters instead of sending a
        // broken URI.
        if (!file.exists()) {
            return null
        }
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file; share catches that as a general failure.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    private suspend fun downloadFile(
        url: String,
        targetFile: File
    ): Long = withContext(Dispatchers.IO) {
        // Creates the system_share cache directory on first use.
        targetFile.parentFile?.mkdirs()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true
            connection.inputStream.use { input ->
                targetFile.outputStream().use { output ->
                    return@withContext input.copyTo(output)
                }
            }
        } finally {
            // Disconnects even when reading or writing throws, and the exception still reaches
            // share.
            connection.disconnect()
        }
    }

    private fun getFileExtension(url: String, defaultExt: String): String {
        val path = url.substringBefore('?')
        val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return if (ext.length in 2..8) ext else defaultExt
    }
}
