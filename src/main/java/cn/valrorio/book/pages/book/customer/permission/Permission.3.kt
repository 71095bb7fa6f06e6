package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val AutoBackUrl = "accountBook/get/customer/autoBackToCom/status"

private const val SamePhoneStatusUrl = "accountBook/get/customer/samephone/status"

// Loads the auto-back and same-phone flags and the sorted member list of the current book into the given states.
private suspend fun loadData(
    logger: Logger,
    bookIdState: MutableLongState,
    autoBackCustomerState: MutableState<Boolean>,
    samePhoneApproveState: MutableState<Boolean>,
    contactsState: MutableState<List<CustomerPermissionContact>>,
) {
    val bookId = bookService.getBookId()
    val userId = userService.getUser().getUserId()
    // The book id is published before validation, so the state holds even a non-positive id.
    bookIdState.longValue = bookId
    // This returns before the loading indicator is shown, so no hide call is needed on this path.
    if (bookId <= 0L || userId <= 0L) {
        Uni.showFailToast("账本参数异常")
        return
    }
    Uni.showLoading("加载中...")
    try {
        val params = mapOf(
            "userId" to userId,
            "bookId" to bookId,
        )
        val autoBackResp = withContext(Dispatchers.IO) {
            httpManager.post(AutoBackUrl, params)
        }
        // A non-200 code leaves the flag at its previous value without a toast.
        if (autoBackResp.responseCode() == 200) {
            autoBackCustomerState.value = autoBackResp["data"].asBoolean()
        }
        // The requests run one after another, and a throw in any of them skips the ones after it.
        val samePhoneResp = withContext(Dispatchers.IO) {
            httpManager.post(SamePhoneStatusUrl, params)
        }
        if (samePhoneResp.responseCode() == 200) {
            samePhoneApproveState.value = samePhoneResp["data"].asBoolean()
        }
        val members = withContext(Dispatchers.IO) {
            bookContactService.getContactsV2(bookId)
        }
            .map { it.toCustomerPermissionContact() }
            .sortedBy { it.hmMemberOrderPriority() }
        // The list is replaced only if all three requests complete.
        contactsState.value = members
            .withApproverNames()
            .withCustomerPermissionPlaceholders()
    } catch (e: Throwable) {
        logger.error("[CustomerPermission] loadData error", e.message.orEmpty())
        Uni.showFailToast("加载失败")
    } finally {
        // This runs on success and on failure, so the indicator never stays up.
        Uni.hideLoading()
    }
}
