/*
 * Shows a page for editing a bill's note to shop members, then saves it with a POST and goes back.
 * ShopCarRemarksPage reads incoming params into a RemarksBill and keeps the edited text in Compose
 * state. Both the system back press and the nav bar back go through one confirm path. That path
 * can save, discard, or leave at once when nothing changed. The helpers at the end turn loosely
 * typed maps, JSONObjects or JSON strings into Longs, Ints and Strings with fallbacks.
 */
package cn.valrorio.shop.pages.shop.car.remarks

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Shared by the save button background and the text cursor.
 */
private val RemarksRed = Color(0xFFC40000)

@Composable
fun ShopCarRemarksPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Re-parsed only when a different params map is passed in, not on every recomposition.
    val pageParams = remember(params) { params.toRemarksPageParams() }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // These three states are keyed on the parsed bill, so a new bill resets the text and flags,
    // while isSaving and handlingBack survive.
    var bill by remember(pageParams.bill) { mutableStateOf(pageParams.bill) }
    var remarksText by remember(pageParams.bill) { mutableStateOf(pageParams.bill.agencyRemarks) }
    var isModify by remember(pageParams.bill) { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var handlingBack by remember { mutableStateOf(false) }

    // Clears Compose focus and also asks Uni to hide the soft keyboard, because either alone may
    // leave the keyboard up.
    fun hideInput() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    fun updateRemarks(value: String) {
        // Caps the text at 5000 characters, the same limit RemarksTextArea applies.
        remarksText = value.take(5000)
        isModify = true
    }

    fun discardAndBack() {
        isModify = false
        handlingBack = false
        onBack()
    }

    fun saveRemarks() {
        // Stops a second request while one is in flight, whether it comes from the button or the
        // back dialog.
        if (isSaving) return
        // Fall back to the current shop when the bill carries no store id
        val resolvedStoreId = bill.storeId.takeIf { it > 0L } ?: shopService.getStoreId()
        if (resolvedStoreId <= 0L || bill.sbId <= 0L) {
            Uni.showFailToast(title = "参数异常，请返回重试")
            return
        }
        hideInput()
        isSaving = true
        Uni.showLoading(title = "正在保存")
        scope.launch {
            runCatching {
                httpManager.post<Map<String, Any?>>(
                    url = "stores/modify/agencyRemarks?",
                    data = mapOf(
                        "userId" to userService.getRuntimeUserId(),
                        "storeId" to resolvedStoreId,
                        "sbId" to bill.sbId,
                        "remarks" to remarksText,
                    ),
                )
            }.onSuccess { payload ->
                if (payload.responseCode() == 200) {
                    // Keeps the local bill in step with what the server now holds.
                    bill = bill.copy(agencyRemarks = remarksText)
                    isModify = false
                    handlingBack = false
                    // Listeners get the new text under both the value and agencyRemarks keys.
                    EventUtil.fire(
                        key = "stores-details.updateRemarks",
                        data = mapOf("value" to remarksText, "agencyRemarks" to remarksText),
                    )
                    Uni.showSuccessToast(title = "修改成功")
                    // Leaves the page only on success; on a failed response or network error the
                    // user stays and can retry.
                    onBack()
                } else {
                    Uni.showFailToast(title = payload.responseMsg(defaultValue = "保存失败"))
                }
            }.onFailure {
                // runCatching would otherwise swallow coroutine cancellation. Rethrowing skips the
                // two cleanup lines below, and the onDispose block then hides the loading dialog.
                if (it is CancellationException) throw it
                Uni.showFailToast(title = "网络异常，请稍候再试")
            }
            // Runs after both success and failure, so the button becomes enabled again.
            Uni.hideLoading()
            isSaving = false
        }
    }

    // Called from both the system back press and the nav bar arrow, so the two behave the same.
    fun handleBackWithConfirm() {
        hideInput()
        // Blocks a second dialog while one is already showing.
        if (handlingBack) return
        // Compares with the text the page opened with, so typing and then restoring the original
        // text leaves without a prompt.
        if (remarksText == pageParams.bill.agencyRemarks) {
            onBack()
            return
        }
        handlingBack = true
        Uni.showModal(
            content = "需要保存此次修改吗？",
            showCancel = true,
            cancelText = "不保存",
            confirmText = "保存",
            success = { result: UniShowModalResult ->
                handlingBack = false
                if (result.confirm) {
                    // Confirm saves, and the page closes only if the save succeeds.
                    saveRemarks()
                } else if (result.cancel) {
                    // Cancel drops the edit and leaves; if the dialog ends with neither flag set,
                    // the page stays and handlingBack has already been reset.
                    discardAndBack()
                }
            },
        )
    }

    BackHandler {
        handleBackWithConfirm()
    }

    // Runs once on entry; a bill with no positive sbId shows a toast and closes the page right
    // away.
    LaunchedEffect(pageParams.valid) {
        if (!pageParams.valid) {
            Uni.showFailToast(title = "页面参数错误")
            onBack()
        }
    }

    // Makes sure no loading dialog or keyboard is left over after the page leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            Uni.hideLoading()
            Uni.hideKeyboard()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "给店铺内成员留言",
            onBackClick = { handleBackWithConfirm() },
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, end = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RemarksTextArea(
                value = remarksText,
                onValueChange = { value -> updateRemarks(value) },
                focusManager = focusManager,
                modifier = Modifier.padding(top = 10.dp),
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 75.dp)
                    .height(40.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(RemarksRed.copy(alpha = if (isSaving) 0.55f else 1f))
                    .clickable(enabled = !isSaving) { saveRemarks() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "保存",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun RemarksTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    focusManager: FocusManager,
    modifier: Modifier = Modifier,
) {
    val textColor = colorResource(R.color.color_111111)
    val hintColor = colorResource(R.color.color_A9A9A9)
    val textStyle = TextStyle(color = textColor, fontSize = 13.sp, lineHeight = 15.sp)
    BasicTextField(
        value = value,
        onValueChange = { next -> onValueChange(next.take(5000)) },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 150.dp, max = 450.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .padding(8.dp),
        textStyle = textStyle,
        cursorBrush = SolidColor(RemarksRed),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth()) {
                // The hint also shows for text made only of spaces or newlines, because isBlank
                // treats them as empty.
                if (value.isBlank()) {
                    Text(
                        text = "填写备注",
                        color = hintColor,
                        fontSize = 13.sp,
                    )
                }
                innerTextField()
            }
        },
    )
    // Clears focus when this field leaves the composition or the focus manager changes.
    DisposableEffect(focusManager) {
        onDispose { focusManager.clearFocus() }
    }
}

/**
 * valid depends only on sbId, because a missing storeId can be filled in when saving.
 */
private data class RemarksPageParams(
    val valid: Boolean,
    val bill: RemarksBill,
)

private data class RemarksBill(
    val sbId: Long = 0,
    val storeId: Long = 0,
    val agencyRemarks: String = "",
)

private fun Map<String, Any?>.toRemarksPageParams(): RemarksPageParams {
    /**
     * Looks under "data", then "bill", then uses the map itself. Each nested value may be a Map, a
     * JSONObject or a JSON string; for example {"data": "{\"sbId\":5}"} gives sbId 5.
     */
    val source = this["data"].asMap() ?: this["bill"].asMap() ?: this
    val bill = RemarksBill(
        sbId = source["sbId"].asLong(),
        storeId = source["storeId"].asLong(),
        agencyRemarks = source["agencyRemarks"].asString(),
    )
    return RemarksPageParams(valid = bill.sbId > 0L, bill = bill)
}

/**
 * Uses "code" first and falls back to "status"; {"status":"200"} gives 200, and a payload with
 * neither gives 0, which counts as failure.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Order is msg, then message, then the default; a blank message also falls back to the default.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }

private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Turns JSONObject.NULL into a real null, so later lookups treat it like a missing key.
 */
private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> opt(key).takeIf { it != JSONObject.NULL } }

/**
 * Numbers and booleans are turned into text; any other type, such as a nested map, gives the
 * default.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * The fraction is cut off, so "12.9" gives 12; true gives 1, and text that can't be parsed gives
 * the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Same rules as asLong but for Int, so a string like "200.0" still counts as 200.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}
