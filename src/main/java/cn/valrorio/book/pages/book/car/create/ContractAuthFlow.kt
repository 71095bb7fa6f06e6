/*
 * Fetches a personal authorization link for the current user and book, showing a loading indicator
 * while the request runs on the IO dispatcher. A reply with code 200 and a non-blank URI opens the
 * authorization page as a child route; otherwise a failure toast is shown.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showContractAuthFlow(
    params: Map<String, Any?>,
    billService: BillService,
    navigatingToChild: MutableState<Boolean>,
    routeBillId: MutableLongState,
    tempRouteBillId: Long,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
    currentTabIndex: MutableIntState,
    topMenus: MutableState<Boolean>,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    basicScrollIndex: MutableIntState,
    basicScrollOffset: MutableIntState,
    basicShowMore: MutableState<Boolean>,
    costScrollIndex: MutableIntState,
    costScrollOffset: MutableIntState,
    saleScrollIndex: MutableIntState,
    saleScrollOffset: MutableIntState,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    // A positive runtime user id wins; zero or a negative value falls back to the stored user's
    // id.
    val userId = userService.runtimeUserId.takeIf { it > 0L } ?: userService.user.userId
    val bookId = currentBookId(params)
    Uni.showLoading("请稍候...")
    // Any thrown error becomes a failed result here, so it reaches the toast branch as a null
    // response.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            fetchPersonalAuthResponse(userId, bookId)
        }
    }
    result.onFailure { Uni.hideLoading() }
    val response = result.getOrNull()
    Uni.hideLoading()
    if (response != null && createResponseCode(response) == 200) {
        val uri = resolveCreateContractAuthUri(response["data"])
        // A successful reply without a usable URI stops the flow here, with no navigation.
        if (uri.isBlank()) {
            Uni.showFailToast("授权链接无效")
            return
        }
        // The current value of latestOnNavigate is read at call time, so the newest callback
        // handles the route.
        navigateToChild(
            billService,
            navigatingToChild,
            routeBillId,
            tempRouteBillId,
            isModifyBill,
            topMenuScrollState,
            currentTabIndex,
            topMenus,
            carSystemTagCarSystem,
            carSystemTagTip,
            carSystemTagClosed,
            topMenuData,
            basicScrollIndex,
            basicScrollOffset,
            basicShowMore,
            costScrollIndex,
            costScrollOffset,
            saleScrollIndex,
            saleScrollOffset,
            latestOnNavigate.value,
            route = "pages/book/contract/setting/info/auth/auth",
            params = mapOf("title" to "授权", "uri" to uri),
        )
    } else {
        // A null response shows the default network-error text; a non-null one supplies its own
        // message, with that same text as the fallback.
        val message = response?.let {
            createResponseMessage(it, "网络异常，请稍后再试")
        } ?: "网络异常，请稍后再试"
        Uni.showFailToast(message)
    }
}
