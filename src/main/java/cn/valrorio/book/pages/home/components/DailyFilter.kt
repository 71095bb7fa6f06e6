/*
 * Renders the filter header of the daily bill list. It has three rows: a top row with sale-type,
 * person and filter buttons plus a search bar; a date row with a date type and start and end
 * boxes; and a row of removable tags for the active list filters. All of its state lives in the
 * current book's shared dailyParams object, which is mutated in place either through the daily
 * bill service or directly. After each change renderToken is bumped, so the derived tag list and
 * the texts recompose, and most changes also reset pageIndex to 1 and ask the refresh service to
 * reload. Pickers open through callbacks supplied by the caller. Person and filter selection
 * instead navigate to another page and receive the answer through an EventUtil listener keyed by a
 * timestamped callback id. The helpers at the end turn loosely typed payloads (maps, JSON objects
 * and arrays, strings) into string lists and person refs.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.getBookDailyBillService
import cn.valrorio.book.services.getDailyBillRefreshService
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Labels double as stored values: the confirmed label is written to saleType as-is.
 */
private val dailySaleTypeOptions = listOf("全部", "支出", "收入")
/**
 * getSafeDateType maps any value outside this list to the first entry.
 */
private val dailyDateTypeOptions = listOf("收支日期", "创建日期")
/**
 * Default date type, used whenever a stored or picked value is blank or unknown.
 */
private const val DAILY_DATE_TYPE_INOUT = "收支日期"
private const val DAILY_DATE_TYPE_CREATE = "创建日期"
/**
 * Marks which box of the range picker is active; it is passed as initialActiveDateField and
 * decides which side of a range gets rebuilt.
 */
private const val START_DATE_FIELD = 0
private const val END_DATE_FIELD = 1
/**
 * Both date types hand the range picker the same day-level format.
 */
private val dailyDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(DAILY_DATE_TYPE_INOUT, "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(DAILY_DATE_TYPE_CREATE, "yyyy-MM-dd")
)
/**
 * Maps the approval codes stored in params.appr to tag text; getSelectedText drops any code not
 * listed here.
 */
private val dailyApprovalTextMap = mapOf(
    "1" to "已审批账单",
    "2" to "等待审批中账单",
    "3" to "未申请报销的账单"
)

// Latest unanswered picker listener per kind, as callback id to token, so a reopen replaces it.
private val pendingDailyListeners = mutableMapOf<String, Pair<String, String>>()

/**
 * Records the new listener for kind and, if one was still pending for that kind, unregisters the
 * old one with its own id and token. Only the latest page opened for each kind can then update
 * params; opening the person page twice before answering leaves only the second callback id
 * registered.
 */
private fun replaceDailyListener(kind: String, callbackId: String, token: String) {
    pendingDailyListeners.put(kind, callbackId to token)?.let { (id, old) -> EventUtil.off(id, old) }
}

/**
 * Clears the pending entry only while it still belongs to callbackId, so an answer from a listener
 * that was already replaced cannot remove the newer record.
 */
private fun releaseDailyListener(kind: String, callbackId: String) {
    if (pendingDailyListeners[kind]?.first == callbackId) pendingDailyListeners.remove(kind)
}

/**
 * Composes the three filter rows from the current book's dailyParams. refreshSignal serves only as
 * a key for rebuilding the tag list, so a caller can force a rebuild after changing params
 * elsewhere. The local functions below close over params and the remembered state.
 */
@Composable
fun DailyFilter(
    refreshSignal: Long = 0L,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onHideDatePickerBoth: () -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {}
) {
    // Runs the suspend work behind the person and filter buttons; the scope is tied to this
    // composition, so leaving it cancels a pending load.
    val uiScope = rememberCoroutineScope()
    // Bumped to force recomposition after the shared params object is mutated in place
    val renderToken = remember { mutableIntStateOf(0) }
    // Drafts of what the range picker was opened with; confirmDatePickerBoth falls back to them
    // when the picker returns a blank or placeholder date.
    val dateTypeDraft = remember { mutableStateOf(DAILY_DATE_TYPE_INOUT) }
    val startDateDraft = remember { mutableStateOf("") }
    val endDateDraft = remember { mutableStateOf("") }
    // Records which side the range picker was opened for; confirm reads it back to choose which
    // side to rebuild.
    val activeDateField = remember { mutableIntStateOf(START_DATE_FIELD) }

    // Read on every recomposition, so switching books picks up the new params object.
    val bookStore = getBookManagerService().book
    val params = bookStore.dailyParams
    // Keyed on renderToken because params is mutated in place and its identity alone does not
    // change. For example, clearing persons bumps the token from 3 to 4 and the list is rebuilt
    // without the person tag.
    val filterParamSelectedList = remember(refreshSignal, renderToken.intValue, params) {
        buildSelectedList(params)
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // Called after each in-place change so the keyed tag list and the texts read from params
        // recompose.
        fun recomposeUi() {
            renderToken.intValue = renderToken.intValue + 1
        }

        // Recomposes first, then asks the shared refresh service to reload the list with the new
        // params.
        fun reloadList() {
            recomposeUi()
            getDailyBillRefreshService().reload()
        }

        // Mutations go through the daily bill service before the UI is bumped; callers add
        // reloadList when a fetch is needed.
        fun updateParams(mutator: (DailyFilterParams) -> Unit) {
            getBookDailyBillService().editDailyParams(mutator)
            recomposeUi()
        }

        // Opens the label picker on the current sale type. Only when a different label is
        // confirmed does it store the label, set checkDate, go back to page 1 and reload;
        // confirming the same label does nothing.
        fun onChooseSaleType() {
            val currentType = params.saleType
            // indexOf gives -1 for a stored type not in the list; coercing to 0 opens the picker
            // on the first option.
            val selectedIndex = dailySaleTypeOptions.indexOf(currentType).coerceAtLeast(0)
            val pickerItems = dailySaleTypeOptions.map { PickerItem(label = it, value = it) }
            onShowLabelPicker(
                LabelPickerOptions(
                    data = pickerItems,
                    value = listOf(selectedIndex),
                    onConfirm = { pickerResult: PickerResult ->
                        val nextType = pickerResult.label
                        if (params.saleType != nextType) {
                            updateParams {
                                it.saleType = nextType
                                it.checkDate = true
                                it.pageIndex = 1
                            }
                            reloadList()
                        }
                    }
                )
            )
        }

        // Trims the value and checks it against the two options. A padded copy of the second
        // option maps to that option, while an empty or unknown value falls back to the first.
        fun getSafeDateType(dateType: String): String {
            val normalized = dateType.trim()
            return dailyDateTypeOptions.firstOrNull { it == normalized } ?: DAILY_DATE_TYPE_INOUT
        }

        // Prepares a stored or returned date for the picker. Slashes become dashes, and an empty
        // value or one with four dashes in a row is replaced by fallbackDate.
        fun normalizeDateTextForPicker(rawDate: String, fallbackDate: String): String {
            val normalized = rawDate.trim().replace("/", "-")
            if (normalized.isEmpty()) return fallbackDate
            if (normalized.contains("----")) return fallbackDate
            return normalized
        }

        // Works like onChooseSaleType but for the date type; a change is also persisted through
        // persistCurrentDateSelection after the reload starts.
        fun onChooseDateType() {
            val currentDateType = getSafeDateType(params.dateType)
            val selectedIndex = dailyDateTypeOptions.indexOf(currentDateType).coerceAtLeast(0)
            val pickerItems = dailyDateTypeOptions.map { PickerItem(label = it, value = it) }
            onShowLabelPicker(
                LabelPickerOptions(
                    data = pickerItems,
                    value = listOf(selectedIndex),
                    onConfirm = { pickerResult: PickerResult ->
                        val nextDateType = getSafeDateType(pickerResult.label)
                        if (currentDateType != nextDateType) {
                            updateParams {
                                it.dateType = nextDateType
                                it.checkDate = true
                                it.pageIndex = 1
                            }
                            reloadList()
                            // Persisting after the params update means the stored selection
                            // already holds the new date type.
                            getBookDailyBillService().persistCurrentDateSelection()
                        }
                    }
                )
            )
        }

        // Handles the range picker's confirm and normalizes both dates against the drafts. When
        // DateUtils.checkDate returns true for the pair, the side not being edited is replaced by
        // the matching bound of the edited side's month from getMonthSEDate; editing the end box,
        // for example, keeps the end date and moves the start to that month's start. Date type,
        // both dates, checkDate and page 1 are then stored, the list reloads, and the selection is
        // persisted.
        fun confirmDatePickerBoth(result: DatePickerBothResult) {
            val nextDateType = getSafeDateType(result.dateType)
            var nextStartDate = normalizeDateTextForPicker(result.startDate, startDateDraft.value)
            var nextEndDate = normalizeDateTextForPicker(result.endDate, endDateDraft.value)

            if (DateUtils.checkDate(nextStartDate, nextEndDate)) {
                if (activeDateField.intValue == END_DATE_FIELD) {
                    nextStartDate = DateUtils.getMonthSEDate(nextEndDate).start
                } else {
                    nextEndDate = DateUtils.getMonthSEDate(nextStartDate).end
                }
            }

            updateParams {
                it.dateType = nextDateType
                it.startDate = nextStartDate
                it.endDate = nextEndDate
                it.checkDate = true
                it.pageIndex = 1
            }
            reloadList()
            getBookDailyBillService().persistCurrentDateSelection()
        }

        // Seeds the range picker from params, using today's formatted date for a blank or
        // placeholder side. It applies the same month adjustment as confirm and saves the drafts
        // and the active side before showing the picker.
        fun openDatePickerBoth(startField: Int) {
            val currentDate = DateUtils.formatDate(Date())
            var startDate = normalizeDateTextForPicker(params.startDate, currentDate)
            var endDate = normalizeDateTextForPicker(params.endDate, currentDate)
            if (DateUtils.checkDate(startDate, endDate)) {
                if (startField == END_DATE_FIELD) {
                    startDate = DateUtils.getMonthSEDate(endDate).start
                } else {
                    endDate = DateUtils.getMonthSEDate(startDate).end
                }
            }
            dateTypeDraft.value = getSafeDateType(params.dateType)
            startDateDraft.value = startDate
            endDateDraft.value = endDate
            // Any value other than END_DATE_FIELD counts as the start side.
            activeDateField.intValue = if (startField == END_DATE_FIELD) END_DATE_FIELD else START_DATE_FIELD
            onShowDatePickerBoth(
                DatePickerBothConfig(
                    dateTypeOptions = dailyDateTypeOptions,
                    dateTypeConfigList = dailyDateTypeConfigList,
                    dateType = dateTypeDraft.value,
                    startYear = 1999,
                    endYear = Calendar.getInstance().get(Calendar.YEAR) + 1,
                    initialStartDate = startDateDraft.value,
                    initialEndDate = endDateDraft.value,
                    initialActiveDateField = activeDateField.intValue,
                    supportAvoidance = true,
                    onConfirm = { result -> confirmDatePickerBoth(result) },
                    onHide = {}
                )
            )
            // Hides the keyboard after showing the picker, for example when the search bar had
            // focus.
            Uni.hideKeyboard()
        }

        // Stores the submitted text with checkDate cleared, unlike the picker paths, which set it,
        // then reloads from page 1.
        fun submitSearch(value: String) {
            updateParams {
                it.checkDate = false
                it.searchVal = value
                it.pageIndex = 1
            }
            reloadList()
        }

        // Loads the person list off the main thread behind a loading indicator and registers a
        // one-shot listener. It then navigates to the contact page with the full list, the current
        // selection and the callback id the page answers on.
        fun onChoosePerson() {
            uiScope.launch {
                Uni.showLoading(timeout = 5000)
                val people = withContext(Dispatchers.IO) { getBookDailyBillService().getDailyPersons() }
                Uni.hideLoading()

                // The timestamp keeps each opening's answer separate; replaceDailyListener
                // unregisters an older one still waiting.
                val callbackId = "daily_persons_cb_${System.currentTimeMillis()}"
                // Declared before registering so the listener body can pass its own registration
                // to EventUtil.off.
                var token = ""
                token = EventUtil.on(callbackId) { data ->
                    updateParams {
                        it.persons = data.toDailyPersonFilterRefList()
                        it.checkDate = true
                        it.pageIndex = 1
                    }
                    reloadList()
                    // Drops the pending record before unregistering, so the map never keeps an id
                    // that is already off.
                    releaseDailyListener("persons", callbackId)
                    EventUtil.off(callbackId, token)
                }
                replaceDailyListener("persons", callbackId, token)

                onNavigate(
                    "pages/book/common/muti_contact/muti_contact",
                    mapOf(
                        "title" to "选择收/付款人",
                        "itemList" to people.map { it.toMapValue() },
                        "curList" to params.persons.map { it.toMapValue() },
                        "callbackId" to callbackId,
                        "bookId" to getBookManagerService().getCurrentBookId()
                    )
                )
            }
        }

        // Loads the filter items for the current date range, opens the filter page with the
        // current item, approval, link and pay-account choices, and listens for its answer.
        fun onChooseFilter() {
            uiScope.launch {
                Uni.showLoading(timeout = 5000)
                val filters = withContext(Dispatchers.IO) { getBookDailyBillService().getDailyItems(params.startDate, params.endDate) }
                Uni.hideLoading()

                val callbackId = "daily_filter_cb_${System.currentTimeMillis()}"
                var token = ""
                token = EventUtil.on(callbackId) { data ->
                    val source = data.asMap() ?: emptyMap<String, Any?>()
                    val item = source["item"].asStringList()
                    val appr = source["appr"].asStringList()
                    val payAccounts = source["payAccounts"].asStringList()
                    val links = source["links"].asStringList()
                    // Lists are compared in order, so the same values in another order count as a
                    // change. Only a change updates params and reloads, but the listener is
                    // removed either way.
                    val changed = params.item != item ||
                        params.appr != appr ||
                        params.payType != payAccounts ||
                        params.links != links
                    if (changed) {
                        // Uses updateDailyParams with a key map instead of updateParams; the
                        // page's payAccounts answer is stored under payType.
                        getBookDailyBillService().updateDailyParams(
                            mapOf(
                                "item" to item,
                                "appr" to appr,
                                "payType" to payAccounts,
                                "links" to links,
                                "checkDate" to true,
                                "pageIndex" to 1
                            )
                        )
                        reloadList()
                    }
                    releaseDailyListener("filter", callbackId)
                    EventUtil.off(callbackId, token)
                }
                replaceDailyListener("filter", callbackId, token)

                onNavigate(
                    "pages/book/common/daily_filter/daily_filter",
                    mapOf(
                        "title" to "筛选",
                        "item" to params.item,
                        "appr" to params.appr,
                        "links" to params.links,
                        "payAccounts" to params.payType,
                        "list" to filters,
                        "bookId" to getBookManagerService().getCurrentBookId(),
                        "callbackId" to callbackId
                    )
                )
            }
        }

        // Clears the whole list behind the tapped tag, found by its position in the current tag
        // list, and returns to page 1; an index past the end does nothing. With persons and item
        // both set, index 1 is the item tag, so item becomes empty.
        fun removeSelected(index: Int) {
            val selected = filterParamSelectedList.getOrNull(index) ?: return
            updateParams {
                when (selected.type) {
                    "收/付款人" -> it.persons = emptyList()
                    "总览关联账本" -> it.links = emptyList()
                    "审批" -> it.appr = emptyList()
                    "项目" -> it.item = emptyList()
                    "支付方式" -> it.payType = emptyList()
                }
                it.pageIndex = 1
            }
            reloadList()
        }

        // Typing writes straight into the current book's params without reloading; the list
        // reloads only on submit.
        DailyFilterTopRow(
            saleType = params.saleType,
            searchText = params.searchVal,
            onSaleTypeClick = { onChooseSaleType() },
            onPersonClick = { onChoosePerson() },
            onFilterClick = { onChooseFilter() },
            onSearchTextChange = {
                getBookManagerService().book.dailyParams.searchVal = it
                recomposeUi()
            },
            onSearchFocus = onHideDatePickerBoth,
            onSearchSubmit = { submitSearch(it) }
        )

        // Passed through getSafeDateType so an unknown stored type shows as the first option.
        val dateType = getSafeDateType(params.dateType)
        val startDate = params.startDate
        val endDate = params.endDate
        DailyFilterDateRow(
            dateType = dateType,
            startDate = startDate,
            endDate = endDate,
            onDateTypeClick = { onChooseDateType() },
            onStartDateClick = { openDatePickerBoth(START_DATE_FIELD) },
            onEndDateClick = { openDatePickerBoth(END_DATE_FIELD) }
        )

        // The tag row is left out entirely when no list filter is set.
        if (filterParamSelectedList.isNotEmpty()) {
            DailyFilterSelectedRow(
                selectedList = filterParamSelectedList,
                onRemoveSelectedClick = { removeSelected(it) },
                onClearClick = {
                    getBookDailyBillService().resetDailyParams()
                    reloadList()
                }
            )
        }
    }
}

/**
 * Lays out the three dropdown buttons at their natural width and gives the search bar the rest of
 * the row.
 */
@Composable
private fun DailyFilterTopRow(
    saleType: String,
    searchText: String,
    onSaleTypeClick: () -> Unit,
    onPersonClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onSearchFocus: () -> Unit,
    onSearchSubmit: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The first button has a wider start padding and is rounded only on its end side, since it
        // sits against the row edge.
        DailyFilterButton(
            text = saleType,
            contentStartPadding = 10.dp,
            contentEndPadding = 5.dp,
            pressedShape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            onClick = onSaleTypeClick
        )
        DailyFilterButton(
            text = "收/付款人",
            contentStartPadding = 5.dp,
            contentEndPadding = 5.dp,
            pressedShape = RoundedCornerShape(3.dp),
            onClick = onPersonClick
        )
        DailyFilterButton(
            text = "筛选",
            contentStartPadding = 5.dp,
            contentEndPadding = 5.dp,
            pressedShape = RoundedCornerShape(3.dp),
            onClick = onFilterClick
        )
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 10.dp),
            placeholder = "搜索",
            text = searchText,
            iconPainter = rememberDailyResourcePainter(R.drawable.search),
            onTextChange = onSearchTextChange,
            onTextFocus = onSearchFocus,
            onTextSubmit = onSearchSubmit
        )
    }
}

/**
 * Shows the date-type button, then two equal-width date boxes separated by a dash that together
 * take the rest of the row.
 */
@Composable
private fun DailyFilterDateRow(
    dateType: String,
    startDate: String,
    endDate: String,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The date type is drawn bold in a fixed red, unlike the other buttons.
        DailyFilterButton(
            text = dateType,
            textColor = Color(0xFFC40000),
            fontWeight = FontWeight.Bold,
            contentStartPadding = 10.dp,
            contentEndPadding = 5.dp,
            pressedShape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            onClick = onDateTypeClick
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DailyDateBox(
                text = startDate,
                onClick = onStartDateClick,
                modifier = Modifier.weight(1f)
            )
            DailyFastText(
                text = "-",
                fontSize = 14f,
                color = colorResource(R.color.color_333333),
                modifier = Modifier.padding(horizontal = 2.5.dp)
            )
            DailyDateBox(
                text = endDate,
                onClick = onEndDateClick,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * The tags scroll horizontally in the weighted part while the 30dp clear button stays fixed at the
 * end; tapping a tag passes its index in selectedList.
 */
@Composable
private fun DailyFilterSelectedRow(
    selectedList: List<DailySelectedItem>,
    onRemoveSelectedClick: (Int) -> Unit,
    onClearClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0))
            .clip(RoundedCornerShape(0.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            selectedList.forEachIndexed { index, selected ->
                DailySelectedTag(
                    text = getSelectedText(selected),
                    onClick = { onRemoveSelectedClick(index) }
                )
            }
            // Trailing space lets the last tag scroll clear of the row end.
            Spacer(modifier = Modifier.width(30.dp))
        }

        Box(
            modifier = Modifier
                .size(30.dp)
                .clickablePressed(
                    normalColor = colorResource(R.color.color_F0F0F0),
                    onClick = onClearClick
                ),
            contentAlignment = Alignment.Center
        ) {
            DailyResourceImage(
                resId = R.drawable.delete_old,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

/**
 * Draws a label and a down arrow, clipped to pressedShape so the pressed highlight follows that
 * shape. Padding comes after the click modifier, so the padded area responds to taps too.
 */
@Composable
private fun DailyFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = colorResource(R.color.color_333333),
    fontWeight: FontWeight = FontWeight.Normal,
    contentStartPadding: Dp = 0.dp,
    contentEndPadding: Dp = 0.dp,
    pressedShape: RoundedCornerShape = RoundedCornerShape(0.dp),
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(35.dp)
            .clip(pressedShape)
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = pressedShape,
                onClick = onClick
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Any weight from SemiBold up is drawn bold.
        DailyFastText(
            text = text,
            fontSize = 14f,
            color = textColor,
            bold = fontWeight.weight >= FontWeight.SemiBold.weight
        )
        DailyResourceImage(
            resId = R.drawable.book_down,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

/**
 * Draws a rounded, bordered box with centered text filling its width and a down arrow at the end;
 * the whole box is clickable.
 */
@Composable
private fun DailyDateBox(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(30.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_F0F0F0),
                RoundedCornerShape(4.dp)
            )
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(4.dp),
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DailyFastText(
            text = text,
            fontSize = 14f,
            color = colorResource(R.color.color_333333),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center
        )
        DailyResourceImage(
            resId = R.drawable.book_down,
            modifier = Modifier
                .padding(end = 7.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

/**
 * Draws a tag with text and a close icon, capped at 220dp wide; tapping anywhere on it removes
 * that filter.
 */
@Composable
private fun DailySelectedTag(
    text: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .widthIn(max = 220.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DailyFastText(
            text = text,
            fontSize = 11f,
            color = colorResource(R.color.color_000000)
        )
        DailyResourceImage(
            resId = R.drawable.close,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}

/**
 * Replaces the ripple with a background that takes the pressed color while pressed and for 100ms
 * after each click. It must be called during composition, and each call site keeps its own
 * interaction source and flash state.
 */
@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState()
    val isTapFlashing = remember { mutableStateOf(false) }

    // Keep the pressed color visible briefly after a quick tap
    LaunchedEffect(isTapFlashing.value) {
        // A click landing while the flag is already true leaves the key unchanged, so it does not
        // restart the 100ms wait.
        if (isTapFlashing.value) {
            delay(100)
            isTapFlashing.value = false
        }
    }

    val bgColor = if (isPressed.value || isTapFlashing.value) {
        colorResource(R.color.color_pressed)
    } else {
        normalColor
    }

    return this
        .background(bgColor, shape)
        .clickable(
            interactionSource = interactionSource,
            indication = null
        ) {
            // Sets the flash before running onClick, so the highlight is requested even when the
            // click opens another screen.
            isTapFlashing.value = true
            onClick()
        }
}

/**
 * Builds one tag for each non-empty list filter in a fixed order: persons, item, payType, appr,
 * links. removeSelected relies on these type strings matching its own branches.
 */
private fun buildSelectedList(params: DailyFilterParams): List<DailySelectedItem> {
    val result = mutableListOf<DailySelectedItem>()

    if (params.persons.isNotEmpty()) {
        result.add(DailySelectedItem(type = "收/付款人", value = params.persons))
    }
    if (params.item.isNotEmpty()) {
        result.add(DailySelectedItem(type = "项目", value = params.item))
    }
    if (params.payType.isNotEmpty()) {
        result.add(DailySelectedItem(type = "支付方式", value = params.payType))
    }
    if (params.appr.isNotEmpty()) {
        result.add(DailySelectedItem(type = "审批", value = params.appr))
    }
    if (params.links.isNotEmpty()) {
        result.add(DailySelectedItem(type = "总览关联账本", value = params.links))
    }
    return result
}

/**
 * Person names are joined with the enumeration comma, and approval codes map through
 * dailyApprovalTextMap and are joined by spaces. Other lists use each entry's name field or its
 * string form. For example, appr of "1" and "9" yields only the first code's text.
 */
private fun getSelectedText(item: DailySelectedItem): String {
    val value = item.value
    return when (item.type) {
        "收/付款人" -> value.toDailyPersonFilterRefList().joinToString("、") { it.name }
        "审批" -> value.asStringList()
            .map { key -> dailyApprovalTextMap[key] }
            .filterNotNull()
            .joinToString(" ")
        else -> value.asSelectedStringList().joinToString("、")
    }
}

/**
 * Builds the map shape sent to the contact page for both lists; toDailyPersonFilterRefOrNull reads
 * the same keys back.
 */
private fun DailyPersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait
    )
}

/**
 * Reads a payload as a string-keyed map. Maps are cast without checking key types, JSON objects
 * are converted recursively, and strings are parsed as JSON object text, with a parse failure
 * giving null. Anything else gives null.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            this as Map<String, Any?>
        }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Null and blank entries are dropped, so a list of "a", " " and null gives just "a"; a single
 * non-blank string becomes a one-element list.
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> this.mapNotNull { it?.toString()?.takeIf { value -> value.isNotBlank() } }
        is JSONArray -> (0 until this.length()).mapNotNull { index ->
            this.opt(index)?.toString()?.takeIf { value -> value.isNotBlank() }
        }
        is String -> if (this.isBlank()) emptyList() else listOf(this)
        else -> emptyList()
    }
}

/**
 * For list entries, a name field read through asMap wins, otherwise the entry's string form is
 * used. JSON array entries each go back through this function and keep only its first result.
 */
private fun Any?.asSelectedStringList(): List<String> {
    return when (this) {
        is List<*> -> this.mapNotNull { item ->
            item.asMap()?.get("name")?.toString()?.takeIf { it.isNotBlank() }
                ?: item?.toString()?.takeIf { it.isNotBlank() }
        }
        is JSONArray -> (0 until this.length()).mapNotNull { index ->
            this.opt(index).asSelectedStringList().firstOrNull()
        }
        else -> asStringList()
    }
}

/**
 * Accepts lists or JSON arrays of refs or map-like entries; any other payload gives an empty list,
 * so an unreadable answer clears persons.
 */
private fun Any?.toDailyPersonFilterRefList(): List<DailyPersonFilterRef> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.toDailyPersonFilterRefOrNull() }
        is JSONArray -> (0 until this.length()).mapNotNull { index ->
            this.opt(index).toDailyPersonFilterRefOrNull()
        }
        else -> emptyList()
    }
}

/**
 * Refs pass through as they are; other entries need a non-blank name or a positive userId. A map
 * with userId "12" becomes a ref with an empty name and id 12, while one with userId 0 and no name
 * is dropped.
 */
private fun Any?.toDailyPersonFilterRefOrNull(): DailyPersonFilterRef? {
    if (this is DailyPersonFilterRef) return this
    val source = this.asMap() ?: return null
    val name = source["name"]?.toString() ?: ""
    val userId = source["userId"].asLong()
    if (name.isBlank() && userId <= 0L) return null
    return DailyPersonFilterRef(
        name = name,
        userId = userId,
        portrait = source["portrait"]?.toString() ?: ""
    )
}

/**
 * Converts recursively and turns JSONObject.NULL into Kotlin null, so callers can use plain null
 * checks.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = when (val value = this.opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

/**
 * Applies the same recursive conversion and NULL mapping as toMap to each array slot, keeping
 * positions.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until this.length()).map { index ->
        when (val value = this.opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}

/**
 * Numbers are truncated, so 3.9 becomes 3, and numeric strings are parsed; anything else,
 * including an unparseable string, gives defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}
