/*
 * Shows one WeChat QR code image and lets the user add, replace or delete it, with a title built
 * from a route-supplied type. Route params are parsed once into WxRouteState. Its wx value seeds
 * the local image URL, and its callbackId is where each change is reported through EventUtil.fire.
 * Adding goes from Uni.chooseImage to an OssService upload on the IO dispatcher, then to local
 * state and the event. Deleting asks for confirmation and reports an empty string, and tapping the
 * image opens a shared preview route.
 */
package cn.valrorio.book.pages.book.customer.wx

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private val logger = Logger("CustomerWx")

/**
 * Delegates to CashbookCustomerWxWxPage with the default modifier, so it renders the same page as
 * WxPage.
 */
@Composable
fun Wx(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) = CashbookCustomerWxWxPage(params, onBack = onBack, onNavigate = onNavigate)

@Composable
fun WxPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) = CashbookCustomerWxWxPage(params, onBack = onBack, onNavigate = onNavigate)

/**
 * Holds all page state locally, and the action helpers below change it only through the setter
 * lambdas passed in.
 */
@Composable
fun CashbookCustomerWxWxPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Wrapped in rememberUpdatedState so the back and preview handlers use the latest callbacks
    // the caller passed, not the ones from the first composition.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    // Set after the first parse, so a later params change cannot overwrite an image the user has
    // already uploaded or deleted.
    var inited by remember { mutableStateOf(false) }
    var routeState by remember { mutableStateOf(WxRouteState()) }
    var wx by remember { mutableStateOf("") }
    var uploading by remember { mutableStateOf(false) }

    // Keyed on params, so it runs again when they change, but the inited check makes every run
    // after the first return at once.
    LaunchedEffect(params) {
        if (inited) return@LaunchedEffect
        val state = params.toWxRouteState()
        routeState = state
        wx = state.wx
        inited = true
    }

    // Hides any loading dialog when the page leaves composition, for example if the user navigates
    // away mid-upload.
    DisposableEffect(Unit) {
        onDispose { Uni.hideLoading() }
    }

    // With no type in the params, the type defaults to "客户", giving the title "客户微信".
    val title = "${routeState.type}微信"
    val previewBg = colorResource(R.color.color_image_preview_bg)
    val whiteTextColor = colorResource(R.color.color_save_text)

    Column(
        modifier = modifier.fillMaxSize().background(previewBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = title,
            navBackgroundColor = previewBg,
            backIconColor = whiteTextColor,
            titleColor = whiteTextColor,
            onBackClick = currentOnBack,
            rightButton = {
                WxRightButtons(
                    hasWx = wx.trim().isNotBlank(),
                    uploading = uploading,
                    textColor = whiteTextColor,
                    onAddOrChange = { chooseAndUploadWx(uploading, scope, { uploading = it }, { wx = it }, routeState) },
                    onDelete = { deleteWx(wx, routeState, { wx = it }) }
                )
            }
        )

        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // Whitespace-only URLs count as no image, matching the hasWx check in the nav bar.
            if (wx.trim().isBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .height(75.dp)
                        .background(color = colorResource(R.color.color_F0F0F0), shape = RoundedCornerShape(6.dp))
                        .clickable { chooseAndUploadWx(uploading, scope, { uploading = it }, { wx = it }, routeState) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "添加${routeState.type}微信二维码",
                        color = colorResource(R.color.color_333333),
                        fontSize = getDisplayService().getFontSize(18f).sp,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // Loads the trimmed URL through Coil and scales it to fit inside 80% of the width.
                AsyncImage(
                    model = wx.trim(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .fillMaxHeight()
                        .clickable { previewWx(wx, currentOnNavigate) },
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

@Composable
private fun WxRightButtons(
    hasWx: Boolean,
    uploading: Boolean,
    textColor: Color,
    onAddOrChange: () -> Unit,
    onDelete: () -> Unit
) {
    // With no image there is nothing to delete, so only the add action is shown. Its label
    // switches to "上传中" while an upload runs.
    if (!hasWx) {
        WxNavActionText(
            text = if (uploading) "上传中" else "添加",
            textColor = textColor,
            fontSize = 16,
            onClick = onAddOrChange
        )
        return
    }
    Row(
        modifier = Modifier.height(44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        WxNavActionText(
            text = if (uploading) "上传中" else "更换",
            textColor = textColor,
            fontSize = 16,
            onClick = onAddOrChange
        )
        WxNavActionText(
            text = "删除",
            textColor = textColor,
            fontSize = 16,
            onClick = onDelete
        )
    }
}

@Composable
private fun WxNavActionText(
    text: String,
    textColor: Color,
    fontSize: Int,
    onClick: () -> Unit
) {
    Text(
        text = text,
        modifier = Modifier
            .height(44.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        color = textColor,
        fontSize = getDisplayService().getFontSize(fontSize.toFloat()).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/**
 * Returns at once if an upload is already running. Otherwise it opens the image picker for one
 * image and ignores an empty selection.
 */
private fun chooseAndUploadWx(
    uploading: Boolean,
    scope: CoroutineScope,
    setUploading: (Boolean) -> Unit,
    setWx: (String) -> Unit,
    routeState: WxRouteState
) {
    if (uploading) return
    Uni.chooseImage(count = 1) { uris ->
        val uri = uris.firstOrNull().orEmpty()
        if (uri.isBlank()) return@chooseImage
        scope.launch {
            setUploading(true)
            Uni.showLoading("上传中...")
            // Any upload failure other than cancellation is logged and turned into an empty URL,
            // so a failure takes the same path as a blank upload result.
            val url = try {
                withContext(Dispatchers.IO) {
                    OssService.getInstance().uploadImage(uri).url.trim()
                }
            } catch (e: CancellationException) {
                Uni.hideLoading()
                throw e
            } catch (e: Throwable) {
                logger.error("[CustomerWx] upload wx qrcode failed", e.message ?: "")
                ""
            }
            // The loading dialog and uploading flag are cleared before the URL is checked, so both
            // success and failure leave the buttons usable.
            Uni.hideLoading()
            setUploading(false)
            if (url.isBlank()) {
                Uni.showFailToast("上传失败，请重试")
                return@launch
            }
            // The new URL updates the page first and is then reported to whoever opened it.
            setWx(url)
            emitWx(routeState, url)
        }
    }
}

private fun deleteWx(
    wx: String,
    routeState: WxRouteState,
    setWx: (String) -> Unit
) {
    // Nothing is shown and nothing is emitted when there is no image.
    if (wx.trim().isBlank()) return
    Uni.showModal(
        title = "提示",
        content = "确定删除微信二维码吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            // Only a confirmed dialog clears the image. The empty string is emitted so the
            // listener also sees the deletion.
            setWx("")
            emitWx(routeState, "")
        }
    }
}

private fun previewWx(
    wx: String,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    val url = wx.trim()
    if (url.isBlank()) return
    // Opens the preview with the single URL at index 0, deletion turned off and an empty
    // callbackId, so the preview sends nothing back.
    onNavigate(
        ROUTE_IMAGE_PREVIEW,
        mapOf(
            "data" to mapOf(
                "urls" to listOf(url),
                "index" to 0,
                "callbackId" to "",
                "delAuth" to false,
                "showDelete" to false,
                "mode" to "lite"
            )
        )
    )
}

/**
 * The page works without a listener: a blank callbackId means changes stay local.
 */
private fun emitWx(routeState: WxRouteState, wx: String) {
    val callbackId = routeState.callbackId.trim()
    if (callbackId.isBlank()) return
    EventUtil.fire(callbackId, mapOf("wx" to wx))
}

// Route params may arrive nested under "data" or "param"; otherwise the map itself is used.
private fun Map<String, Any?>.toWxRouteState(): WxRouteState {
    // Uses the first of "data" or "param" that converts to a map. For example, {"data":
    // "{\"wx\":\"u\"}"} works because JSON strings are parsed as well.
    val source = this["data"].asMap() ?: this["param"].asMap() ?: this
    // Falls back to the "event" key when "callbackId" is missing or blank.
    val callbackId = source["callbackId"].asString().trim().ifBlank { source["event"].asString().trim() }
    val type = source["type"].asString().trim().ifBlank { "客户" }
    return WxRouteState(source["wx"].asString().trim(), callbackId, type)
}

/**
 * Map keys are turned into strings and values are normalized. A String is parsed as a JSON object,
 * and invalid JSON or any other type gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to normalizeJsonValue(value) }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Numbers and booleans are turned into text, so 12 becomes "12". Null, JSONObject.NULL and other
 * types give defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

/**
 * A LinkedHashMap keeps the keys in the order JSONObject.keys() returned them.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    keys().asSequence().forEach { key ->
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

/**
 * Reads each element with opt, so every index from 0 to length minus 1 becomes one list entry.
 */
private fun JSONArray.toListValue(): List<Any?> =
    List(length()) { index -> normalizeJsonValue(opt(index)) }

/**
 * Converts nested JSONObject and JSONArray values recursively into maps and lists, and
 * JSONObject.NULL into Kotlin null, so callers only see plain Kotlin types.
 */
private fun normalizeJsonValue(value: Any?): Any? = when {
    value == JSONObject.NULL -> null
    value is JSONObject -> value.toMapValue()
    value is JSONArray -> value.toListValue()
    else -> value
}
