// Kept out of the build (build/sources/finance.txt): the trial-balance helpers of another version of the
// balance statistics page (TrialBalanceEngine, Constants.SUBJECT_TYPE, LayoutUtil, srmId), which the tree
// has not. StatBalancePage queries finance/stat/balance/query through loadList in BalanceKt.kt.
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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.LabelPickerOptions
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import cn.valrorio.common.components.PickerItem
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.common.components.PickerResult
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/** 加载试算平衡表数据 */
private suspend fun StatBalancePage_loadList(
    userId: Long, logger: Logger, bsId: MutableLongState, isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>, balances: MutableState<List<BalanceItemData>>,
    balanceParam: MutableState<BalanceParam>, subjectItems: MutableState<List<SubjectOption>>,
    dates: MutableState<List<String>>, selectedList: MutableState<List<SelectedItem>>,
    resetSrmId: Boolean
) {
    // When no start month is set, today's date in the system time zone is formatted as ISO
    // "yyyy-MM-dd" and cut to its first seven characters. The parameter therefore holds a
    // year-month string, not a full date.
    val sdate = if (balanceParam.value.sdate.isNotEmpty()) balanceParam.value.sdate
    else Clock.System.todayIn(TimeZone.currentSystemDefault())
        .format(LocalDate.Formats.ISO).substring(0, 7)
    // The end month uses the same fallback. With neither month set, start and end are the same
    // month, so the current period covers that one month.
    val edate = if (balanceParam.value.edate.isNotEmpty()) balanceParam.value.edate
    else Clock.System.todayIn(TimeZone.currentSystemDefault())
        .format(LocalDate.Formats.ISO).substring(0, 7)
    // The resolved months are written into the BalanceParam object already held by the state, not
    // into a new copy. Later reads of balanceParam.value, including the date picker's range
    // checks, then see these months.
    balanceParam.value.sdate = sdate
    balanceParam.value.edate = edate

    // 本期
    val currentEntries = loadAllEntries(userId, bsId.longValue, sdate, edate, logger = logger)

    // 期初：sdate 前一个月到月末
    val parts = sdate.split("-").take(2)
    // The opening period starts one month before sdate. Only the first two dash-separated parts
    // are read, so a year-month or a full date both work. For a January start, minus(1, MONTH)
    // rolls back to December of the previous year.
    val first = LocalDate(parts[0].toInt(), parts[1].toInt(), 1).minus(1, DateTimeUnit.MONTH)

    // 期末：edate 月份月末
    val endParts = edate.split("-").take(2)
    // This is the last day of the edate month: the first of that month, plus one month, minus one
    // day. For February it is the 28th or 29th. Only its year-month prefix is used below, so the
    // day itself never reaches the query.
    val last = LocalDate(
        endParts[0].toInt(),
        endParts[1].toInt(),
        1
    ).plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY)

    // The second load runs from the month before sdate through the edate month. It therefore spans
    // the whole current period plus one earlier month. Both entry lists go to the engine together
    // in analyze.
    val beginEntries = loadAllEntries(
        userId, bsId.longValue, first.format(LocalDate.Formats.ISO).substring(0, 7), last.format(LocalDate.Formats.ISO).substring(0, 7),
        logger = logger
    )

    // The selected subject's srmId is used only when it is above zero; anything else becomes 0.
    // The same rule holds whether resetSrmId is true or false.
    val srmId = when {
        resetSrmId -> if (balanceParam.value.subject.srmId > 0) balanceParam.value.subject.srmId else 0
        balanceParam.value.subject.srmId > 0 -> balanceParam.value.subject.srmId
        else -> 0
    }
    // A new engine is built on every load. engine.subjects is read further down from this same
    // instance, after analyze has run.
    val engine = TrialBalanceEngine()
    val rawBalances = engine.analyze(beginEntries, currentEntries, srmId)

    // dates ends up with exactly two year-month strings: the month before sdate and the edate
    // month. openDatePicker later rewrites each entry relative to the new start month.
    dates.value = listOf(first.format(LocalDate.Formats.ISO).substring(0, 7), last.format(LocalDate.Formats.ISO).substring(0, 7))

    // Each engine row becomes one list item with id 0. Opening and closing balances are folded
    // into one signed value, debit minus credit. For example, an opening debit of 500 and an
    // opening credit of 200 give a preAmount of 300, and credit-heavy rows come out negative.
    balances.value = rawBalances.map { row ->
        BalanceItemData(
            id = 0L,
            code = row.code,
            subject = row.name,
            preAmount = row.openingDebit - row.openingCredit,
            dr = row.currentDebit,
            cr = row.currentCredit,
            postAmount = row.closingDebit - row.closingCredit
        )
    }

    // The logged count is the engine's row count, which equals the mapped list size, because map
    // keeps one item per row.
    logger.info("试算平衡表已生成，行数：${rawBalances.size}")
    // isLoading is derived from the result: true when zero rows came back, false otherwise.
    isLoading.value = balances.value.isEmpty()
    // The refreshing flag is cleared whatever the row count, and only after balances has been
    // assigned.
    isRefreshing.value = false

    // The subject options are rebuilt only while no specific subject is selected (srmId 0). Once
    // the user narrows to one subject, the previous option list stays in place.
    if (balanceParam.value.subject.srmId == 0) {
        // Only top-level subjects, those with srmPid 0, become options, each carrying its srmId
        // and srmZh.
        subjectItems.value = engine.subjects.filter { it.srmPid == 0 }.map { SubjectOption(it.srmId, it.srmZh) }
    }
    // The type chips are rebuilt from Constants.SUBJECT_TYPE on every load, and each chip's Title
    // and type both take the entry's value.
    selectedList.value = (Constants.SUBJECT_TYPE.map {
        SelectedItem(Title = it.value, type = it.value)
    } as MutableList<SelectedItem>).apply {
        // The "全部" chip is inserted at index 0 with an empty type. Every other chip therefore sits
        // one index after its source entry, and onTypeSelected indexes into this list.
        this.add(0, SelectedItem(Title = "全部", type = ""))
    }
}

/** 日期选择弹窗 */
private fun StatBalancePage_openDatePicker(
    picker: LabelPickerController, isLoading: MutableState<Boolean>, balanceParam: MutableState<BalanceParam>,
    dates: MutableState<List<String>>, scope: CoroutineScope, bsId: MutableLongState,
    balances: MutableState<List<BalanceItemData>>, subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>, userId: Long, logger: Logger,
    isRefreshing: MutableState<Boolean>, allowClear: MutableState<Boolean>, dateField: String
) {
    // The picker opens on the month stored for the chosen field. If that field is empty, it opens
    // on the current month as "yyyy-MM".
    val initDate = (if (dateField == "sdate") balanceParam.value.sdate else balanceParam.value.edate)
        .ifEmpty { Clock.System.todayIn(TimeZone.currentSystemDefault()).format(LocalDate.Formats.ISO).substring(0, 7) }
    // initialMonth parses everything after the first dash, so it expects a year-month string. A
    // value ending in "-05" gives 5.
    picker.openDate(
        title = if (dateField == "sdate") "选择开始日期" else "选择结束日期",
        initialYear = initDate.substring(0, 4).toInt(),
        initialMonth = initDate.substring(initDate.indexOf("-") + 1).toInt(),
        accentColor = AppColors.Indigo600,
        onConfirm = { date ->
            val parts = date.split("-")
            val iso = LocalDate(parts[0].toInt(), parts[1].toInt(), 1).format(LocalDate.Formats.ISO).substring(0, 7)
            if (dateField == "sdate") {
                // Zero-padded "yyyy-MM" strings compare lexically in chronological order. If edate
                // is empty, any picked month compares greater, so a start month is refused until
                // an end month exists.
                if (iso > balanceParam.value.edate) {
                    LayoutUtil.showToast("开始日期不能大于结束日期", ToastType.WARN)
                    // This returns only from the confirm lambda. The parameters and dates stay as
                    // they were, and no reload is started.
                    return@openDate
                }
                // Here a new BalanceParam copy is assigned through the state, unlike the in-place
                // field writes in loadList.
                balanceParam.value = balanceParam.value.copy(sdate = iso)
            } else {
                // If sdate is empty, no picked month compares less than it, so the end month is
                // accepted.
                if (iso < balanceParam.value.sdate) {
                    LayoutUtil.showToast("结束日期不能小于开始日期", ToastType.WARN)
                    return@openDate
                }
                // The end month is stored through a new copy; sdate is kept as it was.
                balanceParam.value = balanceParam.value.copy(edate = iso)
            }
            val sdateVal = balanceParam.value.sdate
            for (i in dates.value.indices) {
                // Each entry is shifted one month forward and compared with the current start.
                // Example: with sdate March and dates [February, June], February plus one is
                // March, so entry 0 becomes March. June plus one is July, so entry 1 becomes
                // February. The inner parts and iso shadow the picked values.
                val parts = dates.value[i].split("-")
                val d = LocalDate(parts[0].toInt(), parts[1].toInt(), 1).plus(1, DateTimeUnit.MONTH)
                val iso = d.format(LocalDate.Formats.ISO).substring(0, 7)
                // Every write replaces dates with a modified copy, so the next iteration reads the
                // updated list.
                if (iso == sdateVal) dates.value = dates.value.toMutableList().apply { set(i, sdateVal) }
                else {
                    // The month before sdate is recomputed on each pass that does not match.
                    val p = sdateVal.split("-")
                    val a = LocalDate(p[0].toInt(), p[1].toInt(), 1).minus(1, DateTimeUnit.MONTH)
                    dates.value = dates.value.toMutableList().apply { set(i, a.format(LocalDate.Formats.ISO).substring(0, 7)) }
                }
            }
            StatBalancePage_savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
            scope.launch {
                // The reload starts only after the new month and dates are stored, with resetSrmId
                // false.
                StatBalancePage_loadList(
                    userId, logger, bsId, isLoading, isRefreshing, balances,
                    balanceParam, subjectItems, dates, selectedList, false
                )
            }
        },
        onClear = if (allowClear.value) {
            { balanceParam.value = if (dateField == "sdate") balanceParam.value.copy(sdate = "") else balanceParam.value.copy(edate = "") }
        } else null
    )
}

/** 保存页面状态 */
private fun StatBalancePage_savePageState(
    bsId: MutableLongState, dates: MutableState<List<String>>, balanceParam: MutableState<BalanceParam>,
    subjectItems: MutableState<List<SubjectOption>>, selectedList: MutableState<List<SelectedItem>>,
    balances: MutableState<List<BalanceItemData>>
) {
}

/** 应用科目筛选，标记选中的类型并重新加载列表 */
private fun StatBalancePage_applySubject(
    scope: CoroutineScope, balanceParam: MutableState<BalanceParam>, selectedList: MutableState<List<SelectedItem>>,
    bsId: MutableLongState, dates: MutableState<List<String>>, subjectItems: MutableState<List<SubjectOption>>,
    balances: MutableState<List<BalanceItemData>>, userId: Long, logger: Logger,
    isLoading: MutableState<Boolean>, isRefreshing: MutableState<Boolean>,
    type: String, item: SubjectOption
) {
    // The chosen subject replaces the current one. onTypeSelected passes SubjectOption(), so
    // switching type drops any specific subject.
    balanceParam.value = balanceParam.value.copy(subject = item)
    // Every chip is unselected first, so at most one chip ends up selected.
    selectedList.value = selectedList.value.map {
        it.copy(selected = false)
    }.toMutableList().apply {
        // type must match an existing chip. The first match is both located and copied with
        // selected true. If no chip matches, find returns null and !! throws NullPointerException.
        this[this.indexOf(this.find { it.type == type })] = this.find { it.type == type }!!.copy(
            selected = true
        )
    }
    // State is saved before the reload is launched.
    StatBalancePage_savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
    // The reload runs in the caller's scope with resetSrmId true, using the subject just stored.
    scope.launch {
        StatBalancePage_loadList(
            userId = userId, logger = logger, bsId = bsId, isLoading = isLoading,
            isRefreshing = isRefreshing, balances = balances, balanceParam = balanceParam,
            subjectItems = subjectItems, dates = dates, selectedList = selectedList,
            resetSrmId = true
        )
    }
}

/** 选择开始日期 */
private fun StatBalancePage_pickStartDate(
    picker: LabelPickerController, isLoading: MutableState<Boolean>, balanceParam: MutableState<BalanceParam>,
    dates: MutableState<List<String>>, scope: CoroutineScope, bsId: MutableLongState,
    balances: MutableState<List<BalanceItemData>>, subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>, userId: Long, logger: Logger,
    isRefreshing: MutableState<Boolean>, allowClear: MutableState<Boolean>
) {
    // This forwards every argument unchanged and fixes the field to "sdate".
    StatBalancePage_openDatePicker(
        picker, isLoading, balanceParam, dates, scope, bsId, balances, subjectItems,
        selectedList, userId, logger, isRefreshing, allowClear, "sdate"
    )
}

/** 选择结束日期 */
private fun StatBalancePage_pickEndDate(
    picker: LabelPickerController, isLoading: MutableState<Boolean>, balanceParam: MutableState<BalanceParam>,
    dates: MutableState<List<String>>, scope: CoroutineScope, bsId: MutableLongState,
    balances: MutableState<List<BalanceItemData>>, subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>, userId: Long, logger: Logger,
    isRefreshing: MutableState<Boolean>, allowClear: MutableState<Boolean>
) {
    // This forwards every argument unchanged and fixes the field to "edate".
    StatBalancePage_openDatePicker(
        picker, isLoading, balanceParam, dates, scope, bsId, balances, subjectItems,
        selectedList, userId, logger, isRefreshing, allowClear, "edate"
    )
}

/** 切换科目类型标签，同时清空具体科目 */
private fun StatBalancePage_onTypeSelected(
    selectedList: MutableState<List<SelectedItem>>, scope: CoroutineScope, balanceParam: MutableState<BalanceParam>,
    bsId: MutableLongState, dates: MutableState<List<String>>, subjectItems: MutableState<List<SubjectOption>>,
    balances: MutableState<List<BalanceItemData>>, userId: Long, logger: Logger,
    isLoading: MutableState<Boolean>, isRefreshing: MutableState<Boolean>, index: Int
) {
    // Indices outside the chip list are ignored without any effect. Index 0 is the "全部" chip with
    // an empty type.
    if (index >= 0 && index < selectedList.value.size) {
        // The chip's own type string identifies which chip applySubject marks as selected.
        StatBalancePage_applySubject(
            scope, balanceParam, selectedList, bsId, dates, subjectItems, balances, userId, logger,
            isLoading, isRefreshing, selectedList.value[index].type, SubjectOption()
        )
    }
}
