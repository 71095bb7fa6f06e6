package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail
import cn.valrorio.core.utils.Logger

/**
 * 在协程中对 nextPhone 执行重复手机号检查，requestVersion 标识本次请求。
 */
internal suspend fun checkDuplicatePhoneTask(
    isCreateDelegate: MutableState<Boolean>,
    lastCheckedDuplicatePhoneDelegate: MutableState<String>,
    customerDelegate: MutableState<Map<String, Any?>>,
    bookIdDelegate: MutableState<Long>,
    logger: Logger,
    duplicatePhoneCheckVersionDelegate: MutableIntState,
    formPhoneDelegate: MutableState<String>,
    bookRoleDelegate: MutableState<String>,
    bookGetCustomerEnabledDelegate: MutableState<Boolean>,
    childNavigationPendingDelegate: MutableState<Boolean>,
    skipReloadOnNextResumeDelegate: MutableState<Boolean>,
    pageStateKey: String,
    buyFormScrollState: ScrollState,
    formInterestedCarsDelegate: MutableState<List<Map<String, Any?>>>,
    delListDelegate: MutableState<List<Map<String, Any?>>>,
    failListDelegate: MutableState<List<Map<String, Any?>>>,
    currentTabDelegate: MutableIntState,
    buyFormExpandedDelegate: MutableState<Boolean>,
    formSellBillDelegate: MutableState<BillDetail>,
    latestOnNavigateDelegate: State<(String, Map<String, Any>) -> Unit>,
    customerDelEnabledDelegate: MutableState<Boolean>,
    nextPhone: String,
    requestVersion: Int,
) = cashbookCustomerCreateCreatePageCheckDuplicatePhone(
    isCreateDelegate = isCreateDelegate,
    lastCheckedDuplicatePhoneDelegate = lastCheckedDuplicatePhoneDelegate,
    customerDelegate = customerDelegate,
    bookIdDelegate = bookIdDelegate,
    logger = logger,
    duplicatePhoneCheckVersionDelegate = duplicatePhoneCheckVersionDelegate,
    formPhoneDelegate = formPhoneDelegate,
    bookRoleDelegate = bookRoleDelegate,
    bookGetCustomerEnabledDelegate = bookGetCustomerEnabledDelegate,
    childNavigationPendingDelegate = childNavigationPendingDelegate,
    skipReloadOnNextResumeDelegate = skipReloadOnNextResumeDelegate,
    pageStateKey = pageStateKey,
    buyFormScrollState = buyFormScrollState,
    formInterestedCarsDelegate = formInterestedCarsDelegate,
    delListDelegate = delListDelegate,
    failListDelegate = failListDelegate,
    currentTabDelegate = currentTabDelegate,
    buyFormExpandedDelegate = buyFormExpandedDelegate,
    formSellBillDelegate = formSellBillDelegate,
    latestOnNavigateDelegate = latestOnNavigateDelegate,
    customerDelEnabledDelegate = customerDelEnabledDelegate,
    nextPhone = nextPhone,
    requestVersion = requestVersion,
)
