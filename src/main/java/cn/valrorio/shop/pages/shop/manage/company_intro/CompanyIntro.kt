/*
 * Shows a screen for editing one shop's company introduction and posting it to the server. A
 * launched effect loads the shop, either by the storeId param or the current shop, and seeds the
 * editable text cut to 1000 characters. The text area writes back into that state, and the nav bar
 * button, the bottom button and the unsaved-changes prompt all call saveCompanyIntro. That save
 * posts the text and, on success, patches the local shop cache, fires refresh events and navigates
 * back after a pause. Private converters coerce loosely typed response and param values to Int,
 * Long and String.
 */
package cn.valrorio.shop.pages.shop.manage.company_intro

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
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
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The limit is applied on load, on every edit and again before caching, and the counter shows
 * length against it; pasting 1200 characters keeps only the first 1000.
 */
private const val COMPANY_INTRO_MAX_LENGTH = 1000
/**
 * Used for the cursor and for the enabled bottom button.
 */
private val CompanyIntroRed = Color(0xFFC40000)

@Composable
fun ShopManageCompanyIntroPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ShopManageCompanyIntroPage") }
    // Scope is tied to this composition; the save request is launched in it.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()

    var shop by remember { mutableStateOf<Shop?>(null) }
    var companyIntro by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Keyed on params, so a params change resets it to false until the effect below finishes
    // reloading.
    var initialized by remember(params) { mutableStateOf(false) }

    LaunchedEffect(params) {
        // storeId goes through toLong, so "12" loads shop 12, while a missing, null, non-numeric
        // or non-positive value (for example "abc", which gives 0) falls back to the current shop.
        shop = if (toLong(params["storeId"]) > 0) {
            shopService.getShop(toLong(params["storeId"]))
        } else {
            shopService.getCurrentShop()
        }
        // A null shop or null intro gives an empty string; stored text longer than the limit is
        // cut so the counter never exceeds it.
        companyIntro = (shop?.companyIntro ?: "").take(COMPANY_INTRO_MAX_LENGTH)
        initialized = true
    }

    // Drops focus when the page leaves composition so no field keeps the keyboard.
    DisposableEffect(Unit) {
        onDispose {
            focusManager.clearFocus()
        }
    }

    // Shared by the nav bar button, the bottom button and the unsaved-changes save.
    fun saveCompanyIntro() {
        // The saving flag blocks repeat taps; it is set before the launch and cleared only after
        // the request has finished either way.
        if (saving) return
        // Snapshot of the state so the checks and the coroutine work on one shop value.
        val currentShop = shop
        val userId = userService.getRuntimeUserId()
        // Without a shop, positive storeId and positive user id, nothing is sent.
        if (currentShop == null || currentShop.storeId <= 0 || userId <= 0) {
            Uni.showFailToast("店铺信息异常，请返回重试")
            return
        }
        focusManager.clearFocus()
        Uni.hideKeyboard()
        saving = true
        Uni.showLoading("正在保存")
        scope.launch {
            runCatching {
                // The body is read as a loose map because the status may arrive as code or status
                // and as number or string.
                httpManager.post<Map<String, Any?>>(
                    "stores/modify/companyIntro?",
                    mapOf(
                        "userId" to userId,
                        "storeId" to currentShop.storeId,
                        "companyIntro" to companyIntro
                    )
                )
            }.onSuccess { result ->
                if (result.responseCode() == 200) {
                    // The text field is disabled while saving, so this is the text that was
                    // posted, cut to the limit again before caching.
                    val normalizedIntro = companyIntro.take(COMPANY_INTRO_MAX_LENGTH)
                    shop = currentShop.copy(companyIntro = normalizedIntro)
                    // Keeps the cached shop in line with the server so other screens reading it
                    // see the new intro.
                    shopService.updateShopLocalCache(
                        currentShop.storeId.toLong(),
                        ShopLocalPatch(companyIntro = normalizedIntro),
                        false
                    )
                    // Notifies listeners with the source and storeId of the change.
                    EventUtil.fire(
                        "shop_setting_refresh",
                        mapOf(
                            "source" to "company_intro",
                            "storeId" to currentShop.storeId
                        )
                    )
                    // The current-time token makes each payload differ from the previous save's.
                    EventUtil.fireSticky(
                        "shop.reload",
                        mapOf(
                            "source" to "company_intro",
                            "storeId" to currentShop.storeId,
                            "token" to System.currentTimeMillis()
                        )
                    )
                    Uni.showSuccessToast("保存成功")
                    // saving stays true during this pause, so both buttons stay disabled until
                    // onBack runs.
                    delay(800)
                    onBack()
                } else {
                    // Shows the server msg, or the default text when msg is missing or blank.
                    Uni.showFailToast(result.responseMsg("保存失败"))
                }
            }.onFailure { error ->
                logger.error("[MinishopCompanyIntro] save error", error.message ?: "")
                Uni.showFailToast("网络异常，请稍候再试")
            }
            // Runs after both branches, so loading is hidden and saving is cleared whether the
            // save succeeded or failed.
            Uni.hideLoading()
            saving = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Recomputed from the text, the initialized flag and params.
        val hasChanges = rememberHasUnsavedChanges(companyIntro, initialized, params)

        // On back with unsaved changes, the nav bar can call the same save routine as the buttons.
        NavBar(
            title = "公司简介",
            rightButton = {
                SaveTextButton(
                    enabled = !saving,
                    onClick = ::saveCompanyIntro
                )
            },
            confirmUnsavedChanges = hasChanges,
            onBackClick = onBack,
            onSaveUnsavedChanges = ::saveCompanyIntro
        )

        // weight(1f) fills the height left under the nav bar; the save bar below is drawn over the
        // bottom of this box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    // Bottom padding leaves room for the fixed save bar
                    .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Every edit is cut to the limit, so typing past 1000 characters leaves the text
                // unchanged.
                CompanyIntroTextArea(
                    value = companyIntro,
                    enabled = !saving,
                    focusManager = focusManager,
                    onValueChange = { next ->
                        companyIntro = next.take(COMPANY_INTRO_MAX_LENGTH)
                    }
                )
                // Counts String.length, the same unit that take uses.
                Text(
                    text = "${companyIntro.length}/${COMPANY_INTRO_MAX_LENGTH}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 5.dp, bottom = 5.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.End
                )
                Spacer(modifier = Modifier.height(10.dp))
            }

            // Aligned to the bottom and padded for the navigation bar so the button clears the
            // system bar.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF))
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(colorResource(R.color.color_DCDCDC))
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    SaveBottomButton(
                        enabled = !saving,
                        onClick = ::saveCompanyIntro
                    )
                }
            }
        }
    }
}

@Composable
private fun SaveTextButton(
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The outer end padding is a margin outside the click area, while the inner padding after
    // clickable enlarges the tappable, clipped region.
    Text(
        text = "保存",
        modifier = Modifier
            .padding(end = 15.dp)
            .clip(RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        color = colorResource(if (enabled) R.color.color_000000 else R.color.color_A9A9A9),
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun CompanyIntroTextArea(
    value: String,
    enabled: Boolean,
    focusManager: FocusManager,
    onValueChange: (String) -> Unit
) {
    val textColor = colorResource(R.color.color_111111)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    val borderColor = colorResource(R.color.color_DCDCDC)
    // Fixed 250.dp height; the grey background and padding are drawn around the decoration box.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(250.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .padding(8.dp),
        enabled = enabled,
        textStyle = TextStyle(
            color = textColor,
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(15f).sp
        ),
        cursorBrush = SolidColor(CompanyIntroRed),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The placeholder also shows for whitespace-only text, and the inner field is
                // drawn over it.
                if (value.isBlank()) {
                    Text(
                        text = "公司简介...",
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(13f).sp,
                        lineHeight = displayService.getFontSize(15f).sp
                    )
                }
                innerTextField()
            }
        }
    )

    // Also clears focus when only the text area leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            focusManager.clearFocus()
        }
    }
}

@Composable
private fun SaveBottomButton(
    enabled: Boolean,
    onClick: () -> Unit
) {
    // With height 42.dp, a 21.dp corner radius gives fully rounded ends.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(if (enabled) CompanyIntroRed else colorResource(R.color.color_A9A9A9))
            .clickable(enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "保存",
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * code wins and status is its fallback: {"status":"200"} gives 200, and {"code":500,"status":200}
 * gives 500.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return toInt(this["code"], toInt(this["status"]))
}

private fun Map<String, Any?>.responseMsg(defaultMessage: String): String {
    // A non-string, non-numeric msg such as a nested object also falls back to the default.
    return toString(this["msg"], defaultMessage).ifBlank { defaultMessage }
}

/**
 * Numbers other than Int are truncated (3.9 gives 3), strings are trimmed (" 42 " gives 42), true
 * and false give 1 and 0, and JSONObject.NULL or unparsable input gives the default.
 */
private fun toInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Int -> value
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as toInt but for Long; the storeId lookup relies on its default of 0 to pick the
 * current shop.
 */
private fun toLong(value: Any?, defaultValue: Long = 0): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Long -> value
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Strings pass through unchanged, numbers and booleans are stringified, and anything else,
 * including JSON null, gives the default.
 */
private fun toString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}
