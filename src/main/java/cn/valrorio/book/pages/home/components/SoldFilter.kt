/*
 * Builds the filter header for the sold-car list: a top row with person, sort and filter buttons
 * and a search box, a date row with a profit button, and a scrolling row of removable tags for
 * active filters. Most actions open another page through onNavigate and register a one-shot
 * EventUtil listener under a timestamped callback id. When the page replies, the listener edits
 * SoldFilterParams, sets pageIndex back to 1 and triggers a reload. Top-level helpers edit through
 * bookSoldBillService and reload through billRefreshService. The handlers local to SoldFilter
 * mutate the passed params and report a copy through onParamsChange. Both paths bump a
 * MutableIntState counter so the remembered tag list is rebuilt.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.services.getBookManagerService
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.DateUtils
import java.util.Calendar
import java.util.Date
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import kotlinx.coroutines.SupervisorJob
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import org.json.JSONArray
import org.json.JSONObject

/**
 * Values passed to openDatePickerBothByField. That function checks for 1 to treat the end field as
 * the active one, so any other value acts as the start field.
 */
private const val START_DATE_FIELD = 0

private const val END_DATE_FIELD = 1

private const val SOLD_DATE_MAX_FONT_SIZE = 13f
private const val SOLD_DATE_MIN_FONT_SIZE = 9f

/**
 * The date-type labels. Their list order is the order the date-type picker shows, and
 * resolveDateType maps any other text to the first label.
 */
private const val SOLD_DATE_TYPE_SALE = "销售日期"
private const val SOLD_DATE_TYPE_GET_CAR = "收车日期"
private const val SOLD_DATE_TYPE_IN_USE = "上牌日期"

/**
 * Shared by the date-type picker and the two-field date picker, so the index the picker reports
 * matches a position in this list.
 */
private val soldDateTypeOptions = listOf(
    SOLD_DATE_TYPE_SALE,
    SOLD_DATE_TYPE_GET_CAR,
    SOLD_DATE_TYPE_IN_USE,
)

/**
 * Pairs each date-type label with its display format. Only the third type uses year-month
 * precision, which matches isYearMonthDateType and the separate in-use date fields.
 */
private val soldDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig("销售日期", "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig("收车日期", "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig("上牌日期", "yyyy-MM"),
)


private fun emptyCallback() {}

private fun ignoreSearchChange(value: String, params: Map<String, Any>) {}

private fun ignoreDatePick(data: DatePickerBothConfig) {}

private fun emptyActionCallback() {}

private fun ignoreLabelPick(data: LabelPickerOptions) {}

/**
 * Writes to state that composition reads, so any remember block keyed on the counter recomputes on
 * the next frame.
 */
internal fun recompose(recomposeCount: MutableIntState) {
  recomposeCount.intValue += 1
}

/**
 * Sets the keyword-only flag before the counter bump and the reload request, so the reload sees
 * the new flag. isKeyword is true only when onSearchSubmit gets non-blank text; every other caller
 * uses the default false.
 */
internal fun triggerReload(recomposeCount: MutableIntState, isKeyword: Boolean = false) {
  bookSoldBillService.setSoldKeywordSearchOnly(isKeyword)
  recompose(recomposeCount)
  billRefreshService.reloadSold("loading")
}

/**
 * Runs the edit against the sold params held by bookSoldBillService rather than a caller's copy.
 * It then bumps the counter so tags built from the params are recomputed.
 */
internal fun editParams(recomposeCount: MutableIntState, edit: (target: SoldFilterParams) -> Unit) {
  bookSoldBillService.editSoldParams(edit)
  recompose(recomposeCount)
}

internal fun openFilterRoute(onNavigate: (String, Map<String, Any>) -> Unit, url: String, params: Map<String, Any>) {
  onNavigate(url, params)
}

/**
 * Resets every selectable filter to its default: lists become empty, brand and brandInfo return to
 * the "all" state, sort returns to the default order and the page returns to 1. Search text and
 * the date fields are left as they are. Profit is reset only when isChair is true, so a search
 * submit (false) keeps the profit filter and the clear button (true) removes it.
 */
private fun clearSelectedParams(target: SoldFilterParams, isChair: Boolean) {

  target.positive = "销售日期从近到远"
  target.filters = emptyList()
  target.carports = emptyList()
  target.getcarChannels = emptyList()
  target.customerSources = emptyList()
  target.brand = "全部"
  target.brandInfo = BrandFilterInfo()
  target.getcarPersons = emptyList()
  target.salePersons = emptyList()
  target.carLabels = emptyList()
  target.links = emptyList()
  target.kaipiaos = emptyList()
  target.payAccounts = emptyList()
  target.churus = emptyList()
  target.reports = emptyList()
  target.items = emptyList()
  // saletype and loan are cleared together, because the sale-type tag text can include the loan
  // choices.
  target.saletype = ""
  target.loan = emptyList()
  target.hechePersons = emptyList()
  if (isChair) {
    target.profit = "全部"
  }
  target.pageIndex = 1
}

/**
 * A submitted search first clears all other selected filters except profit and dates, then stores
 * the text. The local copy of the last submitted text is updated so a later blur with the same
 * value is ignored. The reload is keyword-only when the text is not blank.
 */
internal fun onSearchSubmit(recomposeCount: MutableIntState, searchText: MutableState<String>, value: String) {
  editParams(recomposeCount) { p ->
    clearSelectedParams(p, false)
    p.search = value
  }
  searchText.value = value
  triggerReload(recomposeCount, value.isNotBlank())
}

/**
 * Seeds the last-submitted text from the service-held params, so onSearchBlur compares against
 * what is actually applied. It then runs onFocus, which SoldFilter uses to close the date picker.
 */
internal fun onSearchFocus(onFocus: () -> Unit, searchText: MutableState<String>) {
  searchText.value = bookManagerService.book.soldParams.search
  onFocus()
}

/**
 * Blur submits only when the text differs from the last submitted text. For example, focusing with
 * "abc" and leaving it as "abc" returns without a reload; changing it to "ab" runs a full submit.
 */
internal fun onSearchBlur(searchText: MutableState<String>, recomposeCount: MutableIntState, value: String) {
  if (value == searchText.value) return
  onSearchSubmit(recomposeCount, searchText, value)
}

/**
 * Removes one tag. It reads the item at index and returns silently if the index is out of range.
 * It then resets only the param behind that tag's type and reloads. A type that matches no branch
 * still resets pageIndex and reloads.
 */
private fun onRemoveSelectedClick(selectedItems: List<SoldSelectedItem>, recomposeCount: MutableIntState, index: Int) {
  val item = selectedItems.getOrNull(index) ?: return
  editParams(recomposeCount) { p ->
    when (item.type) {
      "出入库状态" -> p.churus = emptyList()
      "总览关联账本" -> p.links = emptyList()
      "筛选" -> p.filters = emptyList()
      "合车人" -> p.hechePersons = emptyList()
      "收车人" -> p.getcarPersons = emptyList()
      "销售人" -> p.salePersons = emptyList()
      "利润分配" -> p.profit = "全部"
      "客户来源" -> p.customerSources = emptyList()
      "开票过户" -> p.kaipiaos = emptyList()
      "排序方式" -> p.positive = "销售日期从近到远"
      "收支账户" -> p.payAccounts = emptyList()
      "收支项目" -> p.items = emptyList()
      "收车渠道" -> p.getcarChannels = emptyList()
      "检测报告" -> p.reports = emptyList()
      "车库位置" -> p.carports = emptyList()
      "车辆品牌" -> {
        // The brand tag resets brandInfo's fields in place instead of replacing the object, and it
        // sets the display label back to the "all" value.
        p.brand = "全部"
        p.brandInfo.brand = ""
        p.brandInfo.carBrandId = ""
        p.brandInfo.series = ""
        p.brandInfo.carSeriesId = ""
      }
      "车辆标签" -> p.carLabels = emptyList()
      "销售方式" -> {
        // The loan choices are cleared together with the sale type, because getSelectedText shows
        // them as part of the sale-type tag.
        p.saletype = ""
        p.loan = emptyList()
      }
    }
    // Any removal moves back to the first page, so paging does not continue past the end of a
    // smaller result set.
    p.pageIndex = 1
  }

  triggerReload(recomposeCount)
}

/**
 * Loads the get-car person list on the IO dispatcher behind a loading overlay with a 5000 ms
 * timeout, then opens the multi-contact picker. Cancellation is rethrown so the scope's
 * cancellation proceeds. Any other failure shows a toast and returns before navigating. The
 * finally block hides the overlay on every path.
 */
internal fun onGetcarPersonClick(
  coroutineScope: CoroutineScope,
  params: SoldFilterParams,
  recomposeCount: MutableIntState,
  onNavigate: (String, Map<String, Any>) -> Unit
) {
  coroutineScope.launch {
    Uni.showLoading(timeout = 5000L)
    val list = try {
      withContext(Dispatchers.IO) { loadGetcarPersonList() }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Uni.showFailToast("加载失败，请重试")
      return@launch
    } finally {
      Uni.hideLoading()
    }
    // The millisecond timestamp gives each opening its own event id, so a listener from an earlier
    // opening does not receive this picker's reply.
    val callbackId = "sold_getcarPersons_cb_${System.currentTimeMillis()}"
    // Declared before on() so the lambda can capture it. It holds the handle that on() returns,
    // which off() needs to remove exactly this listener.
    var callbackName = ""
    // The picker page reports its result once; the listener unregisters itself afterwards.
    callbackName = EventUtil.on(callbackId) { result ->
      val picked = toPersonFilterRefList(result)
      editParams(recomposeCount) { p ->
        p.getcarPersons = picked
        p.pageIndex = 1
      }

      triggerReload(recomposeCount)
      EventUtil.off(callbackId, callbackName)
    }
    // Passes every loaded person plus the current selection as plain maps, so the picker can show
    // preselected entries. The callback id tells the picker which event to emit.
    openFilterRoute(
      onNavigate,
      "pages/book/common/muti_contact/muti_contact",
      mapOf(
        "title" to "选择收车人",
        "itemList" to list.map { it.toMapValue() },
        "curList" to params.getcarPersons.map { it.toMapValue() },
        "callbackId" to callbackId,
        "bookId" to bookManagerService.currentBookId
      )
    )
  }
}

// Loads the sales persons, opens the multi-contact picker and applies the picked
// persons to the filter once the picker reports back through its callback id.
private fun onSalePersonClick(scope: CoroutineScope, params: SoldFilterParams, state: MutableIntState, onNavigate: (String, Map<String, Any>) -> Unit) {
    scope.launch {
        Uni.showLoading(timeout = 5_000L)
        val persons = try {
            // Same flow as the get-car picker, but it loads sales persons and writes the picked
            // list to salePersons.
            withContext(Dispatchers.IO) { loadSalePersonList() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Uni.showFailToast("加载失败，请重试")
            return@launch
        } finally {
            Uni.hideLoading()
        }
        // Distinct per opening, for the same reason as the get-car callback id.
        val cbId = "sold_salePersons_cb_${System.currentTimeMillis()}"
        var listenerId = ""
        listenerId = EventUtil.on(cbId) { result ->
            val picked = toPersonFilterRefList(result)
            editParams(state) { p ->
                p.salePersons  = picked
                p.pageIndex = 1
            }
            triggerReload(state)
            EventUtil.off(cbId, listenerId)
        }
        openFilterRoute(
            onNavigate,
            "pages/book/common/muti_contact/muti_contact",
            mapOf(
                "title"      to "选择销售人",
                "itemList"   to persons.map { it.toMapValue() },
                "curList"    to params.salePersons.map { it.toMapValue() },
                "callbackId" to cbId,
                "bookId" to bookManagerService.getCurrentBookId(),
            )
        )
    }
}

// Opens the sort selector and applies the chosen sort order to the filter.
internal fun onSortClick(params: SoldFilterParams, state: MutableIntState, onNavigate: (String, Map<String, Any>) -> Unit) {
    // This selector needs no loading step. The listener is registered before navigating, so it
    // already exists when the selector replies.
    val cbId = "sold_sort_cb_${System.currentTimeMillis()}"
    var listenerId = ""
    listenerId = EventUtil.on(cbId) { result ->
        val text = result?.toString() ?: ""
        if (text.isNotBlank()) {
            editParams(state) { p ->
                p.positive = text
                p.pageIndex = 1
            }
            triggerReload(state)
        }
        EventUtil.off(cbId, listenerId)
    }
    openFilterRoute(
        onNavigate,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title"      to "排序方式",
            "list"       to bookSoldBillService.getSoldCondition().positive,
            "value"      to params.positive.ifBlank { "销售日期从近到远" },
            "callbackId" to cbId,
        )
    )
}

/**
 * 已售筛选：日期类型、日期范围与更多筛选条件。
 */
@Composable
fun SoldFilter(
    params: SoldFilterParams,
    carType: String = "1",
    onParamsChange: (SoldFilterParams) -> Unit,
    onPickerChange: (LabelPickerOptions) -> Unit,
    onDatePickerBothChange: (DatePickerBothConfig) -> Unit,
    onDatePickerBothClose: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
    onAllProfitModified: () -> Unit = {},
) {
    // Scope tied to this composable; coroutines launched from it are cancelled when SoldFilter
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Counter that every edit path bumps. selectedList is keyed on it, so tags rebuild even when
    // params is the same object mutated in place.
    val refreshCount = remember { mutableIntStateOf(0) }
    // Holds the last submitted search text. onSearchBlur compares against it to skip a reload when
    // nothing changed.
    val lastSubmittedSearch = remember { mutableStateOf(params.search) }
    // Recomputed when the counter or the params reference changes. An in-place edit alone does not
    // change the key, so the counter bump is what refreshes the tags.
    val selectedList = remember(refreshCount.intValue, params) { buildSelectedList(params) }

    // Seed values for the two-field date picker, set each time it opens. dateTypeRangeState holds
    // 0 when the start field is active and 1 when the end field is active.
    val dateTypeState = remember { mutableStateOf(resolveDateType(params.dateType)) }
    val startDateState = remember { mutableStateOf(getDisplayStartDate(params)) }
    val endDateState = remember { mutableStateOf(getDisplayEndDate(params)) }
    val dateTypeRangeState = remember { mutableIntStateOf(0) }

    // This local function shadows the top-level triggerReload inside the composable. It reports a
    // copy of the mutated params to the parent and bumps the counter, and it does not call
    // bookSoldBillService or billRefreshService.
    fun triggerReload() {
        onParamsChange(params.copy())
        refreshCount.intValue += 1
    }

    // Mutates the passed params directly through a receiver lambda. Changes reach the parent only
    // when triggerReload sends the copy.
    fun editParams(updater: SoldFilterParams.() -> Unit) {
        params.updater()
    }

    // 打开筛选页
    fun onFilterClick() {
        // Loads the co-owner person list first, because the filter page needs it as selectable
        // options. The failure and cancellation handling matches the person pickers.
        scope.launch {
            Uni.showLoading(timeout = 5000L)
            val hechePersonList = try {
                withContext(Dispatchers.IO) {
                    loadHechePersonList()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Uni.showFailToast("加载失败，请重试")
                return@launch
            } finally {
                Uni.hideLoading()
            }
            // Read after loading so the filter and loan option lists are current when the page
            // opens.
            val soldCondition = bookSoldBillService.getSoldCondition()
            val callbackId = "sold_filter_cb_${System.currentTimeMillis()}"
            var sid = ""
            // 筛选页通过回调事件回传结果，处理完即注销监听
            sid = EventUtil.on(callbackId) { result ->
                val map = asMap(result) ?: emptyMap()
                editParams {
                    map["filters"]?.let { this.filters = asStringList(it) }
                    map["getcarChannels"]?.let { this.getcarChannels = asStringList(it) }
                    map["customerSources"]?.let { this.customerSources = asStringList(it) }
                    map["carLabels"]?.let { this.carLabels = asStringList(it) }
                    map["carports"]?.let { this.carports = asStringList(it) }
                    map["payAccounts"]?.let { this.payAccounts = asStringList(it) }
                    map["saletype"]?.let { this.saletype = it.toString() }
                    map["loan"]?.let { this.loan = asStringList(it) }
                    map["churus"]?.let { this.churus = asStringList(it) }
                    map["items"]?.let { this.items = asStringList(it) }
                    map["reports"]?.let { this.reports = asStringList(it) }
                    map["links"]?.let { this.links = toLinkBookFilterRefList(it) }
                    map["kaipiaos"]?.let { this.kaipiaos = asStringList(it) }
                    // A brand reply with a blank carBrandId means no brand is picked, so the label
                    // returns to the "all" value. Otherwise the label is brand and series joined
                    // by a space and trimmed: "X" and "Y" give "X Y", and "X" with a blank series
                    // gives "X". A value that cannot be parsed leaves the brand unchanged.
                    map["brand"]?.let {
                        val brandInfo = toBrandFilterInfo(it)
                        if (brandInfo != null) {
                            if (brandInfo.carBrandId.isNotBlank()) {
                                this.brand = "${brandInfo.brand} ${brandInfo.series}".trim()
                                this.brandInfo = brandInfo
                            } else {
                                this.brand = "全部"
                                this.brandInfo = BrandFilterInfo()
                            }
                        }
                    }
                    // Uses containsKey rather than ?.let, so an explicit null clears hechePersons
                    // to an empty list instead of being skipped.
                    if (map.containsKey("hechePersons")) {
                        this.hechePersons = toPersonFilterRefList(map["hechePersons"])
                    }
                    pageIndex = 1
                }
                triggerReload()
                EventUtil.off(callbackId, sid)
            }
            // Passes the current selection of each filter so the page can preselect it. The show
            // flags turn on the sold-specific sections. The co-owner options carry only name,
            // userId and portrait.
            openFilterRoute(
                onNavigate,
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList" to emptyList<Any>(),
                    "carportList2" to emptyList<Any>(),
                    "filterList" to soldCondition.filter,
                    "getcarChannelList" to emptyList<Any>(),
                    "getcarChannelList2" to emptyList<Any>(),
                    "customerSourcesList" to emptyList<Any>(),
                    "customerSourcesList2" to emptyList<Any>(),
                    "carLabelList" to emptyList<Any>(),
                    "carLabelList2" to emptyList<Any>(),
                    "payAccountList2" to emptyList<Any>(),
                    "loanList" to soldCondition.loan,
                    "carports" to params.carports,
                    "filters" to params.filters,
                    "getcarChannels" to params.getcarChannels,
                    "customerSources" to params.customerSources,
                    "links" to params.links.map { link -> link.toMapValue() },
                    "kaipiaos" to params.kaipiaos,
                    "hechePersons" to params.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to hechePersonList.map { item ->
                        mapOf(
                            "name" to item.name,
                            "userId" to item.userId,
                            "portrait" to item.portrait
                        )
                    },
                    "carLabels" to params.carLabels,
                    "payAccounts" to params.payAccounts,
                    "churus" to params.churus,
                    "saletype" to params.saletype,
                    "loan" to params.loan,
                    "reports" to params.reports,
                    "brand" to params.brandInfo.toMapValue(),
                    "items" to params.items,
                    "showItems" to "sold",
                    "showBrand" to true,
                    "showCustomerSource" to true,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showHechePersons" to true,
                    "callbackId" to callbackId,
                    "bookId" to bookManagerService.getCurrentBookId(),
                    "carType" to carType
                )
            )
        }
    }

    // 日期类型选择
    fun onDateTypeClick() {
        // If the stored type is not in the options, indexOf returns -1, which is coerced to 0, so
        // the picker starts on the first label.
        val dateTypeOptions = soldDateTypeOptions
        val currentDateType = resolveDateType(params.dateType)
        val currentIndex = dateTypeOptions.indexOf(currentDateType).coerceAtLeast(0)
        // On confirm, params are edited only when the picked label differs from the resolved
        // current type, so choosing the same type causes no persist and no reload.
        onPickerChange(
            LabelPickerOptions(
                data = dateTypeOptions.map { PickerItem(it, it) },
                value = listOf(currentIndex),
                onConfirm = { result ->
                    val newDateType = result.label
                    if (resolveDateType(params.dateType) != newDateType) {
                        editParams {
                            dateType = newDateType
                            pageIndex = 1
                        }
                        // Persists the date selection before the reload, so the service stores the
                        // new type before the list is fetched.
                        bookSoldBillService.persistCurrentDateSelection()
                        triggerReload()
                    }
                }
            )
        )
    }

    // Blank picker results fall back to the values the picker was opened with. For the year-month
    // type, both ends are cut to seven characters. When the start field was active and checkDate
    // is true (treated as a reversed range) or both ends are equal, the end moves to the month end
    // built from the start. When the end field was active and checkDate is true, the start moves
    // to the month start built from the end.
    fun onDatePickerBothConfirm(result: DatePickerBothResult) {
        val targetDateType = resolveDateType(result.dateType)
        var startValue = resolveDateTextForPicker(result.startDate, startDateState.value)
        var endValue = resolveDateTextForPicker(result.endDate, endDateState.value)
        if (isYearMonthDateType(targetDateType)) {
            startValue = toYearMonthText(startValue)
            endValue = toYearMonthText(endValue)
        }

        // Year-month texts get "-01" appended, so both types compare as full day texts.
        val comparableStart = getComparableDateText(startValue, targetDateType)
        val comparableEnd = getComparableDateText(endValue, targetDateType)
        val reverse = DateUtils.checkDate(comparableStart, comparableEnd)
        val sameDate = comparableStart == comparableEnd
        if (dateTypeRangeState.intValue == 0 && (reverse || sameDate)) {
            endValue = buildRangeEndDateByType(startValue, targetDateType)
        } else if (dateTypeRangeState.intValue == 1 && reverse) {
            startValue = buildRangeStartDateByType(endValue, targetDateType)
        }

        // The year-month type writes the in-use fields and the other types write startDate and
        // endDate, so each keeps its own range. getDisplayStartDate and getDisplayEndDate read the
        // matching pair back.
        editParams {
            dateType = targetDateType
            if (isYearMonthDateType(targetDateType)) {
                startInuseDate = startValue
                endInuseDate = endValue
            } else {
                startDate = startValue
                endDate = endValue
            }
            pageIndex = 1
        }
        // Same persist-then-reload order as the date-type picker.
        bookSoldBillService.persistCurrentDateSelection()
        triggerReload()
    }

    // Builds the picker's initial values from the stored range, using today's date (cut to
    // year-month for the in-use type) for any blank end. If checkDate reports the stored range as
    // reversed, the field not being opened is rebuilt from the one being opened. The seed states
    // are set before the config is built, because the config reads them.
    fun openDatePickerBothByField(targetField: Int) {
        val targetDateType = resolveDateType(params.dateType)
        val defaultDateText = if (isYearMonthDateType(targetDateType)) {
            DateUtils.getDateYearMonth(DateUtils.formatDate(Date()))
        } else {
            DateUtils.formatDate(Date())
        }
        var startValue = resolveDateTextForPicker(getDisplayStartDate(params), defaultDateText)
        var endValue = resolveDateTextForPicker(getDisplayEndDate(params), defaultDateText)

        val cs = getComparableDateText(startValue, targetDateType)
        val ce = getComparableDateText(endValue, targetDateType)
        if (DateUtils.checkDate(cs, ce)) {
            if (targetField == 1) {
                startValue = buildRangeStartDateByType(endValue, targetDateType)
            } else {
                endValue = buildRangeEndDateByType(startValue, targetDateType)
            }
        }

        dateTypeState.value = targetDateType
        startDateState.value = startValue
        endDateState.value = endValue
        // END_DATE_FIELD (1) makes the end field active. Any other value makes the start field
        // active, and onDatePickerBothConfirm later uses this to choose which end to adjust.
        dateTypeRangeState.intValue = if (targetField == 1) 1 else 0

        onDatePickerBothChange(
            DatePickerBothConfig(
                dateTypeOptions = soldDateTypeOptions,
                dateTypeConfigList = soldDateTypeConfigList,
                dateType = dateTypeState.value,
                startYear = 1999,
                endYear = Calendar.getInstance().get(Calendar.YEAR) + 1,
                initialStartDate = startDateState.value,
                initialEndDate = endDateState.value,
                initialActiveDateField = dateTypeRangeState.intValue,
                supportAvoidance = false,
                onConfirm = { onDatePickerBothConfirm(it) },
                onHide = {}
            )
        )
        Uni.hideKeyboard()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // searchText comes from params, so the box shows the applied search. A text change only
        // bumps the counter when the box is cleared; it never reloads by itself.
        SoldFilterTopRow(
            searchText = params.search,
            onGetcarPersonClick = { onGetcarPersonClick(scope, params, refreshCount, onNavigate) },
            onSalePersonClick = { onSalePersonClick(scope, params, refreshCount, onNavigate) },
            onSortClick = { onSortClick(params, refreshCount, onNavigate) },
            onFilterClick = ::onFilterClick,
            onSearchTextChange = { value ->
                if (value.isEmpty()) refreshCount.intValue += 1
            },
            onSearchFocus = { onSearchFocus(onDatePickerBothClose, lastSubmittedSearch) },
            onSearchSubmit = { value -> onSearchSubmit(refreshCount, lastSubmittedSearch, value) },
            onSearchBlur = { value -> onSearchBlur(lastSubmittedSearch, refreshCount, value) }
        )
        // The dates shown come from the pair that matches the resolved date type, not always from
        // startDate and endDate.
        SoldFilterDateRow(
            dateType = resolveDateType(params.dateType),
            startDate = getDisplayStartDate(params),
            endDate = getDisplayEndDate(params),
            onDateTypeClick = ::onDateTypeClick,
            onStartDateClick = { openDatePickerBothByField(START_DATE_FIELD) },
            onEndDateClick = { openDatePickerBothByField(END_DATE_FIELD) },
            onProfitClick = { onProfitClick(params, onAllProfitModified, refreshCount, onNavigate) }
        )
        // The tag row is omitted entirely when no filter is active. The clear button uses
        // resetFilters, which also resets profit.
        if (selectedList.isNotEmpty()) {
            SoldFilterSelectedRow(
                selectedList = selectedList,
                currentLoan = params.loan,
                onRemoveSelectedClick = { index -> onRemoveSelectedClick(selectedList, refreshCount, index) },
                onClearClick = {
                    resetFilters(refreshCount)
                }
            )
        }
    }
}


// ===================== Event handlers =====================



private fun onProfitClick(
    params: SoldFilterParams,
    onConfirmed: () -> Unit,
    reloadState: MutableIntState,
    openRoute: (String, Map<String, Any>) -> Unit,
) {
    val options = listOf(
        "全部",
        "显示“利润未分”的车辆",
        "显示“利润已分”的车辆",
        "显示“剩余未分配利润”>0的车辆",
        "显示“剩余未分配利润”=0的车辆",
        "显示“剩余未分配利润”<0的车辆",
        "把所有车辆改成“利润已分”状态",
    )
    val callbackId = "sold_profit_cb_${System.currentTimeMillis()}"
    // 监听 id，回调处理后用于取消监听
    var listenerId = ""
    listenerId = EventUtil.on(callbackId) { res ->
        val selected = res?.toString().orEmpty()
        if (selected.isNotBlank()) {
            if (selected == "把所有车辆改成“利润已分”状态") {
                val role = getBookManagerService().getBook().bookRole
                if (role != "管理员" && role != "合伙人") {
                    Uni.showToast("您暂无修改权限")
                } else {
                    Uni.showModal(
                        content = "确定全部改为利润已分吗？\n\n(温馨提示：每辆车里也可以单独设置利润已分)",
                        cancelText = "取消",
                        confirmText = "确定",
                    ) { modalResult ->
                        if (modalResult.confirm) {
                            // A new scope on Main.immediate runs onConfirmed. This scope is not
                            // tied to any composable's lifecycle.
                            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
                            scope.launch {
                                onConfirmed()
                            }
                        }
                    }
                }
            } else {
                editParams(reloadState) {
                    it.profit = selected
                    it.pageIndex = 1
                }
                triggerReload(reloadState)
            }
        }
        // Unregisters the listener for every reply, including blank replies and the action option.
        EventUtil.off(callbackId, listenerId)
    }

    val profit = params.profit
    openFilterRoute(
        openRoute,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "利润分配",
            "list" to options,
            "value" to profit.ifBlank { "全部" },
            "callbackId" to callbackId,
        ),
    )
}

private fun searchValueChanged(
    reloadState: MutableIntState,
    value: String,
) {
    getBookManagerService().getBook().soldParams.search = value
    recompose(reloadState)
}



/**
 * Clears with isChair set to true, so the profit filter is dropped along with the others. The edit
 * goes through the service params, then the list reloads.
 */
private fun resetFilters(
    reloadState: MutableIntState,
) {
    editParams(reloadState) { clearSelectedParams(it, true) }
    triggerReload(reloadState)
}

// ===================== UI =====================

@Composable
private fun SoldFilterTopRow(
    searchText: String,
    onGetcarPersonClick: () -> Unit,
    onSalePersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onSearchFocus: () -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit,
) {
    // Fixed 35dp row. The four buttons keep their natural width and the search bar takes the
    // remaining space through weight(1f). The search bar wires the keyboard-hidden event to the
    // same handler as blur, so hiding the keyboard can submit changed text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧四个按钮（收车人/销售人/排序/筛选）
        Row(
            modifier = Modifier.height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rounds only its right corners, while the other three buttons are rounded on all
            // corners.
            SoldFilterButton(
                text = "收车人",
                horizontalPadding = 10.dp,
                verticalPadding = 5.dp,
                shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                onClick = onGetcarPersonClick,
            )
            SoldFilterButton(
                text = "销售人",
                horizontalPadding = 5.dp,
                verticalPadding = 5.dp,
                shape = RoundedCornerShape(3.dp),
                onClick = onSalePersonClick,
            )
            SoldFilterButton(
                text = "排序",
                horizontalPadding = 5.dp,
                verticalPadding = 5.dp,
                shape = RoundedCornerShape(3.dp),
                onClick = onSortClick,
            )
            SoldFilterButton(
                text = "筛选",
                horizontalPadding = 5.dp,
                verticalPadding = 5.dp,
                shape = RoundedCornerShape(3.dp),
                onClick = onFilterClick,
            )
        }

        // 右侧搜索框
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            placeholder = "搜索已售",
            text = searchText,
            onTextChange = onSearchTextChange,
            onTextFocus = onSearchFocus,
            onTextSubmit = onSearchSubmit,
            onTextBlur = onSearchBlur,
            onKeyboardHidden = onSearchBlur,
            inputFontSize = 14f,
            placeholderColor = Color(0xFFC40000),
        )
    }
}

// Date filter row: a date-type button, start and end date boxes separated by a dash,
// and a profit-distribution button, laid out in a single row.
@Composable
private fun SoldFilterDateRow(
    dateType: String,
    startDate: String,
    endDate: String,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onProfitClick: () -> Unit,
) {
    // Fixed 40dp row. The middle group takes the width left between the date-type and profit
    // buttons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SoldFilterButton(
            text = dateType,
            color = Color(0xFFC40000),
            fontWeight = FontWeight.Bold,
            horizontalPadding = 10.dp,
            verticalPadding = 5.dp,
            shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            onClick = onDateTypeClick,
        )
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both date boxes have weight(1f) inside the middle row, so they split its width
            // evenly around the dash.
            SoldDateBox(
                text = startDate,
                modifier = Modifier.weight(1f),
                onClick = onStartDateClick,
            )
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.5.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
            SoldDateBox(
                text = endDate,
                modifier = Modifier.weight(1f),
                onClick = onEndDateClick,
            )
        }
        // Rounds only its left corners, mirroring the first button in the row.
        SoldFilterButton(
            text = "利润分配",
            horizontalPadding = 5.dp,
            verticalPadding = 5.dp,
            shape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onClick = onProfitClick,
        )
    }
}

/**
 * Button box with a fixed 30dp height. Clip comes before background and clickable, so the fill and
 * the ripple follow the shape. Padding comes after clickable, so the padded area is still
 * tappable. Text size is scaled by the display service.
 */
@Composable
private fun SoldFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.color_333333),
    fontWeight: FontWeight = FontWeight.Normal,
    horizontalPadding: Dp = 10.dp,
    verticalPadding: Dp = 15.dp,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(shape)
            .background(colorResource(R.color.color_F8F8F8))
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = fontWeight,
        )
    }
}

/**
 * Date text box. It has no padding of its own and takes its width from the weight the caller
 * passes.
 */
@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(R.color.color_F8F8F8))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.Center,
        )
    }
}

// Draws the selected-item tags in a horizontally scrolling row,
// followed by a clear button.
@Composable
private fun SoldFilterSelectedRow(
    selectedList: List<SoldSelectedItem>,
    currentLoan: List<String>,
    onRemoveSelectedClick: (Int) -> Unit,
    onClearClick: () -> Unit,
) {
    // Fixed 30dp strip. The tag area is weighted so the clear button always stays visible at the
    // right end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0))
            .clip(RoundedCornerShape(0.dp)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The index passed on removal is the tag's position in selectedList, which
            // onRemoveSelectedClick uses to look up the same item.
            selectedList.forEachIndexed { index, item ->
                SoldSelectedTag(
                    getSelectedText(item, currentLoan),
                    { onRemoveSelectedClick(index) }
                )
            }
            // The trailing space keeps the last tag from sitting right against the clear button
            // after scrolling.
            Spacer(modifier = Modifier.width(30.dp))
        }
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickablePressed(colorResource(R.color.color_F0F0F0), onClick = onClearClick),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}



/**
 * A single-line tag capped at 260dp wide, with ellipsis for long text. The whole tag is the click
 * target, and the close icon is decorative only.
 */
@Composable
private fun SoldSelectedTag(
    text: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .widthIn(max = 260.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(start = 10.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text, color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.close),
            null,
            Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}

// Shows the pressed colour while pressed and for a short moment after a tap.
@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Keeps the pressed colour for 100 ms after a tap, because a fast tap can end the press before
    // a frame shows it. The LaunchedEffect keyed on this flag restarts whenever the flag turns
    // true, then clears it.
    var isBgPinked by remember { mutableStateOf(false) }
    LaunchedEffect(isBgPinked) {
        if (isBgPinked) {
            delay(100)
            isBgPinked = false
        }
    }
    val backGroundColor =
        if (isPressed || isBgPinked) colorResource(R.color.color_pressed)
        else normalColor
    // The indication is null, so this background colour is the only press feedback.
    return this.background(backGroundColor, shape).clickable(
        interactionSource,
        null
    ) {
        isBgPinked = true
        onClick()
    }
}

/**
 * The add order here is the order tags appear on screen. The default sort, the "all" brand and the
 * "all" profit produce no tag, and search text and dates never produce tags.
 */
private fun buildSelectedList(params: SoldFilterParams): List<SoldSelectedItem> {
    val list = mutableListOf<SoldSelectedItem>()
    if (params.positive.isNotBlank() && params.positive != "销售日期从近到远") list.add(
        SoldSelectedItem("排序方式", params.positive)
    )
    if (params.getcarPersons.isNotEmpty()) list.add(SoldSelectedItem("收车人", params.getcarPersons))
    if (params.salePersons.isNotEmpty()) list.add(SoldSelectedItem("销售人", params.salePersons))
    if (params.brand.isNotBlank() && params.brand != "全部") list.add(
        SoldSelectedItem(
            "车辆品牌",
            params.brand
        )
    )
    if (params.getcarChannels.isNotEmpty()) list.add(
        SoldSelectedItem(
            "收车渠道",
            params.getcarChannels
        )
    )
    if (params.customerSources.isNotEmpty()) list.add(
        SoldSelectedItem(
            "客户来源",
            params.customerSources
        )
    )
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
    if (params.profit.isNotBlank() && params.profit != "全部") list.add(
        SoldSelectedItem("利润分配", params.profit)
    )
    return list
}


/**
 * Person and linked-book tags list names joined by "、". Income and expense item tags drop their
 * first two characters when longer than two; for example, a five-character item shows its last
 * three. Other tags remove the text 只显示. The sale-type tag reading 贷款 has the loan choices
 * appended after a space.
 */
private fun getSelectedText(item: SoldSelectedItem, currentLoan: List<String>): String {
    val raw = item.value
    val baseText = when (item.type) {
        "收车人", "销售人", "合车人" -> toPersonFilterRefList(raw).joinToString("、") { it.name }
        "总览关联账本" -> toLinkBookFilterRefList(raw).joinToString("、") { it.name }
        "收支项目" -> asStringList(raw).joinToString("、") { v -> if (v.length > 2) v.substring(2) else v }
        else -> {
            if (raw is List<*>) {
                raw.joinToString("、") { value -> value?.toString().orEmpty().replace("只显示", "") }
            } else {
                raw?.toString().orEmpty().replace("只显示", "")
            }
        }
    }
    if (item.type == "销售方式" && baseText == "贷款" && currentLoan.isNotEmpty()) {
        return "$baseText ${currentLoan.joinToString("、")}"
    }
    return baseText
}

// Unknown date types fall back to the sale date.
private fun resolveDateType(sourceDateType: String): String {
    // Matches after trimming and requires an exact match. For example, " 上牌日期 " resolves to the
    // in-use type, while any unknown text gives the sale date.
    val trimmed = sourceDateType.trim()
    return soldDateTypeOptions.firstOrNull { it == trimmed } ?: "销售日期"
}

/**
 * The in-use type keeps its range in separate fields, so both getters switch on the resolved type.
 */
private fun getDisplayStartDate(params: SoldFilterParams): String {
    return if (resolveDateType(params.dateType) == "上牌日期") params.startInuseDate else params.startDate
}

private fun getDisplayEndDate(params: SoldFilterParams): String {
    return if (resolveDateType(params.dateType) == "上牌日期") params.endInuseDate else params.endDate
}

/**
 * Converts slashes to dashes. Empty text, or text containing "----", returns the fallback instead.
 */
private fun resolveDateTextForPicker(sourceDateText: String, fallbackDateText: String): String {
    val normalized = sourceDateText.trim().replace("/", "-")
    if (normalized.isEmpty()) return fallbackDateText
    if (normalized.contains("----")) return fallbackDateText
    return normalized
}

private fun isYearMonthDateType(dateType: String): Boolean = dateType == "上牌日期"

/**
 * Keeps the first seven characters after normalising. For example, a ten-character "yyyy/MM/dd"
 * text becomes its "yyyy-MM" part; shorter text is returned unchanged.
 */
private fun toYearMonthText(dateText: String): String {
    val normalized = dateText.trim().replace("/", "-")
    return if (normalized.length >= 7) normalized.substring(0, 7) else normalized
}

/**
 * For the year-month type it appends "-01" to the year-month part, so a year-month text compares
 * as the first day of its month. Other types are only normalised.
 */
private fun getComparableDateText(dateText: String, dateType: String): String {
    val normalized = dateText.trim().replace("/", "-")
    return if (isYearMonthDateType(dateType)) "${toYearMonthText(normalized)}-01" else normalized
}

/**
 * Takes the start of DateUtils.getMonthSEDate for the base date. For the year-month type it first
 * pads the base to a day text, then cuts the result back to year-month.
 */
private fun buildRangeStartDateByType(baseDateText: String, dateType: String): String {
    return if (isYearMonthDateType(dateType)) {
        val month = DateUtils.getMonthSEDate(getComparableDateText(baseDateText, dateType))
        DateUtils.getDateYearMonth(month.start)
    } else {
        DateUtils.getMonthSEDate(baseDateText).start
    }
}

/**
 * Mirrors buildRangeStartDateByType, but uses the end that getMonthSEDate returns.
 */
private fun buildRangeEndDateByType(baseDateText: String, dateType: String): String {
    return if (isYearMonthDateType(dateType)) {
        val month = DateUtils.getMonthSEDate(getComparableDateText(baseDateText, dateType))
        DateUtils.getDateYearMonth(month.end)
    } else {
        DateUtils.getMonthSEDate(baseDateText).end
    }
}

/**
 * Plain-map form used when passing selections to picker and filter pages.
 */
internal fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait,
        "noMember" to noMember,
        "remarks" to remarks,
        "overview" to overview,
    )
}

internal fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name,
    )
}

internal fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId,
    )
}

/**
 * A Map is cast without checking its keys. A JSONObject is converted recursively. A string is
 * parsed as a JSON object, and parse failure gives null. Any other type gives null.
 */
private fun asMap(x: Any?): Map<String, Any?>? {
    return when (x) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (x as Map<String, Any?>)
        is JSONObject -> x.toMap()
        is String -> runCatching { JSONObject(x).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Null and blank entries are dropped. A single non-blank string becomes a one-element list, and
 * any other type becomes an empty list.
 */
private fun asStringList(x: Any?): List<String> {
    return when (x) {
        is List<*> -> x.mapNotNull { it?.toString()?.takeIf { s -> s.isNotBlank() } }
        is JSONArray -> {
            val out = mutableListOf<String>()
            for (i in 0 until x.length()) {
                val s = x.opt(i)?.toString()?.takeIf { it.isNotBlank() } ?: continue
                out += s
            }
            out
        }
        is String -> if (x.isBlank()) emptyList() else listOf(x)
        else -> emptyList()
    }
}

/**
 * Entries that do not convert are skipped rather than failing the whole list. Types other than
 * List and JSONArray give an empty list.
 */
private fun toPersonFilterRefList(x: Any?): List<PersonFilterRef> {
    return when (x) {
        is List<*> -> x.mapNotNull { toPersonFilterRefOrNull(it) }
        is JSONArray -> {
            val out = mutableListOf<PersonFilterRef>()
            for (i in 0 until x.length()) {
                val one = toPersonFilterRefOrNull(x.opt(i)) ?: continue
                out += one
            }
            out
        }
        else -> emptyList()
    }
}

private fun toLinkBookFilterRefList(x: Any?): List<LinkBookFilterRef> {
    return when (x) {
        is List<*> -> x.mapNotNull { toLinkBookFilterRefOrNull(it) }
        is JSONArray -> {
            val out = mutableListOf<LinkBookFilterRef>()
            for (i in 0 until x.length()) {
                val one = toLinkBookFilterRefOrNull(x.opt(i)) ?: continue
                out += one
            }
            out
        }
        else -> emptyList()
    }
}

/**
 * Accepts an entry if it has a positive bookId or a non-blank name, so a name-only entry gets
 * bookId 0.
 */
private fun toLinkBookFilterRefOrNull(x: Any?): LinkBookFilterRef? {
    if (x is LinkBookFilterRef) return x
    val map = asMap(x) ?: return null
    val bookId = asLong(map["bookId"])
    val name = map["name"]?.toString().orEmpty()
    if (bookId <= 0L && name.isBlank()) return null
    return LinkBookFilterRef(bookId = bookId, name = name)
}

/**
 * A non-blank name is required. Only name and userId are read, so the other properties take the
 * class defaults.
 */
private fun toPersonFilterRefOrNull(x: Any?): PersonFilterRef? {
    if (x is PersonFilterRef) return x
    val map = asMap(x) ?: return null
    val name = map["name"]?.toString().orEmpty()
    if (name.isBlank()) return null
    return PersonFilterRef(
        name = name,
        userId = asLong(map["userId"]),
    )
}

/**
 * Missing or null keys become empty strings, so the result has a blank carBrandId, which the
 * filter reply handler treats as "no brand".
 */
private fun toBrandFilterInfo(x: Any?): BrandFilterInfo? {
    if (x is BrandFilterInfo) return x
    val map = asMap(x) ?: return null
    return BrandFilterInfo(
        brand = map["brand"]?.toString().orEmpty(),
        carBrandId = map["carBrandId"]?.toString().orEmpty(),
        series = map["series"]?.toString().orEmpty(),
        carSeriesId = map["carSeriesId"]?.toString().orEmpty(),
    )
}

/**
 * Converts JSONObject.NULL to a real null and converts nested objects and arrays recursively, so
 * callers see only Kotlin maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = opt(key)
        out[key] = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return out
}

private fun JSONArray.toListValue(): List<Any?> {
    val out = mutableListOf<Any?>()
    for (i in 0 until length()) {
        val value = opt(i)
        out += when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return out
}

/**
 * Numbers are truncated toward zero, so 3.9 gives 3. Non-numeric strings and other types give the
 * default, 0 unless given.
 */
private fun asLong(x: Any?, defaultValue: Long = 0L): Long {
    return when (x) {
        is Number -> x.toLong()
        is String -> x.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}
