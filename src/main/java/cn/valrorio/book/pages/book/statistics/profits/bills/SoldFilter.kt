/*
 * Drives the filter bar of the sold-bills profit list. The current SoldFilterParams live in a
 * MutableState, and every change goes through commitParams: it resets the page, copies the search
 * text back, notifies the caller, optionally persists the dates and then asks for a reload.
 * Buttons for people, sort, filter and profit open picker pages by route name. Each page answers
 * through a one-shot EventUtil listener whose event name is timestamped and registered before
 * navigating. Date type and date range use caller-supplied picker dialogs. The suspend request
 * helpers post the params to httpManager and parse loosely typed maps or org.json values; on any
 * exception they log and return an empty or false result.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.core.utils.Logger
import java.util.Calendar
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.DatePickerBothResult
import java.util.Date
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import androidx.compose.runtime.State
import org.json.JSONArray
import org.json.JSONObject

/**
 * The value 0 matches the mode that openDatePickerBothByField treats as the start field and stores
 * in the month-select state.
 */
private const val START_DATE_FIELD = 0
/**
 * The value 1 is the mode that openDatePickerBothByField treats as the end field; the confirm
 * handler then snaps the start to the first day of the end month.
 */
private const val END_DATE_FIELD = 1
/**
 * Equals the number of values buildSelectedPreviewText shows before it appends the total count.
 */
private const val SELECTED_PREVIEW_COUNT = 2
private const val SOLD_DATE_TYPE_SALE = "\u9500\u552e\u65e5\u671f"
private const val SOLD_DATE_TYPE_GET_CAR = "\u6536\u8f66\u65e5\u671f"
private const val SOLD_DATE_TYPE_IN_USE = "\u4e0a\u724c\u65e5\u671f"
/**
 * Every request helper below logs its caught exception here and then returns an empty or false
 * result instead of rethrowing.
 */
private val logger = Logger("ProfitsBillsSoldFilter")
/**
 * These are the date-type picker options in display order. localSoldFilterOnDateTypeClick
 * preselects an option by its index here, and resolveDateType only accepts values from this list.
 */
private val soldDateTypeOptions = listOf(
    SOLD_DATE_TYPE_SALE,
    SOLD_DATE_TYPE_GET_CAR,
    SOLD_DATE_TYPE_IN_USE
)
/**
 * Gives the date picker one format per date type. The third type is picked by year and month only,
 * and the other two by full day.
 */
private val soldDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_SALE, "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_GET_CAR, "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_IN_USE, "yyyy-MM")
)

// Default date range runs from the first day of last month to the last day of this month.
fun createDefaultSoldParams(): SoldFilterParams {
    // Steps back one month first, then sets day 1. In any month M this gives day 1 of month M-1,
    // because Calendar clamps a day past the shorter month's end before the day is reset.
    val start = Calendar.getInstance().apply {
        add(Calendar.MONTH, -1)
        set(Calendar.DAY_OF_MONTH, 1)
    }
    // Sets the day to the current month's actual maximum, so the range ends on day 28, 29, 30 or
    // 31 as the month requires.
    val end = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
    }
    // The in-use range reuses the same start and end dates, reduced to year and month.
    return SoldFilterParams(
        positive = "\u9500\u552e\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc",
        dateType = SOLD_DATE_TYPE_SALE,
        startDate = DateUtils.formatDate(start.time),
        endDate = DateUtils.formatDate(end.time),
        startInuseDate = DateUtils.getDateYearMonth(DateUtils.formatDate(start.time)),
        endInuseDate = DateUtils.getDateYearMonth(DateUtils.formatDate(end.time))
    )
}

/**
 * Passes every argument to LocalSoldFilter unchanged. Default arguments are evaluated on each
 * call, so a caller that omits soldParams gets a range computed from the current date on every
 * call.
 */
@Composable
fun SoldFilter(
    bookId: Long = 0L,
    carType: String = "\u79c1\u5bb6\u8f66",
    soldParams: SoldFilterParams = createDefaultSoldParams(),
    condition: SoldCondition = defaultSoldFilterCondition(),
    modifier: Modifier = Modifier,
    onParamsChange: (SoldFilterParams) -> Unit = {},
    onReloadNeeded: () -> Unit = {},
    onPersistDateSelection: (SoldFilterParams) -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {}
) {
    LocalSoldFilter(
        bookId = bookId,
        carType = carType,
        soldParams = soldParams,
        condition = condition,
        modifier = modifier,
        onParamsChange = onParamsChange,
        onReloadNeeded = onReloadNeeded,
        onPersistDateSelection = onPersistDateSelection,
        onNavigate = onNavigate,
        onShowDatePickerBoth = onShowDatePickerBoth,
        onShowLabelPicker = onShowLabelPicker
    )
}

//region Default callbacks

/** 可选回调的默认空实现。 */
private val defaultOnParamsChange: (SoldFilterParams) -> Unit = {}

private val defaultOnReloadNeeded: () -> Unit = {}

private val defaultOnPersistDateSelection: (SoldFilterParams) -> Unit = {}

private val defaultOnNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }

private val defaultOnDatePickerOpen: (DatePickerBothConfig) -> Unit = {}

private val defaultOnLabelPickerOpen: (LabelPickerOptions) -> Unit = {}

//endregion
//region State helpers

/** 读取当前筛选参数。 */
fun readParams(state: MutableState<SoldFilterParams>): SoldFilterParams {
  // commitParams reads through here after writing, so its callbacks receive the copy with the page
  // reset, not the params object the caller passed in.
  return state.value
}

/** 读取搜索框文本。 */
private fun readSearchText(state: MutableState<String>): String {
  return state.value
}

/** 读取当前选中的标签页下标。 */
private fun readStatusTabIndex(state: MutableIntState): Int {
  return state.intValue
}

//endregion

/**
 * 提交新的筛选参数：页码重置为 1，同步搜索文本，通知参数变化，
 * 按需持久化日期选择，最后触发重新加载。
 */
internal fun commitParams(
  onParamsChange: (SoldFilterParams) -> Unit,
  onPersistDateSelection: (SoldFilterParams) -> Unit,
  onReloadNeeded: () -> Unit,
  activeParams: MutableState<SoldFilterParams>,
  searchText: MutableState<String>,
  params: SoldFilterParams,
  persist: Boolean = false
) {
  // Any filter change restarts paging. For example, params passed in with pageIndex 3 are stored
  // with pageIndex 1 before any callback sees them.
  activeParams.value = params.copy(pageIndex = 1)
  // The search box is overwritten from the committed params, so a commit that replaces the whole
  // params object also replaces whatever text is typed in the box.
  searchText.value = readParams(activeParams).search
  // The state is written before the callbacks run and the reload is requested last, so every
  // listener and the reload observe the same new params.
  onParamsChange(readParams(activeParams))
  // Only the date-type and date-range handlers pass persist = true; tag removal, search, person,
  // sort, filter and profit commits leave the persisted date selection untouched.
  if (persist) {
    onPersistDateSelection(readParams(activeParams))
  }
  onReloadNeeded()
}

/** 点击已选标签的删除：按标签类型清空对应的筛选条件后重新提交。 */
internal fun onRemoveSelectedClick(
  selectedItems: List<SoldSelectedItem>,
  activeParams: MutableState<SoldFilterParams>,
  onParamsChange: (SoldFilterParams) -> Unit,
  onPersistDateSelection: (SoldFilterParams) -> Unit,
  onReloadNeeded: () -> Unit,
  searchText: MutableState<String>,
  index: Int
) {
  // An index outside selectedItems returns without committing, so a stale tap neither resets the
  // page nor reloads.
  val item = selectedItems.getOrNull(index) ?: return
  val currentParams = readParams(activeParams)

  // The type strings must match the labels that buildSelectedList assigns. An unknown type keeps
  // the params unchanged, but the commit below still resets the page and reloads. Brand, profit
  // and sort are reset to the exact values that buildSelectedList hides, so their tags disappear.
  // Removing the sale-type tag also clears loan.
  val nextParams = when (item.type) {
    // 车辆品牌
    "车辆品牌" -> currentParams.copy(
      brand = "全部",
      brandInfo = BrandFilterInfo()
    )
    // 车辆标签
    "车辆标签" -> currentParams.copy(carLabels = emptyList())
    // 收车渠道
    "收车渠道" -> currentParams.copy(getcarChannels = emptyList())
    // 收车人
    "收车人" -> currentParams.copy(getcarPersons = emptyList())
    // 车库位置
    "车库位置" -> currentParams.copy(carports = emptyList())
    // 检测报告
    "检测报告" -> currentParams.copy(reports = emptyList())
    // 收支项目
    "收支项目" -> currentParams.copy(items = emptyList())
    // 收支账户
    "收支账户" -> currentParams.copy(payAccounts = emptyList())
    // 客户来源
    "客户来源" -> currentParams.copy(customerSources = emptyList())
    // 开票过户
    "开票过户" -> currentParams.copy(kaipiaos = emptyList())
    // 销售人
    "销售人" -> currentParams.copy(salePersons = emptyList())
    // 合车人
    "合车人" -> currentParams.copy(hechePersons = emptyList())
    // 筛选
    "筛选" -> currentParams.copy(filters = emptyList())
    // 销售方式
    "销售方式" -> currentParams.copy(
      saletype = "",
      loan = emptyList()
    )
    // 利润分配
    "利润分配" -> currentParams.copy(profit = "全部")
    // 出入库状态
    "出入库状态" -> currentParams.copy(churus = emptyList())
    // 排序方式
    "排序方式" -> currentParams.copy(positive = "销售日期从近到远")
    // 总览关联账本
    "总览关联账本" -> currentParams.copy(links = emptyList())
    else -> currentParams
  }

  // The commit is never persisted, so removing a tag never writes the date selection.
  commitParams(
    onParamsChange,
    onPersistDateSelection,
    onReloadNeeded,
    activeParams,
    searchText,
    nextParams,
    persist = false
  )
}

/** 提交搜索：空文本恢复默认参数，否则清空其它筛选条件，只按关键字搜索。 */
internal fun onSearchSubmit(
  onParamsChange: (SoldFilterParams) -> Unit,
  onPersistDateSelection: (SoldFilterParams) -> Unit,
  onReloadNeeded: () -> Unit,
  activeParams: MutableState<SoldFilterParams>,
  searchText: MutableState<String>,
  search: String
) {
  // Trimming first means a whitespace-only query counts as empty and takes the reset branch.
  val trimmed = search.trim()
  if (trimmed.isEmpty()) {
    // A blank search restores createDefaultSoldParams as a whole, so the dates, date type and
    // profit filter also return to their defaults, not just the keyword.
    commitParams(
      onParamsChange,
      onPersistDateSelection,
      onReloadNeeded,
      activeParams,
      searchText,
      createDefaultSoldParams()
    )
    return
  }
  // A non-blank query starts from the current params and clears the listed filters. Date type,
  // dates, in-use dates, location and profit are kept because the copy does not name them.
  val currentParams = readParams(activeParams)
  commitParams(
    onParamsChange,
    onPersistDateSelection,
    onReloadNeeded,
    activeParams,
    searchText,
    currentParams.copy(
      carports = emptyList(),
      getcarChannels = emptyList(),
      customerSources = emptyList(),
      payAccounts = emptyList(),
      items = emptyList(),
      brand = "全部",
      brandInfo = BrandFilterInfo(),
      getcarPersons = emptyList(),
      salePersons = emptyList(),
      churus = emptyList(),
      reports = emptyList(),
      carLabels = emptyList(),
      positive = "销售日期从近到远",
      filters = emptyList(),
      saletype = "",
      loan = emptyList(),
      links = emptyList(),
      kaipiaos = emptyList(),
      hechePersons = emptyList(),
      search = trimmed
    ),
    persist = false
  )
}

/** 打开收车人多选页，选择结果通过一次性事件回传并写入筛选参数。 */
internal fun onGetcarPersonClick(
  scope: CoroutineScope,
  onNavigate: (String, Map<String, Any>) -> Unit,
  activeBookId: Long,
  activeParams: MutableState<SoldFilterParams>,
  onParamsChange: (SoldFilterParams) -> Unit,
  onPersistDateSelection: (SoldFilterParams) -> Unit,
  onReloadNeeded: () -> Unit,
  searchText: MutableState<String>
) {
  // The candidates load on Dispatchers.IO between Uni.showLoading and Uni.hideLoading. The
  // listener is then registered before onNavigate, so a result sent back by the picker page has a
  // receiver.
  scope.launch {
    Uni.showLoading()
    val sources = withContext(Dispatchers.IO) {
      loadGetcarPersons(activeBookId, activeParams)
    }
    Uni.hideLoading()

    // A timestamped name gives each opening its own event, so a listener left from an earlier
    // opening cannot consume this page's result.
    val callbackId = "sold_getcarPersons_cb_${System.currentTimeMillis()}"
    // The variable is declared before EventUtil.on returns, so the handler lambda can refer to its
    // own registration id when it unregisters.
    var off = ""
    // toPersonFilterRefList drops entries with a blank name. A result that is neither a List nor a
    // JSONArray yields an empty list, which clears every selected getcar person.
    off = EventUtil.on(callbackId) { result ->
      // 回调结果转成收车人列表
      commitParams(
        onParamsChange,
        onPersistDateSelection,
        onReloadNeeded,
        activeParams,
        searchText,
        readParams(activeParams).copy(getcarPersons = toPersonFilterRefList(result)),
        persist = false
      )
      // Unregisters after the first result, so each opening commits at most once.
      EventUtil.off(callbackId, off)
    }

    // itemList carries the loaded candidates and curList the current selection, both in the
    // name/userId shape that toPersonFilterRefOrNull reads back. The same timestamped name is sent
    // as both event and callbackId.
    onNavigate(
      "pages/book/common/muti_contact/muti_contact",
      mapOf(
        "title" to "选择收车人",
        "itemList" to sources.map { it.toMapValue() },
        "curList" to readParams(activeParams).getcarPersons.map { it.toMapValue() },
        "event" to callbackId,
        "callbackId" to callbackId,
        "bookId" to activeBookId
      )
    )
  }
}

// Sales-person and sort click handlers for the sold-bills filter.

internal fun onSalePersonClick(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    // Follows the same load, register, navigate sequence as onGetcarPersonClick, but fills
    // salePersons from soldSalePersonList. The commit uses the default persist = false.
    scope.launch {
        Uni.showLoading()
        val personList = withContext(Dispatchers.IO) { soldSalePersonList(activeBookId, activeParams) }
        Uni.hideLoading()

        val event = "sold_salePersons_cb_${System.currentTimeMillis()}"
        var callbackId = ""
        // Any payload is accepted. A payload that converts to no named persons clears salePersons
        // instead of being ignored.
        callbackId = EventUtil.on(event) { data ->
            commitParams(
                onParamsChange, onPersistDateSelection, onReloadNeeded, activeParams, searchText,
                readParams(activeParams).copy(
                    salePersons = toPersonFilterRefList(data)
                )
            )
            EventUtil.off(event, callbackId)
        }

        onNavigate(
            "pages/book/common/muti_contact/muti_contact",
            mapOf(
                "title" to "选择销售人",
                "itemList" to personList.map { it.toMapValue() },
                "curList" to
                        readParams(activeParams).salePersons.map { it.toMapValue() },
                "event" to event,
                "callbackId" to event,
                "bookId" to activeBookId
            )
        )
    }
}

/**
 * Needs no network load, so it registers and navigates synchronously, without a coroutine.
 */
internal fun onSortClick(
    condition: SoldCondition,
    onNavigate: (String, Map<String, Any>) -> Unit,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    // An empty sort list in condition falls back to the list from defaultSoldFilterCondition, so
    // the selector is never opened with no options.
    val positiveList = condition.positive.ifEmpty { defaultSoldFilterCondition().positive }
    val event = "sold_sort_cb_${System.currentTimeMillis()}"
    var callbackId = ""
    callbackId = EventUtil.on(event) { data ->
        val selectedKey = data?.toString().orEmpty()
        if (selectedKey.isNotBlank()) {
            commitParams(
                onParamsChange, onPersistDateSelection, onReloadNeeded, activeParams, searchText,
                readParams(activeParams).copy(positive = selectedKey)
            )
        }
        EventUtil.off(event, callbackId)
    }

    // A blank current sort is shown preselected as the default sort string, the same string
    // buildSelectedList treats as untouched.
    val currentPositive = readParams(activeParams).positive
    onNavigate(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "排序方式",
            "list" to positiveList,
            "value" to currentPositive.ifBlank { "销售日期从近到远" },
            "event" to event,
            "callbackId" to event
        )
    )
}

/**
 * Opens the combined filter page. Before navigating it loads three values from
 * loadSoldFilterResult: option lists sent in the keys ending in 2, people sent as hechePersonList,
 * and a loan list.
 */
internal fun localSoldFilterOnFilterClick(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
    filters: SoldCondition,
    activeCarType: String,
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    scope.launch {
        Uni.showLoading()
        val delFilters = withContext(Dispatchers.IO) {
            loadSoldFilterResult(activeBookId, activeParams)
        }
        Uni.hideLoading()
        val localizedDelFilters = delFilters.first
        val delChecked = delFilters.second
        // A server loan list with no entries falls back to condition.loan, so the page still
        // receives the configured options.
        val loanList = if (delFilters.third.isEmpty()) filters.loan else delFilters.third

        val callbackEvent = "sold_filter_cb_${System.currentTimeMillis()}"
        var listenerId = ""
        // Receives the filter page's result once, applies it and unregisters itself.
        listenerId = EventUtil.on(callbackEvent) { payload ->
            val data = asMap(payload) ?: emptyMap()
            // Starts from the params at the moment the result arrives, not at the moment the page
            // opened, so changes committed in between are kept unless the result names the same
            // key.
            var next = activeParams.value
            // ?.let skips both absent keys and keys mapped to null, so the page changes only the
            // fields it returns with a non-null value.
            data["filters"]?.let { next = next.copy(filters = asStringList(it)) }
            data["getcarChannels"]?.let { next = next.copy(getcarChannels = asStringList(it)) }
            data["customerSources"]?.let { next = next.copy(customerSources = asStringList(it)) }
            data["carLabels"]?.let { next = next.copy(carLabels = asStringList(it)) }
            data["carports"]?.let { next = next.copy(carports = asStringList(it)) }
            data["payAccounts"]?.let { next = next.copy(payAccounts = asStringList(it)) }
            // toString is used as is; a non-string value is stored as its text form.
            data["saletype"]?.let { next = next.copy(saletype = it.toString()) }
            data["loan"]?.let { next = next.copy(loan = asStringList(it)) }
            data["churus"]?.let { next = next.copy(churus = asStringList(it)) }
            data["items"]?.let { next = next.copy(items = asStringList(it)) }
            data["reports"]?.let { next = next.copy(reports = asStringList(it)) }
            data["links"]?.let { next = next.copy(links = toLinkBookFilterRefList(it)) }
            data["kaipiaos"]?.let { next = next.copy(kaipiaos = asStringList(it)) }
            // A brand value that is not a map (or a BrandFilterInfo) gives null and is ignored. A
            // blank carBrandId resets to the default brand. Otherwise the label is brand and
            // series joined by a space and trimmed, so an empty series leaves just the brand text.
            data["brand"]?.let { brandValue ->
                val info = toBrandFilterInfo(brandValue)
                if (info != null) {
                    next = if (info.carBrandId.isNotBlank()) {
                        next.copy(brand = "${info.brand} ${info.series}".trim(), brandInfo = info)
                    } else {
                        next.copy(brand = "全部", brandInfo = BrandFilterInfo())
                    }
                }
            }
            // Unlike the ?.let keys above, containsKey lets an explicit null clear the selection,
            // because toPersonFilterRefList(null) returns an empty list.
            if (data.containsKey("hechePersons")) {
                next = next.copy(hechePersons = toPersonFilterRefList(data["hechePersons"]))
            }
            // Every key from the result is applied to next before this single commit, so one page
            // result triggers one reload.
            commitParams(
                onParamsChange,
                onPersistDateSelection,
                onReloadNeeded,
                activeParams,
                searchText,
                next
            )
            // Removes the listener after the first payload, whether or not any key changed a
            // field.
            EventUtil.off(callbackEvent, listenerId)
        }

        // Keys without the 2 suffix send option lists from condition. Keys ending in 2 send the
        // lists loaded just before. The remaining keys send the current selections, in the same
        // shapes that the result handler above parses back.
        onNavigate(
            "pages/book/common/search_filter/search_filter",
            mapOf(
                "title" to "筛选",
                "carportList" to filters.carport,
                "carportList2" to localizedDelFilters.carport,
                "filterList" to filters.filter,
                "getcarChannelList" to filters.getcarChannel,
                "getcarChannelList2" to localizedDelFilters.getcarChannel,
                "customerSourcesList" to filters.customerSource,
                "customerSourcesList2" to localizedDelFilters.customerSource,
                "carLabelList" to filters.carLabel,
                "carLabelList2" to localizedDelFilters.carLabel,
                "payAccountList2" to localizedDelFilters.payAccounts,
                "loanList" to loanList,
                "carports" to activeParams.value.carports,
                "filters" to activeParams.value.filters,
                "getcarChannels" to activeParams.value.getcarChannels,
                "customerSources" to activeParams.value.customerSources,
                "links" to activeParams.value.links.map { it.toMapValue() },
                "kaipiaos" to activeParams.value.kaipiaos,
                "hechePersons" to activeParams.value.hechePersons.map { it.toMapValue() },
                "hechePersonList" to delChecked.map {
                    // Each person from the loaded list is reduced to name, userId and portrait,
                    // the same fields toSoldHechePersonRef reads.
                    mapOf(
                        "name" to it.name,
                        "userId" to it.userId,
                        "portrait" to it.portrait
                    )
                },
                "carLabels" to activeParams.value.carLabels,
                "payAccounts" to activeParams.value.payAccounts,
                "churus" to activeParams.value.churus,
                "saletype" to activeParams.value.saletype,
                "loan" to activeParams.value.loan,
                "reports" to activeParams.value.reports,
                "brand" to activeParams.value.brandInfo.toMapValue(),
                "items" to activeParams.value.items,
                "showItems" to "sold",
                "showBrand" to true,
                "showCustomerSource" to true,
                "showSaletype" to true,
                "showChuru" to true,
                "showReports" to true,
                "showHechePersons" to true,
                "event" to callbackEvent,
                "callbackId" to callbackEvent,
                "carType" to activeCarType
            )
        )
    }
}

internal fun localSoldFilterOnDateTypeClick(
    onOptionsRequest: (LabelPickerOptions) -> Unit,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    // coerceAtLeast(0) turns a -1 from indexOf into 0, so the picker preselects the first option
    // when the resolved type is not in soldDateTypeOptions.
    val index = soldDateTypeOptions.indexOf(resolveDateType(activeParams.value.dateType)).coerceAtLeast(0)
    onOptionsRequest(
        LabelPickerOptions(
            data = soldDateTypeOptions.map { PickerItem(label = it, value = it) },
            value = listOf(index),
            onConfirm = { result ->
                val selected = result.label
                if (resolveDateType(activeParams.value.dateType) != selected) {
                    // The commit runs only when the chosen label differs from the current resolved
                    // type, so confirming the same option neither reloads nor persists. When it
                    // does commit, persist is true.
                    commitParams(
                        onParamsChange,
                        onPersistDateSelection,
                        onReloadNeeded,
                        activeParams,
                        searchText,
                        activeParams.value.copy(dateType = selected),
                        true
                    )
                }
            }
        )
    )
}

/**
 * 统计页“时间选择器”选择后的统一回写入口。
 */
private fun onDatePickerBothConfirm(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    monthSelectState: MutableIntState,
    paramsState: MutableState<SoldFilterParams>,
    onChange: (SoldFilterParams) -> Unit,
    onApply: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>,
    result: DatePickerBothResult
) {
    // 将选择器返回值映射到筛选参数字段：dateType/startDate/endDate。
    val resolvedDateType = resolveDateType(result.dateType)
    // 使用打开选择器时记录的开始/结束日期兜底。
    var resolvedStartDate = resolveDateTextForPicker(result.startDate, startDateState.value)
    // Each side that is blank or contains the placeholder falls back to the value stored in the
    // state when the picker opened. Slashes in a value become dashes, so yyyy/MM/dd text is stored
    // as yyyy-MM-dd.
    var resolvedEndDate = resolveDateTextForPicker(result.endDate, endDateState.value)
    // checkDate 命中时，按当前选中的月份按钮（开始/结束）修正到整月区间。
    if (DateUtils.checkDate(resolvedStartDate, resolvedEndDate)) {
        // monthSelectState holds the field the picker was opened for, as set by
        // openDatePickerBothByField. When DateUtils.checkDate returns true, only the side that was
        // not being edited is moved to a month boundary.
        if (monthSelectState.intValue == 1) {// 1=选择结束月份 -> 开始改成结束月第一天
            // Editing the end field moves the start to the start of the end date's month, taken
            // from DateUtils.getMonthSEDate.
            resolvedStartDate = DateUtils.getMonthSEDate(resolvedEndDate).start
        } else { // 其它=选择开始月份 -> 结束改成开始月最后一天
            // Editing the start field (state 0) moves the end to the end of the start date's
            // month. The in-use fields committed next are the first seven characters of the final
            // dates, so yyyy-MM-dd becomes yyyy-MM.
            resolvedEndDate = DateUtils.getMonthSEDate(resolvedStartDate).end
        }
    }
    // 提交新的日期参数。
    commitParams(
        onParamsChange = onChange,
        onPersistDateSelection = onApply,
        onReloadNeeded = onDismiss,
        activeParams = paramsState,
        searchText = textState,
        params = paramsState.value.copy(
            dateType = resolvedDateType,
            startDate = resolvedStartDate,
            endDate = resolvedEndDate,
            startInuseDate = toYearMonthText(resolvedStartDate),
            endInuseDate = toYearMonthText(resolvedEndDate)
        ),
        persist = true
    )
}

/**
 * 统一打开 DatePickerBoth 时间选择器。
 * 入参 mode：0=开始日期；1=结束日期。
 */
internal fun openDatePickerBothByField(
    onShow: (DatePickerBothConfig) -> Unit,
    paramsState: MutableState<SoldFilterParams>,
    dateTypeState: MutableState<String>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    monthSelectState: MutableIntState,
    onChange: (SoldFilterParams) -> Unit,
    onApply: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>,
    mode: Int
) {
    // 使用当前筛选参数作为默认日期来源。
    val params = paramsState.value
    // 规范日期类型，让时间选择器知道该激活哪个日期类型。
    val resolvedDateType = resolveDateType(params.dateType)
    // 默认日期：按月份的日期类型填充当月
    val defaultMonthDate = if (isYearMonthDateType(resolvedDateType)) {
        // For the year-month date type the fallback is the current year and month. Otherwise it is
        // today's full date.
        DateUtils.getDateYearMonth(DateUtils.formatDate(Date()))
    } else {// 不支持按月份的情况，是默认给当天日期的
        DateUtils.formatDate(Date())
    }
    // 默认值兜底
    var resolvedStartDate = resolveDateTextForPicker(getDisplayStartDate(params), defaultMonthDate)
    // Both ends fall back to the same value, so missing dates open the picker on a single day or
    // month.
    var resolvedEndDate = resolveDateTextForPicker(getDisplayEndDate(params), defaultMonthDate)
    // Applies the same month-boundary adjustment as the confirm handler, but chooses the side from
    // mode instead of from the stored state.
    if (DateUtils.checkDate(resolvedStartDate, resolvedEndDate)) {
        // 1=结束日期：开始改成结束月第一天。
        if (mode == 1) {
            resolvedStartDate = DateUtils.getMonthSEDate(resolvedEndDate).start
        } else {
            // 其它=开始日期：结束改成开始月最后一天。
            resolvedEndDate = DateUtils.getMonthSEDate(resolvedStartDate).end
        }
    }
    // These states are written before onShow, so the config below reads the adjusted values and
    // the confirm handler can later fall back to them.
    dateTypeState.value = resolvedDateType
    startDateState.value = resolvedStartDate
    endDateState.value = resolvedEndDate
    // Any mode other than 1 is stored as 0, so the start field is the default.
    monthSelectState.intValue = if (mode == 1) 1 else 0
    // Years run from 1999 to one past the current year. onHide does nothing, so dismissing the
    // picker leaves params and states as they were.
    onShow(
        DatePickerBothConfig(
            dateTypeOptions = soldDateTypeOptions,
            dateTypeConfigList = soldDateTypeConfigList,
            dateType = dateTypeState.value,
            startYear = 1999,
            endYear = Calendar.getInstance().get(Calendar.YEAR) + 1,
            initialStartDate = startDateState.value,
            initialEndDate = endDateState.value,
            initialActiveDateField = monthSelectState.intValue,
            supportAvoidance = false,
            onConfirm = { result ->
                onDatePickerBothConfirm(
                    startDateState = startDateState,
                    endDateState = endDateState,
                    monthSelectState = monthSelectState,
                    paramsState = paramsState,
                    onChange = onChange,
                    onApply = onApply,
                    onDismiss = onDismiss,
                    textState = textState,
                    result = result
                )
            },
            onHide = { }
        )
    )// 时间选择器的唤起要隐藏系统键盘
    // Runs after onShow has been handed the config, whether or not the picker has appeared yet.
    Uni.hideKeyboard()
}

/**
 * 利润分配单元格点击逻辑
 */
internal fun onProfitClick(
    onSearch: (String, Map<String, Any>) -> Unit,
    scope: CoroutineScope,
    accountId: Long,
    paramsState: MutableState<SoldFilterParams>,
    onChange: (SoldFilterParams) -> Unit,
    onApply: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>
) {
    // These strings are the values the profit filter can store. "全部" means no filter and is hidden
    // from the tag row by buildSelectedList.
    val options = listOf(
        "全部",
        "显示\"利润未分\"的车辆",
        "显示\"利润已分\"的车辆",
        "显示\"剩余未分配利润\">0的车辆",
        "显示\"剩余未分配利润\"=0的车辆",
        "显示\"剩余未分配利润\"<0的车辆"
    )
    // 每次点击都使用独立事件名，避免历史监听错绑到新的选择流程。
    val callbackId = "sold_profit_cb_${System.currentTimeMillis()}"
    // 预先声明监听 id，确保在选择完成后可以立即解绑监听器。
    var searchCallback = ""
    // 注册列表事件回调：只有返回非空值时才更新利润分配筛选条件。
    searchCallback = EventUtil.on(callbackId) { it ->
        val valueText = it?.toString().orEmpty()
        // 返回值为空时直接跳过，避免无效字段回填。
        if (valueText.isNotBlank()) {
            // The bulk-change text is compared exactly and is never stored in profit; it is handed
            // to confirmProfitModify with the same states and callbacks. Any other non-blank text,
            // including "全部", becomes the new profit value.
            if(valueText=="把所有车辆改成\"利润已分\"状态"){
                // confirmProfitModify checks the rights, asks for confirmation and runs the
                // request in scope.
                confirmProfitModify(
                    activeBookId = accountId,
                    scope = scope,
                    activeParams = paramsState,
                    onParamsChange = onChange,
                    onPersistDateSelection = onApply,
                    onReloadNeeded = onDismiss,
                    searchText = textState,
                )
            } else {
                // 其它返回值继续沿用原筛选参数流程。
                commitParams(
                    onParamsChange = onChange,
                    onPersistDateSelection = onApply,
                    onReloadNeeded = onDismiss,
                    activeParams = paramsState,
                    searchText = textState,
                    params = paramsState.value.copy(profit = valueText)
                )
            }
        }
        // 选择完成后主动解绑，保证每个选择流程只消费一次列表回调。
        EventUtil.off(callbackId, searchCallback)
    }
    // A blank profit is shown preselected as "全部", the value the selected-tag row treats as no
    // filter.
    onSearch(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "利润分配",
            "list" to options,
            "value" to (paramsState.value.profit.ifBlank { "全部" }),
            "event" to callbackId,
            "callbackId" to callbackId
        )
    )
}

//已售账单 筛选条件
data class SoldFilter(
    var beginDate: String,
    var endDate: String,
    var keywords: String,
    var beginAmount: String,
    var endAmount: String,
    var carNumber: String,
    var personIds: List<Int>,
    var personPriceDoorBeginDate: String,
    var personPriceDoorEndDate: String,
)

/**
 * Only personId is immutable; the name and selected flag can be changed in place on an existing
 * instance.
 */
data class SoldFilterPerson(
    val personId: Int,
    var personName: String,
    var selected: Boolean
)

val labelColor = Color(0xFF666666)
val selectedColor = Color(0xFF005599)  // 更深的蓝色，用于选中状态
val unselectedColor = Color(0xFF4A90E2)  // 更浅的蓝色，用于未选中状态


/**
 * Holds no state of its own: the four buttons only forward clicks, and the search bar shows
 * searchText and forwards edits and submits.
 */
@Composable
internal fun SoldFilterTopRow(
    searchText: String,
    onGetcarPersonClick: () -> Unit,
    onSalePersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
) {
    /**
     * The buttons keep their natural width and the search bar's weight(1f) takes the remaining
     * width of the 35dp row.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)  // 高度为35dp
            .background(color = colorResource(R.color.color_FFFFFF)),

        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Groups the buttons so they lay out left to right before the weighted search bar.
        Row(
            modifier = Modifier.height(35.dp),  // 高度为35dp
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SoldFilterButton(
                text = "收车人",
                modifier = Modifier.padding(start = 11.dp),
                onClick = onGetcarPersonClick
            )

            SoldFilterButton(
                text = "销售人",
                modifier = Modifier.padding(start = 11.dp),
                onClick = onSalePersonClick
            )

            SoldFilterButton(
                text = "排序",
                modifier = Modifier.padding(start = 11.dp),
                onClick = onSortClick
            )

            // Only the last button gets end padding, which separates it from the search bar's own
            // start padding.
            SoldFilterButton(
                text = "筛选",
                modifier = Modifier.padding(start = 11.dp, end = 5.dp),
                onClick = onFilterClick
            )
        }



        //搜索框
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            "搜索",
            text = searchText,
            onTextChange = onSearchTextChange,
            onTextSubmit = onSearchSubmit,
            placeholderColor = colorResource(R.color.color_C40000)
        )

    }
}

// Date filter row: the date type button, start and end date boxes separated by a dash,
// and the profit distribution button.
@Composable
internal fun SoldFilterDateRow(
    dateType: String,
    startDate: String,
    endDate: String,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onProfitClick: () -> Unit
) {
    // The date-type button and the profit button keep their natural width and the middle row takes
    // the rest.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shows the raw dateType text in bold accent color, so the button label reflects whatever
        // string the caller passes.
        SoldFilterButton(dateType, Modifier.padding(start = 10.dp, end = 5.dp), textColor = colorResource(R.color.color_C40000), fontWeight = FontWeight.Bold, onClick = onDateTypeClick)
        // Both date boxes have weight(1f) inside this weighted row, so they split the width
        // between the two buttons equally, minus the dash.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SoldDateBox(text = startDate, modifier = Modifier.weight(1f), onClick = onStartDateClick)
            Text(
                modifier = Modifier.padding(horizontal = 2.5.dp),
                text = "-",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14.0f).sp
            )
            SoldDateBox(text = endDate, modifier = Modifier.weight(1f), onClick = onEndDateClick)
        }
        // The profit button's label is fixed and does not show the current profit filter; that
        // value appears only as a tag.
        SoldFilterButton("利润分配", Modifier.padding(start = 5.dp, end = 10.dp), onClick = onProfitClick)
    }
}

// Scrollable strip of the selected filter tags, followed by a button that clears them all.
@Composable
internal fun SoldFilterSelectedRow(
    selectedList: List<SoldSelectedItem>,
    currentLoan: List<String>,
    onRemoveSelectedClick: (Int) -> Unit,
    onClearClick: () -> Unit
) {
    // The tag strip and the 30dp clear button share a 30dp row on a grey background; the clear
    // button has a fixed width and the strip takes the rest.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The tags scroll horizontally instead of wrapping, so any number of tags keeps the row at
        // 30dp.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The index passed on is the tag's position in selectedList. The list passed to the
            // onRemoveSelectedClick helper must therefore be the same list, or the wrong condition
            // is cleared.
            selectedList.forEachIndexed { index, item ->
                SoldSelectedTag(
                    getSelectedText(item, currentLoan)
                ) {
                    onRemoveSelectedClick(index)
                }
            }
            // Leaves 30dp of blank space after the last tag at the end of the scroll.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // Clearing is delegated to onClearClick; this row does not touch the params.
        Box(
            modifier = Modifier
                .size(30.dp)
                .pressClickable(
                    colorResource(R.color.color_F0F0F0)
                ) {
                    onClearClick()
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

/**
 * When textColor is null it falls back to the default color, and fontWeight null keeps the default
 * weight.
 */
@Composable
private fun SoldFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color? = null,
    fontWeight: FontWeight? = null,
    onClick: () -> Unit
) {
    // Falls back to the default text color when none is given
    val resolvedColor = textColor ?: colorResource(R.color.color_333333)
    // The row is transparent until pressed, and pressClickable then fills it with the press color.
    Row(
        modifier = modifier
            .height(35.dp)
            .pressClickable(normalColor = Color.Transparent, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is limited to one line with an ellipsis, so a long date-type label cannot grow
        // the 35dp row.
        Text(
            text = text,
            color = resolvedColor,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Every filter button gets a down arrow 2.5dp after its label.
        FilterArrow(
            modifier = Modifier.padding(start = 2.5f.dp)
        )
    }
}

/**
 * Draws the rounded white box with a thin border for one date of the range; the whole box is the
 * click target.
 */
@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The background, border and press overlay all use the same 4dp shape, so the pressed fill
    // stays inside the rounded border.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(
                color = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(4.dp)
            )
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = RoundedCornerShape(4.dp)
            )
            .pressClickable(
                onClick = onClick,
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text shrinks from the display service's 14sp size down to at most 6sp in 0.5sp
        // steps, and is clipped beyond that, not ellipsised.
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp),
            color = colorResource(R.color.color_333333),
            // Shrinks the text in steps so the date fits the box
            autoSize = TextAutoSize.StepBased(
                minFontSize = 6.sp,
                maxFontSize = getDisplayService().getFontSize(14f).sp,
                stepSize = 0.5.sp
            ),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            maxLines = 1
        )
        // The arrow is kept at the right edge because the text before it takes weight(1f).
        FilterArrow(
            modifier = Modifier.padding(
                start = 2.dp,
                end = 5.dp
            )
        )
    }
}

/**
 * Tapping anywhere on the tag triggers onClick, not only the close icon, so the whole chip removes
 * its condition.
 */
@Composable
private fun SoldSelectedTag(
    text: String,
    onClick: () -> Unit
) {
    // The padding before background acts as a 10dp gap between tags, and the padding after
    // pressClickable is inner space inside the white chip.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .background(
                color = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(3.dp)
            )
            .pressClickable(
                onClick = onClick,
                normalColor = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(3.dp)
            )
            .padding(
                start = 10.dp,
                end = 10.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}


/**
 * Tints the arrow drawable with the default text color, so all arrows match the label color
 * regardless of the drawable's own color.
 */
@Composable
private fun FilterArrow(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.book_down),
        contentDescription = null,
        modifier = modifier.size(10.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333)),
    )
}
@Composable
private fun Modifier.pressClickable(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(0.dp),
    onClick: () -> Unit,
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    return this
        .clip(shape)
        .background(if (isPressed) colorResource(R.color.color_pressed) else normalColor, shape)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
}
// 带分页请求
internal suspend fun requestSoldPersonList(
    api: String,
    bookId: Long,
    params: SoldFilterParams,
): List<PersonFilterRef> {
    // Both guards return an empty list before any request when either userId or bookId is not
    // positive.
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    try {
        // Requests one page of up to 1000 entries, so entries beyond the first 1000 are not
        // loaded.
        val requestParams = params.toRequestBody(
            userId = userId,
            bookId = bookId,
            pageSize = 1000,
        )
        val result = httpManager.post<Map<String, Any?>>(api, requestParams)
        // data and data.list are read through asMap and asMapList, so either a Map or an org.json
        // value is accepted; any other shape gives an empty list.
        val data = result.mapValue("data")
        val list = data?.let { it.listValue("list") }
        // Unlike toPersonFilterRefOrNull, toPersonFilterRef keeps entries with a blank name;
        // missing names become "" and missing ids 0.
        return list?.map { it.toPersonFilterRef() }.orEmpty()
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] requestSoldPersonList error", e.message)
        return emptyList()
    }
}
// 已售删除过的数据
internal suspend fun requestDelFilters(
    bookId: Long
): SoldDelFilters {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return SoldDelFilters()
    try {
        // Sends no filter params, only the user, the book and a fixed sale status, so the result
        // does not depend on the current filter.
        val requestParams = mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "saleStatus" to "已售"
        )
        val result = httpManager.post<Map<String, Any?>>("bill/get/delFilters", requestParams)
        val data = result.mapValue("data")
        // A missing or non-map data field gives an empty SoldDelFilters, the same result as a
        // failed request.
        return data?.toSoldDelFilters() ?: SoldDelFilters()
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] requestDelFilters error", e.message)
        return SoldDelFilters()
    }
}

internal suspend fun requestSoldLoans(
    bookId: Long,
    params: SoldFilterParams,
): List<String> {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    try {
        // A page size of 1 is requested; the loan list is read from data, not from a paged list.
        val requestParams = params.toRequestBody(
            userId = userId,
            bookId = bookId,
            pageIndex = 1,
            pageSize = 1,
        )
        val result = httpManager.post<Map<String, Any?>>("bill/get/sold/loans?", requestParams)
        // data is read as a string list: blank entries are dropped, and a single non-blank string
        // becomes a one-element list.
        return asStringList(result["data"])
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] requestSoldLoans error", e.message)
        return emptyList()
    }
}
internal suspend fun requestSoldHechePersonList(
    bookId: Long,
    params: SoldFilterParams,
): List<SoldHechePersonRef> {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    try {
        // Uses toRequestBody's defaults, so currentPage is 1 and pageSize is 20.
        val requestParams = params.toRequestBody(
            userId = userId,
            bookId = bookId,
        )
        val result = httpManager.post<Map<String, Any?>>("bill/get/sold/hechePersons", requestParams)
        val data = result.mapValue("data")
        return data?.let { it.listValue("list") }?.map { it.toSoldHechePersonRef() }.orEmpty()
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] requestSoldHechePersonList error", e.message)
        return emptyList()
    }
}
internal suspend fun modifyProfit(
    bookId: Long,
    params: SoldFilterParams,
): Boolean {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return false
    try {
        // Sends the full current filter, so the change applies to whatever set of bills these
        // params select.
        val requestParams = params.toRequestBody(
            userId = userId,
            bookId = bookId,
        )
        val result = httpManager.post<Map<String, Any?>>("bill/modify/profit?", requestParams)
        // Success needs a code of exactly 200; responseCode reads code first, then status, then 0.
        return result.responseCode() == 200
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] modifyProfit error", e.message)
        return false
    }
}

/**
 * 检查当前用户在账本中的角色是否可修改全部利润
 * 管理员/合伙人才可修改
 */
internal suspend fun canModifyAllProfit(bookId: Long): Boolean {
    // A non-positive bookId falls back to the currently selected book; if that id is also not
    // positive the answer is false without a lookup.
    val id = if (bookId > 0) bookId else bookManagerService.getCurrentBookId()
    if (id <= 0) return false
    return try {
        val book = bookService.getBookById(id)
        // A missing book or role becomes an empty string, which matches neither allowed role.
        val role = (book?.bookRole ?: "").trim()
        role == "管理员" || role == "合伙人"
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] canModifyAllProfit error", e.message)
        false
    }
}

/**
 * currentPage comes from the pageIndex argument, which defaults to 1, not from the params' own
 * pageIndex. People, links, brand and co-car persons are flattened with toMapValue, the same
 * shapes that are sent to the picker pages.
 */
private fun SoldFilterParams.toRequestBody(
    userId: Long,
    bookId: Long,
    pageIndex: Int = 1,
    pageSize: Int = 20
): Map<String, Any?> {
    return mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "brandInfo" to brandInfo.toMapValue(),
        "location" to location,
        "carports" to carports,
        "getcarChannels" to getcarChannels,
        "customerSources" to customerSources,
        "getcarPersons" to getcarPersons.map { it.toMapValue() },
        "salePersons" to salePersons.map { it.toMapValue() },
        "dateType" to dateType,
        "startDate" to startDate,
        "endDate" to endDate,
        "startInuseDate" to startInuseDate,
        "endInuseDate" to endInuseDate,
        "positive" to positive,
        "filters" to filters,
        "carLabels" to carLabels,
        "links" to links.map { it.toMapValue() },
        "kaipiaos" to kaipiaos,
        "hechePersons" to hechePersons.map { it.toMapValue() },
        "churus" to churus,
        "reports" to reports,
        "items" to items,
        "payAccounts" to payAccounts,
        "saletype" to saletype,
        "loan" to loan,
        "search" to search,
        "profit" to profit,
        "currentPage" to pageIndex,
        "pageSize" to pageSize
    )
}

/**
 * 构建已选列表
 */
internal fun buildSelectedList(params: SoldFilterParams): List<SoldSelectedItem> {
    // The tags appear in the order of these checks, and onRemoveSelectedClick receives indexes
    // into this list. Dates, date type, location and search never produce a tag.
    val list = mutableListOf<SoldSelectedItem>()
    // The default sort is the first entry of positive in defaultSoldFilterCondition. It is
    // hidden here so an untouched filter shows no chip, and both strings must stay in sync.
    if (params.positive.isNotBlank() && params.positive != "销售日期从近到远") list.add(SoldSelectedItem("排序方式", params.positive))
    if (params.getcarPersons.isNotEmpty()) list.add(SoldSelectedItem("收车人", params.getcarPersons))
    if (params.salePersons.isNotEmpty()) list.add(SoldSelectedItem("销售人", params.salePersons))
    if (params.brand.isNotBlank() && params.brand != "全部") list.add(SoldSelectedItem("车辆品牌", params.brand))
    if (params.getcarChannels.isNotEmpty()) list.add(SoldSelectedItem("收车渠道", params.getcarChannels))
    if (params.customerSources.isNotEmpty()) list.add(SoldSelectedItem("客户来源", params.customerSources))
    if (params.carLabels.isNotEmpty()) list.add(SoldSelectedItem("车辆标签", params.carLabels))
    if (params.carports.isNotEmpty()) list.add(SoldSelectedItem("车库位置", params.carports))
    if (params.payAccounts.isNotEmpty()) list.add(SoldSelectedItem("收支账户", params.payAccounts))
    if (params.saletype.isNotBlank()) list.add(SoldSelectedItem("销售方式", params.saletype))
    if (params.churus.isNotEmpty()) list.add(SoldSelectedItem("出入库状态", params.churus))
    if (params.items.isNotEmpty()) list.add(SoldSelectedItem("收支项目", params.items))
    if (params.reports.isNotEmpty()) list.add(SoldSelectedItem("检测报告", params.reports))
    if (params.links.isNotEmpty()) list.add(SoldSelectedItem("总览关联账本", params.links))
    if (params.kaipiaos.isNotEmpty()) list.add(SoldSelectedItem("开票过户", params.kaipiaos))
    if (params.filters.isNotEmpty()) list.add(SoldSelectedItem("筛选", params.filters))
    if (params.hechePersons.isNotEmpty()) list.add(SoldSelectedItem("合车人", params.hechePersons))
    if (params.profit.isNotBlank() && params.profit != "全部") list.add(SoldSelectedItem("利润分配", params.profit))
    return list
}

/**
 * Turns one selected item into its tag text: person and linked-book values are converted to names,
 * and other values to trimmed text before the preview is built.
 */
private fun getSelectedText(item: SoldSelectedItem, currentLoan: List<String>): String {
    val raw = item.value
    val textList = when {
        // These three types hold person lists, so the tag shows each person's name; entries with a
        // blank name are dropped by toPersonFilterRefOrNull.
        item.type == "收车人" || item.type == "销售人" || item.type == "合车人" ->
            toPersonFilterRefList(raw).map { it.name }
        item.type == "总览关联账本" ->
            toLinkBookFilterRefList(raw).map { it.name }
        // Each income-expense item loses its first two characters; for example, a five-character
        // value shows its last three. Values of two characters or fewer are kept whole.
        item.type == "收支项目" ->
            asStringList(raw).map { if (it.length > 2) it.substring(2) else it }
        // Other lists and single values have every "只显示" removed and are trimmed.
        raw is List<*> -> raw.map { it?.toString().orEmpty().replace("只显示", "").trim() }
        else -> listOf(raw?.toString().orEmpty().replace("只显示", "").trim())
    }
    val baseText = buildSelectedPreviewText(textList)
    // The loan detail is appended only when the sale-type text is exactly "贷款" and the current
    // loan list has entries; it uses the same preview rule.
    if (item.type == "销售方式" && baseText == "贷款" && currentLoan.isNotEmpty()) {
        return "$baseText ${buildSelectedPreviewText(currentLoan)}"
    }
    return baseText
}

/**
 * Blank values are dropped before counting. For example ["A", " ", "B", "C"] gives "A、B 等3项", and
 * two values give "A、B" with no count.
 */
private fun buildSelectedPreviewText(values: List<String>): String {
    val valid = values.map { it.trim() }.filter { it.isNotBlank() }
    val preview = valid.take(2).joinToString("、")
    return if (valid.size > 2) "$preview 等${valid.size}项" else preview
}

/**
 * 将日期类型规范为筛选页下拉选项之一，未匹配时默认为销售日期。
 */
internal fun resolveDateType(sourceDateType: String): String {
    // Matches only after trimming and exact comparison, so a differently spelled or padded-inside
    // value falls back to "销售日期".
    val normalized = sourceDateType.trim()
    return soldDateTypeOptions.firstOrNull { it == normalized } ?: "销售日期"
}

/**
 * 根据日期类型返回对应的起始日期。
 */
internal fun getDisplayStartDate(params: SoldFilterParams): String {
    // The year-month date type reads the in-use fields, and every other type reads startDate, so
    // the start box always matches the active type.
    return if (resolveDateType(params.dateType) == "上牌日期") params.startInuseDate else params.startDate
}

/**
 * 根据日期类型返回对应的结束日期。
 */
internal fun getDisplayEndDate(params: SoldFilterParams): String {
    // Same rule as getDisplayStartDate, applied to the end of the range.
    return if (resolveDateType(params.dateType) == "上牌日期") params.endInuseDate else params.endDate
}

/**
 * 规范日期分隔符，空值或占位文本时返回备用日期。
 */
private fun resolveDateTextForPicker(sourceDateText: String, fallbackDateText: String): String {
    // Slashes become dashes before the checks, so yyyy/MM text is returned as yyyy-MM.
    val normalized = sourceDateText.trim().replace("/", "-")
    if (normalized.isEmpty()) return fallbackDateText
    // Text containing four dashes in a row is treated as a placeholder and replaced by the
    // fallback.
    if (normalized.contains("----")) return fallbackDateText
    return normalized
}

/**
 * 判断日期类型是否按年月选择（上牌日期）。
 */
private fun isYearMonthDateType(dateType: String): Boolean {
    return dateType == "上牌日期"
}

/**
 * 将日期字符串截取前7位作为年月文本。
 */
private fun toYearMonthText(dateText: String): String {
    // Keeps the first seven characters after turning slashes into dashes, so yyyy/MM/dd gives
    // yyyy-MM. Shorter text is returned unchanged.
    val normalized = dateText.trim().replace("/", "-")
    return if (normalized.length >= 7) normalized.substring(0, 7) else normalized
}

/**
 * onSortClick uses this list when the caller's condition has no sort entries.
 */
internal fun defaultSoldFilterCondition(): SoldCondition {
    return SoldCondition(
        positive = listOf(
            "销售日期从近到远",
            "销售日期从远到近",
            "收车日期从近到远",
            "收车日期从远到近",
            "利润从高到低",
            "利润从低到高"
        )
    )
}

/**
 * The name and userId keys are the ones toPersonFilterRefOrNull reads back, so lists sent to a
 * picker page parse again when that page returns them.
 */
private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId
    )
}

/**
 * The bookId and name keys are the ones toLinkBookFilterRefOrNull reads back.
 */
private fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name
    )
}

/**
 * The four keys are the ones toBrandFilterInfo reads, so the brand sent to the filter page can be
 * returned and parsed unchanged.
 */
private fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

/**
 * Missing fields become "" and 0 through asString and asLong; no entry is rejected.
 */
private fun Map<String, Any?>.toPersonFilterRef(): PersonFilterRef {
    return PersonFilterRef(
        name = asString(this["name"]),
        userId = asLong(this["userId"])
    )
}

/**
 * Same lenient conversion as toPersonFilterRef, plus portrait, which defaults to "".
 */
private fun Map<String, Any?>.toSoldHechePersonRef(): SoldHechePersonRef {
    return SoldHechePersonRef(
        name = asString(this["name"]),
        userId = asLong(this["userId"]),
        portrait = asString(this["portrait"])
    )
}

/**
 * Each list is read through asStringList, so a missing key gives an empty list and a single string
 * gives a one-element list.
 */
private fun Map<String, Any?>.toSoldDelFilters(): SoldDelFilters {
    return SoldDelFilters(
        carport = listStringValue("carport"),
        getcarChannel = listStringValue("getcarChannel"),
        customerSource = listStringValue("customerSource"),
        carLabel = listStringValue("carLabel"),
        payAccounts = listStringValue("payAccounts")
    )
}

// JSON and value conversion helpers for sold-filter data, plus small state setters
// and a state reader used by the filter UI.

private fun asMap(value: Any?): Map<String, Any?>? {
    // A Map is cast without checking its key types. A JSONObject is converted deeply. A String is
    // parsed as JSON, and invalid JSON gives null instead of throwing.
    return when (value) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = asMap(this[key])

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = asMapList(this[key])

private fun Map<String, Any?>.listStringValue(key: String): List<String> = asStringList(this[key])

/**
 * Entries that are not maps, JSONObjects or JSON strings are skipped, so the result can be shorter
 * than the input.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { asMap(value.opt(it)) }
        else -> emptyList()
    }
}

/**
 * Null and blank entries are dropped and other entries are turned into text with toString, so
 * numbers become strings. A blank string gives an empty list.
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> (0 until value.length()).mapNotNull {
            value.opt(it)?.toString()?.takeIf(String::isNotBlank)
        }
        is String -> if (value.isBlank()) emptyList() else listOf(value)
        else -> emptyList()
    }
}

/**
 * Entries are kept only when they have a non-blank name. Input that is neither a List nor a
 * JSONArray gives an empty list, which callers store as a cleared selection.
 */
private fun toPersonFilterRefList(value: Any?): List<PersonFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { toPersonFilterRefOrNull(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { toPersonFilterRefOrNull(value.opt(it)) }
        else -> emptyList()
    }
}

private fun toLinkBookFilterRefList(value: Any?): List<LinkBookFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { toLinkBookFilterRefOrNull(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { toLinkBookFilterRefOrNull(value.opt(it)) }
        else -> emptyList()
    }
}

/**
 * An entry is dropped only when it has no positive bookId and its name is blank; either one alone
 * is enough to keep it.
 */
private fun toLinkBookFilterRefOrNull(value: Any?): LinkBookFilterRef? {
    if (value is LinkBookFilterRef) return value
    val map = asMap(value) ?: return null
    val bookId = asLong(map["bookId"])
    val name = asString(map["name"])
    if (bookId <= 0L && name.isBlank()) return null
    return LinkBookFilterRef(bookId = bookId, name = name)
}

/**
 * A blank name drops the entry, while a missing or non-numeric userId is kept as 0.
 */
private fun toPersonFilterRefOrNull(value: Any?): PersonFilterRef? {
    if (value is PersonFilterRef) return value
    val map = asMap(value) ?: return null
    val name = asString(map["name"])
    if (name.isBlank()) return null
    return PersonFilterRef(name = name, userId = asLong(map["userId"]))
}

/**
 * Missing fields become empty strings. The filter handler treats a blank carBrandId as no brand.
 */
private fun toBrandFilterInfo(value: Any?): BrandFilterInfo? {
    if (value is BrandFilterInfo) return value
    val map = asMap(value) ?: return null
    return BrandFilterInfo(
        brand = asString(map["brand"]),
        carBrandId = asString(map["carBrandId"]),
        series = asString(map["series"]),
        carSeriesId = asString(map["carSeriesId"])
    )
}

/**
 * The code key wins when it parses; otherwise status is used, then 0. For example {"status": 200}
 * gives 200, and {"code": "200"} also gives 200.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"]))

/**
 * JSONObject.NULL becomes Kotlin null and nested objects and arrays are converted recursively, so
 * callers only meet Maps, Lists and plain values. The linked map keeps the order in which keys()
 * returns the keys.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        map[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return map
}

/**
 * Uses the same element rules as JSONObject.toMap, so arrays nested inside arrays are converted
 * too.
 */
private fun JSONArray.toListValue(): List<Any?> = buildList(length()) {
    for (index in 0 until length()) {
        add(
            when (val value = opt(index)) {
                JSONObject.NULL -> null
                is JSONObject -> value.toMap()
                is JSONArray -> value.toListValue()
                else -> value
            }
        )
    }
}

/**
 * Only null takes the default; any other value, including a number, is turned into text with
 * toString.
 */
private fun asString(value: Any?, default: String = ""): String = (value as? String) ?: value?.toString() ?: default

/**
 * Numbers are truncated, so 12.9 gives 12. Strings must be whole integers, so "12.5" falls back to
 * the default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    else -> default
}

/**
 * Unlike asLong, this also maps Boolean true to 1 and false to 0.
 */
private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

private fun setSoldFilterParams(state: MutableState<SoldFilterParams>, params: SoldFilterParams) {
    state.value = params
}

private fun setFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setThirdText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFourthText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilterIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun isPressedState(state: State<Boolean>): Boolean = state.value
