/*
 * Loads, edits and saves one of six custom share-introduce texts for a store, picking the text by
 * an index from the navigation params (default 4, clamped into 0..5). When params change, a
 * LaunchedEffect resets index and storeId and posts to the get endpoint. The matching field of the
 * response fills the text state and sets formReady, which lets the unsaved-changes check take its
 * baseline. Saving posts userId, storeId, index and text, then goes back one second after success.
 * The loading and saving flags block repeat calls, disable input and the save button, and hold
 * back navigation while a request runs.
 */
package cn.valrorio.shop.pages.shop.share.modify.introduce

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Upper bound on the text length, enforced both in IntroduceTextArea and in the page's change
 * handler.
 */
private const val MAX_TEXT_LENGTH = 1000

@Composable
fun ShopShareModifyIntroducePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) { 
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("ShareModifyIntroduce") }

    // A missing or unparsable param gives 4, and a value of 7 becomes 5 while -1 becomes 0, so the
    // index always names one of the six fields.
    var index by remember { mutableIntStateOf(asInt(params["index"], 4).coerceIn(0, 5)) }
    // 0 when the param is absent; resolveStoreId then falls back to the shop service's store id at
    // request time.
    var storeId by remember { mutableLongStateOf(asLong(params["storeId"])) }
    var text by remember { mutableStateOf("") }

    var loading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // Keyed on params, so a new params map starts it at false again; it stays false until the next
    // load finishes, whether or not that load succeeds.
    var formReady by remember(params) { mutableStateOf(false) }

    val white = colorResource(R.color.color_FFFFFF)
    val bg = colorResource(R.color.color_F0F0F0)
    val black = colorResource(R.color.color_111111)
    val gray = colorResource(R.color.color_333333)
    val grayText = colorResource(R.color.color_A9A9A9)
    val divider = colorResource(R.color.color_DCDCDC)
    val themeRed = colorResource(R.color.color_C40000)

    fun loadCustomIntroduce() {
        // Ignores calls while a load is already in flight.
        if (loading) return
        val appUserId = currentUserId()
        val appStoreId = resolveStoreId(storeId)
        // Both ids must be positive; otherwise nothing is requested and formReady stays false.
        if (appUserId <= 0L || appStoreId <= 0L) {
            Uni.showFailToast("页面参数错误")
            return
        }
        // Keeps the resolved id so the change snapshot and later saves use the same store.
        storeId = appStoreId
        loading = true
        Uni.showLoading("加载中...")
        scope.launch {
            try {
                @Suppress("UNCHECKED_CAST")
                val response = getHttpManager().post<Map<String, Any?>>(
                    "stores/get/customIntroduce",
                    mapOf(
                        "userId" to appUserId,
                        "storeId" to appStoreId,
                    )
                ) as Map<String, Any?>
                // Success needs code 200 (or status 200 when code is absent) and non-null data;
                // data that is not a map yields empty fields through toModel, so the text becomes
                // empty.
                if (responseCode(response) == 200 && response["data"] != null) {
                    val data = toModel(response["data"])
                    text = getText(data, index)
                } else {
                    Uni.showFailToast("加载失败")
                }
            } catch (error: Exception) {
                // Rethrows cancellation so that leaving the composition stops the coroutine
                // without a network-error toast.
                if (error is CancellationException) throw error
                logger.error("[ShareModifyIntroduce] load custom introduce failed", error.message.orEmpty())
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
                loading = false
                // Set even after a failure, so the unsaved-change baseline becomes whatever text
                // holds at that point.
                formReady = true
            }
        }
    }

    fun saveCustomIntroduce() {
        if (saving) return
        val appUserId = currentUserId()
        val appStoreId = resolveStoreId(storeId)
        if (appUserId <= 0L || appStoreId <= 0L) {
            Uni.showFailToast("页面参数错误")
            return
        }
        storeId = appStoreId
        saving = true
        // Clears focus before sending so the keyboard closes and the field stops editing.
        focusManager.clearFocus()
        Uni.showLoading("加载中...")
        scope.launch {
            try {
                @Suppress("UNCHECKED_CAST")
                val response = getHttpManager().post<Map<String, Any?>>(
                    "stores/set/customIntroduce",
                    mapOf(
                        "userId" to appUserId,
                        "storeId" to appStoreId,
                        "index" to index,
                        "text" to text
                    )
                ) as Map<String, Any?>
                if (responseCode(response) == 200) {
                    Uni.showSuccessToast("保存成功")
                    // Keeps the page up for a second so the success toast is seen; saving stays
                    // true through the delay, so the button stays disabled until after onBack.
                    delay(1000)
                    onBack()
                } else {
                    // Shows the server's msg or message, or the generic failure text when both are
                    // missing or blank.
                    Uni.showFailToast(responseMsg(response, "保存失败"))
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                logger.error("[ShareModifyIntroduce] save custom introduce failed", error.message.orEmpty())
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
                saving = false
            }
        }
    }

    // Back is always intercepted; it only leaves the page while nothing is loading or saving.
    BackHandler {
        if (!loading && !saving) onBack()
    }

    // Drops focus when the page leaves composition so the keyboard does not stay open.
    DisposableEffect(Unit) {
        onDispose { focusManager.clearFocus() }
    }

    // Reruns on every new params map, reading index and storeId again before loading.
    LaunchedEffect(params) {
        index = asInt(params["index"], 4).coerceIn(0, 5)
        storeId = asLong(params["storeId"])
        loadCustomIntroduce()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(white),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The baseline is taken from text only once formReady is true. Changing storeId or index
        // also counts toward the change check through the snapshot.
        val hasUnsavedChanges = rememberHasUnsavedChanges(
            snapshot = listOf(text, storeId, index),
            isReady = formReady
        )
        // The title follows index, and the back arrow is ignored while busy; the change flag and
        // the save function are handed to NavBar for its unsaved-changes handling.
        NavBar(
            title = getTitle(index),
            navBackgroundColor = white,
            titleColor = gray,
            backIconColor = gray,
            onBackClick = {
                if (!loading && !saving) onBack()
            },
            confirmUnsavedChanges = hasUnsavedChanges,
            onSaveUnsavedChanges = ::saveCustomIntroduce
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Disabled during load and save; the lambda cuts the text to MAX_TEXT_LENGTH again.
            IntroduceTextArea(
                value = text,
                enabled = !(loading || saving),
                areaBg = bg,
                textColor = black,
                placeholderColor = grayText,
                redColor = themeRed,
                onValueChange = { nextValue -> text = nextValue.take(MAX_TEXT_LENGTH) },
            )
            // Live character count against the limit, right-aligned under the field.
            Text(
                text = "${text.length}/1000",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = grayText,
                fontSize = getDisplayService().getFontSize(13f).sp,
                textAlign = TextAlign.End
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(white),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(thickness = 0.5.dp, color = divider)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(top = 6.dp, bottom = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Save button; its click is disabled while loading or saving, matching the text
                // field.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(themeRed)
                        .clickable(enabled = !(loading || saving)) { saveCustomIntroduce() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("保存", color = Color.White, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Maps the index to a heading in the same order as getText; any index outside 0..4 gets the last
 * heading.
 */
private fun getTitle(index: Int): String {
    return when (index) {
        0 -> "自定义标题1"
        1 -> "自定义标题2"
        2 -> "自定义文案1"
        3 -> "自定义文案2"
        4 -> "自定义首段"
        else -> "自定义尾段"
    }
}

/**
 * Picks the field being edited: 0 title1, 1 title2, 2 text1, 3 text2, 4 frontText, and any other
 * value endText.
 */
private fun getText(data: CustomIntroduceData, index: Int): String {
    return when (index) {
        0 -> data.title1
        1 -> data.title2
        2 -> data.text1
        3 -> data.text2
        4 -> data.frontText
        else -> data.endText
    }
}

/**
 * Missing keys become "" through asString; input that asMap cannot read returns the no-argument
 * CustomIntroduceData.
 */
private fun toModel(value: Any?): CustomIntroduceData {
    val map = asMap(value) ?: return CustomIntroduceData()
    return CustomIntroduceData(
        title1 = asString(map["title1"]),
        title2 = asString(map["title2"]),
        text1 = asString(map["text1"]),
        text2 = asString(map["text2"]),
        frontText = asString(map["frontText"]),
        endText = asString(map["endText"]),
    )
}

/**
 * Reads code first, then status, else 0; for example {"status":"200"} gives 200 through string
 * parsing, while a present code of 500 wins over status.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"], 0))

private fun responseMsg(map: Map<String, Any?>, fallback: String): String {
    // Falls back from msg to message to fallback; a blank msg such as " " is returned by asString
    // and then replaced by fallback, even if message is set.
    return asString(map["msg"], asString(map["message"], fallback)).ifBlank { fallback }
}

private fun currentUserId(): Long {
    // Prefers the logged-in user's id when positive, otherwise the runtime user id; callers reject
    // a result of 0 or less.
    return getUserService().getUser().userId.takeIf { it > 0L } ?: getUserService().getRuntimeUserId()
}

/**
 * A positive argument wins, then a positive id from the shop service; 0 signals that neither is
 * usable.
 */
private fun resolveStoreId(storeId: Long): Long {
    if (storeId > 0L) return storeId
    val shopStoreId = getShopService().getStoreId()
    if (shopStoreId != null && shopStoreId > 0L) return shopStoreId
    return 0L
}

@Composable
private fun IntroduceTextArea(
    value: String,
    enabled: Boolean,
    areaBg: Color,
    textColor: Color,
    placeholderColor: Color,
    redColor: Color,
    onValueChange: (String) -> Unit,
) {
    // Truncating here as well keeps the field within MAX_TEXT_LENGTH whatever the caller's
    // onValueChange does.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(MAX_TEXT_LENGTH)) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 250.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(areaBg)
            .padding(12.dp),
        enabled = enabled,
        textStyle = TextStyle(
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            lineHeight = getDisplayService().getFontSize(20f).sp
        ),
        cursorBrush = SolidColor(redColor),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 226.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The placeholder sits under the inner field while the value is blank, including
                // whitespace-only text.
                if (value.isBlank()) {
                    Text(
                        text = "自定义内容...",
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(15f).sp
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * Strings are tried as Int, then as Double and truncated, so " 3.7 " gives 3; true and false give
 * 1 and 0; JSON null and other types give the default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as asInt with Long results, so "12.9" gives 12.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers and booleans become their toString form, such as 12 giving "12"; JSON null, null and
 * other types give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * A Map is cast unchecked without copying; a JSONObject is copied key by key, with JSONObject.NULL
 * turned into Kotlin null; anything else gives null.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> buildMap {
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, value.opt(key).takeUnless { it == JSONObject.NULL })
            }
        }
        else -> null
    }
}
