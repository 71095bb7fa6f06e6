/*
 * Builds a two-pane filter screen for one book. Route params are unwrapped, then read into
 * per-section MutableState holders, and the option lists for the book are loaded. Sections and a
 * flat header/option entry list are derived from those holders. The left LazyColumn lists sections
 * and the right one renders the entries; every toggle writes a new list back into its holder, so
 * the derived entries and rows recompute. A left click goes through DailyFilterScrollController,
 * which sets a programmatic scroll target; while that target is set, the scroll-follow effect
 * stops moving the highlight. The loaders and the loose-value helpers turn service results and
 * JSON-style route values into plain options, falling back to empty lists or defaults on bad
 * input.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.bookService
import org.json.JSONArray
import org.json.JSONObject

// Page body of the daily filter screen: sections on the left, their headers and options on the
// right, and the confirm button that fires the selection under the route's event.
@Composable
fun BookCommonDailyFilterDailyFilterPage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {}
) {
  val logger = remember { Logger("DailyFilter") }
  val scope = rememberCoroutineScope()
  val listState = rememberLazyListState()
  // latestOnBack is one stable State whose value tracks the newest onBack, so handlers built once
  // (see onConfirm) can still reach the current callback through it.
  val latestOnBack = rememberUpdatedState(onBack)

  // Starts at the default title and is replaced once the params effect runs.
  val title = remember { mutableStateOf("筛选") }
  val callbackId = remember { mutableStateOf("") }
  val bookId = remember { mutableStateOf(0L) }
  val hidePayAccounts = remember { mutableStateOf(false) }
  val linksObject = remember { mutableStateOf(false) }
  // The three approval options have fixed names; only their selected flags come from the route,
  // matched by position in applyDailyApproval.
  val apprList = remember {
    mutableStateOf(
      listOf(
        DailyFilterOption(name = "已审批账单"),
        DailyFilterOption(name = "等待审批中账单"),
        DailyFilterOption(name = "未申请报销的账单")
      )
    )
  }
  val activeSectionKey = remember { mutableStateOf(DailyFilterSectionKey.Appr) }
  // Non-null only while a scroll started from the left list is running; the scroll-follow effect
  // checks it before moving the highlight.
  val programmaticRightScrollTarget = remember { mutableStateOf<DailyFilterSectionKey?>(null) }
  // Counts left-list clicks so that only the newest scroll's finally block clears the programmatic
  // state.
  val rightScrollRequestId = remember { mutableStateOf(0) }
  // One-slot array holding the running scroll Job; the controller cancels and replaces it without
  // a state write, and remember keeps the same array across recompositions.
  val jobs = remember { arrayOfNulls<Job>(1) }
  val payAccounts = remember { mutableStateOf<List<DailyFilterOption>>(emptyList()) }
  val costList = remember { mutableStateOf<List<DailyFilterOption>>(emptyList()) }
  val saleList = remember { mutableStateOf<List<DailyFilterOption>>(emptyList()) }
  val books = remember { mutableStateOf<List<DailyFilterBookOption>>(emptyList()) }

  // The Books section exists only when at least one linked book loaded, so this must recompute
  // whenever the book list or hidePayAccounts changes.
  val sections = remember(books.value, hidePayAccounts.value) {
    buildDailyFilterSections(books.value, hidePayAccounts.value)
  }
  // Keyed on every list, so each entry's optionIndex is derived from the same list sizes that the
  // rows read.
  val entries = remember(sections, books.value, apprList.value, costList.value, saleList.value, payAccounts.value) {
    buildDailyFilterEntries(sections, books.value, apprList.value, costList.value, saleList.value, payAccounts.value)
  }

  // Reruns whenever params changes. The map is first unwrapped from a nested "param" or "data"
  // object if the route keys sit there.
  LaunchedEffect(params) {
    val safeParams = params.unwrapDailyFilterRouteParams()
    title.value = safeParams["title"].asString("筛选").trim().ifBlank { "筛选" }
    // When "callbackId" is missing or blank, "event" is used instead; the result is then trimmed.
    callbackId.value = safeParams["callbackId"].asString().ifBlank { safeParams["event"].asString() }.trim()
    bookId.value = safeParams["bookId"].asLong()
    // A missing, non-numeric or non-positive bookId is looked up through loadBookId on the IO
    // dispatcher.
    if (bookId.value <= 0L) {
      bookId.value = withContext(Dispatchers.IO) { loadBookId() }
    }
    hidePayAccounts.value = safeParams["hidePayAccounts"].asBoolean()
    linksObject.value = safeParams["linksObject"].asBoolean()
    apprList.value = apprList.value.applyDailyApproval(safeParams["appr"].asStringList())
    // The resolved book id is passed along with the route's preselected item names, pay account
    // names and link selections; the returned lists replace the four option holders.
    val loadedData = loadDailyFilterData(
      bookId.value,
      safeParams["item"].asStringList(),
      safeParams["payAccounts"].asStringList(),
      safeParams["links"].asLinkSelections(),
      logger
    )
    payAccounts.value = loadedData.payAccounts
    costList.value = loadedData.costList
    saleList.value = loadedData.saleList
    books.value = loadedData.books
    // Uses loadedData.books directly because the remembered sections do not reflect the new books
    // until the next recomposition. The result is Books when any book loaded, otherwise Appr.
    activeSectionKey.value = buildDailyFilterSections(loadedData.books, hidePayAccounts.value).firstOrNull()?.key
      ?: DailyFilterSectionKey.Appr
  }

  // While the right list scrolls by hand, the left highlight follows its first visible entry.
  LaunchedEffect(entries) {
    // collectLatest with entries as the key restarts collection whenever the layout changes, so
    // the index lookup always uses the current entry list.
    snapshotFlow { listState.firstVisibleItemIndex }.collectLatest { index ->
      if (programmaticRightScrollTarget.value == null) {
        entries.getOrNull(index)?.section?.key?.let { writeActiveSection(activeSectionKey, it) }
      }
    }
  }

  // remember on the stable latestOnBack State builds the confirm handler once; it receives the
  // state holders themselves rather than their current values.
  val onConfirm = remember(latestOnBack) {
    dailyFilterConfirm(costList, saleList, apprList, books, payAccounts, linksObject, callbackId, latestOnBack)
  }

  Column(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(id = R.color.color_F0F0F0))
  ) {
    // The right-side nav confirm is built from the same state holders as the bottom button.
    NavBar(
      title = title.value,
      onBackClick = latestOnBack.value,
      rightButton = {
        dailyFilterNavConfirmContent(latestOnBack, costList, saleList, apprList, books, payAccounts, linksObject, callbackId)
      }
    )
    // weight(1f) gives the two lists all the height between the nav bar and the bottom button.
    Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
      LazyColumn(
        modifier = Modifier
          .width(82.dp)
          .fillMaxHeight()
          .background(colorResource(R.color.color_F0F0F0))
      ) {
        // Keys by enum name, which is unique because buildDailyFilterSections adds each section
        // key at most once.
        itemsIndexed(sections, key = { _, section -> section.key.name }) { _, section ->
          DailyFilterLeftSectionItem(section, section.key == activeSectionKey.value) {
            DailyFilterScrollController.onLeftSectionClick(
              jobs, entries, scope, rightScrollRequestId, programmaticRightScrollTarget, activeSectionKey, listState, section
            )
          }
        }
      }
      LazyColumn(
        modifier = Modifier
          .weight(1f)
          .fillMaxHeight()
          .background(colorResource(R.color.color_FFFFFF)),
        state = listState
      ) {
        itemsIndexed(entries) { index, entry ->
          if (entry.type == DailyFilterEntryType.Header) {
            // The header count is the total number of options in the section, not the number
            // selected.
            DailyFilterRightSectionHeader(
              entry.section,
              DailyFilterOptionApplier.count(books, apprList, costList, saleList, payAccounts, entry.section.key)
            ) {
              DailyFilterOptionMutation.toggleSectionAll(books, apprList, costList, saleList, payAccounts, entry.section.key)
            }
          } else {
            // The second argument is true only for the last option of a section other than
            // PayAccounts. For example, the last Cost option is followed by the Sale header, so it
            // gets true. Sale rows get 20dp for the third argument and every other section gets
            // 15dp.
            DailyFilterRightOptionRow(
              DailyFilterOptionApplier.option(books, apprList, costList, saleList, payAccounts, entry),
              entry.section.key != DailyFilterSectionKey.PayAccounts && entries.getOrNull(index + 1)?.type != DailyFilterEntryType.Option,
              (if (entry.section.key == DailyFilterSectionKey.Sale) 20f else 15f).dp
            ) {
              DailyFilterOptionApplier.toggle(books, apprList, costList, saleList, payAccounts, entry)
            }
          }
        }
        item(content = ComposableSingletonsDailyFilter.bottomSpacer)
      }
    }
    DailyFilterBottomButton(onConfirm)
  }
}

// Top-level functions of the daily filter page: state readers and writers, option toggling,
// entry handling, and scrolling the right list to a section picked on the left.
// Members used here that are declared elsewhere in this file:
// private fun List<DailyFilterOption>.toggleAll(): List<DailyFilterOption>
// internal fun writeActiveSection(state: MutableState<DailyFilterSectionKey>, key: DailyFilterSectionKey)
// private fun writeProgrammaticTarget(state: MutableState<DailyFilterSectionKey?>, key: DailyFilterSectionKey?)
// private fun writePayAccountOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>)
// private fun writeCostOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>)
// private fun writeSaleOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>)
// private fun writeBookOptions(state: MutableState<List<DailyFilterBookOption>>, list: List<DailyFilterBookOption>)
// private fun writeApprOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>)
internal fun writeActiveSection(state: MutableState<DailyFilterSectionKey>, key: DailyFilterSectionKey) { state.value = key }
private fun writeProgrammaticTarget(state: MutableState<DailyFilterSectionKey?>, key: DailyFilterSectionKey?) { state.value = key }
private fun writePayAccountOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>) { state.value = list }
private fun writeCostOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>) { state.value = list }
private fun writeSaleOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>) { state.value = list }
private fun writeBookOptions(state: MutableState<List<DailyFilterBookOption>>, list: List<DailyFilterBookOption>) { state.value = list }
private fun writeApprOptions(state: MutableState<List<DailyFilterOption>>, list: List<DailyFilterOption>) { state.value = list }

private object DailyFilterGroupState {
    fun readText(state: MutableState<String>): String = state.value
    fun readExpanded(state: MutableState<Boolean>): Boolean = state.value
}

private object DailyFilterBooleanState {
    fun read(state: MutableState<Boolean>): Boolean = state.value
    fun write(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
}

internal object DailyFilterIdState {
    fun read(state: MutableState<Long>): Long = state.value
    fun write(state: MutableState<Long>, value: Long) {
        state.value = value
    }
}

internal fun unitAction() {
}

private object DailyFilterScrollState {
    fun readRequestId(state: MutableState<Int>): Int = state.value
    fun writeRequestId(state: MutableState<Int>, value: Int) {
        state.value = value
    }

    fun readSection(state: MutableState<DailyFilterSectionKey>): DailyFilterSectionKey = state.value

    fun readProgrammaticTarget(state: MutableState<DailyFilterSectionKey?>): DailyFilterSectionKey? = state.value
}

private object DailyFilterOptionState {
    fun readBookOptions(state: MutableState<List<DailyFilterBookOption>>): List<DailyFilterBookOption> = state.value
    fun readApprOptions(state: MutableState<List<DailyFilterOption>>): List<DailyFilterOption> = state.value
    fun readCostOptions(state: MutableState<List<DailyFilterOption>>): List<DailyFilterOption> = state.value
    fun readSaleOptions(state: MutableState<List<DailyFilterOption>>): List<DailyFilterOption> = state.value
    fun readPayAccountOptions(state: MutableState<List<DailyFilterOption>>): List<DailyFilterOption> = state.value
}

/**
 * Every change builds a new list with copied options and writes it to the state holder. Because
 * the lists are never mutated in place, Compose sees each change as a new value.
 */
private object DailyFilterOptionMutation {
    fun toggleBooks(state: MutableState<List<DailyFilterBookOption>>, index: Int) {
        // An out-of-range index is ignored, so an entry built from an older, longer list cannot
        // crash the toggle.
        if (index < 0 || index >= DailyFilterOptionState.readBookOptions(state).size) return
        writeBookOptions(
            state,
            DailyFilterOptionState.readBookOptions(state).mapIndexed { current, option ->
                if (current == index) option.copy(selected = !option.selected) else option
            },
        )
    }

    /**
     * Takes a snapshot of the list and a writer lambda, so one body serves the Appr, Cost, Sale
     * and PayAccounts holders.
     */
    fun toggleOption(
        options: List<DailyFilterOption>,
        index: Int,
        write: (List<DailyFilterOption>) -> Unit,
    ) {
        if (index !in options.indices) return
        write(
            options.mapIndexed { current, option ->
                if (current == index) option.copy(selected = !option.selected) else option
            },
        )
    }

    fun toggleSectionAll(
        booksState: MutableState<List<DailyFilterBookOption>>,
        apprState: MutableState<List<DailyFilterOption>>,
        costState: MutableState<List<DailyFilterOption>>,
        saleState: MutableState<List<DailyFilterOption>>,
        payAccountsState: MutableState<List<DailyFilterOption>>,
        sectionKey: DailyFilterSectionKey,
    ) {
        when (sectionKey) {
            DailyFilterSectionKey.Books -> {
                // Select all books unless every one is already selected.
                val nextSelected = DailyFilterOptionState.readBookOptions(booksState).any { !it.selected }
                writeBookOptions(
                    booksState,
                    DailyFilterOptionState.readBookOptions(booksState).map { it.copy(selected = nextSelected) },
                )
            }
            DailyFilterSectionKey.Appr -> {
                // toggleAll selects everything unless all options are already selected. For
                // example, [on, off] becomes [on, on], [on, on] becomes [off, off], and an empty
                // list stays empty.
                writeApprOptions(apprState, DailyFilterOptionState.readApprOptions(apprState).toggleAll())
            }
            DailyFilterSectionKey.Cost -> {
                writeCostOptions(costState, DailyFilterOptionState.readCostOptions(costState).toggleAll())
            }
            DailyFilterSectionKey.Sale -> {
                writeSaleOptions(saleState, DailyFilterOptionState.readSaleOptions(saleState).toggleAll())
            }
            DailyFilterSectionKey.PayAccounts -> {
                writePayAccountOptions(
                    payAccountsState,
                    DailyFilterOptionState.readPayAccountOptions(payAccountsState).toggleAll(),
                )
            }
        }
    }
}

/**
 * Routes a row or header action to the state holder that matches the entry's section key.
 */
private object DailyFilterOptionApplier {
    fun toggle(
        booksState: MutableState<List<DailyFilterBookOption>>,
        apprState: MutableState<List<DailyFilterOption>>,
        costState: MutableState<List<DailyFilterOption>>,
        saleState: MutableState<List<DailyFilterOption>>,
        payAccountsState: MutableState<List<DailyFilterOption>>,
        entry: DailyFilterEntry,
    ) {
        when (entry.section.key) {
            DailyFilterSectionKey.Books -> {
                DailyFilterOptionMutation.toggleBooks(booksState, entry.optionIndex)
            }
            DailyFilterSectionKey.Appr -> {
                DailyFilterOptionMutation.toggleOption(
                    DailyFilterOptionState.readApprOptions(apprState),
                    entry.optionIndex,
                ) { writeApprOptions(apprState, it) }
            }
            DailyFilterSectionKey.Cost -> {
                DailyFilterOptionMutation.toggleOption(
                    DailyFilterOptionState.readCostOptions(costState),
                    entry.optionIndex,
                ) { writeCostOptions(costState, it) }
            }
            DailyFilterSectionKey.Sale -> {
                DailyFilterOptionMutation.toggleOption(
                    DailyFilterOptionState.readSaleOptions(saleState),
                    entry.optionIndex,
                ) { writeSaleOptions(saleState, it) }
            }
            DailyFilterSectionKey.PayAccounts -> {
                DailyFilterOptionMutation.toggleOption(
                    DailyFilterOptionState.readPayAccountOptions(payAccountsState),
                    entry.optionIndex,
                ) { writePayAccountOptions(payAccountsState, it) }
            }
        }
    }

    /**
     * Books options are converted to a plain DailyFilterOption with name and selected flag. A
     * missing index yields an empty default option, so a row still renders if the entries run
     * ahead of the lists.
     */
    fun option(
        booksState: MutableState<List<DailyFilterBookOption>>,
        apprState: MutableState<List<DailyFilterOption>>,
        costState: MutableState<List<DailyFilterOption>>,
        saleState: MutableState<List<DailyFilterOption>>,
        payAccountsState: MutableState<List<DailyFilterOption>>,
        entry: DailyFilterEntry,
    ): DailyFilterOption = when (entry.section.key) {
        DailyFilterSectionKey.Books -> {
            val option = DailyFilterOptionState.readBookOptions(booksState).getOrNull(entry.optionIndex)
            DailyFilterOption(name = option?.name ?: "", selected = option?.selected == true)
        }
        DailyFilterSectionKey.Appr -> DailyFilterOptionState.readApprOptions(apprState).getOrNull(entry.optionIndex) ?: DailyFilterOption()
        DailyFilterSectionKey.Cost -> DailyFilterOptionState.readCostOptions(costState).getOrNull(entry.optionIndex) ?: DailyFilterOption()
        DailyFilterSectionKey.Sale -> DailyFilterOptionState.readSaleOptions(saleState).getOrNull(entry.optionIndex) ?: DailyFilterOption()
        DailyFilterSectionKey.PayAccounts -> {
            DailyFilterOptionState.readPayAccountOptions(payAccountsState).getOrNull(entry.optionIndex) ?: DailyFilterOption()
        }
    }

    /**
     * Returns the full size of each section's list, the same size buildDailyFilterEntries uses to
     * add option rows.
     */
    fun count(
        booksState: MutableState<List<DailyFilterBookOption>>,
        apprState: MutableState<List<DailyFilterOption>>,
        costState: MutableState<List<DailyFilterOption>>,
        saleState: MutableState<List<DailyFilterOption>>,
        payAccountsState: MutableState<List<DailyFilterOption>>,
        sectionKey: DailyFilterSectionKey,
    ): Int = when (sectionKey) {
        DailyFilterSectionKey.Books -> DailyFilterOptionState.readBookOptions(booksState).size
        DailyFilterSectionKey.Appr -> DailyFilterOptionState.readApprOptions(apprState).size
        DailyFilterSectionKey.Cost -> DailyFilterOptionState.readCostOptions(costState).size
        DailyFilterSectionKey.Sale -> DailyFilterOptionState.readSaleOptions(saleState).size
        DailyFilterSectionKey.PayAccounts -> DailyFilterOptionState.readPayAccountOptions(payAccountsState).size
    }
}

private object DailyFilterScrollController {
    fun onLeftSectionClick(
        programmaticRightScrollJob: Array<Job?>,
        rightEntries: List<DailyFilterEntry>,
        scope: CoroutineScope,
        rightScrollRequestId: MutableState<Int>,
        programmaticRightScrollTarget: MutableState<DailyFilterSectionKey?>,
        rightActiveSectionKey: MutableState<DailyFilterSectionKey>,
        rightListState: LazyListState,
        leftSection: DailyFilterSection,
    ) {
        // The id is bumped before the old job is cancelled, so the cancelled job's finally block
        // sees a mismatch and leaves the target, highlight and job slot alone.
        val requestId = DailyFilterScrollState.readRequestId(rightScrollRequestId) + 1
        DailyFilterScrollState.writeRequestId(rightScrollRequestId, requestId)
        val targetSection = leftSection.key
        val job = programmaticRightScrollJob[0]
        job?.cancel()
        // The target is set before scrolling starts, so the follow effect ignores the index
        // changes that the animation produces.
        writeProgrammaticTarget(programmaticRightScrollTarget, targetSection)
        writeActiveSection(rightActiveSectionKey, targetSection)
        // If the section's header is not in the entries, indexOfFirst returns -1, which is coerced
        // to the top of the list.
        val targetIndex = rightEntries.indexOfFirst { it.type == DailyFilterEntryType.Header && it.section.key == targetSection }.coerceAtLeast(0)
        val newJob = scope.launch {
            try {
                rightListState.animateScrollToItem(targetIndex)
            } finally {
                // Only the latest request clears the programmatic scroll state.
                if (DailyFilterScrollState.readRequestId(rightScrollRequestId) == requestId) {
                    val finalSection = targetSection
                    // The clicked section is written again just before the target is cleared, so
                    // the highlight ends on it even when the list cannot bring its header to the
                    // top, as with a short last section.
                    writeActiveSection(rightActiveSectionKey, finalSection)
                    writeProgrammaticTarget(programmaticRightScrollTarget, null)
                    programmaticRightScrollJob[0] = null
                }
            }
        }
        // The slot now holds the new job, so the next left click can cancel it.
        programmaticRightScrollJob[0] = newJob
    }
}

private val dailyApprovalValues = listOf("1", "2", "3")

/**
 * A non-positive book id returns an empty list without calling the service. Blank names and the
 * name "不标记" are dropped, and an option starts selected only on an exact match with a trimmed
 * route name. A failure is logged and yields an empty list, so the page still renders.
 */
internal suspend fun loadDailyPayAccounts(
    bookId: Long,
    selected: List<String>,
    logger: Logger
): List<DailyFilterOption> {
    if (bookId <= 0L) return emptyList()
    return try {
        bookItemsService.getPayTypeItems(bookId)
            .mapNotNull { item ->
                val name = item.displayName.trim()
                if (name.isBlank() || name == "不标记") null else DailyFilterOption(name, selected.contains(name))
            }
    } catch (e: Exception) {
        logger.error("[DailyFilter] getPayTypeItems failed", e.message.orEmpty())
        emptyList()
    }
}

/**
 * Same pattern as the pay account loader: fetches "daily" items for the given costOrSale value,
 * drops blank names and marks options whose trimmed names appear in selected.
 */
internal suspend fun loadDailyItems(
    bookId: Long,
    costOrSale: String,
    selected: List<String>,
    logger: Logger
): List<DailyFilterOption> {
    if (bookId <= 0L) return emptyList()
    return try {
        bookItemsService.getItems(bookId, "daily", costOrSale)
            .mapNotNull { item ->
                val name = item.displayName.trim()
                if (name.isBlank()) null else DailyFilterOption(name, selected.contains(name))
            }
    } catch (e: Exception) {
        logger.error("[DailyFilter] getItems $costOrSale failed", e.message.orEmpty())
        emptyList()
    }
}

/**
 * Links are fetched on the IO dispatcher, and entries with a non-positive id or a blank name are
 * skipped. A book is preselected when either its name or its id was given. distinctBy keeps the
 * first entry per id, so links [5 "A", 5 "B"] give only "A".
 */
internal suspend fun loadDailyLinkBooks(
    bookId: Long,
    selected: DailyFilterLinkSelections,
    logger: Logger
): List<DailyFilterBookOption> {
    if (bookId <= 0L) return emptyList()
    return try {
        withContext(Dispatchers.IO) { bookService.getBookLinks(bookId) }
            .mapNotNull { item ->
                val name = item.bookName.trim()
                if (item.bookId <= 0L || name.isBlank()) {
                    null
                } else {
                    DailyFilterBookOption(
                        item.bookId,
                        name,
                        selected.names.contains(name) || selected.bookIds.contains(item.bookId)
                    )
                }
            }
            .distinctBy { it.bookId }
    } catch (e: Exception) {
        logger.error("[DailyFilter] getBookLinks failed", e.message.orEmpty())
        emptyList()
    }
}

/**
 * Fixed order: Books only when books exist, then Appr, Cost and Sale, then PayAccounts unless
 * hidePayAccounts is set.
 */
private fun buildDailyFilterSections(
    books: List<DailyFilterBookOption>,
    hidePayAccounts: Boolean
): List<DailyFilterSection> {
    return buildList {
        if (books.isNotEmpty()) add(DailyFilterSection(DailyFilterSectionKey.Books, "总览账本已同步的账本", "同步账本"))
        add(DailyFilterSection(DailyFilterSectionKey.Appr, "申请报销状态", "报销状态"))
        add(DailyFilterSection(DailyFilterSectionKey.Cost, "支出项目"))
        add(DailyFilterSection(DailyFilterSectionKey.Sale, "收入项目"))
        if (!hidePayAccounts) add(DailyFilterSection(DailyFilterSectionKey.PayAccounts, "收支账户"))
    }
}

/**
 * Each section adds a header followed by one option entry per list item. For example, with no
 * books, 3 approval options, 2 cost, 1 sale and 0 pay accounts, the list is Appr header plus 3,
 * Cost header plus 2, Sale header plus 1, then a bare PayAccounts header, 10 entries in total.
 */
private fun buildDailyFilterEntries(
    sections: List<DailyFilterSection>,
    books: List<DailyFilterBookOption>,
    appr: List<DailyFilterOption>,
    cost: List<DailyFilterOption>,
    sale: List<DailyFilterOption>,
    payAccounts: List<DailyFilterOption>
): List<DailyFilterEntry> {
    return buildList {
        sections.forEach { section ->
            add(DailyFilterEntry(DailyFilterEntryType.Header, section))
            val size = when (section.key) {
                DailyFilterSectionKey.Books -> books.size
                DailyFilterSectionKey.Appr -> appr.size
                DailyFilterSectionKey.Cost -> cost.size
                DailyFilterSectionKey.Sale -> sale.size
                DailyFilterSectionKey.PayAccounts -> payAccounts.size
            }
            repeat(size) { index ->
                add(DailyFilterEntry(DailyFilterEntryType.Option, section, index))
            }
        }
    }
}

private fun List<DailyFilterOption>.toggleAll(): List<DailyFilterOption> {
    val selectAll = any { !it.selected }
    return map { it.copy(selected = selectAll) }
}

/**
 * Keeps the names of selected options and drops blank ones, in list order.
 */
internal fun List<DailyFilterOption>.selectedNames(): List<String> {
    return filter { it.selected }.map { it.name }.filter { it.isNotBlank() }
}

// Approval options are matched by position to the values in dailyApprovalValues.
private fun List<DailyFilterOption>.applyDailyApproval(selected: List<String>): List<DailyFilterOption> {
    return mapIndexed { index, option ->
        val value = dailyApprovalValues.getOrNull(index)
        option.copy(selected = value != null && selected.contains(value))
    }
}

/**
 * Accepts a JSONArray, Collection, Array or String. A string in brackets is parsed as a JSON
 * array, and if parsing fails the whole trimmed text becomes a single name. The linked sets drop
 * duplicates and keep first-seen order.
 */
private fun Any?.asLinkSelections(): DailyFilterLinkSelections {
    val names = linkedSetOf<String>()
    val bookIds = linkedSetOf<Long>()
    when (this) {
        is JSONArray -> toListValue().forEach { it.collectDailyFilterLink(names, bookIds) }
        is Collection<*> -> forEach { it.collectDailyFilterLink(names, bookIds) }
        is Array<*> -> forEach { it.collectDailyFilterLink(names, bookIds) }
        is String -> {
            val trimmed = trim()
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                runCatching {
                    val json = JSONArray(trimmed)
                    json.toListValue().forEach { it.collectDailyFilterLink(names, bookIds) }
                }.onFailure {
                    if (trimmed.isNotBlank()) names.add(trimmed)
                }
            } else if (trimmed.isNotBlank()) {
                names.add(trimmed)
            }
        }
        else -> Unit
    }
    return DailyFilterLinkSelections(names, bookIds)
}

/**
 * A string element becomes a name; a map, JSONObject or JSON object string contributes its "name"
 * and its "bookId" when that id is positive. Nulls and other types add nothing.
 */
private fun Any?.collectDailyFilterLink(names: MutableSet<String>, bookIds: MutableSet<Long>) {
    if (this == null || this == JSONObject.NULL) return
    if (this is String) {
        trim().takeIf { it.isNotBlank() }?.let { names.add(it) }
        return
    }
    val map = asMap() ?: return
    map["name"].asString().trim().takeIf { it.isNotBlank() }?.let { names.add(it) }
    map["bookId"].asLong().takeIf { it > 0L }?.let { bookIds.add(it) }
}

/**
 * Top-level route keys win, then a nested "param" map, then a nested "data" map. For example,
 * {"param": {"bookId": 5}} returns the inner map. Without any route keys the original map is
 * returned.
 */
private fun Map<String, Any?>.unwrapDailyFilterRouteParams(): Map<String, Any?> {
    val nestedParam = this["param"].asMap()
    val nestedData = this["data"].asMap()
    return when {
        hasDailyFilterRouteKeys() -> this
        nestedParam != null && nestedParam.hasDailyFilterRouteKeys() -> nestedParam
        nestedData != null && nestedData.hasDailyFilterRouteKeys() -> nestedData
        else -> this
    }
}

// Helpers that read loosely typed JSON-style values.
private fun Map<String, Any?>.hasDailyFilterRouteKeys(): Boolean {
    return containsKey("title") ||
        containsKey("callbackId") ||
        containsKey("event") ||
        containsKey("bookId") ||
        containsKey("hidePayAccounts") ||
        containsKey("linksObject") ||
        containsKey("item") ||
        containsKey("appr") ||
        containsKey("links") ||
        containsKey("payAccounts")
}

/**
 * A string is parsed as a JSON object; a string that fails to parse gives null, as do other types.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().apply {
            forEach { (key, value) -> put(key, value) }
        }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Values are copied raw through opt, so nested JSONObject and JSONArray values are left for the
 * other helpers to convert.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key)
    }
    return result
}

/**
 * opt keeps JSONObject.NULL entries as they are; the callers skip them later.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return buildList(length()) {
        repeat(length()) { index ->
            add(opt(index))
        }
    }
}

/**
 * "a" gives ["a"]. "[\"a\", 2, \"\"]" gives ["a", "2"], because numbers become text and blanks are
 * dropped. Bracketed text that is not valid JSON is kept as one item. Nested objects map to the
 * empty default and are dropped.
 */
private fun Any?.asStringList(): List<String> {
    val rawItems = when (this) {
        null, JSONObject.NULL -> return emptyList()
        is JSONArray -> toListValue()
        is Collection<*> -> this
        is Array<*> -> asList()
        is String -> {
            val text = trim()
            return when {
                text.isBlank() -> emptyList()
                text.startsWith("[") && text.endsWith("]") -> runCatching {
                    JSONArray(text).toListValue().mapNotNull { item ->
                        item.asString().trim().takeIf(String::isNotBlank)
                    }
                }.getOrElse { listOf(text) }
                else -> listOf(text)
            }
        }
        else -> return emptyList()
    }
    return rawItems.mapNotNull { item ->
        item.asString().trim().takeIf(String::isNotBlank)
    }
}

/**
 * Only strings, numbers and booleans convert; maps, arrays and other objects fall back to the
 * default rather than being stringified.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * "12" gives 12. "12.7" fails toLongOrNull, parses as a double and truncates to 12. true gives 1,
 * and unparsable text gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> trim().let { text ->
            text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: defaultValue
        }
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers go through toInt, so 2 is true and 0.5 truncates to 0 and is false. Strings are trimmed
 * and lowercased first; unrecognized text returns the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
