package cn.valrorio.book.pages.book.fapiao.details

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoBillInfo
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val detailsLogger = Logger("FapiaoDetails")

private fun setOverviewAuth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private suspend fun loadPage(
    params: Map<String, Any?>,
    fapiaoList: MutableState<List<DetailsFapiaoItem>>,
    bill: MutableState<FapiaoBillInfo>,
    selectedIndex: MutableIntState,
    navTitle: MutableState<String>,
    bookInfo: MutableState<DetailsBookInfo>,
    overviewAuth: MutableState<Boolean>
) {
    val initial = params.toFapiaoDetailsInitialState()
    val selectedFapiao = initial.fapiao
    val primaryBook = DetailsBookInfo(bookId = initial.bookId)
    // Resets every field first so data from a previously shown invoice is not visible while
    // loading.
    setFapiaoList(fapiaoList, emptyList())
    setBill(bill, FapiaoBillInfo())
    setTabIndex(selectedIndex, 0)
    setTitle(navTitle, "发票详情")

    val authState = ensureBookAndAuth(primaryBook)
    setBook(bookInfo, authState.book)
    setOverviewAuth(overviewAuth, authState.overviewAuth)

    // The bill is replaced only when loading returns one; otherwise it stays at the empty value
    // set above.
    loadBill(authState.book, selectedFapiao)?.let { loadedBill ->
        setBill(bill, loadedBill)
    }

    val loadedList = loadFapiaoList(authState.book, selectedFapiao)
    val tabs = rebuildFapiaoTabs(loadedList, selectedFapiao)
    setFapiaoList(fapiaoList, tabs.tabs)
    setTabIndex(selectedIndex, tabs.currentIndex)
    // Falls back to the default title when the list is empty or the index is out of range.
    setTitle(navTitle, tabs.tabs.getOrNull(tabs.currentIndex)?.navTitle() ?: "发票详情")
}

// Overview books are read-only: warn the user and refuse the action.
private fun checkOverviewAuth(overviewAuth: MutableState<Boolean>): Boolean {
    if (overviewAuth.value) {
        return true
    }
    Uni.showModal(
        content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
        showCancel = false
    )
    return false
}

private fun switchTab(
    index: Int,
    fapiaoList: MutableState<List<DetailsFapiaoItem>>,
    selectedIndex: MutableIntState,
    navTitle: MutableState<String>,
    pager: PagerState,
    scope: CoroutineScope,
    animate: Boolean = false
) {
    // Indices outside the list are ignored and leave the state unchanged.
    if (index in fapiaoList.value.indices) {
        setTabIndex(selectedIndex, index)
        setTitle(navTitle, fapiaoList.value[index].navTitle())
        if (animate) {
            scope.launch { pager.animateScrollToPage(index) }
        }
    }
}

private fun toRedInvoice(
    item: DetailsFapiaoItem,
    fapiaoList: MutableState<List<DetailsFapiaoItem>>,
    pager: PagerState,
    scope: CoroutineScope,
    selectedIndex: MutableIntState,
    navTitle: MutableState<String>
) {
    // Does nothing when no loaded tab matches redId.
    val targetIndex = fapiaoList.value.indexOfFirst { it.id == item.redId }
    if (targetIndex >= 0) switchTab(targetIndex, fapiaoList, selectedIndex, navTitle, pager, scope, animate = true)
}

private fun doCancel(
    fapiaoList: MutableState<List<DetailsFapiaoItem>>,
    selectedIndex: MutableIntState,
    bookInfo: MutableState<DetailsBookInfo>,
    scope: CoroutineScope,
    onBack: () -> Unit
) {
    val currentFapiao = fapiaoList.value.getOrNull(selectedIndex.intValue) ?: return
    // Keys added here override same-named keys from raw, so userId and bookId always come from the
    // current user and book.
    val requestBody = currentFapiao.raw + mapOf(
        "userId" to userService.getUser().userId,
        "bookId" to bookInfo.value.bookId
    )
    scope.launch {
        Uni.showLoading("请稍后...")
        try {
            val res = withContext(Dispatchers.IO) { cancelFapiao(requestBody) }
            // Loading is hidden before the code check so both the failure and success paths
            // dismiss it.
            Uni.hideLoading()
            if (responseCode(res) != 200) {
                Uni.showFailToast(responseMessage(res, "作废失败"))
                return@launch
            }
            Uni.showSuccessToast("作废成功")
            // The timestamp makes each reload payload different from the previous one.
            EventUtil.fireSticky(
                "fapiao.reload",
                mapOf("t" to System.currentTimeMillis())
            )
            // Waits one second so the success toast stays visible before leaving the page.
            delay(1000)
            onBack()
        } catch (e: Exception) {
            Uni.hideLoading()
            detailsLogger.error("[FapiaoDetails] cancel error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}
