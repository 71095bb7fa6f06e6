package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val SELECT_APPROVER_EVENT_KEY = "customer-approver"
private const val KEY_SET_CUSTOMER_AUTO_BACK_TO_COM = "accountBook/set/customer/autoBackToCom/status"
private const val KEY_SET_CUSTOMER_SAME_PHONE = "accountBook/set/customer/samephone/status"

private fun setApprover(
    scope: CoroutineScope,
    bookId: MutableLongState,
    isOperatingState: MutableState<Boolean>,
    logger: Logger,
    contacts: MutableState<List<CustomerPermissionContact>>,
    storage: StorageUtil,
    targetIdState: MutableLongState,
    targetId: Long,
    result: ApproverSelectionResult,
) {
    // A non-positive bookId in the state means it has not been set, so the book id from
    // bookService is used instead and written back on line 36.
    val effectiveBookId = bookId.longValue.takeIf { it > 0L } ?: bookService.bookId
    // Invalid ids or a request already in flight make the call a no-op, so a second selection is
    // dropped rather than queued.
    if (targetId <= 0L || result.userId <= 0L || effectiveBookId <= 0L || isOperatingState.value) return
    bookId.longValue = effectiveBookId
    // The flag is set before launching, so a call made before the coroutine starts is already
    // rejected.
    isOperatingState.value = true
    scope.launch {
        Uni.showLoading("正在修改...")
        try {
            // sendSync blocks, so it runs on the IO dispatcher instead of the caller's thread.
            val response = withContext(Dispatchers.IO) {
                Uni.sendSync(
                    IpcAction.UPDATE_CUSTOMER_APPROVER,
                    CustomerApproverRequest(
                        customerId = targetId,
                        approverId = result.userId,
                        approverName = result.name,
                        bookId = effectiveBookId,
                    ).toMap(),
                )
            }
            if (responseCode(response) == 200) {
                updateContact(contacts, targetId) { item -> item.copy(approverId = result.userId, approverName = result.name) }
                // The stored target id is cleared only on code 200; on a failure or exception it
                // stays stored.
                clearApproverTargetId(storage, targetIdState)
                Uni.showSuccessToast("已修改")
            } else {
                Uni.showFailToast(responseMsg(response, "修改失败"))
            }
        } catch (error: Throwable) {
            logger.error("[CustomerPermission] setApprover error", error.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
            isOperatingState.value = false
        }
    }
}

private fun handleApproverPayload(
    scope: CoroutineScope,
    storage: StorageUtil,
    targetIdState: MutableLongState,
    bookId: MutableLongState,
    isOperatingState: MutableState<Boolean>,
    logger: Logger,
    contacts: MutableState<List<CustomerPermissionContact>>,
    payload: Any,
) {
    val result = payload.toApproverSelectionResult()
    // Payloads without a positive userId are ignored before any delay or storage read.
    if (result.userId <= 0L) return
    scope.launch {
        delay(100L)
        val targetId = readApproverTargetId(storage, targetIdState)
        if (targetId > 0L) setApprover(scope, bookId, isOperatingState, logger, contacts, storage, targetIdState, targetId, result)
    }
}

@Composable
internal fun approverEffect(
    scope: CoroutineScope,
    storage: StorageUtil,
    targetIdState: MutableLongState,
    bookId: MutableLongState,
    isOperatingState: MutableState<Boolean>,
    logger: Logger,
    contacts: MutableState<List<CustomerPermissionContact>>,
) {
    // Keyed on Unit, the listener is registered once per composition and removed on dispose.
    DisposableEffect(Unit) {
        val listenerId = EventUtil.on(SELECT_APPROVER_EVENT_KEY) { payload ->
            handleApproverPayload(scope, storage, targetIdState, bookId, isOperatingState, logger, contacts, payload)
        }
        // A selection posted before the listener was registered is kept as a sticky event
        EventUtil.consumeSticky(SELECT_APPROVER_EVENT_KEY)?.let { payload ->
            handleApproverPayload(scope, storage, targetIdState, bookId, isOperatingState, logger, contacts, payload)
        }
        onDispose { EventUtil.off(listenerId) }
    }
}

private fun autoBackToComSwitch(
    autoBackEnabledState: MutableState<Boolean>,
    scope: CoroutineScope,
    isOperatingState: MutableState<Boolean>,
    bookId: MutableLongState,
    logger: Logger,
) {
    toggleGlobalStatus(scope, isOperatingState, bookId, logger, KEY_SET_CUSTOMER_AUTO_BACK_TO_COM, autoBackEnabledState.value) { autoBackEnabledState.value = it }
}

private fun samePhoneSwitch(
    samePhoneEnabledState: MutableState<Boolean>,
    scope: CoroutineScope,
    isOperatingState: MutableState<Boolean>,
    bookId: MutableLongState,
    logger: Logger,
) {
    toggleGlobalStatus(scope, isOperatingState, bookId, logger, KEY_SET_CUSTOMER_SAME_PHONE, samePhoneEnabledState.value) { samePhoneEnabledState.value = it }
}
