/*
 * The daily filter page copies route params into state, loads pay accounts, cost and sale labels,
 * and books on the IO dispatcher, and renders a section column beside a card list. Data flows from
 * params through the launch effect into loadData, then into the list states, then into the
 * remembered sections and entries, and finally into the UI. Cards write their edits back into the
 * same states through callbacks. onConfirm builds the result from those states and sends it either
 * to a FlutterBridge handler or as one Eventbus post per key, then leaves the page. Taps on group
 * headers scroll the right list, and scroll changes feed rightScrollChanged to move the
 * highlighted section.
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

// Page body of another version (database DAOs, FlutterBridge, Eventbus, cards that no file holds), moved here
// unchanged from DailyFilterKt.kt; DailyFilterKt.kt keeps the page on the section/entry helpers of this package.
// Page body of the daily filter screen: it keeps the filter state, loads the page
// data in the background, and lays out the navigation bar, the section list and
// the confirm button.
@Composable
fun BookCommonDailyFilterDailyFilterPage(
  params: Map<String, Any> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {}
) {
  val logger = remember { Logger("DailyFilter") }
  val scope = rememberCoroutineScope()
  val listState = rememberLazyListState()
  // Callbacks and effects created earlier read this holder, so they call the newest onBack and not
  // the one from the first composition.
  val latestOnBack = rememberUpdatedState(onBack)

  val title = remember { mutableStateOf("筛选") }
  // A non-empty value sends the result through FlutterBridge in onConfirm; an empty one sends it
  // as Eventbus posts.
  val callbackId = remember { mutableStateOf("") }
  // Zero means the route gave no usable id; the launch effect then loads one.
  val bookId = remember { mutableStateOf(0L) }
  val hidePayAccounts = remember { mutableStateOf(false) }
  val linksObject = remember { mutableStateOf(false) }

  // These three fixed approval options are later passed with the route's appr list to
  // applyDailyApproval and replaced by its result.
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
  val selectedIndex = remember { mutableStateOf(0) }
  // Holds a section key only while a header-driven scroll runs, and is handed to
  // rightScrollChanged with each index change.
  val programmaticRightScrollTarget = remember { mutableStateOf<DailyFilterSectionKey?>(null) }
  // A remembered one-slot array keeps the running header-scroll job across recompositions without
  // causing one, so the next tap can cancel it.
  val jobs = remember { arrayOfNulls<Job>(1) }

  val payAccounts = remember { mutableStateOf<List<DailyFilterOption>>(emptyList()) }
  val costList = remember { mutableStateOf<List<DailyFilterOption>>(emptyList()) }
  val saleList = remember { mutableStateOf<List<DailyFilterOption>>(emptyList()) }
  val books = remember { mutableStateOf<List<DailyFilterBookOption>>(emptyList()) }

  // Reads the pay accounts, cost and sale items and the books for the current book id.
  suspend fun loadData(
    items: List<String>,
    payAccountKeys: List<String>,
    links: DailyFilterLinkSelections
  ): DailyFilterLoadedData {
    // Each of the four reads is caught on its own, so one failure is logged and falls back without
    // losing the others. Pay accounts still get built from an empty entity list with the route
    // keys.
    val loadedPayAccounts = runCatching {
      val dbEntities = getDatabase(logger).payAccountDao().getAll()
      buildDailyFilterPayAccounts(dbEntities, payAccountKeys)
    }.getOrElse {
      logger.e("获取支付方式数据错误：" + it.message)
      buildDailyFilterPayAccounts(emptyList(), payAccountKeys)
    }

    // When the route items hold any non-blank value, only labels returned by filterMatchedLabels
    // are kept; otherwise every label is kept, with a null label becoming "". For example, items
    // ["A", ""] become ["A"] and are matched, while ["", " "] keep all labels.
    val loadedCostList = runCatching {
      val db = getDatabase(logger)
      val dbLabels = db.costEntityDao().queryCostList(bookId.value.toString())
      val dbStrings = dbLabels.map { label -> label.label ?: "" }
      val allItems = items.filter { item -> item.isNotBlank() }
      if (allItems.isNotEmpty()) {
        val matchedLabels = filterMatchedLabels(dbStrings, allItems)
        matchedLabels.map { name -> DailyFilterOption(name = name) }
      } else dbLabels.map { label ->
          val key = label.label ?: ""
          DailyFilterOption(name = key)
        }
    }.getOrElse {
      logger.e("费用条目数据错误：" + it.message)
      emptyList()
    }

    // The same steps as for costs, run on saleEntityDao.
    val loadedSaleList = runCatching {
      val db = getDatabase(logger)
      val dbSaleLabels = db.saleEntityDao().queryCostList(bookId.value.toString())
      val dbSaleStrings = dbSaleLabels.map { label -> label.label ?: "" }
      val allItems = items.filter { item -> item.isNotBlank() }
      if (allItems.isNotEmpty()) {
        val matchedSaleLabels = filterMatchedLabels(dbSaleStrings, allItems)
        matchedSaleLabels.map { name -> DailyFilterOption(name = name) }
      } else dbSaleLabels.map { label ->
          val key = label.label ?: ""
          DailyFilterOption(name = key)
        }
    }.getOrElse {
      logger.e("售卖条目数据错误：" + it.message)
      emptyList()
    }

    // On failure the books are built with null DAOs, so bookId and links still shape the list.
    val loadedBooks = runCatching {
      buildDailyFilterBooks(getDatabase(logger).bookListDao(), getDatabase(logger).bookDao(), bookId.value, links)
    }.getOrElse {
      logger.e("获取账簿数据错误：" + it.message)
      buildDailyFilterBooks(null, null, bookId.value, links)
    }

    return DailyFilterLoadedData(
      payAccounts = loadedPayAccounts,
      costList = loadedCostList,
      saleList = loadedSaleList,
      books = loadedBooks
    )
  }

  // Sections change only with books or hidePayAccounts. Entries rebuild whenever any list changes,
  // so every card edit rebuilds them.
  val sections = remember(books.value, hidePayAccounts.value) {
    buildDailyFilterSections(books.value, hidePayAccounts.value)
  }
  val entries = remember(sections, books.value, apprList.value, costList.value, saleList.value, payAccounts.value) {
    buildDailyFilterEntries(sections, books.value, apprList.value, costList.value, saleList.value, payAccounts.value)
  }

  // Keyed on params, this runs on first composition and again if params change, and a new run
  // cancels the previous one.
  LaunchedEffect(params) {
    val safeParams = unwrapDailyFilterRouteParams(params)
    title.value = safeParams["title"].asString("筛选").trim().ifBlank { "筛选" }
    // ifBlank runs before trim, so a callbackId of only spaces falls back to the "event" value.
    callbackId.value = safeParams["callbackId"].asString().ifBlank { safeParams["event"].asString() }.trim()
    bookId.value = safeParams["bookId"].asLong()
    // bookId must be settled before loadData, which reads bookId.value for the label and book
    // queries.
    if (bookId.value <= 0L) {
      bookId.value = withContext(Dispatchers.IO) { loadBookId() }
    }
    hidePayAccounts.value = safeParams["hidePayAccounts"].asBoolean()
    linksObject.value = safeParams["linksObject"].asBoolean()
    val list = safeParams["item"].asStringList()
    val appr = safeParams["appr"].asStringList()
    val payAccountsParam = safeParams["payAccounts"].asStringList()
    val linksParam = safeParams["links"].asLinkSelections()
    apprList.value = applyDailyApproval(apprList.value, appr)
    // The four results are assigned after withContext returns, back on the effect's own context.
    val loadedData = withContext(Dispatchers.IO) { loadData(list, payAccountsParam, linksParam) }
    payAccounts.value = loadedData.payAccounts
    costList.value = loadedData.costList
    saleList.value = loadedData.saleList
    books.value = loadedData.books
    // The loaded books are used here directly, because the remembered sections are not rebuilt
    // until the next recomposition. An empty section list falls back to Appr.
    activeSectionKey.value = buildDailyFilterSections(loadedData.books, hidePayAccounts.value).firstOrNull()?.key
      ?: DailyFilterSectionKey.Appr
  }

  // Keeps the highlighted section in step with the scroll position of the right list.
  LaunchedEffect(entries) {
    // collectLatest drops unfinished handling when a newer index arrives, and the effect restarts
    // when entries change so it reads the current list.
    snapshotFlow { listState.firstVisibleItemIndex }.collectLatest {
      rightScrollChanged(entries, programmaticRightScrollTarget, activeSectionKey)
    }
  }

  // Hands the selected filters back to the caller and leaves the page.
  fun onConfirm() {
    // The result is built from the state values at the moment of the tap, including any card
    // edits.
    val result = buildDailyFilterResult(
      costList = costList.value,
      saleList = saleList.value,
      apprList = apprList.value,
      books = books.value,
      payAccounts = payAccounts.value,
      linksObject = linksObject.value
    )
    if (callbackId.value.isNotEmpty()) {
      FlutterBridge.callDartHandler(
        callbackId.value,
        result,
        null,
        Unit,
        { _, _, _ -> },
        { _, _ -> }
      )
    } else {
      // Without a callback id, each key of the result becomes its own Eventbus post.
      result.forEach { (jsonKey, value) ->
        Eventbus.post(jsonKey, value)
      }
    }
    // The page leaves on either path, even though neither path waits for a reply.
    latestOnBack.value()
  }

  Column(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(id = R.color.color_F0F0F0))
  ) {
    NavBar(
      title = title.value,
      onBackClick = latestOnBack.value,
      rightButton = {
        Text(
          text = "确定",
          modifier = Modifier.clickable { onConfirm() }
        )
      }
    )

    BoxWithConstraints(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .background(colorResource(id = R.color.color_F0F0F0))
    ) {
      // Width picks the column width and label size. At 320dp or less they are 88dp and 12sp, up
      // to 360dp they are 96dp and 13sp, and above that 120dp and 14sp; for example, 340dp gives
      // 96dp and 13sp.
      val narrowLayout = maxWidth <= 360.dp
      val leftWidth = if (maxWidth <= 320.dp) {
        88.dp
      } else if (narrowLayout) {
        96.dp
      } else {
        120.dp
      }
      val labelFontSize = if (maxWidth <= 320.dp) {
        12.sp
      } else if (narrowLayout) {
        13.sp
      } else {
        14.sp
      }

      Row(
        modifier = Modifier.fillMaxSize()
      ) {
        Column(
          modifier = Modifier
            .width(leftWidth)
            .fillMaxHeight()
            .background(colorResource(id = R.color.color_EDEFF2))
            .verticalScroll(rememberScrollState())
        ) {
          // The left column is a scrolling Column, so every section is composed at once, not
          // lazily.
          sections.forEach { section ->
            val selected = section.key == activeSectionKey.value
            // In the narrow layout only unselected sections use the compact title; the selected
            // one always shows in full.
            val visibleTitle = if (narrowLayout && !selected) {
              formatDailyFilterCompactTitle(section.title)
            } else {
              section.title
            }
            Box(
              modifier = Modifier
                .fillMaxWidth()
                .background(if (selected) colorResource(id = R.color.white) else colorResource(id = R.color.color_EDEFF2))
                .padding(
                  start = if (narrowLayout) 12.dp else 14.dp,
                  end = if (narrowLayout) 8.dp else 10.dp,
                  top = 11.dp,
                  bottom = 11.dp
                )
            ) {
              // The selected section gets a 3dp primary-colour bar at its start edge, drawn beside
              // the text.
              if (selected) {
                Box(
                  modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(3.dp)
                    .heightIn(min = 26.dp)
                    .background(colorResource(id = R.color.color_primary))
                )
              }
              // Two lines are allowed only when the title contains a newline; any other title is
              // cut to one line with an ellipsis.
              Text(
                text = visibleTitle,
                modifier = Modifier.fillMaxWidth(),
                color = if (selected) colorResource(id = R.color.color_primary) else colorResource(id = R.color.color_333333),
                fontSize = labelFontSize,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = if (visibleTitle.contains("\n")) 2 else 1,
                overflow = TextOverflow.Ellipsis
              )
            }
          }
        }

        // This listState is shared with the scroll-sync effect and with the header-tap scrolls.
        LazyColumn(
          state = listState,
          modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .background(colorResource(id = R.color.color_F0F0F0)),
          contentPadding = PaddingValues(horizontal = 14.dp, vertical = 18.dp),
          verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
          // Adding the index keeps keys unique among the several entries of one section.
          entries.forEachIndexed { index, entry ->
            item(key = entry.sectionKey.name + "_" + index) {
              // A ConditionGroup picks its card by option name, and any name not listed goes to
              // OtherCard.
              when (entry) {
                is DailyFilterEntry.GroupHeader -> DailyFilterGroupHeaderCard(
                  title = entry.title,
                  onToggle = {
                    jobs[0]?.cancel()
                    jobs[0] = scope.launch {
                      // The target is set before scrolling so index changes during the animation
                      // come from a marked scroll. If a newer tap cancels this job, the reset
                      // below is skipped, but the new job sets its own target first.
                      programmaticRightScrollTarget.value = entry.sectionKey
                      activeSectionKey.value = entry.sectionKey
                      listState.animateScrollToItem(entry.position)
                      programmaticRightScrollTarget.value = null
                    }
                  }
                )

                is DailyFilterEntry.ConditionGroup -> when (entry.option.name) {
                  "支付账号" -> PayAccountCard(
                    option = entry.option,
                    onSelectedChange = { items -> payAccounts.value = items },
                    onBookListChange = { items -> books.value = items }
                  )
                  "选择服务商" -> SellerCard(
                    option = entry.option,
                    apprList = apprList.value,
                    costList = costList.value,
                    saleList = saleList.value,
                    onApprListChange = { items -> apprList.value = items },
                    onCostListChange = { items -> costList.value = items },
                    onSaleListChange = { items -> saleList.value = items }
                  )
                  "选择费用条目" -> ChargeItemCard(
                    option = entry.option,
                    apprList = apprList.value,
                    costList = costList.value,
                    saleList = saleList.value,
                    onCostListChange = { items -> costList.value = items },
                    onSaleListChange = { items -> saleList.value = items }
                  )
                  else -> OtherCard(
                    option = entry.option,
                    apprList = apprList.value,
                    costList = costList.value,
                    saleList = saleList.value,
                    onApprListChange = { items -> apprList.value = items },
                    onCostListChange = { items -> costList.value = items },
                    onSaleListChange = { items -> saleList.value = items }
                  )
                }

                is DailyFilterEntry.BookFilter -> BookSelectionCard(
                  book = entry.book,
                  books = books.value,
                  onBooksChange = { items -> books.value = items }
                )
              }
            }
          }
        }
      }
    }

    // The bottom button and the nav bar's "确定" both call the same onConfirm.
    DailyFilterBottomButton(::onConfirm)
  }
}

