/*
 * Shows the detail screen for a car claim-settlement record. Incoming route params are normalized
 * into page params, and the body then shows either a WebView for a link-type report or a scrolling
 * image list with a full-screen preview. The share button calls the server for a share payload and
 * opens a drawer built from it. The WebView instance is kept in state only so disposal can stop
 * and destroy it. The parsing helpers below accept maps, JSONObject, JSON text or plain strings,
 * and turn anything they cannot read into empty defaults.
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

import android.annotation.SuppressLint
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.R
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private const val WX_SCENE_SESSION: Int = 0
private const val WX_SCENE_TIMELINE: Int = 1

@Composable
fun ShopCarClaimSettlementPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (path: String, data: Map<String, Any?>) -> Unit = { _, _ -> }
) {
  // Keyed on params, so the map is parsed again only when a different params object arrives, not
  // on every recomposition.
  val pageParams = remember(params) { toClaimSettlementPageParams(params) }
  val isDarkMode = displayService.isDarkMode.collectAsState()
  val scope = rememberCoroutineScope()
  val shareDrawerController = remember { ShareDrawerController() }
  var webViewInstance by remember { mutableStateOf<WebView?>(null) }
  var previewIndex by remember { mutableStateOf<Int?>(null) }

  // The page leaves only when both checks fail: a positive billId or report content alone is
  // enough to keep it open.
  LaunchedEffect(pageParams) {
    if (pageParams.billId <= 0L && !pageParams.hasReportContent) {
      Uni.showFailToast("参数错误")
      onBack()
    }
  }

  // With a Unit key this runs once, when the page leaves composition, and tears down whichever
  // WebView was last reported through onWebViewReady.
  DisposableEffect(Unit) {
    onDispose {
      webViewInstance?.let {
        it.stopLoading()
        it.destroy()
      }
      webViewInstance = null
    }
  }

  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_FFFFFF))
  ) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.color_FFFFFF))
    ) {
      NavBar(
        title = "车辆出险理赔记录详情",
        rightText = "分享",
        backIconColor = colorResource(R.color.color_333333),
        rightTextFontSize = 16,
        onRightClick = {
          openShareDrawer(scope, shareDrawerController, pageParams)
        },
        onBackClick = onBack
      )

      Box(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .background(colorResource(R.color.color_FFFFFF))
      ) {
        // Link mode takes priority over images; if neither branch matches, the body stays an empty
        // white box.
        when {
          pageParams.claimSettlement.name == "link" && pageParams.link.isNotBlank() -> {
            ClaimSettlementWebView(
              url = toClaimSettlementLinkPath(pageParams.link),
              isDarkMode = isDarkMode.value,
              onWebViewReady = { webViewInstance = it },
              modifier = Modifier.fillMaxSize()
            )
          }

          pageParams.imageList.isNotEmpty() -> {
            ClaimSettlementImages(
              imageList = pageParams.imageList,
              onPreview = { previewIndex = it },
              modifier = Modifier.fillMaxSize()
            )
          }
        }
      }
    }

    // Placed after the Column inside the outer Box, so the drawer draws above the page content.
    ShareDrawer(
      controller = shareDrawerController
    )

    // The index is clamped, so 5 with three images becomes 2. The isNotEmpty guard is needed
    // because coerceIn(0, -1) throws on an empty list.
    previewIndex?.let { index ->
      if (pageParams.imageList.isNotEmpty()) {
        ImagePreviewDialog(
          urls = pageParams.imageList,
          initialIndex = index.coerceIn(0, pageParams.imageList.lastIndex),
          onDismiss = { previewIndex = null }
        )
      }
    }
  }
}

/**
 * Validation runs in order: bill first, then the logged-in user. No request is sent if either id
 * is zero or negative.
 */
private fun openShareDrawer(
  scope: CoroutineScope,
  controller: ShareDrawerController,
  params: ClaimSettlementPageParams
) {
  if (params.billId <= 0L) {
    Uni.showToast("缺少车辆信息")
    return
  }

  val userId = userService.getUser().userId
  if (userId <= 0L) {
    Uni.showToast("用户信息缺失")
    return
  }

  // The loading indicator is hidden on both the response path and the exception path, before any
  // toast or drawer is shown.
  scope.launch {
    Uni.showLoading("请稍候...")
    try {
      @Suppress("UNCHECKED_CAST")
      val response = httpManager.post<Map<String, Any?>>(
        "bill/get/share/claimSettlementToken",
        mapOf(
          "userId" to userId,
          "billId" to params.billId
        )
      ) as Map<String, Any?>
      Uni.hideLoading()
      // responseCode accepts either a code or a status field; only 200 is treated as success.
      if (responseCode(response) == 200) {
        val shareInfo = toClaimSettlementShareInfo(response["data"])
        // The drawer is skipped only when href, title and summary are all blank. With a title but
        // no href, it still opens, and the link-based items show their own toasts.
        if (shareInfo.href.isBlank() && shareInfo.title.isBlank() && shareInfo.summary.isBlank()) {
          Uni.showToast("暂无可分享内容")
          return@launch
        }

        // Every item's click handler closes over this shareInfo, so the drawer keeps using the
        // payload from this request until it is opened again.
        controller.open(
          ShareDrawerOptions(
            items = listOf(
              ShareDrawerItem(
                id = "wechat_friend",
                label = "微信好友",
                iconRes = R.drawable.wx,
                onClick = { scope.launch { shareClaimSettlementToFriend(shareInfo) } }
              ),
              ShareDrawerItem(
                id = "wechat_timeline",
                label = "朋友圈",
                iconRes = R.drawable.pyq,
                onClick = { scope.launch { shareClaimSettlementToTimeline(shareInfo) } }
              ),
              ShareDrawerItem(
                id = "wxwork",
                label = "企业微信",
                iconRes = R.drawable.wxwork,
                onClick = {
                  if (shareInfo.href.isBlank()) {
                    Uni.showToast("暂无可分享链接")
                    return@ShareDrawerItem
                  }

                  Uni.showToast("请在系统分享面板选择企业微信")
                  shareService.share(
                    platform = SharePlatform.SYSTEM,
                    content = ShareContent(
                      type = ShareType.LINK,
                      title = shareInfo.title,
                      summary = shareInfo.summary,
                      href = shareInfo.href,
                      imageUrl = shareInfo.imageUrl
                    )
                  )
                }
              ),
              ShareDrawerItem(
                id = "copy_link",
                label = "复制链接",
                iconRes = R.drawable.copy,
                onClick = {
                  if (shareInfo.href.isBlank()) {
                    Uni.showToast("暂无可复制链接")
                    return@ShareDrawerItem
                  }

                  Uni.setClipboardData(shareInfo.href)
                  Uni.showSuccessToast("复制成功")
                }
              )
            )
          )
        )
      } else {
        // When msg is missing or is not a string, number or boolean, asString returns the generic
        // network message.
        Uni.showFailToast(asString(response["msg"], "网络异常，请稍后再试"))
      }
    } catch (_: Exception) {
      Uni.hideLoading()
      Uni.showFailToast("网络异常，请稍后再试")
    }
  }
}

@Composable
private fun ClaimSettlementImages(
  imageList: List<String>,
  onPreview: (Int) -> Unit,
  modifier: Modifier = Modifier
) {
  LazyColumn(
    modifier = modifier
      .background(colorResource(R.color.color_FFFFFF))
  ) {
    // The key joins index and URL, so a URL that appears twice still gets unique keys.
    itemsIndexed(imageList, key = { index, url -> "$index-$url" }) { index, url ->
      ImageItemContent(imageList, onPreview).Content(this, index)
    }
    // The trailing spacer adds navigation-bar padding so the last image is not hidden behind the
    // system bar.
    item {
      Spacer(modifier = Modifier.navigationBarsPadding())
    }
  }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ClaimSettlementWebView(
  url: String,
  isDarkMode: Boolean,
  onWebViewReady: (WebView) -> Unit,
  modifier: Modifier = Modifier
) {
  // Keyed on url, so the loading placeholder comes back whenever a different address is passed in.
  var isPageReady by remember(url) { mutableStateOf(false) }
  // A one-element array acts as a holder that survives recomposition without triggering it. It
  // records the last loaded address so update can skip reloading the same one.
  val loadedUrl = remember { arrayOf(url) }

  Box(
    modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
    contentAlignment = Alignment.Center
  ) {
    // The placeholder sits under the WebView, which stays transparent until it is revealed.
    if (!isPageReady) {
      Text(
        text = "加载中...",
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(14f).sp
      )
    }

    AndroidView(
      factory = { context ->
        WebView(context).apply {
          layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
          // Starting fully transparent keeps a blank or half-drawn page hidden until the reveal
          // helper runs after the first visual frame.
          alpha = 0f
          setClaimSettlementBackground()
          settings.javaScriptEnabled = true
          settings.domStorageEnabled = true
          settings.cacheMode = WebSettings.LOAD_DEFAULT
          settings.useWideViewPort = true
          settings.loadWithOverviewMode = true
          // Compatibility mode lets some insecure subresources load inside a secure page.
          settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
          configureClaimSettlementForceDark(isDarkMode)
          webViewClient = object : WebViewClient() {
            // When the view argument is null there is nothing to reveal, so the page is marked
            // ready directly and the placeholder does not stay up.
            override fun onPageFinished(view: WebView?, url: String?) {
              if (view != null) {
                revealClaimSettlementWebView(view) {
                  isPageReady = true
                }
              } else {
                isPageReady = true
              }
            }
          }
          loadUrl(url)
          // Passes the instance up so the page's disposal effect can destroy it.
          onWebViewReady(this)
        }
      },
      modifier = Modifier.fillMaxSize(),
      update = { webView ->
        webView.setClaimSettlementBackground()
        webView.configureClaimSettlementForceDark(isDarkMode)
        // Reload only when the target address changed; hide until the new page is drawn
        if (loadedUrl[0] != url) {
          loadedUrl[0] = url
          // Cancels any view property animation already running, so it cannot raise alpha while
          // the new address loads hidden.
          webView.animate().cancel()
          webView.alpha = 0f
          webView.loadUrl(url)
        }
        onWebViewReady(webView)
      }
    )
  }
}

/**
 * Delegates to the shared helper, which calls onReady once the first visual frame has been drawn.
 */
private fun revealClaimSettlementWebView(view: WebView, onReady: () -> Unit) {
  view.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}

/**
 * Called from both factory and update, so the white background is applied again on every
 * recomposition.
 */
private fun WebView.setClaimSettlementBackground() {
  setBackgroundColor(ContextCompat.getColor(context, R.color.color_FFFFFF))
}

private fun WebView.configureClaimSettlementForceDark(isDarkMode: Boolean) {
  // forceDark exists only from API 29; on older devices the dark-mode flag has no effect here.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    settings.forceDark = if (isDarkMode) {
      WebSettings.FORCE_DARK_ON
    } else {
      WebSettings.FORCE_DARK_OFF
    }
  }
}

/**
 * The payload is the nested data map when one exists, otherwise the top-level params. The report
 * is the first non-null of four keys. billId is 0 when missing or unparsable, and "12.9" gives 12.
 */
private fun toClaimSettlementPageParams(source: Map<String, Any?>): ClaimSettlementPageParams {
  val payload = asMap(source["data"]) ?: source
  val billId = asLong(payload["billId"])
  val rawReport = payload["claimSettlement"]
    ?: payload["claim_settlement"]
    ?: payload["report"]
    ?: payload["value"]
  return ClaimSettlementPageParams(
    billId = billId,
    claimSettlement = resolveClaimSettlement(rawReport)
  )
}

/**
 * Works in two stages: first raw input becomes a structured value or trimmed text, then that
 * result is mapped to report data.
 */
private fun resolveClaimSettlement(rawValue: Any?): ClaimSettlementData {
  val parsed = when (rawValue) {
    null, JSONObject.NULL -> return ClaimSettlementData()
    is String -> {
      val text = rawValue.trim()
      if (text.isBlank()) return ClaimSettlementData()

      // Tries an object first, then an array, then keeps the text. A parsed JSONArray falls to the
      // final else branch, so "[\"a\"]" yields empty data.
      runCatching { JSONObject(text) }.getOrNull()
        ?: runCatching { JSONArray(text) }.getOrNull()
        ?: text
    }

    else -> rawValue
  }

  return when (parsed) {
    is Map<*, *>, is JSONObject -> {
      // Any name other than "link", including a missing one, becomes "img". For example,
      // {"name":"pdf","value":["u"]} is treated as images.
      val source = asMap(parsed)
      val type = asString(source?.get("name"))
      val list = asStringList(source?.get("value"))
      val firstValue = list.firstOrNull().orEmpty()
      // asStringList already drops blank entries, so a blank first value means the list is empty.
      if (firstValue.isBlank()) {
        ClaimSettlementData()
      } else {
        ClaimSettlementData(
          name = if (type == "link") "link" else "img",
          value = list
        )
      }
    }

    is String -> {
      val text = parsed.trim()
      // A bare http or https string, in any letter case, becomes a one-item link; any other text
      // is discarded.
      if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
        ClaimSettlementData(
          name = "link",
          value = listOf(text)
        )
      } else {
        ClaimSettlementData()
      }
    }

    else -> ClaimSettlementData()
  }
}

/**
 * Accepts a bare URL string, JSON object text, a Map or a JSONObject. Anything else yields an
 * all-blank share info.
 */
private fun toClaimSettlementShareInfo(rawValue: Any?): ClaimSettlementShareInfo {
  val value = when (rawValue) {
    null, JSONObject.NULL -> return ClaimSettlementShareInfo()
    is String -> {
      val text = rawValue.trim()
      if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
        return ClaimSettlementShareInfo(href = text)
      }
      // Text that is not a JSON object stays a string here, and asMap then fails on it too, which
      // leads to the early empty return.
      runCatching { JSONObject(text) }.getOrNull() ?: text
    }

    else -> rawValue
  }

  val source = asMap(value) ?: return ClaimSettlementShareInfo()
  return ClaimSettlementShareInfo(
    href = asString(source["href"]).ifBlank {
      val fallbackText = asString(value)
      if (fallbackText.startsWith("http://", ignoreCase = true) || fallbackText.startsWith("https://", ignoreCase = true)) {
        fallbackText
      } else {
        ""
      }
    },
    title = asString(source["title"]),
    summary = asString(source["summary"]).ifBlank {
      asString(source["desc"])
    },
    imageUrl = asString(source["imageUrl"]).ifBlank {
      asString(source["img"]).ifBlank {
        asString(source["mpImageUrl"])
      }
    }
  )
}

// PDF links are opened through the web PDF viewer page
private fun toClaimSettlementLinkPath(path: String): String {
  // Matches ".pdf" anywhere in the path, case-insensitively, including query strings. The whole
  // URL is form-encoded, so "/" becomes %2F and a space becomes +.
  if (path.contains(".pdf", ignoreCase = true)) {
    val encodedUrl = URLEncoder.encode(path, "UTF-8")
    return "https://www.pdfviewer.example/pdf/pdf.html?url=$encodedUrl"
  }
  return path
}

/**
 * code wins; status is used only when code is missing, non-scalar or unparsable. {"status":200}
 * gives 200, and so does {"code":"x","status":200}.
 */
private fun responseCode(source: Map<String, Any?>): Int {
  return asInt(source["code"], asInt(source["status"]))
}

/**
 * Map keys are converted with toString, so a null key becomes "null". Blank strings and text that
 * is not a JSON object give null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
  return when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> value.toMap()
    is String -> {
      if (value.isBlank()) {
        null
      } else {
        runCatching { JSONObject(value).toMap() }.getOrNull()
      }
    }
    else -> null
  }
}

/**
 * JSONObject.NULL becomes a Kotlin null; nested objects and arrays are kept as JSON types.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  return keys().asSequence().associateWith { key ->
    when (val item = opt(key)) {
      JSONObject.NULL -> null
      else -> item
    }
  }
}

/**
 * Entries go through asString, so nested objects or arrays become empty and are dropped along with
 * blank strings.
 */
private fun JSONArray.toStringList(): List<String> {
  return (0 until length())
    .mapNotNull { index -> asString(opt(index)).trim().takeIf { it.isNotBlank() } }
}

/**
 * A string is first tried as a JSON array. If that fails, the trimmed text becomes a single item,
 * so "a.jpg" gives ["a.jpg"].
 */
private fun asStringList(value: Any?): List<String> {
  return when (value) {
    is List<*> -> value.mapNotNull { item -> asString(item).trim().takeIf { it.isNotBlank() } }
    is JSONArray -> value.toStringList()
    is String -> {
      val text = value.trim()
      if (text.isBlank()) {
        emptyList()
      } else {
        runCatching { JSONArray(text).toStringList() }.getOrElse { listOf(text) }
      }
    }
    else -> emptyList()
  }
}

/**
 * Only scalars are converted; maps, lists and JSON containers give the default. Numbers use
 * toString, so 200.0 gives "200.0".
 */
private fun asString(value: Any?, defaults: String = ""): String {
  return when (value) {
    null, JSONObject.NULL -> defaults
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaults
  }
}

/**
 * Strings are tried as a whole number, then as a decimal that is truncated: "42" gives 42, "42.7"
 * gives 42, "x" gives the default. true gives 1.
 */
private fun asLong(value: Any?, defaults: Long = 0L): Long {
  return when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaults
    is Boolean -> if (value) 1L else 0L
    else -> defaults
  }
}

/**
 * Number.toInt truncates decimals, and on a Long it keeps only the low 32 bits, so very large
 * values wrap.
 */
private fun asInt(value: Any?, defaults: Int = 0): Int {
  return when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaults
    is Boolean -> if (value) 1 else 0
    else -> defaults
  }
}
