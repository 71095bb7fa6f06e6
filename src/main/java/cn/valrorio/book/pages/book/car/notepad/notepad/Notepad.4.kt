package cn.valrorio.book.pages.book.car.notepad.notepad

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("BookCarNotepad")

private fun requestDelete(
    params: NotepadPageParams,
    scope: CoroutineScope,
    onBack: () -> Unit,
    billState: MutableState<NotepadData>,
    emittedState: MutableState<Boolean>
) {
    val userId = currentUserId()
    // All three ids must be positive, otherwise no request is sent.
    if (userId <= 0 || params.billId <= 0 || params.bookId <= 0) {
        Uni.showFailToast("参数异常")
        return
    }
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val response = withContext(Dispatchers.IO) {
                requestDeleteResponse(userId, params)
            }
            Uni.hideLoading()
            val code = response.responseCode()
            if (code == 200) {
                // State is reset before emitResult, so the emitted result and the page state hold
                // the same reset bill.
                val resetBill = createDeleteResetNotepad()
                setBill(billState, resetBill)
                emitResult(params, billState, emittedState, "delete", true, resetBill)
                Uni.showSuccessToast("删除成功")
                // The one-second delay keeps the success toast visible before the page closes.
                delay(1000)
                onBack()
            } else {
                val msg = response["msg"].asString("删除失败")
                Uni.showFailToast(msg)
            }
        } catch (e: Exception) {
            // The loading indicator is hidden here too, because a thrown request skips the
            // hideLoading call on the success path.
            Uni.hideLoading()
            logger.error("[Notepad] delete failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun onDeleteClick(
    params: NotepadPageParams,
    authState: MutableState<Boolean>,
    scope: CoroutineScope,
    billState: MutableState<NotepadData>,
    emittedState: MutableState<Boolean>,
    onBack: () -> Unit
) {
    Uni.hideKeyboard()
    if (!checkOverviewAuth(params, authState)) return

    Uni.showModal(
        content = "确定删除吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "删除",
        callback = { result ->
            if (!result.confirm) return@showModal
            if (params.billId <= 0L) {
                // A billId of zero or less means the bill was never stored on the server, so
                // deletion only resets local state and reports the result without a request.
                val resetBill = createDeleteResetNotepad()
                setBill(billState, resetBill)
                emitResult(params, billState, emittedState, "delete", true, resetBill)
                scope.launch {
                    delay(1000)
                    onBack()
                }
                return@showModal
            }

            requestDelete(
                params = params,
                scope = scope,
                onBack = onBack,
                billState = billState,
                emittedState = emittedState
            )
        }
    )
}

private fun requestSave(
    params: NotepadPageParams,
    scope: CoroutineScope,
    billState: MutableState<NotepadData>,
    pageTypeState: MutableState<String>,
    onBack: () -> Unit,
    emittedState: MutableState<Boolean>
) {
    val userId = currentUserId()
    if (userId <= 0 || params.bookId <= 0) {
        Uni.showFailToast("参数异常")
        return
    }
    // The refreshed person is written to state before the request, so the state keeps it even if
    // saving fails.
    val refreshedBill = getBill(billState).refreshPersonForSave(userId)
    setBill(billState, refreshedBill)
    // Page type "新建" selects the create endpoint; any other type selects modify.
    val url = if (getPageType(pageTypeState) == "新建") "bill/create/notepad" else "bill/modify/notepad"
    scope.launch {
        try {
            Uni.showLoading("正在保存")
            val response = withContext(Dispatchers.IO) {
                requestSaveResponse(url, userId, params, refreshedBill)
            }
            Uni.hideLoading()
            val code = response.responseCode()
            if (code == 200) {
                // Switching to "查看" makes any later save use the modify endpoint instead of
                // create.
                setPageType(pageTypeState, "查看")
                emitResult(params, billState, emittedState, "save", false, refreshedBill)
                Uni.showSuccessToast("保存成功")
                delay(1000)
                onBack()
            } else {
                val msg = response["msg"].asString("保存失败")
                Uni.showFailToast(msg)
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[Notepad] save failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun onSaveClick(
    params: NotepadPageParams,
    scope: CoroutineScope,
    authState: MutableState<Boolean>,
    billState: MutableState<NotepadData>,
    emittedState: MutableState<Boolean>,
    onBack: () -> Unit,
    pageTypeState: MutableState<String>
) {
    Uni.hideKeyboard()
    if (!checkOverviewAuth(params, authState)) return
    // An unstored bill is returned to the caller through emitResult without a request, skipping
    // the modify-permission and empty-content checks below.
    if (params.billId <= 0L) {
        val bill = getBill(billState).ensurePerson()
        setBill(billState, bill)
        emitResult(params, billState, emittedState, "save", false, bill)
        scope.launch {
            delay(1000)
            onBack()
        }
        return
    }
    if (!checkModifyInfoAuth(params)) return
    // Empty or whitespace-only content is rejected only when creating; an edit may clear the
    // content.
    if (getPageType(pageTypeState) == "新建" && getBill(billState).content.trim().isBlank()) {
        Uni.showToast("请输入内容")
        return
    }

    requestSave(
        params = params,
        scope = scope,
        billState = billState,
        pageTypeState = pageTypeState,
        onBack = onBack,
        emittedState = emittedState
    )
}

private fun openRecordsPage(
    params: NotepadPageParams,
    navigate: (String, Map<String, Any>) -> Unit
) {
    // Records exist only for a bill stored on the server, that is one with a positive id.
    if (params.billId <= 0L) return
    navigate(
        "pages/book/car/notepad/records/records",
        mapOf(
            "billId" to params.billId,
            "bookId" to params.bookId
        )
    )
}

@Composable
private fun recordsButton(
    params: NotepadPageParams,
    navigate: (String, Map<String, Any>) -> Unit,
    color: Color
) {
    if (params.billId <= 0L) return
    Text(
        text = "记录",
        modifier = Modifier
            .padding(end = 15.dp)
            .clickable {
                openRecordsPage(params, navigate)
            },
        color = color,
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

// Content is limited to 500 characters.
private fun contentChanged(
    billState: MutableState<NotepadData>,
    next: String
) {
    val current = getBill(billState)
    // Longer input is cut rather than rejected; pasting 600 characters keeps the first 500.
    setBill(billState, current.copy(content = next.take(500)))
}
