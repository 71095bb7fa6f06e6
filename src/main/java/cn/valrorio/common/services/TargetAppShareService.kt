/*
 * Shares content to a third-party app chosen from a preference-ordered list of candidate package
 * names, or simply opens that app. `init` must run first: until then the stored context is null,
 * so `share` and `openApp` show a failure toast and `isInstall` reports not installed. `share`
 * finds the first installed candidate and builds an ACTION_SEND intent for the content type; image
 * and video sources are turned into URIs, downloading remote files into the cache and wrapping
 * local files through FileProvider. The intent is then pinned to a share activity of the target
 * package. If no intent results, the text is copied to the clipboard and the app is launched
 * plainly. Every failure ends as a logged error and/or toast plus a false return.
 */
package cn.valrorio.common.services

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.core.content.FileProvider
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 第三方 App 分享服务基类
 * 封装统一安装检测、文本/链接/图片/视频分流和目标 App 启动逻辑。
 */
abstract class TargetAppShareService(
    private val appName: String,
    private val packageNames: List<String>,
    private val loggerName: String
) {

    /**
     * Null until `init` runs; each public method reads it once into a local and handles the null
     * case itself.
     */
    private var appContext: Context? = null
    private val logger = Logger(loggerName)

    /**
     * 初始化分享服务
     * @param context Android Context
     */
    fun init(context: Context) {
        // Stores the application context rather than the passed context, so the service never
        // keeps hold of an Activity.
        appContext = context.applicationContext
    }

    /**
     * 检查目标 App 是否已安装
     * @param showPrompt 未安装时是否弹出去安装框
     */
    fun isInstall(showPrompt: Boolean = true): Boolean {
        val context = appContext
        // Without `init` this is false and the prompt still appears, but confirming it does
        // nothing because the market launch also needs the context.
        val installed = context != null && findInstalledPackage(context) != null
        if (!installed && showPrompt) {
            Uni.showModal(
                title = "提示",
                content = "没有安装${appName}，请前往应用市场安装！",
                showCancel = true,
                cancelText = "取消",
                confirmText = "前往安装"
            ) { result: UniShowModalResult ->
                if (result.confirm && context != null) {
                    openMarket(context)
                }
            }
        }
        return installed
    }

    /**
     * 分享到目标 App
     * @param content 分享内容
     */
    suspend fun share(content: ShareContent): Boolean {
        val context = appContext
        if (context == null) {
            Uni.showFailToast("分享初始化失败，请重试")
            return false
        }
        val packageName = findInstalledPackage(context)
        if (packageName == null) {
            // Only used to show the install prompt; its result is ignored because this path always
            // returns false.
            isInstall(true)
            return false
        }
        // ActivityNotFoundException is caught first for its own toast; every other Exception lands
        // in the general branch, including download I/O errors and FileProvider failures raised
        // while building the intent.
        return try {
            val intent = buildShareIntent(context, content, packageName)
            // Null means the content produced no text, the media URI could not be resolved, or
            // (for text and link) the target has no matching share activity. For media with no
            // intent, no text is copied and the app is only launched.
            if (intent == null) {
                openAppWithCopiedText(context, content, packageName)
            } else {
                startActivity(context, intent)
                true
            }
        } catch (error: ActivityNotFoundException) {
            logger.error("[$loggerName] share activity not found", error.message)
            Uni.showFailToast("唤起${appName}失败，请检查是否安装目标应用")
            false
        } catch (error: Exception) {
            logger.error("[$loggerName] share failed", error.message)
            Uni.showFailToast("唤起${appName}分享失败，请重试")
            false
        }
    }

    /**
     * 打开目标 App，不携带分享内容
     */
    fun openApp(): Boolean {
        val context = appContext
        if (context == null) {
            Uni.showFailToast("初始化失败，请重试")
            return false
        }
        val packageName = findInstalledPackage(context)
        if (packageName == null) {
            isInstall(true)
            return false
        }
        return try {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (intent == null) {
                Uni.showFailToast("暂无可用打开方式")
                false
            } else {
                startActivity(context, intent)
                true
            }
        } catch (error: Exception) {
            logger.error("[$loggerName] open app failed", error.message)
            Uni.showFailToast("暂无可用打开方式")
            false
        }
    }

    /**
     * 分享到目标 App 的 Intent 构造
     */
    private suspend fun buildShareIntent(context: Context, content: ShareContent, packageName: String): Intent? {
        val targetIntent = when (content.type) {
            // TEXT falls back to the title only when the summary is blank.
            ShareType.TEXT -> buildTextIntent(content.summary.ifBlank { content.title }, packageName)
            ShareType.LINK -> buildTextIntent(buildLinkText(content), packageName)
            ShareType.IMAGE -> buildMediaIntent(context, content.imageUrl, "jpg", "image/*", packageName, content.title, content.summary)
            ShareType.VIDEO -> buildMediaIntent(context, content.mediaUrl, "mp4", "video/*", packageName, content.title, content.summary)
        } ?: return null
        return resolveTargetShareIntent(context, targetIntent, packageName, content)
    }

    /**
     * 构造文本 Intent
     */
    private fun buildTextIntent(text: String, packageName: String): Intent? {
        // Text is trimmed first, so whitespace-only input yields null and triggers the clipboard
        // fallback.
        val value = text.trim()
        if (value.isEmpty()) {
            return null
        }
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage(packageName)
            putExtra(Intent.EXTRA_TEXT, value)
        }
    }

    /**
     * 构造图片或视频 Intent
     */
    private suspend fun buildMediaIntent(
        context: Context,
        source: String,
        defaultExt: String,
        mimeType: String,
        packageName: String,
        title: String,
        text: String
    ): Intent? {
        // An unresolvable or missing media file gives no intent at all.
        val mediaUri = resolveShareMediaUri(context, source, defaultExt) ?: return null
        return Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            setPackage(packageName)
            putExtra(Intent.EXTRA_STREAM, mediaUri)
            if (title.isNotBlank()) {
                putExtra(Intent.EXTRA_TITLE, title)
            }
            if (text.isNotBlank()) {
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // Lets the receiving app read the content URI produced by FileProvider.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * 将目标 App 分享入口解析成可直进的 Intent
     */
    private fun resolveTargetShareIntent(
        context: Context,
        intent: Intent,
        packageName: String,
        content: ShareContent
    ): Intent? {
        val activities = queryShareActivities(context, intent, packageName)
        if (activities.isNotEmpty()) {
            val activity = activities.first().activityInfo
            // Naming the exact component stops the system from asking which of the target's
            // activities should handle it; the first match is used when there are several.
            return Intent(intent).setClassName(activity.packageName, activity.name)
        }
        if (content.type == ShareType.IMAGE || content.type == ShareType.VIDEO) {
            // Only media gets the chooser fallback, with the package restriction removed so any
            // app can take it; text and links return null and use the clipboard path instead.
            val fallbackIntent = Intent(intent).setPackage(null)
            return Intent.createChooser(fallbackIntent, "分享到$appName")
        }
        return null
    }

    /**
     * 查询目标 App 是否具备分享入口
     */
    private fun queryShareActivities(
        context: Context,
        intent: Intent,
        packageName: String
    ): List<ResolveInfo> {
        // Results are kept only when their activity belongs to the target package, so an empty
        // list means the target cannot take this intent.
        return context.packageManager.queryIntentActivities(intent, 0)
            .filter { it.activityInfo.packageName == packageName }
    }

    /**
     * 无法构造分享 Intent 时，复制分享文本并直接打开目标 App
     */
    private fun openAppWithCopiedText(
        context: Context,
        content: ShareContent,
        packageName: String
    ): Boolean {
        val text = when (content.type) {
            // Uses the same text choice as `buildShareIntent`, so the clipboard holds what the
            // share intent would have carried.
            ShareType.TEXT -> content.summary.ifBlank { content.title }.trim()
            ShareType.LINK -> buildLinkText(content).trim()
            ShareType.IMAGE, ShareType.VIDEO -> ""
        }
        if (text.isNotEmpty()) {
            Uni.setClipboardData(text)
            Uni.showToast("内容已复制，请在${appName}中粘贴分享")
        }
        return try {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (intent == null) {
                Uni.showFailToast("暂无可用打开方式")
                false
            } else {
                startActivity(context, intent)
                true
            }
        } catch (error: Exception) {
            logger.error("[$loggerName] open app with copied text failed", error.message)
            Uni.showFailToast("唤起${appName}失败，请重试")
            false
        }
    }

    /**
     * 拼接链接分享文本
     */
    private fun buildLinkText(content: ShareContent): String {
        // Blank parts are skipped and the rest trimmed; for example, title "Hi", blank summary and
        // href "  s  " give "Hi\ns".
        val lines = mutableListOf<String>()
        if (content.title.isNotBlank()) {
            lines.add(content.title.trim())
        }
        if (content.summary.isNotBlank()) {
            lines.add(content.summary.trim())
        }
        if (content.href.isNotBlank()) {
            lines.add(content.href.trim())
        }
        return lines.joinToString("\n")
    }

    /**
     * 查找可用的目标 App 包名
     */
    private fun findInstalledPackage(context: Context): String? {
        // The list order sets preference, and having a launch intent is what counts as installed.
        return packageNames.firstOrNull { packageName ->
            context.packageManager.getLaunchIntentForPackage(packageName) != null
        }
    }

    /**
     * 打开应用市场安装目标 App
     */
    private fun openMarket(context: Context) {
        // Always points at the first candidate; with an empty list nothing opens.
        val packageName = packageNames.firstOrNull() ?: return
        try {
            startActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (error: Exception) {
            // Failure here is only logged; the user gets no toast.
            logger.error("[$loggerName] open market failed", error.message)
        }
    }

    /**
     * 启动 Activity，无当前 Activity 时以新任务方式启动
     */
    private fun startActivity(context: Context, intent: Intent) {
        // Prefers the current Activity; from the application context, FLAG_ACTIVITY_NEW_TASK is
        // required to start an activity.
        val activity = Uni.currentActivity
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * 解析分享资源 URI
     */
    private suspend fun resolveShareMediaUri(
        context: Context,
        source: String,
        defaultExt: String
    ): Uri? {
        val value = source.trim()
        if (value.isEmpty()) {
            return null
        }
        val uri = Uri.parse(value)
        return when {
            // Content URIs are passed through unchanged, with no existence check.
            value.startsWith("content://") -> uri
            value.startsWith("file://") -> fileUriForPath(context, uri.path.orEmpty())
            value.startsWith("/") -> fileUriForPath(context, value)
            // A remote source is downloaded to a new, time-stamped cache file, then shared through
            // FileProvider; download errors propagate to `share`.
            value.startsWith("http://") || value.startsWith("https://") -> {
                val extension = getFileExtension(value, defaultExt)
                val targetFile = File(
                    context.cacheDir,
                    "target_app_share/share_${System.currentTimeMillis()}.$extension"
                )
                downloadFile(value, targetFile)
                fileUriForPath(context, targetFile.absolutePath)
            }
            else -> uri
        }
    }

    /**
     * 通过 FileProvider 获取文件 URI
     */
    private fun fileUriForPath(context: Context, path: String): Uri? {
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        // The authority must match a FileProvider declared as "<package>.fileprovider";
        // getUriForFile throws IllegalArgumentException for paths outside its configured roots,
        // and `share` catches that.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /**
     * 下载远程资源到缓存区
     */
    private suspend fun downloadFile(url: String, targetFile: File): Long = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, and the cache subfolder is created before writing.
        targetFile.parentFile?.mkdirs()
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
        }
        try {
            connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
        } finally {
            // Disconnects whether the copy succeeds or throws.
            connection.disconnect()
        }
    }

    /**
     * 获取文件扩展名
     */
    private fun getFileExtension(url: String, defaultExt: String): String {
        // The query string is removed before taking the text after the last dot; for example,
        // ".../clip.MP4?t=1" gives "mp4". No dot, or a result shorter than 2 or longer than 8
        // characters, falls back to `defaultExt`.
        val extension = url.substringBefore('?').substringAfterLast('.', "").lowercase()
        return if (extension.length in 2..8) extension else defaultExt
    }
}
