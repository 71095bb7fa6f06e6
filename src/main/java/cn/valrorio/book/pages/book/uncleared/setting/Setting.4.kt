package cn.valrorio.book.pages.book.uncleared.setting

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val unclearedSettingEventPrefix: String = "autobook_uncleared_setting_"

private const val unclearedSettingEventAccount: String =
    "${unclearedSettingEventPrefix}account"

private const val unclearedSettingEventPayer: String = "${unclearedSettingEventPrefix}payer"

/**
 * Holds saved form state per page cache key and is safe for concurrent access.
 */
private val unclearedSettingPageCaches =
    ConcurrentHashMap<String, UnclearedSettingPageCache>()

private const val paramErrorText: String = "账本参数异常"

private const val closeOffToastAll: String = "已全部结清"

private const val closeOffDefaultError: String = "操作失败，请稍后重试"

private const val closeOffNetworkError: String = "网络异常，请稍后再试"

private const val loadingText: String = "加载中..."

private val onAccount: (
    (String, Map<String, Any?>) -> Unit,
    MutableLongState,
    MutableState<String>,
    MutableLongState,
    MutableIntState,
    MutableState<List<SettingCustomItem>>,
) -> Unit = { onNavigate,
    bookId,
    account,
    accountId,
    type,
    customItems ->
    if (readBookId(bookId) <= 0L) {
        // A book id of zero or less is rejected before navigating.
        Uni.showFailToast(paramErrorText)
    } else {
        // callbackId and event share one name, so the selector's reply can be matched to this
        // page.
        onNavigate(
            "pages/book/common/paytype_selector/paytype_selector",
            mapOf(
                "type" to "payType",
                "callbackId" to unclearedSettingEventAccount,
                "event" to unclearedSettingEventAccount,
                "bookId" to readBookId(bookId),
                "curItem" to readAccount(account),
                "curItemId" to readAccountId(accountId),
                "status" to if (readType(type) == 0) "支出" else "收入",
                "list" to readCustomItems(customItems).map(::toRouteMap),
            ),
        )
    }
}

private val onPayer: (
    (String, Map<String, Any?>) -> Unit,
    MutableLongState,
    MutableIntState,
    MutableState<SettingContactChoice>,
) -> Unit = { onNavigate,
    bookId,
    type,
    payer ->
    if (readBookId(bookId) <= 0L) {
        Uni.showFailToast(paramErrorText)
    } else {
        onNavigate(
            "pages/book/common/selector/selector",
            mapOf(
                "title" to if (readType(type) == 0) "选择付款人" else "选择收款人",
                "event" to unclearedSettingEventPayer,
                "bookId" to readBookId(bookId),
                "item" to readPayer(payer).toPayload(),
            ),
        )
    }
}

private val onPayDate: (
    DatePickerController,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableLongState,
    MutableState<SettingContactChoice>,
    MutableState<Boolean>,
) -> Unit = { datePickerController,
    payDate,
    startDate,
    endDate,
    bookId,
    payer,
    submitting ->
    datePickerController.open.invoke(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            startValue = displayDate(payDate),
            rangeFormat = "yyyy-MM-dd",
            onSure = { result: PickerResult ->
                val label = normalizeDateLabel(result.label)
                if (label.isNotBlank()) {
                    // The stored pay date is the picked day followed by the current time of day. A
                    // blank label is ignored.
                    setPayDate(payDate, "$label ${currentTime()}")
                    // The form is saved after each pick so the chosen date survives leaving and
                    // reopening the page.
                    savePageCache(startDate, endDate, bookId, payer, payDate, submitting)
                }
            },
        ),
    )
}

private val submitCloseOff: (
    CoroutineScope,
    MutableState<Boolean>,
    MutableLongState,
    () -> Unit,
    Logger,
    MutableIntState,
    MutableState<String>,
    MutableState<String>,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableLongState,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
) -> Unit = { scope,
    submitting,
    bookId,
    onBack,
    logger,
    type,
    status,
    item,
    person,
    startDate,
    endDate,
    account,
    accountId,
    payer,
    payDate,
    callbackId,
    pageCacheKey ->
    if (isSubmitting(submitting)) {
        // Re-entry guard: while a close-off is in flight, further calls return without doing
        // anything.
        Unit
    } else {
        // Falls back to the runtime user id when the stored user has none
        val userId = getUserService().user.userId.takeIf { it > 0L } ?: getUserService().runtimeUserId
        // Both the book id and the resolved user id must be positive; otherwise the request is
        // never sent.
        if (readBookId(bookId) <= 0L || userId <= 0L) {
            Uni.showFailToast(paramErrorText)
        } else {
            scope.launch {
                // The flag is set inside the coroutine and cleared only in the finally block
                // below, so it covers the whole request, including the failure paths.
                setSubmitting(submitting, true)
                Uni.showLoading(loadingText)
                try {
                    val params =
                        mapOf(
                            "userId" to userId,
                            "bookId" to readBookId(bookId),
                            "type" to readType(type),
                            "status" to readStatus(status),
                            "item" to readItem(item),
                            "person" to readPerson(person).toPayload(),
                            "startDate" to readStartDate(startDate),
                            "endDate" to readEndDate(endDate),
                            "account" to readAccount(account),
                            "accountId" to readAccountId(accountId),
                            "payer" to readPayer(payer).toPayload(),
                            "payDate" to readPayDate(payDate),
                        )
                    // The request runs on the IO dispatcher so the caller's thread is not blocked
                    // while waiting.
                    val response =
                        withContext(Dispatchers.IO) {
                            closeOffResponse(params)
                        }
                    // Loading is hidden on each path before its toast. The finally block does not
                    // hide it.
                    Uni.hideLoading()
                    // Only code 200 counts as success. Any other code shows the server message, or
                    // the default error when there is none.
                    if (responseCode(response) == 200) {
                        Uni.showSuccessToast(closeOffToastAll)
                        if (readCallbackId(callbackId).isNotBlank()) {
                            // The refresh event goes only to a non-blank callbackId. It carries
                            // the type and a timestamp.
                            EventUtil.fireSticky(
                                readCallbackId(callbackId),
                                mapOf(
                                    "refresh" to true,
                                    "type" to readType(type),
                                    "timestamp" to System.currentTimeMillis(),
                                ),
                            )
                        }
                        if (readPageCacheKey(pageCacheKey).isNotBlank()) {
                            // The saved form is dropped after a successful close-off, so reopening
                            // the page starts fresh.
                            unclearedSettingPageCaches.remove(readPageCacheKey(pageCacheKey))
                        }
                        // Waits one second so the success toast is visible before leaving the
                        // page.
                        delay(1000L)
                        onBack()
                    } else {
                        Uni.showFailToast(responseMsg(response, closeOffDefaultError))
                    }
                } catch (throwable: Throwable) {
                    // An exception from building or sending the request lands here and always
                    // shows the network-error toast. Only the exception message is logged.
                    Uni.hideLoading()
                    logger.error("[UnclearedSetting] closeOff error", throwable.message.orEmpty())
                    Uni.showFailToast(closeOffNetworkError)
                } finally {
                    // Runs on success, on a non-200 code and on an exception, so the page never
                    // stays locked.
                    setSubmitting(submitting, false)
                }
            }
        }
    }
}

private val onSure: (
    MutableIntState,
    CoroutineScope,
    MutableState<Boolean>,
    MutableLongState,
    () -> Unit,
    Logger,
    MutableIntState,
    MutableState<String>,
    MutableState<String>,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableLongState,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
) -> Unit = { selectedCount,
    scope,
    submitting,
    bookId,
    onBack,
    logger,
    type,
    status,
    item,
    person,
    startDate,
    endDate,
    account,
    accountId,
    payer,
    payDate,
    callbackId,
    pageCacheKey ->
    if (readSelectedCount(selectedCount) <= 0) {
        // With nothing selected, a toast is shown and no confirmation dialog opens.
        Uni.showToast("暂无可结清账单")
    } else {
        Uni.showModal(
            content = "您已选择${readSelectedCount(selectedCount)}项待结清，确定全部结清吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { result ->
            onSureResult(
                scope,
                submitting,
                bookId,
                onBack,
                logger,
                type,
                status,
                item,
                person,
                startDate,
                endDate,
                account,
                accountId,
                payer,
                payDate,
                callbackId,
                pageCacheKey,
                result,
            )
        }
    }
}

private val onSureResult: (
    CoroutineScope,
    MutableState<Boolean>,
    MutableLongState,
    () -> Unit,
    Logger,
    MutableIntState,
    MutableState<String>,
    MutableState<String>,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableLongState,
    MutableState<SettingContactChoice>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    UniShowModalResult,
) -> Unit = { scope,
    submitting,
    bookId,
    onBack,
    logger,
    type,
    status,
    item,
    person,
    startDate,
    endDate,
    account,
    accountId,
    payer,
    payDate,
    callbackId,
    pageCacheKey,
    result ->
    if (result.confirm) {
        // Only an explicit confirm submits; cancelling or dismissing the dialog does nothing.
        submitCloseOff(
            scope,
            submitting,
            bookId,
            onBack,
            logger,
            type,
            status,
            item,
            person,
            startDate,
            endDate,
            account,
            accountId,
            payer,
            payDate,
            callbackId,
            pageCacheKey,
        )
    } else {
        Unit
    }
}
