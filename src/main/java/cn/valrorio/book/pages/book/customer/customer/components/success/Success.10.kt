package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Binds the customer-list events for the lifetime of this effect. The returned result removes
 * every listener registered here, plus each event name to id pair passed in extras.
 */
fun DisposableEffectScope.bindCustomerEvents(
  uiState: CustomerListUiState,
  scope: CoroutineScope,
  bookInfo: MutableState<SuccessBookInfo>,
  pendingReload: MutableState<Boolean>,
  lazyListState: LazyListState,
  pageState: SuccessPageState,
  customerItems: MutableState<List<CustomerListItem>>,
  loadingState: MutableState<Boolean>,
  refreshState: MutableState<Boolean>,
  emptyState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  totalState: MutableState<Int>,
  logger: Logger,
  isFirstLoad: Boolean,
  isShown: Boolean,
  filterState: MutableState<SuccessParam>, // 当前生效的筛选参数。
  sortState: MutableState<String?>,
  isRefreshing: Boolean,
  brandState: MutableState<SuccessBrandInfo?>,
  personState: MutableState<SuccessPersonInfo?>,
  tabIndexState: MutableIntState,
  subscriptionTabState: MutableIntState,
  phoneState: MutableState<String>, // 当前手机号搜索关键字。
  searchState: MutableState<String>,
  extras: Map<String, String>
): DisposableEffectResult {
// 重载事件处理
  val handleReload: (Any?) -> Unit = { payload ->
    val map = payload.asMap() ?: emptyMap()
    val show = map["show"]?.asBoolean() ?: true
    if (map["forceReload"].asBoolean()) {
      // A forced reload ends any pending scroll-position restore before the list is fetched again.
      uiState.finishPositionRestore()
    }
    if (bookInfo.value.bookId > 0L && getUserService().user.userId > 0L) {
      // The reload runs in the coroutine scope, so the handler returns before the list changes.
      scope.launch {
        reloadCustomerList(
          show,
          lazyListState,
          pageState,
          customerItems,
          bookInfo,
          pendingReload,
          loadingState,
          refreshState,
          emptyState,
          errorState,
          totalState,
          uiState,
          logger,
          isFirstLoad,
          isShown,
          filterState,
          sortState,
          isRefreshing,
          brandState,
          personState,
          tabIndexState,
        )
      }
    } else {
      pendingReload.value = true
    }
  }
  val reloadUnbind = EventUtil.on("customer-page-reload-3", handleReload)
  // Subscribe first, then consume the sticky copy, so a reload posted before this effect ran is
  // still handled once through the same handler.
  EventUtil.consumeSticky("customer-page-reload-3")?.let(handleReload)
// 监听客户状态类事件
  val updateUnbind =
    EventUtil.on("customer.updateCustomer") { payload ->
      handleCustomerListChanged(
        scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
        loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
        filterState, sortState, isRefreshing, brandState, personState, tabIndexState, payload
      )
    }
  // Only the add event passes true as the trailing flag. Update and upt events pass no flag.
  val addUnbind =
    EventUtil.on("customer.addCustomer") { payload ->
      handleCustomerListChanged(
        scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
        loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
        filterState, sortState, isRefreshing, brandState, personState, tabIndexState, payload, true
      )
    }
  val uptUnbind =
    EventUtil.on("customer.uptCustomer") { payload ->
      handleCustomerListChanged(
        scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
        loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
        filterState, sortState, isRefreshing, brandState, personState, tabIndexState, payload
      )
    }
  // Delete and refresh patch the current list in place through uiState and customerItems, without
  // a reload.
  val delUnbind =
    EventUtil.on("customer.delCustomer") { payload ->
      deleteCustomerInCurrentList(uiState, customerItems, payload)
    }
  val refreshUnbind =
    EventUtil.on("customer.refreshCustomer") { payload ->
      updateCustomerInCurrentList(uiState, customerItems, payload)
    }
// 将 sticky 事件转换为普通事件处理
  EventUtil.consumeSticky("customer.addCustomer")?.let {
    // Sticky events go through the same handlers as live ones, so a change made while the page was
    // not bound still reaches the list.
    handleCustomerListChanged(
      scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
      loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
      filterState, sortState, isRefreshing, brandState, personState, tabIndexState, it, true
    )
  }
  EventUtil.consumeSticky("customer.uptCustomer")?.let {
    handleCustomerListChanged(
      scope, uiState, customerItems, lazyListState, pageState, bookInfo, pendingReload,
      loadingState, refreshState, emptyState, errorState, totalState, logger, isFirstLoad, isShown,
      filterState, sortState, isRefreshing, brandState, personState, tabIndexState, it
    )
  }
  EventUtil.consumeSticky("customer.delCustomer")?.let {
    deleteCustomerInCurrentList(uiState, customerItems, it)
  }
  EventUtil.consumeSticky("customer.refreshCustomer")?.let {
    updateCustomerInCurrentList(uiState, customerItems, it)
  }
// 页面显示事件：tabType 为 3 时提示选中客户
  val show =
    EventUtil.on("customer-page-show") { payload ->
      val map = payload.asMap() ?: emptyMap()
      // A missing or non-map payload becomes an empty map, so only an explicit tabType of 3
      // triggers the shake and the subscription-tab refresh.
      if (map["tabType"].asInt() == 3) {
        uiState.requestSelectedCustomerShake()
        scope.launch {
          refreshSubscriptionTab(logger, bookInfo, subscriptionTabState, isShown)
        }
      }
    }
// 监听手机号查询事件
  val phoneUnbind = EventUtil.on("customer-search-phone") { payload ->
    val map = payload.asMap() ?: emptyMap()
    // Surrounding spaces are trimmed. A blank phone is ignored and leaves phoneState unchanged.
    val phone = map["phone"].asString().trim()
    if (phone.isNotBlank()) {
      // The keyword is stored before the search is launched, so the search and later reloads see
      // the new value.
      phoneState.value = phone
      scope.launch {
        searchCustomerByPhone(
          uiState, scope, searchState, filterState, phoneState, lazyListState, pageState,
          customerItems, bookInfo, pendingReload, loadingState, refreshState, emptyState, errorState,
          totalState, logger, isFirstLoad, isShown, sortState, isRefreshing, brandState, personState,
          tabIndexState
        )
      }
    }
  }
// 汇总当前页面创建的订阅句柄，统一在 dispose 时释放
  return onDispose {
    EventUtil.off("customer-page-reload-3", reloadUnbind)
    EventUtil.off("customer.updateCustomer", updateUnbind)
    EventUtil.off("customer.addCustomer", addUnbind)
    EventUtil.off("customer.uptCustomer", uptUnbind)
    EventUtil.off("customer.delCustomer", delUnbind)
    EventUtil.off("customer.refreshCustomer", refreshUnbind)
    EventUtil.off("customer-page-show", show)
    EventUtil.off("customer-search-phone", phoneUnbind)
    // Listeners registered elsewhere and passed in through extras are released together with this
    // page's own listeners.
    extras.forEach { (eventName, id) -> EventUtil.off(eventName, id) }
  }
}

/**
 * 监听筛选事件，筛选生效时重新加载列表。
 */
fun DisposableEffectScope.bindFilterEvent(
  eventName: String,
  scope: CoroutineScope,
  uiState: CustomerListUiState,
  filterState: MutableState<SuccessParam>,
  keywordState: MutableState<String>,
  filterItemsState: MutableState<List<SuccessSelectedFilterItem>>,
  lazyListState: LazyListState,
  pageState: SuccessPageState,
  customerItems: MutableState<List<CustomerListItem>>,
  bookInfo: MutableState<SuccessBookInfo>,
  pendingReload: MutableState<Boolean>,
  loadingState: MutableState<Boolean>,
  refreshState: MutableState<Boolean>,
  emptyState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  totalState: MutableState<Int>,
  logger: Logger,
  isFirstLoad: Boolean,
  isShown: Boolean,
  sortState: MutableState<String?>,
  isRefreshing: Boolean,
  brandState: MutableState<SuccessBrandInfo?>,
  personState: MutableState<SuccessPersonInfo?>,
  tabIndexState: MutableIntState,
): DisposableEffectResult {
  // A blank event name subscribes to nothing, and its dispose does nothing.
  if (eventName.isBlank()) {
    return onDispose { }
  }
  val filterUnbind = EventUtil.on(eventName) { payload ->
    if (applyFilter(uiState, filterState, keywordState, filterItemsState, payload.toSuccessFilterResultData())) {
      scope.launch {
        reloadAfterFilter(
          lazyListState, pageState, customerItems, bookInfo, pendingReload, loadingState, refreshState,
          emptyState, errorState, totalState, uiState, logger, isFirstLoad, isShown, filterState, sortState,
          isRefreshing, brandState, personState, tabIndexState
        )
      }
    }
  }
  val sticky = EventUtil.consumeSticky(eventName)
  // The list reloads only when applyFilter reports that the sticky filter was applied. Otherwise
  // the sticky payload is consumed with no reload.
  if (sticky != null && applyFilter(uiState, filterState, keywordState, filterItemsState, sticky.toSuccessFilterResultData())) {
    scope.launch {
      reloadAfterFilter(
        lazyListState, pageState, customerItems, bookInfo, pendingReload, loadingState, refreshState,
        emptyState, errorState, totalState, uiState, logger, isFirstLoad, isShown, filterState, sortState,
        isRefreshing, brandState, personState, tabIndexState
      )
    }
  }
  return onDispose { EventUtil.off(eventName, filterUnbind) }
}

/**
 * 监听品牌、收车人、销售人、排序与跟进人事件，并回写到列表状态。
 */
fun DisposableEffectScope.bindSideEvents(
  brandEvent: String, // 品牌筛选结果事件名。
  collectorEvent: String, // 收车人筛选结果事件名。
  salesEvent: String, // 销售人筛选结果事件名。
  sortEvent: String, // 排序结果事件名。
  followEvent: String, // 跟进人结果事件名。
  uiState: CustomerListUiState,
  selectionRef: Ref.ObjectRef<*>,
  filterState: MutableState<*>,
  selectedState: MutableState<*>,
  sortState: MutableState<*>,
): DisposableEffectResult {
  // Holds event name and listener id pairs so that dispose unbinds exactly what was subscribed.
  // Blank names are never added.
  val unbindList = ArrayList<Pair<String, String>>()
  unbindList.subscribeEvent(brandEvent) { applyBrand(uiState, selectionRef, filterState, selectedState, sortState, it.toSuccessBrandInfo()) }
  unbindList.subscribeEvent(collectorEvent) { applyPeople(uiState, selectionRef, filterState, selectedState, sortState, "收车人", it.toSuccessPersonList()) }
  unbindList.subscribeEvent(salesEvent) { applyPeople(uiState, selectionRef, filterState, selectedState, sortState, "销售人", it.toSuccessPersonList()) }
  unbindList.subscribeEvent(sortEvent) { applySort(uiState, selectionRef, filterState, selectedState, sortState, it.asString()) }
  unbindList.subscribeEvent(followEvent) { applyFollowPerson(uiState, selectionRef, filterState, selectedState, sortState, it.toSuccessPersonInfoFromEvent()) }
  return onDispose {
    unbindList.forEach { (eventName, id) -> EventUtil.off(eventName, id) }
  }
}

/**
 * Registers the handler and records its pair, then replays any sticky payload through the same
 * handler at once. A blank name is skipped entirely, so nothing is consumed.
 */
private fun MutableList<Pair<String, String>>.subscribeEvent(
  eventName: String,
  handler: (Any?) -> Unit, // 收到事件后的回调。
) {
  if (eventName.isBlank()) {
    return
  }
  add(eventName to EventUtil.on(eventName, handler))
  // The sticky payload is handled synchronously while binding, before this call returns.
  EventUtil.consumeSticky(eventName)?.let(handler)
}

fun clearSelectedShake(uiState: CustomerListUiState, position: Long) {
  uiState.consumeSelectedCustomerShake(position)
}

fun launchSelectionReset(
  pageScope: CoroutineScope,
  customerItems: MutableState<List<CustomerListItem>>,
  bookInfo: MutableState<SuccessBookInfo>,
  pendingReload: MutableState<Boolean>,
  loadingState: MutableState<Boolean>,
  refreshState: MutableState<Boolean>,
  emptyState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  totalState: MutableState<Int>,
  uiState: CustomerListUiState,
  logger: Logger,
  pageState: SuccessPageState,
  isFirstLoad: Boolean,
  isShown: Boolean,
  filterState: MutableState<SuccessParam>,
  sortState: MutableState<String?>,
  isRefreshing: Boolean,
  brandState: MutableState<SuccessBrandInfo?>,
  personState: MutableState<SuccessPersonInfo?>,
  tabIndexState: MutableIntState,
  subscriptionTabState: MutableIntState,
) {
  // Returns immediately. The reload runs later in pageScope.
  pageScope.launch {
    reloadAfterSelection(
      customerItems, bookInfo, pendingReload, loadingState, refreshState, emptyState, errorState,
      totalState, uiState, logger, pageState, isFirstLoad, isShown, filterState, sortState, isRefreshing,
      brandState, personState, tabIndexState, subscriptionTabState
    )
  }
}
