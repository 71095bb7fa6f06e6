/*
 * Holds helpers for the close-account record list page. onDateTypeChange and onDatePickerConfirmed
 * take the page's list, paging, loading, sorting and total states and pass them to refreshList and
 * confirmDatePickerBoth. The caller owns those states, and these calls change them.
 * loadMoreFooterItem adds the footer below the records, and dismissDatePicker only hides the
 * picker. CashbookManageCloseAcctRecordPage shows the book record page with the same params and
 * callbacks.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.services.userService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getUserService
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.DatePickerBothResult
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope


/**
 * Footer item below the record list, driven by the loading-more and no-more flags.
 */
private fun LazyListScope.loadMoreFooterItem(
    list: SnapshotStateList<RecordItemState>,
    color: Color,
    loadingMore: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
) {
    // hasItems is read from the live list so the footer can render differently when no records are
    // loaded.
    item {
        // Added as a single item without a key after the records, so it stays last. The two flags
        // are read through isLoadingMore and isNoMore each time the item is composed.
        LoadMoreFooter(
            hasItems = list.isNotEmpty(),
            loadingMore = isLoadingMore(loadingMore),
            noMore = isNoMore(noMore),
            textColor = color,
        )
    }
}


/**
 * Runs when a date type is picked. The raw value is never stored: the picker text and the date
 * type state both get the resolved form. Paging, sort, total and totalAmount states go to
 * refreshList untouched and in its parameter order.
 */
private fun onDateTypeChange(
    pickerText: MutableState<String>,
    dateType: MutableState<String>,
    keyword: MutableState<String>,
    list: SnapshotStateList<RecordItemState>,
    scope: CoroutineScope,
    pageNo: MutableIntState,
    loading: MutableState<Boolean>,
    listState: LazyListState,
    loadingMore: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    totalAmount: MutableLongState,
    total: MutableIntState,
    refreshing: MutableState<Boolean>,
    i: Int,
    sortField: MutableState<String>,
    sortOrder: MutableState<String>,
    value: String,
) {
    // Example: if resolvePickerDateType maps two different raw values to the same type, picking
    // the second after the first rewrites the text but skips the reload.
    val t = resolvePickerDateType(value)
    writePickerDateType(pickerText, t)
    // Picker text is always rewritten, but the list reloads only when the resolved date type
    // actually differs, so picking the same type again does not trigger a fetch.
    if (readDateType(dateType) != t) {
        // The new type is written before refreshList is called, and refreshList receives the
        // dateType state itself, so the reload sees t and not the old type.
        writeDateType(dateType, t)
        // The keyword is cleared before refreshList runs, so the reload for the new date type uses
        // an empty query rather than the previous search.
        writeQuery(keyword, "")
        // sortField and sortOrder are both String states placed between dateType and keyword, so
        // swapping any of them would compile without warning.
        refreshList(
            list,
            scope,
            pageNo,
            loading,
            listState,
            loadingMore,
            noMore,
            totalAmount,
            total,
            refreshing,
            i,
            dateType,
            sortField,
            sortOrder,
            keyword,
        )
    }
}

/**
 * Gets the confirmed picker result last, as it. pickerFrom/pickerTo and rangeFrom/rangeTo are
 * separate pairs. totalCount and total are both MutableIntState, so their positions could be
 * swapped without a compile error.
 */
private fun onDatePickerConfirmed(
    pickerText: MutableState<String>,
    dateType: MutableState<String>,
    pageNo: MutableIntState,
    pickerFrom: MutableState<String>,
    pickerTo: MutableState<String>,
    rangeFrom: MutableState<String>,
    rangeTo: MutableState<String>,
    showPicker: MutableState<Boolean>,
    list: SnapshotStateList<RecordItemState>,
    scope: CoroutineScope,
    totalCount: MutableIntState,
    loading: MutableState<Boolean>,
    listState: LazyListState,
    loadingMore: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    totalAmount: MutableLongState,
    total: MutableIntState,
    refreshing: MutableState<Boolean>,
    i: Int,
    it: DatePickerBothResult,
) {
    // All state is passed through unchanged; the order must match the confirmDatePickerBoth
    // signature.
    confirmDatePickerBoth(
        pickerText,
        dateType,
        pageNo,
        pickerFrom,
        pickerTo,
        rangeFrom,
        rangeTo,
        showPicker,
        list,
        scope,
        totalCount,
        loading,
        listState,
        loadingMore,
        noMore,
        totalAmount,
        total,
        refreshing,
        i,
        it,
    )
}

/**
 * Only visibility changes here; the picker's from/to values are not passed in, so they stay as
 * they were.
 */
private fun dismissDatePicker(showPicker: MutableState<Boolean>) {
    setDatePickerVisible(showPicker, false)
}

/**
 * Passes params, onBack and onNavigate unchanged, so the cashbook route shows the same record page
 * as the book route. The defaults allow a call with no arguments, which gives an empty params map
 * and callbacks that do nothing.
 */
@Composable
fun CashbookManageCloseAcctRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookManageCloseAcctRecordPage(
        params,
        onBack,
        onNavigate,
    )
}
