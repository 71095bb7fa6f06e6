/*
 * Wraps opening an interested car's detail page as an (Int) -> Unit callable. It captures
 * everything the navigate-to-child callables hold, plus the scope, the interested-car card list, a
 * logger and the book id. On each call it forwards all of it, with the given index, to
 * cashbookCustomerCreateCreatePageOpenInterestedCarDetail.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.customer.create.components.buy_car.components.BuyCarCardItemData
import cn.valrorio.common.models.BillDetail
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * The field order here differs from NavigateToChildFunction, with the scope and card list first
 * and logger and bookId last. invoke passes everything by name, so this order has no effect on the
 * call.
 */
internal class OpenInterestedCarDetailFunction(
    private val scope: CoroutineScope,
    private val formInterestedCarCards: MutableState<List<BuyCarCardItemData>>,
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val customer: MutableState<Map<String, Any?>>,
    private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any?>>>,
    private val failList: MutableState<List<Map<String, Any?>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail>,
    private val latestOnNavigate: State<(route: String, params: Map<String, Any?>) -> Unit>,
    private val logger: Logger,
    private val bookId: MutableState<Long>
) : (Int) -> Unit {
    /**
     * The index is forwarded as received, and this class does no bounds check, so an out-of-range
     * value reaches the callee as is.
     */
    override fun invoke(index: Int) {
        cashbookCustomerCreateCreatePageOpenInterestedCarDetail(
            scope = scope,
            formInterestedCarCards = formInterestedCarCards,
            childNavigationPending = childNavigationPending,
            skipReloadOnNextResume = skipReloadOnNextResume,
            pageStateKey = pageStateKey,
            buyFormScrollState = buyFormScrollState,
            customer = customer,
            formInterestedCars = formInterestedCars,
            isCreate = isCreate,
            delList = delList,
            failList = failList,
            currentTab = currentTab,
            buyFormExpanded = buyFormExpanded,
            formSellBill = formSellBill,
            latestOnNavigate = latestOnNavigate,
            logger = logger,
            bookId = bookId,
            index = index
        )
    }
}
