/*
 * Shares content to the Kuaishou app through its open SDK and opens the app or its store page when
 * needed. init must run first: it stores the application context and reads the app id from
 * manifest meta-data. The SDK client is then built lazily and reused. share() checks context,
 * activity, SDK client and installed app in that order. Link content becomes a web-page message
 * with a JPEG thumbnail; other content is turned into a content URI, local or downloaded, that
 * both Kuaishou packages are allowed to read, and is published as a single video or picture.
 * Missing media falls back to copying text and launching the app.
 */
package cn.valrorio.common.services

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import com.kwai.opensdk.sdk.model.base.BaseReq
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo
import com.kwai.opensdk.sdk.model.postshare.SinglePicturePublish
import com.kwai.opensdk.sdk.model.postshare.SingleVideoPublish
import com.kwai.opensdk.sdk.model.postshare.plc.MiniProgramPlcBindInfo
import com.kwai.opensdk.sdk.model.socialshare.KwaiMediaMessage
import com.kwai.opensdk.sdk.model.socialshare.KwaiWebpageObject
import com.kwai.opensdk.sdk.model.socialshare.ShareMessage
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

private const val KUAISHOU_SHARE_CACHE_DIR = "kuaishou_share"

private const val KWAI_APP_ID_META = "APP_ID"

private const val KWAI_APP_ID_ALIAS_META = "KWAI_APP_ID"

/**
 * Longest edge, in pixels, that a thumbnail bitmap is scaled down to before JPEG encoding.
 */
private const val KUAISHOU_THUMB_MAX_EDGE = 320

/**
 * Upper bound in bytes on the thumbnail sent with a link share; 64 * 1024 = 65536.
 */
private const val KUAISHOU_THUMB_MAX_BYTES = 64 * 1024

/**
 * Creates the singleton when this file's top-level members are first touched, so callers share one
 * instance and its init state.
 */
val kuaishouService: KuaishouService = KuaishouService.getInstance()

/**
 * 快手服务
 *
 * 需要在运行分享的真机上安装包名为 com.smile.gifmaker 或 com.kuaishou.nebula 的快手 App。
 */
class KuaishouService private constructor() {
  private val logger = Logger("KuaishouService")
  // Stays null until init; every public entry point checks it first and fails with a toast or
  // false while it is null.
  private var appContext: Context? = null
  // Empty until init. A blank value makes initOpenApiIfNeeded return null, so share reports
  // missing configuration.
  private var appId: String = ""
  // Built once by initOpenApiIfNeeded and reused; it stays null while construction keeps failing,
  // so a later call tries again.
  private var openApi: IKwaiOpenAPI? = null
  // Order matters: the full app comes before the lite app, so detection, launching and the store
  // page prefer the full app.
  private val packageNames = listOf(KUAISHOU_PACKAGE, KUAISHOU_LITE_PACKAGE)

  companion object {
    private const val KUAISHOU_PACKAGE = "com.smile.gifmaker"
    private const val KUAISHOU_LITE_PACKAGE = "com.kuaishou.nebula"
    private const val KUAISHOU_THUMB_MAX_BYTES = 64 * 1024

    @Volatile
    private var instance: KuaishouService? = null

    // Double-checked locking: the @Volatile read skips the lock once the instance exists, and the
    // second check inside the lock stops two threads from both constructing it.
    fun getInstance(): KuaishouService = instance ?: synchronized(this) {
      instance ?: KuaishouService().also { instance = it }
    }
  }

  /**
   * 初始化，读取快手 AppId
   */
  fun init(context: Context) {
    appContext = context.applicationContext
    // readKwaiAppId is given the caller's context, but it only reads this app's own package
    // metadata.
    appId = readKwaiAppId(context)
  }

  /**
   * 是否已安装快手
   */
  fun isInstall(showPrompt: Boolean = true): Boolean {
    val context = appContext
    val installed = context != null && findInstalledPackage(context) != null
    if (!installed && showPrompt) {
      Uni.showModal(
        "提示",
        "没有安装快手，请前往应用市场安装！",
        showCancel = true,
        cancelText = "取消",
        confirmText = "前往安装",
        success = { result ->
          if (result.confirm == true && context != null) {
            // The store page opens only on confirm, and only when init has run.
            openMarket(context)
          }
        },
      )
    }
    return installed
  }

  /**
   * 唤起快手分享
   */
  suspend fun share(content: ShareContent): Boolean {
    val context = appContext ?: run {
      Uni.showFailToast("分享初始化失败，请重试")
      return false
    }
    val activity = Uni.getCurrentActivity() ?: run {
      Uni.showFailToast("唤起快手分享失败，请重试")
      return false
    }
    val openApiInstance = initOpenApiIfNeeded() ?: run {
      Uni.showFailToast("快手分享配置缺失")
      return false
    }
    // Uses isInstall only to show the install prompt; its result is ignored because the check
    // already failed.
    if (findInstalledPackage(context) == null) {
      isInstall(true)
      return false
    }

    // Link shares go to the message API and never reach the media resolution below.
    if (content.type == ShareType.LINK) {
      return shareLinkToContacts(context, activity, openApiInstance, content)
    }

    // Resolution can download over the network, so exceptions from I/O or FileProvider end the
    // share here with a toast.
    val mediaUri = try {
      resolveShareMediaUri(context, content)
    } catch (e: Exception) {
      logger.error("[KuaishouService] resolve media failed", e.message)
      Uni.showFailToast("唤起快手分享失败，请重试")
      return false
    } ?: run {
      // No usable media URL: the text is copied and the app is opened, but the share still reports
      // false.
      copyTextAndOpenKuaishou(context, content)
      return false
    }

    return try {
      // Must come before sendReq, or the Kuaishou process cannot open the FileProvider URI.
      grantReadPermission(context, mediaUri.uri)
      // Null unless the content carries both a ksid and a path, so most shares are sent without a
      // mini program binding.
      val miniProgram = createMiniProgramPlcBindInfo(content)
      // The media kind decides the request class; the other fields are set the same way on both.
      val request: BaseReq = if (mediaUri.isVideo) {
        SingleVideoPublish.Req().apply {
          transaction = "csj_" + System.currentTimeMillis()
          sessionId = openApiInstance.openAPISessionId
          setPlatformArray(arrayOf("kwai_app", "nebula_app"))
          mediaInfo = createMediaInfo(content, mediaUri.uri)
          mPlcBindInfo = miniProgram
        }
      } else {
        SinglePicturePublish.Req().apply {
          transaction = "csj_" + System.currentTimeMillis()
          sessionId = openApiInstance.openAPISessionId
          setPlatformArray(arrayOf("kwai_app", "nebula_app"))
          mediaInfo = createMediaInfo(content, mediaUri.uri)
          mPlcBindInfo = miniProgram
        }
      }
      // Checked after the request is built, since the SDK checks support for this specific
      // request.
      if (!openApiInstance.isAppSupportUri(context, request)) {
        Uni.showFailToast("当前快手版本不支持分享，请升级快手")
        return false
      }
      // sendReq's boolean becomes the method result; a false return also shows a toast.
      openApiInstance.sendReq(request, activity).also { sent ->
        if (!sent) Uni.showFailToast("唤起快手分享失败，请重试")
      }
    } catch (e: Exception) {
      logger.error("[KuaishouService] sdk share failed", e.message)
      Uni.showFailToast("唤起快手分享失败，请重试")
      false
    }
  }

  /**
   * 打开快手
   */
  fun openApp(): Boolean {
    val context = appContext ?: run {
      Uni.showFailToast("初始化失败，请重试")
      return false
    }
    val packageName = findInstalledPackage(context) ?: run {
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
    } catch (e: Exception) {
      logger.error("[KuaishouService] open app failed", e.message)
      Uni.showFailToast("暂无可用打开方式")
      false
    }
  }

  /**
   * 处理快手开放平台回调。
   */
  fun handleIntent(intent: Intent?) {
    // Null intents are ignored. Any throwable, including SDK init errors, is logged and swallowed,
    // so callback handling never crashes the host activity.
    if (intent == null) return
    try {
      initOpenApiIfNeeded()?.handleIntent(intent)
    } catch (e: Throwable) {
      logger.error("[KuaishouService] handle callback failed", e.message)
    }
  }

  // Synchronized so that concurrent callers build at most one client.
  @Synchronized
  private fun initOpenApiIfNeeded(): IKwaiOpenAPI? {
    val context = appContext ?: return null
    if (appId.isBlank()) return null
    openApi?.let { return it }

    return try {
      // The client is stored only after the app id and config are set, so a half-configured client
      // is never cached.
      KwaiOpenAPI(context).also { api ->
        api.updateKwaiAppId(appId)
        api.setOpenSdkConfig(
          OpenSdkConfig.Builder()
            .setGoToMargetAppNotInstall(true)
            .setGoToMargetAppVersionNotSupport(true)
            .setSetNewTaskFlag(true)
            .setSetClearTaskFlag(true)
            .setShowDefaultLoading(false)
            .build(),
        )
        openApi = api
      }
    } catch (e: Throwable) {
      // Catches Throwable rather than Exception, so linkage errors from a missing SDK class also
      // leave openApi null.
      logger.error("[KuaishouService] sdk init failed", "${e.javaClass.simpleName}:${e.message.orEmpty()}")
      null
    }
  }

  // Link shares need a non-blank href and a thumbnail. Without either it fails with a toast and
  // sends nothing.
  private suspend fun shareLinkToContacts(
    context: Context,
    activity: Activity,
    openApi: IKwaiOpenAPI,
    content: ShareContent,
  ): Boolean {
    val linkUrl = content.href.trim()
    if (linkUrl.isBlank()) {
      Uni.showFailToast("快手小程序分享链接缺失")
      return false
    }

    val thumbData = createShareThumbData(context, content.imageUrl)
    if (thumbData == null || thumbData.isEmpty()) {
      Uni.showFailToast("快手分享封面生成失败")
      return false
    }

    return try {
      val request = ShareMessage.Req().apply {
        transaction = "csj_message_" + System.currentTimeMillis()
        sessionId = openApi.openAPISessionId
        setPlatformArray(arrayOf("kwai_app", "nebula_app"))
        message = KwaiMediaMessage().apply {
          // Title is trimmed and cut to 512 characters, description to 1024, before the SDK checks
          // arguments.
          title = content.title.trim().take(512)
          description = content.summary.trim().take(1024)
          this.thumbData = thumbData
          mediaObject = KwaiWebpageObject().apply {
            webpageUrl = linkUrl
          }
        }
      }
      // checkArgs is the SDK's own validation; a rejected request is never sent.
      if (!request.checkArgs()) {
        Uni.showFailToast("快手分享参数错误")
        return false
      }
      openApi.sendReq(request, activity).also { sent ->
        if (!sent) Uni.showFailToast("唤起快手分享失败，请重试")
      }
    } catch (e: Exception) {
      logger.error("[KuaishouService] share message failed", e.message)
      Uni.showFailToast("唤起快手分享失败，请重试")
      false
    }
  }

  // Picks the thumbnail bytes. A resolvable image of up to 64 KiB is returned as read, without
  // decoding or re-encoding. A larger one is decoded and shrunk to JPEG. A missing or unreadable
  // image falls back to the app icon. If a decoded image still cannot fit the limit, null is
  // returned without trying the icon.
  private suspend fun createShareThumbData(context: Context, source: String): ByteArray? {
    val thumbUri = source.trim().takeIf { it.isNotBlank() }?.let {
      runCatching { resolveUri(context, it, "jpg") }.getOrNull()
    }
    val imageBytes = thumbUri?.let { uri ->
      withContext(Dispatchers.IO) {
        runCatching {
          context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
      }
    }
    if (imageBytes != null && imageBytes.isNotEmpty()) {
      if (imageBytes.size <= KUAISHOU_THUMB_MAX_BYTES) {
        return imageBytes
      }
      // decodeByteArray returns null for undecodable data, which leads on to the app icon
      // fallback.
      val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
      if (bitmap != null) {
        return toKuaishouThumbBytes(bitmap)
      }
    }

    // The icon bitmap is copied because toKuaishouThumbBytes recycles its input; the copy keeps
    // the drawable's own bitmap alive.
    val appIcon = runCatching {
      context.packageManager.getApplicationIcon(context.applicationInfo).toBitmap()
        .let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, false) }
    }.getOrNull() ?: return null
    return toKuaishouThumbBytes(appIcon)
  }

  // Consumes its input: the source bitmap and any scaled copy are recycled, so the caller must not
  // use the bitmap afterwards.
  private fun toKuaishouThumbBytes(source: Bitmap): ByteArray? {
    val maxSide = KUAISHOU_THUMB_MAX_EDGE
    // Only shrinks, never enlarges. For example 1000x500 gives scale 320/1000 = 0.32, so 320x160,
    // and a 200x100 bitmap keeps scale 1. coerceAtLeast guards against a zero-size bitmap.
    val scale = minOf(1f, maxSide.toFloat() / maxOf(source.width, source.height).coerceAtLeast(1))
    val width = (source.width * scale).toInt().coerceAtLeast(1)
    val height = (source.height * scale).toInt().coerceAtLeast(1)
    val scaled = if (width == source.width && height == source.height) {
      source
    } else {
      Bitmap.createScaledBitmap(source, width, height, true)
    }
    try {
      var quality = 90
      var bytes: ByteArray
      // Encodes at quality 90, then 80, and so on. The loop stops once the bytes fit, or after the
      // pass at quality 20, eight attempts in all.
      do {
        ByteArrayOutputStream().use { output ->
          scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
          bytes = output.toByteArray()
        }
        quality -= 10
      } while (bytes.size > KUAISHOU_THUMB_MAX_BYTES && quality >= 20)
      // Returns null when even quality 20 exceeds 64 KiB.
      return bytes.takeIf { it.size <= KUAISHOU_THUMB_MAX_BYTES }
    } finally {
      // A scaled copy exists only when the size changed, so the identity check avoids recycling
      // the same bitmap twice.
      if (scaled !== source) scaled.recycle()
      source.recycle()
    }
  }

  // Video content uses mediaUrl with a default .mp4 extension; the other types use imageUrl with
  // .jpg. A blank URL returns null, which share turns into the copy-text fallback.
  private suspend fun resolveShareMediaUri(context: Context, content: ShareContent): KuaishouMedia? {
    return when (content.type) {
      ShareType.VIDEO -> {
        val videoUrl = content.mediaUrl.trim()
        if (videoUrl.isBlank()) return null
        resolveUri(context, videoUrl, "mp4")?.let { KuaishouMedia(it, isVideo = true) }
      }
      ShareType.IMAGE, ShareType.LINK, ShareType.TEXT -> {
        val imageUrl = content.imageUrl.trim()
        if (imageUrl.isBlank()) return null
        resolveUri(context, imageUrl, "jpg")?.let { KuaishouMedia(it, isVideo = false) }
      }
    }
  }

  // The media list holds a single entry, the URI string that permission was granted for.
  private fun createMediaInfo(content: ShareContent, uri: Uri): PostShareMediaInfo {
    return PostShareMediaInfo().apply {
      mMultiMediaAssets = ArrayList<String>().apply {
        add(uri.toString())
      }
      // ifBlank turns a whitespace-only title into an empty tag.
      mTag = content.title.ifBlank { "" }
    }
  }

  private fun createMiniProgramPlcBindInfo(content: ShareContent): MiniProgramPlcBindInfo? {
    val miniProgram = content.miniProgram
    val ksid = miniProgram.ksid.trim()
    val path = miniProgram.path.trim()
    // Mini program binding is attached only when there is both a ksid and a path.
    if (ksid.isBlank() || path.isBlank()) return null
    // The binding title falls back from title to summary to a fixed text, so it is never blank.
    val title = content.title.trim()
      .ifBlank { content.summary.trim() }
      .ifBlank { "示例应用" }
    return MiniProgramPlcBindInfo(title, ksid, path)
  }

  // Tells the user to paste in Kuaishou, then returns whatever openApp returns. With title,
  // summary and href all blank it only shows a toast.
  private fun copyTextAndOpenKuaishou(context: Context, content: ShareContent): Boolean {
    val text = buildShareText(content)
    if (text.isBlank()) {
      Uni.showFailToast("快手分享需要图片或视频")
      return false
    }
    Uni.setClipboardData(text)
    Uni.showToast("内容已复制，请在快手中粘贴分享")
    return openApp()
  }

  // Trimmed non-blank title, summary and href, joined by newlines in that order; an empty string
  // when all three are blank.
  private fun buildShareText(content: ShareContent): String {
    return buildList {
      if (content.title.isNotBlank()) add(content.title.trim())
      if (content.summary.isNotBlank()) add(content.summary.trim())
      if (content.href.isNotBlank()) add(content.href.trim())
    }.joinToString(separator = "\n")
  }

  private suspend fun resolveUri(context: Context, source: String, defaultExt: String): Uri? {
    val value = source.trim()
    if (value.isEmpty()) return null
    val uri = Uri.parse(value)
    return when {
      value.startsWith("content://") -> uri
      value.startsWith("file://") -> fileUriForPath(context, uri.path.orEmpty())
      value.startsWith("/") -> fileUriForPath(context, value)
      value.startsWith("http://") || value.startsWith("https://") -> {
        val ext = getFileExtension(value, defaultExt)
        // A millisecond timestamp names each download, so repeated shares write new files rather
        // than overwriting one.
        val filename = "share_${System.currentTimeMillis()}.$ext"
        val targetFile = File(context.cacheDir, "kuaishou_share/$filename")
        downloadFile(value, targetFile)
        fileUriForPath(context, targetFile.absolutePath)
      }
      else -> uri
    }
  }

  private fun fileUriForPath(context: Context, path: String): Uri? {
    val file = File(path)
    if (!file.exists()) return null
    // getUriForFile throws if no provider with this authority covers the file's directory; share's
    // try block catches that.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
  }

  // Blocks only an IO thread. Parent folders are created first. HTTP errors surface as exceptions
  // from inputStream and reach the caller, and the connection is closed either way.
  private suspend fun downloadFile(url: String, targetFile: File) = withContext(Dispatchers.IO) {
    targetFile.parentFile?.mkdirs()
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = 15000
      connection.readTimeout = 30000
      connection.instanceFollowRedirects = true
      connection.inputStream.use { input ->
        targetFile.outputStream().use { output ->
          input.copyTo(output)
        }
      }
    } finally {
      connection.disconnect()
    }
  }

  // Grants read access to both packages, whichever is installed; a failed grant for one package is
  // ignored and does not stop the other.
  private fun grantReadPermission(context: Context, uri: Uri) {
    packageNames.forEach { packageName ->
      runCatching {
        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    }
  }

  private fun getFileExtension(url: String, defaultExt: String): String {
    val ext = url.substringBefore('?').substringAfterLast('.', "").lowercase()
    return if (ext.length in 2..8) ext else defaultExt
  }

  private fun findInstalledPackage(context: Context): String? {
    return packageNames.firstOrNull { packageName ->
      context.packageManager.getLaunchIntentForPackage(packageName) != null
    }
  }

  private fun openMarket(context: Context) {
    val packageName = packageNames.firstOrNull() ?: return
    runCatching {
      val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=$packageName"),
      )
      startActivity(context, intent)
    }.onFailure { error ->
      logger.error("[KuaishouService] open market failed", error.message)
    }
  }

  // Starts from the current activity when there is one; with only the application context, Android
  // requires FLAG_ACTIVITY_NEW_TASK.
  private fun startActivity(context: Context, intent: Intent) {
    val activity = Uni.getCurrentActivity()
    if (activity != null) {
      activity.startActivity(intent)
      return
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }

  // APP_ID wins and KWAI_APP_ID is read only when it is blank. A leading "string/" is removed, so
  // "string/123" gives "123".
  private fun readKwaiAppId(context: Context): String {
    val raw = readMetaData(context, "APP_ID").ifBlank {
      readMetaData(context, "KWAI_APP_ID")
    }
    return raw.removePrefix("string/").trim()
  }

  private fun readMetaData(context: Context, name: String): String {
    return runCatching {
      // API 33 and later need the flags-object overload; older releases use the int overload. Any
      // failure, including missing metaData, yields "".
      val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getApplicationInfo(
          context.packageName,
          PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
        )
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getApplicationInfo(
          context.packageName,
          PackageManager.GET_META_DATA,
        )
      }
      appInfo.metaData?.getString(name).orEmpty()
    }.getOrDefault("")
  }

  // Pairs the readable URI with the media kind that decides between video and picture publish
  // requests.
  private data class KuaishouMedia(
    val uri: Uri,
    val isVideo: Boolean,
  )
}
