/*
 * Renders the sold-bill statistics panel of one book and keeps its screen state in remembered
 * Compose state. Query params live in bookStatisticsSoldService: local helpers read or update them
 * there and copy the result into queryParams state. One-shot event callbacks are kept one per key
 * and, when fired, save the latest params and price target into a per-book cache that outlives the
 * composition. The picker helper loads persons, registers such a callback, navigates to the picker
 * page and reloads the list only when the returned selection differs.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Module-level map keyed by book id, so its entries survive leaving and re-entering the panel;
 * entries are only written here, by fired callbacks, which merge into any existing entry with
 * copy.
 */
private val soldPanelStateCache = mutableMapOf<Long, SoldPanelStateCache>()

@Composable
fun CashbookStatisticsSoldPanel(bookId: Long) {
  val onNavigate: (String, Map<String, Any?>) -> Unit = remember { { _, _ -> } }
  // Bills are keyed by billId, so each list item keeps its identity across reloads.
  val billKey: (Bill) -> Any = remember { { bill -> bill.billId } }
  var bills by remember { mutableStateOf(emptyList<Bill>()) }
  var soldStatSummary by remember { mutableStateOf(SoldComponentsStatStatisticsSummaryData()) }
  var condition by remember { mutableStateOf(SoldStatCondition()) }
  var queryParams by remember { mutableStateOf(SoldStatQueryParams()) }
  var loading by remember { mutableStateOf(false) }
  var hasMoreBills by remember { mutableStateOf(true) }
  var selectionMode by remember { mutableStateOf(false) }
  var keywordInputOpen by remember { mutableStateOf(false) }
  var conditionPickerOpen by remember { mutableStateOf(false) }
  var keywordInput by remember { mutableStateOf("") }
  var priceInfoOpen by remember { mutableStateOf(false) }
  var visibleBillCount by remember { mutableIntStateOf(0) }
  var priceTarget by remember { mutableStateOf(SoldPriceTarget()) }
  var settlementInputOpen by remember { mutableStateOf(false) }
  var settlementInput by remember { mutableStateOf("") }
  var paymentContent by remember { mutableStateOf("") }
  var keywordParam by remember { mutableStateOf("") }
  var scrollTargetIndex by remember { mutableIntStateOf(0) }
  val listState = rememberLazyListState()
  // derivedStateOf only notifies readers when the boolean flips: index 0 with offset 99 hides the
  // button, offset 100 or any later first item shows it.
  val showBackToTop = remember(listState) {
    derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100 }
  }
  // key -> (event name, listener id) of the currently registered one-shot callback
  val callbackRegistrations = remember { mutableMapOf<String, Pair<String, String>>() }

  // The service holds the authoritative params; copying them into state lets recomposition see
  // changes made elsewhere.
  fun syncParam(): SoldStatQueryParams {
    queryParams = bookStatisticsSoldService.getSoldStatParams()
    return queryParams
  }

  // The service applies block and returns the resulting params, which are then mirrored into
  // state.
  fun editParams(block: (SoldStatQueryParams) -> Unit): SoldStatQueryParams {
    queryParams = bookStatisticsSoldService.updateSoldStatParams(block)
    return queryParams
  }

  // Unregisters any earlier listener under the same key first, so each key has at most one live
  // listener; the returned event name is unique per call because it ends in the current time in
  // milliseconds.
  fun registerCallback(key: String, name: String, callback: (Any?) -> Unit): String {
    val previous = callbackRegistrations[key]
    if (previous != null) {
      val (previousEvent, previousListener) = previous
      EventUtil.off(previousEvent, previousListener)
    }
    val eventName = "statistics_sold_" + name + "_" + System.currentTimeMillis()
    // Declared before on() so the lambda can capture it and remove itself; the lambda only reads
    // it after on() has returned and assigned the id.
    var listenerId = ""
    // Fires once: stores the latest params in the panel cache and unregisters itself
    listenerId = EventUtil.on(eventName) { value ->
      callback(value)
      soldPanelStateCache[bookId] = (soldPanelStateCache[bookId] ?: SoldPanelStateCache()).copy(
        param = bookStatisticsSoldService.getSoldStatParams(),
        priceTarget = priceTarget,
      )
      EventUtil.off(eventName, listenerId)
      // A newer registration under the same key may have replaced this one, and its record must
      // stay in place.
      if (callbackRegistrations[key]?.first == eventName) {
        callbackRegistrations.remove(key)
      }
    }
    callbackRegistrations[key] = eventName to listenerId
    return eventName
  }

  fun applyBillSelectedState(list: List<Bill>, params: SoldStatQueryParams = queryParams): List<Bill> {
    val ignored = params.ignore.toSet()
    // With selectAll the ignore list holds the deselected bills, otherwise the selected ones
    return list.map { bill ->
      val inIgnore = ignored.contains(bill.billId)
      // With ignore = [5] and selectAll true, bill 5 gets click false and all others true; with
      // selectAll false only bill 5 gets true. The bills are changed in place and the same
      // instances are returned.
      bill.click = if (params.selectAll) !inIgnore else inIgnore
      bill
    }
  }

  // Fetches on the IO dispatcher and replaces only the summary, leaving the bill list as it is.
  suspend fun refreshSummaryOnly() {
    val raw = withContext(Dispatchers.IO) { bookStatisticsSoldService.getSoldStatStatisticsData() }
    soldStatSummary = raw.toSummaryData()
  }

  suspend fun resolvePriceTarget(params: SoldStatQueryParams = queryParams) {
    // Values of 2 or below reset the target; larger values are matched as a member userId. For
    // priceType 42, the contact with userId 42 supplies the name and portrait, and without a match
    // or a name the label becomes "成员42".
    if (params.priceType <= 2) {
      priceTarget = SoldPriceTarget()
      return
    }
    val targetValue = params.priceType
    // A failed contact lookup yields an empty list, so the fallback label is used instead of the
    // error propagating.
    val contacts = runCatching {
      withContext(Dispatchers.IO) { bookService.getBookContacts(bookService.getBookId()) }
    }.getOrNull().orEmpty()
    val member = contacts.firstOrNull { it["userId"].asLong() == targetValue }
    val label = member?.get("name").asString().ifBlank { "成员$targetValue" }
    val portrait = member?.get("portrait").asString()
    priceTarget = SoldPriceTarget(
      targetValue,
      label,
      portrait
    )
  }
}

// Opens the multi-contact picker of the sold statistics panel: loads the persons, registers a
// callback that reports a changed selection and reloads the list, then navigates to the picker.
private fun openPersonPicker(
    scope: CoroutineScope,
    cacheBookId: Long,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<SoldStatQueryParams>,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    priceTarget: MutableState<SoldPriceTarget>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    title: String,
    slot: String,
    currentList: List<PersonFilterRef>,
    loader: suspend () -> List<PersonFilterRef>,
    onPicked: (List<PersonFilterRef>) -> Unit
) {
    // The loading overlay stays up while the persons load and the callback is registered.
    scope.launch {
        Uni.showLoading()
        try {
            val list = withContext(Dispatchers.IO) { loader() }
            // The returned event name is sent to the picker as both "event" and "callbackId", so
            // the picker reports back on that event.
            val callbackId = registerCallback(callbackRecords, cacheBookId, priceTarget, slot, slot) { value ->
                val picked = toPersonFilterRefList(value)
                // List equality compares element by element in order, so a reordered selection
                // also counts as a change; an identical one neither updates nor reloads.
                if (picked != currentList) {
                    onPicked(picked)
                    scope.launch {
                        reloadSoldList(
                            smoothList, loading, loadingMore, refreshing, pageNum,
                            param, condition, summaryData, billList, lastPage
                        )
                    }
                }
            }
            // The overlay is hidden before navigation so it does not stay over the picker page.
            Uni.hideLoading()
            latestOnNavigate.value(
                "pages/book/common/muti_contact/muti_contact",
                mapOf(
                    "title" to title,
                    "itemList" to list.map { it.toMapValue() },
                    "curList" to currentList.map { it.toMapValue() },
                    "event" to callbackId,
                    "callbackId" to callbackId,
                    "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            // On any failure the overlay is hidden and no navigation happens; the exception is not
            // rethrown.
            Uni.hideLoading()
        }
    }
}
