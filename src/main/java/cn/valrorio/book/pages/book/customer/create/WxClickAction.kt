/*
 * Bundles the state a WeChat click needs into one object: the customer, book id and WeChat field,
 * navigation flags, scroll and expand state, tab, cached lists and the navigate callback. Because
 * it implements () -> Unit, it can be passed wherever a no-argument click lambda is expected, and
 * each call is forwarded to onWxClick.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.BillDetail
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * 微信点击回调：持有所需状态，调用时转交给 onWxClick。
 */
internal class WxClickAction(
    private val scope: CoroutineScope,
    private val wxCallbackId: String,
    private val customer: MutableState<Map<String, Any>?>,
    private val bookId: MutableState<Long>,
    private val formWx: MutableState<String>,
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val formInterestedCars: MutableState<List<Map<String, Any>>>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any>>>,
    private val failList: MutableState<List<Map<String, Any>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail?>,
    private val latestOnNavigate: State<((String, Map<String, Any>) -> Unit)?>,
    private val logger: Logger,
) : () -> Unit {
    /**
     * A plain, non-suspending invoke, so onWxClick runs directly on the caller's thread. Arguments
     * are positional and must follow onWxClick's parameter order. latestOnNavigate holds a
     * nullable lambda, so the navigate callback read is the one current at click time and may be
     * absent.
     */
    override fun invoke() = onWxClick(
        scope, wxCallbackId, customer, bookId, formWx, childNavigationPending,
        skipReloadOnNextResume, pageStateKey, buyFormScrollState,
        formInterestedCars, isCreate, delList, failList,
        currentTab, buyFormExpanded, formSellBill, latestOnNavigate, logger,
    )
}
