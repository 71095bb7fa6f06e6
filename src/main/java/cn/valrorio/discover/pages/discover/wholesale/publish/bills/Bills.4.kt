package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("WholesalePublishBillsPage")

/**
 * Opens the wholesale info page for a new listing. Both "from" and "type" are set to the publish
 * value.
 */
private fun openPublish(
    onNavigate: (String, Map<String, Any>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    errorText: MutableState<String>,
    bill: Bill
) {
    navigateChild(
        onNavigate = onNavigate,
        returnStateKey = returnStateKey,
        listState = listState,
        stockParams = stockParams,
        stockCondition = stockCondition,
        billList = billList,
        errorText = errorText,
        path = "pages/discover/wholesale/wholesale_info/wholesale_info",
        params = mapOf(
            "bill" to toWholesaleInfoRouteMap(bill),
            "from" to "发布",
            "type" to "发布",
        ),
    )
}

private fun openWholesaleDetail(
    onNavigate: (String, Map<String, Any>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    errorText: MutableState<String>,
    wholesaleId: Long
) {
    // Non-positive ids are ignored so the details page never opens without a valid id.
    if (wholesaleId <= 0L) return
    navigateChild(
        onNavigate = onNavigate,
        returnStateKey = returnStateKey,
        listState = listState,
        stockParams = stockParams,
        stockCondition = stockCondition,
        billList = billList,
        errorText = errorText,
        path = "pages/discover/wholesale/details/details",
        params = mapOf("id" to wholesaleId),
    )
}

private fun handleCheckResult(
    onNavigate: (String, Map<String, Any>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    errorText: MutableState<String>,
    bill: Bill,
    result: CheckCarResult
) {
    // 600: car info incomplete; 800: car already being wholesaled (message holds the wholesale id)
    when (result.code) {
        600 -> {
            Uni.showModal(
                title = "请补全以下信息之后再批发",
                content = result.message,
                confirmText = "去填写",
                cancelText = "取消",
                confirm = { if (it.confirm) openEditCar(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, bill) },
            )
        }

        800 -> {
            Uni.showModal(
                content = "此车辆已在批发中",
                confirmText = "去查看",
                cancelText = "取消",
                confirm = {
                    if (it.confirm) openWholesaleDetail(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, result.message.toLongOrNull() ?: 0L)
                },
            )
        }

        else -> {
            // Here both buttons act. Confirm publishes, while the cancel button ("修改信息") opens car
            // editing instead of just closing the dialog.
            Uni.showModal(
                content = "确定批发此车吗？",
                confirmText = "立即批发",
                cancelText = "修改信息",
                confirm = { if (it.confirm) openPublish(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, bill) else openEditCar(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, bill) },
            )
        }
    }
}

/**
 * Runs the wholesale eligibility check for a bill, then routes to edit, details or publish based
 * on the result code.
 */
private fun clickBill(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    errorText: MutableState<String>,
    bill: Bill
) {
    // Check the user and bill ids locally first, so an invalid id shows a toast and never reaches
    // the network check.
    val userId = userService.getUser().userId
    if (userId <= 0L) {
        Uni.showFailToast("用户信息异常，请重新登录")
        return
    }

    if (bill.billId <= 0L) {
        Uni.showFailToast("车辆信息异常，请稍后重试")
        return
    }

    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            val checkResult = checkWholesaleCar(userId, bill.billId)
            // Hide the spinner before any modal is shown, so it never covers the dialog.
            Uni.hideLoading()
            handleCheckResult(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, bill, checkResult)
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[WholesalePublishBillsPage] check wholesale car error", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun onGetcarPersonFilterClick(
    scope: CoroutineScope,
    personEvent: String,
    targetBookId: Long,
    stockParams: MutableState<StockFilterParams>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    billList: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
) {
    scope.launch {
        Uni.showLoading()
        // Contacts are fetched on the IO dispatcher. The spinner is hidden before the callback is
        // registered and the picker opens.
        val contactList = withContext(Dispatchers.IO) { contacts() }
        Uni.hideLoading()
        // The callback unregisters its event before applying the selection, so each pick from the
        // contact page is applied at most once.
        registerChildCallback(personEvent) { selection ->
            EventUtil.off(personEvent)
            applyPersonSelection(
                stockParams = stockParams,
                targetBookId = targetBookId,
                scope = scope,
                loading = loading,
                errorText = errorText,
                searchText = searchText,
                billList = billList,
                stockCondition = stockCondition,
                selection = selection,
            )
        }
        // The current filter's persons are sent as curList so the picker opens with them already
        // selected.
        val getcarList = stockParams.value.getcarPersons
        navigateChild(
            onNavigate = onNavigate,
            returnStateKey = returnStateKey,
            listState = listState,
            stockParams = stockParams,
            stockCondition = stockCondition,
            billList = billList,
            errorText = errorText,
            path = "pages/book/common/muti_contact/muti_contact",
            params = mapOf(
                "title" to "选择收车人",
                "itemList" to contactList.map { mapOf("name" to it.name, "userId" to it.userId) },
                "curList" to getcarList.map { mapOf("name" to it.name, "userId" to it.userId) },
                "event" to personEvent,
                "callbackId" to personEvent,
                "bookId" to targetBookId,
            ),
        )
    }
}
