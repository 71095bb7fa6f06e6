/*
 * Builds a Compose test page that runs each Uni prompt call (toasts, loading, modals, action
 * sheet, keyboard) from its own button and shows what happened. PromptDemoPage keeps nine
 * remembered MutableState strings: eight per-call status values and one shared log. It passes them
 * to the private test functions below. A click runs a test function, which calls Uni and then
 * writes status and log lines from try/catch/finally blocks or from the Uni result callback. Each
 * write triggers recomposition of the summary and log texts. Only showLoading uses the
 * composition's coroutine scope, to hide the indicator again after a delay.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PromptDemoPage(onBack: () -> Unit) {
    // Each status starts as a placeholder and is kept across recompositions by remember. These are
    // not saveable states, so they reset whenever the page leaves and re-enters composition.
    val uniToastState = remember { mutableStateOf("未测试") }
    val uniToastSuccessState = remember { mutableStateOf("未触发") }
    val uniToastFailState = remember { mutableStateOf("未触发") }
    val uniToastCompleteState = remember { mutableStateOf("未触发") }
    val uniLoadingState = remember { mutableStateOf("未测试") }
    val uniModalState = remember { mutableStateOf("未测试") }
    val uniCloseModalState = remember { mutableStateOf("未测试") }
    val uniActionSheetState = remember { mutableStateOf("未测试") }
    val uniPromptLog = remember { mutableStateOf("") }
    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val cardBorder = colorResource(R.color.color_DCDCDC)
    val contentTextColor = colorResource(R.color.color_606060)
    // This scope is bound to the page's composition, so its coroutines are cancelled when the page
    // leaves. An auto-hide still pending from testUniShowLoading is then dropped.
    val scope = rememberCoroutineScope()
    // The list is rebuilt on every recomposition. Each lambda captures the MutableState objects
    // rather than their current values, so every click writes to the live state.
    val promptButtons = listOf(
        PromptButtonItem(title = "showToast", color = Color(0xFF07C160), onClick = {
            testUniShowToastSuccess(
                uniToastSuccessState = uniToastSuccessState,
                uniToastFailState = uniToastFailState,
                uniToastCompleteState = uniToastCompleteState,
                uniToastState = uniToastState,
                uniPromptLog = uniPromptLog
            )
        }),
        PromptButtonItem(title = "showSuccessToast", color = Color(0xFF07C160), onClick = { testUniShowSuccessToast(uniPromptLog = uniPromptLog) }),
        PromptButtonItem(title = "showFailToast", color = Color(0xFF07C160), onClick = { testUniShowFailToast(uniPromptLog = uniPromptLog) }),
        PromptButtonItem(title = "hideToast", color = Color(0xFF07C160), onClick = { testUniHideToast(uniToastState = uniToastState, uniPromptLog = uniPromptLog) }),
        PromptButtonItem(title = "showLoading", color = Color(0xFF07C160), onClick = {
            testUniShowLoading(
                scope = scope,
                uniLoadingState = uniLoadingState,
                uniPromptLog = uniPromptLog
            )
        }),
        PromptButtonItem(title = "hideLoading", color = Color(0xFF07C160), onClick = { testUniHideLoading(uniLoadingState = uniLoadingState, uniPromptLog = uniPromptLog) }),
        PromptButtonItem(title = "showModal(可取消)", color = Color(0xFF07C160), onClick = { testUniShowModalCancelable(uniModalState = uniModalState, uniPromptLog = uniPromptLog) }),
        PromptButtonItem(title = "showModal(仅确认)", color = Color(0xFF07C160), onClick = { testUniShowModalConfirmOnly(uniModalState = uniModalState, uniPromptLog = uniPromptLog) }),
        PromptButtonItem(title = "showModal(输入)", color = Color(0xFF07C160), onClick = { testUniShowModalEditable(uniModalState = uniModalState, uniPromptLog = uniPromptLog) }),
        PromptButtonItem(title = "closeModal", color = Color(0xFF07C160), onClick = { testUniCloseModal(uniCloseModalState = uniCloseModalState, uniPromptLog = uniPromptLog) }),
        PromptButtonItem(title = "showActionSheet", color = Color(0xFF07C160), onClick = {
            testUniActionSheetSuccess(
                uniActionSheetState = uniActionSheetState,
                uniPromptLog = uniPromptLog
            )
        }),
        PromptButtonItem(title = "hideKeyboard", color = Color(0xFF07C160), onClick = { testUniHideKeyboard(uniPromptLog = uniPromptLog) })
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
    ) {
        // The nav bar sits outside the scrolling column below, so it stays fixed while the card
        // scrolls.
        NavBar(
            title = "uni.prompt 功能测试",
            onBackClick = onBack
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBg)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PromptDemoCard(backgroundColor = cardBg, borderColor = cardBorder) {
                promptButtons.forEachIndexed { index, item ->
                    val bottom = if (index == 2 || index == 7) 12.dp else 8.dp
                    PromptDemoButton(
                        title = item.title,
                        backgroundColor = item.color,
                        bottomMargin = bottom,
                        onClick = item.onClick
                    )
                }
                // Reading every status value here makes this Text recompose whenever any test
                // function writes one of them.
                Text(
                    text = "Toast: ${uniToastState.value}\n" +
                        "success: ${uniToastSuccessState.value}\n" +
                        "fail: ${uniToastFailState.value}\n" +
                        "complete: ${uniToastCompleteState.value}\n" +
                        "Loading: ${uniLoadingState.value}\n" +
                        "Modal: ${uniModalState.value}\n" +
                        "CloseModal: ${uniCloseModalState.value}\n" +
                        "ActionSheet: ${uniActionSheetState.value}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    color = contentTextColor,
                    fontSize = displayService.getFontSize(12f).sp
                )
                Text(
                    text = "日志: ${uniPromptLog.value}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    color = contentTextColor,
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
            // The blank space lets the bottom of the card scroll well clear of the screen edge.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

/**
 * Lines are joined with a newline after trimming the existing log. For example, "" plus "a" gives
 * "a", and "a" plus "b" gives "a\nb". A log that holds only whitespace counts as empty and is
 * replaced outright. Nothing ever removes entries, so the log only grows.
 */
private fun appendUniLog(uniPromptLog: MutableState<String>, message: String) {
    uniPromptLog.value = if (uniPromptLog.value.trim().isNotEmpty()) {
        "${uniPromptLog.value.trim()}\n$message"
    } else {
        message
    }
}

/**
 * The three callback-style states are reset before each run so values from an earlier click don't
 * linger. The finally block always runs last, so uniToastState ends as "success | complete" on
 * success or "<error> | complete" on failure. The log always gets the "complete" entry after the
 * success or fail entry.
 */
private fun testUniShowToastSuccess(
    uniToastSuccessState: MutableState<String>,
    uniToastFailState: MutableState<String>,
    uniToastCompleteState: MutableState<String>,
    uniToastState: MutableState<String>,
    uniPromptLog: MutableState<String>
) {
    uniToastSuccessState.value = "处理中"
    uniToastFailState.value = "未触发"
    uniToastCompleteState.value = "未触发"
    try {
        Uni.showToast("uni.showToast 成功")
        uniToastSuccessState.value = "success"
        uniToastState.value = "success"
        appendUniLog(uniPromptLog, "showToast success")
    } catch (e: Exception) {
        // A thrown exception with a null message still gets a readable fail text, so the state is
        // never set to null.
        val errMsg = e.message ?: "showToast:fail internal error"
        uniToastFailState.value = errMsg
        uniToastState.value = errMsg
        appendUniLog(uniPromptLog, "showToast fail: $errMsg")
    } finally {
        uniToastCompleteState.value = "complete"
        uniToastState.value = "${uniToastState.value} | complete"
        appendUniLog(uniPromptLog, "showToast complete")
    }
}

/**
 * Follows the same success/fail/complete log sequence as testUniShowToastSuccess, but updates no
 * status field, so its result shows only in the log.
 */
private fun testUniShowSuccessToast(uniPromptLog: MutableState<String>) {
    try {
        Uni.showSuccessToast("uni.showSuccessToast 成功")
        appendUniLog(uniPromptLog, "showSuccessToast success")
    } catch (e: Exception) {
        val errMsg = e.message ?: "showSuccessToast:fail internal error"
        appendUniLog(uniPromptLog, "showSuccessToast fail: $errMsg")
    } finally {
        appendUniLog(uniPromptLog, "showSuccessToast complete")
    }
}

/**
 * Mirrors testUniShowSuccessToast. "success" here means only that the call returned without
 * throwing.
 */
private fun testUniShowFailToast(uniPromptLog: MutableState<String>) {
    try {
        Uni.showFailToast("uni.showFailToast 失败")
        appendUniLog(uniPromptLog, "showFailToast success")
    } catch (e: Exception) {
        val errMsg = e.message ?: "showFailToast:fail internal error"
        appendUniLog(uniPromptLog, "showFailToast fail: $errMsg")
    } finally {
        appendUniLog(uniPromptLog, "showFailToast complete")
    }
}

/**
 * The finally block runs as soon as launch returns, before the coroutine does. The state therefore
 * moves from "success" to "success | complete" at once, and 3000 ms later it is overwritten with
 * "auto hideLoading done". Exceptions thrown inside the launched coroutine are outside this try.
 * Each click launches its own coroutine, so repeated clicks schedule repeated hides.
 */
private fun testUniShowLoading(
    scope: CoroutineScope,
    uniLoadingState: MutableState<String>,
    uniPromptLog: MutableState<String>
) {
    try {
        Uni.showLoading("uni.showLoading 中...")
        uniLoadingState.value = "success"
        appendUniLog(uniPromptLog, "showLoading success")
        // Hide the loading indicator automatically after three seconds
        scope.launch {
            // The pending coroutine still calls hideLoading and overwrites the state even if the
            // hideLoading button was pressed earlier.
            delay(3000)
            Uni.hideLoading()
            uniLoadingState.value = "auto hideLoading done"
            appendUniLog(uniPromptLog, "hideLoading auto done")
        }
    } catch (e: Exception) {
        val errMsg = e.message ?: "showLoading:fail internal error"
        uniLoadingState.value = errMsg
        appendUniLog(uniPromptLog, "showLoading fail: $errMsg")
    } finally {
        uniLoadingState.value = "${uniLoadingState.value} | complete"
        appendUniLog(uniPromptLog, "showLoading complete")
    }
}

/**
 * Has no try/catch, so an exception from Uni.hideLoading reaches the click handler, and the state
 * and log are not updated.
 */
private fun testUniHideLoading(
    uniLoadingState: MutableState<String>,
    uniPromptLog: MutableState<String>
) {
    Uni.hideLoading()
    uniLoadingState.value = "hideLoading done"
    appendUniLog(uniPromptLog, "hideLoading done")
}

private fun testUniHideToast(
    uniToastState: MutableState<String>,
    uniPromptLog: MutableState<String>
) {
    // Overwrites the whole toast summary, including any " | complete" suffix left by
    // testUniShowToastSuccess.
    Uni.hideToast()
    uniToastState.value = "hideToast done"
    appendUniLog(uniPromptLog, "hideToast done")
}

private fun testUniHideKeyboard(uniPromptLog: MutableState<String>) {
    // Both log entries are appended unconditionally once the call returns. Success is inferred
    // from the absence of an exception.
    Uni.hideKeyboard()
    appendUniLog(uniPromptLog, "hideKeyboard success")
    appendUniLog(uniPromptLog, "hideKeyboard complete")
}

/**
 * The catch covers only exceptions thrown while Uni.showModal itself runs. If the callback runs
 * after showModal returns, errors inside it escape this try. The catch writes its own "complete"
 * entry because there is no finally block.
 */
private fun testUniShowModalCancelable(
    uniModalState: MutableState<String>,
    uniPromptLog: MutableState<String>
) {
    try {
        Uni.showModal(
            title = "uni.showModal 测试",
            content = "请选择确定或取消",
            confirmText = "确定",
            cancelText = "取消",
            showCancel = true
        ) { result ->
            when {
                result.confirm -> {
                    uniModalState.value = "confirm"
                    appendUniLog(uniPromptLog, "showModal success: confirm")
                }
                // If a result has neither confirm nor cancel set, neither branch runs. The earlier
                // modal state is kept and still gets " | complete" appended below.
                result.cancel -> {
                    uniModalState.value = "cancel"
                    appendUniLog(uniPromptLog, "showModal success: cancel")
                }
            }
            // These three lines run once per callback invocation, whichever branch was taken.
            uniModalState.value = "${uniModalState.value} | complete"
            appendUniLog(uniPromptLog, "showModal complete")
            appendUniLog(uniPromptLog, "showModal Promise resolved")
        }
    } catch (e: Exception) {
        val errMsg = e.message ?: "showModal:fail internal error"
        uniModalState.value = errMsg
        appendUniLog(uniPromptLog, "showModal fail: $errMsg")
        appendUniLog(uniPromptLog, "showModal complete")
    }
}

private fun testUniShowModalConfirmOnly(
    uniModalState: MutableState<String>,
    uniPromptLog: MutableState<String>
) {
    // Has no try/catch. Any result without confirm is reported as "cancel", even though no cancel
    // button is requested.
    Uni.showModal(
        title = "uni.showModal 无取消",
        content = "此弹窗只有确认按钮",
        confirmText = "我知道了",
        showCancel = false
    ) { result ->
        uniModalState.value = if (result.confirm) "confirm(no-cancel)" else "cancel"
        appendUniLog(uniPromptLog, "showModal no-cancel result: ${uniModalState.value}")
    }
}

private fun testUniShowModalEditable(
    uniModalState: MutableState<String>,
    uniPromptLog: MutableState<String>
) {
    // With editable set, the result's content field is echoed into both the state and the log for
    // either button, so confirm and cancel can be compared.
    Uni.showModal(
        title = "uni.showModal 输入测试",
        content = "请输入测试内容",
        confirmText = "确定",
        cancelText = "取消",
        showCancel = true,
        editable = true
    ) { result ->
        if (result.confirm) {
            uniModalState.value = "confirm(input): ${result.content}"
            appendUniLog(uniPromptLog, "showModal editable confirm: ${result.content}")
        } else {
            uniModalState.value = "cancel(input): ${result.content}"
            appendUniLog(uniPromptLog, "showModal editable cancel: ${result.content}")
        }
    }
}

private fun testUniCloseModal(
    uniCloseModalState: MutableState<String>,
    uniPromptLog: MutableState<String>
) {
    try {
        // Runs even when no modal is open. The outcome depends only on whether closeModal throws.
        Uni.closeModal()
        uniCloseModalState.value = "success"
        appendUniLog(uniPromptLog, "closeModal success")
    } catch (e: Exception) {
        // The error text is stored in the state first and then read back for the log, so the two
        // always match.
        uniCloseModalState.value = e.message ?: "closeModal:fail internal error"
        appendUniLog(uniPromptLog, "closeModal fail: ${uniCloseModalState.value}")
    } finally {
        // The suffix is appended to whichever value the try or catch left. For example, "success"
        // becomes "success | complete".
        uniCloseModalState.value = "${uniCloseModalState.value} | complete"
        appendUniLog(uniPromptLog, "closeModal complete")
    }
}

private fun testUniActionSheetSuccess(
    uniActionSheetState: MutableState<String>,
    uniPromptLog: MutableState<String>
) {
    try {
        // The itemList order defines tapIndex: 0 is the first entry, 1 the second, 2 the third.
        Uni.showActionSheet(
            itemList = listOf("拍照", "从相册选择", "保存到草稿")
        ) { result ->
            uniActionSheetState.value = "success tapIndex=${result.tapIndex}"
            appendUniLog(uniPromptLog, "showActionSheet success tapIndex=${result.tapIndex}")
            uniActionSheetState.value = "${uniActionSheetState.value} | complete"
            appendUniLog(uniPromptLog, "showActionSheet complete")
            // A negative tapIndex still produces the success and complete entries, but this extra
            // "resolved" line is skipped. For example, tapIndex=1 logs all three lines and leaves
            // the state "success tapIndex=1 | complete".
            if (result.tapIndex >= 0) {
                appendUniLog(uniPromptLog, "showActionSheet Promise resolved tapIndex=${result.tapIndex}")
            }
        }
    } catch (e: Exception) {
        val errMsg = e.message ?: "showActionSheet:fail internal error"
        uniActionSheetState.value = errMsg
        appendUniLog(uniPromptLog, "showActionSheet fail: $errMsg")
        appendUniLog(uniPromptLog, "showActionSheet complete")
    }
}

@Composable
private fun PromptDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit
) {
    // Modifier order matters here. The outer padding keeps the shadow inside the screen margin.
    // Shadow, background and border share one 12.dp shape so their outlines match. The final 15.dp
    // padding insets the content inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(width = 1.dp, color = borderColor, shape = RoundedCornerShape(12.dp))
            .padding(15.dp)
    ) {
        // The content lambda runs in a Column, so the buttons and texts stack vertically in call
        // order.
        content()
    }
}

@Composable
private fun PromptDemoButton(
    title: String,
    backgroundColor: Color,
    bottomMargin: Dp,
    onClick: () -> Unit
) {
    // The bottom padding is applied to the Button's modifier, so it acts as spacing outside the
    // button rather than inside it.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = bottomMargin),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = backgroundColor)
    ) {
        // The full-size Box centers the title both ways inside the button's content area.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The font size goes through displayService.getFontSize instead of using a fixed
            // 15.sp, matching the summary texts' sizing path.
            Text(text = title, color = Color.White, fontSize = displayService.getFontSize(15f).sp)
        }
    }
}
