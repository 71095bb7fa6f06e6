package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData

/**
 * The same key serves the live listener and the sticky consumption at startup.
 */
private const val BALANCE_SUBJECT_EVENT = "bookset.stat.balance.subject"
private const val PROPERTY_DETAIL_ROUTE = "pages/bookset/stat/subjects/components/propertydetail"
private const val SEARCH_SELECTOR_ROUTE = "pages/book/common/search_selector/search_selector"

@Composable
fun StatBalancePage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val logger = remember { Logger("StatBalance") }
  val scope = rememberCoroutineScope()
  val datePickerState = remember { LabelPickerController() }
  // Read once when the page is first composed; later user changes are not picked up here.
  val runtimeUserId = remember { userService.getRuntimeUserId() }
  val dates = remember { mutableStateOf(emptyList<String>()) }
  val balanceSearch = remember { mutableStateOf(BalanceParam()) }
  val selectedSubjects = remember { mutableStateOf(emptyList<SubjectOption>()) }
  val selected = remember { mutableStateOf(emptyList<SelectedItem>()) }
  val balances = remember { mutableStateOf(emptyList<BalanceItemData>()) }
  val loading = remember { mutableStateOf(false) }
  val refreshing = remember { mutableStateOf(false) }
  val keyword = remember { mutableStateOf("") }
  // Starts from the bookset that is current when the page is first composed.
  val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }

  // Keyed on scope and logger, which are both remembered, so this lambda stays stable across
  // recompositions.
  val onSubjectSelected = remember(scope, logger) {
    { result: Any? ->
      applySubjectResult(scope, balanceSearch, selected, bsId, dates, selectedSubjects, balances, runtimeUserId, logger, loading, refreshing, result)
    }
  }
  // Wrapping the callback lets the listener registered once below always call the newest lambda
  // without re-registering.
  val latestSubjectSelection = rememberUpdatedState(onSubjectSelected)
  // Keyed on Unit, so the listener is registered once for the page's lifetime;
  // listenSubjectSelection's return value is this effect's dispose result.
  DisposableEffect(Unit) {
    listenSubjectSelection(latestSubjectSelection, this)
  }
  // Initialization runs before the sticky event is consumed, so a pending subject selection is
  // applied on top of the initialized state.
  LaunchedEffect(params) {
    initialize(bsId, dates, balanceSearch, selectedSubjects, selected, balances, loading, refreshing, runtimeUserId, logger)
    // Apply a subject selection that is still pending as a sticky event.
    EventUtil.consumeSticky(BALANCE_SUBJECT_EVENT)?.let(latestSubjectSelection.value)
  }

  StatBalanceContent(
    balanceSearch.value,
    selected.value,
    balances.value,
    loading.value,
    refreshing.value,
    { leavePage(onBack) },
    { value -> changeKeyword(balanceSearch, value) },
    { value ->
      onSearch(scope, balanceSearch, bsId, dates, selectedSubjects, selected, balances, runtimeUserId, logger, loading, refreshing, value)
    },
    {
      confirmDatePicker(datePickerState, dates, keyword, balanceSearch, scope, bsId, selectedSubjects, selected, balances, runtimeUserId, logger, loading, refreshing)
    },
    {
      dismissDatePicker(datePickerState, dates, keyword, balanceSearch, scope, bsId, selectedSubjects, selected, balances, runtimeUserId, logger, loading, refreshing)
    },
    { openSubjectSelector(onNavigate, selectedSubjects, balanceSearch) },
    { index ->
      removeSelected(selected, scope, balanceSearch, bsId, dates, selectedSubjects, balances, runtimeUserId, logger, loading, refreshing, index)
    },
    { clearSelected(scope, selected, balanceSearch, bsId, dates, selectedSubjects, balances, runtimeUserId, logger, loading, refreshing) },
    { onRefresh(scope, refreshing, runtimeUserId, logger, bsId, loading, balances, balanceSearch, selectedSubjects, dates, selected) },
    { item -> openBalanceDetail(onNavigate, bsId, dates, balanceSearch, selectedSubjects, selected, balances, item) },
  )
  LabelPicker(datePickerState)
}
