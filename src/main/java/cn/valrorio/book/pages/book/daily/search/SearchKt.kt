/*
 * Builds the scrolling body of the daily search screen: a full-screen list plus a floating
 * scroll-to-top button stacked over it in a Box. The composable passes the paging, totals, filter
 * and modal states through unchanged to a LazyListScope builder. That builder lays out the rows in
 * a fixed order: a header, then either a single empty row or the entry rows followed by a
 * load-more row. The same LazyListState drives the list and is handed to the scroll-to-top click,
 * so both act on one scroll position.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; every MutableState it receives is forwarded, so writes made by the
 * header, rows or load-more row reach the caller's states directly.
 */
@Composable
fun cashbookDailySearchRefresherContent(
    stateList: LazyListState,
    labelController: LabelPickerController,
    coroutineScope: CoroutineScope,
    labelPickerSource: String,
    symbol: String,
    filterParamsRef: DailyFilterParams,
    hasBooksFlagRef: State<Boolean>,
    keyword: String,
    refreshKey: MutableIntState,
    headerMenuRef: MutableState<Int>,
    incomeAmount: MutableState<Double>,
    expenseAmount: MutableState<Double>,
    transferAmount: MutableState<Double>,
    isLoading: MutableState<Boolean>,
    isLoadFinish: MutableState<Boolean>,
    pageSize: MutableState<Int>,
    currentPage: MutableIntState,
    items: MutableState<List<DailyItemData>>,
    itemCount: MutableState<Int>,
    tempPageSize: MutableState<Int>,
    modalVisible: MutableState<Boolean>,
    filterParams: MutableState<DailyFilterParams>,
    createExpand: MutableState<Boolean>,
    scrollToTop: State<Boolean>,
    refresher: BoxScope
){
    Box(modifier = Modifier.fillMaxSize()) {
        // The background comes before navigationBarsPadding, so the grey fills the area under the
        // navigation bar while the rows stay inset above it.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
                .navigationBarsPadding(),
            state = stateList
        ) {

            // Passes the LazyColumn's receiver as the scope, so the builder below adds its rows to
            // this list.
            cashbookDailySearchLazyColumnContent(
                refreshKey,labelController,coroutineScope,labelPickerSource,symbol,filterParamsRef,stateList,
                hasBooksFlagRef,keyword,headerMenuRef,incomeAmount,expenseAmount,transferAmount,isLoading,
                isLoadFinish,pageSize,currentPage,items,itemCount,tempPageSize,modalVisible,filterParams,createExpand,this
            )
        }

        // Scroll-to-top button, only while scrolled down and the list has items
        if (cashbookDailySearchShowToTop(scrollToTop) && !cashbookDailySearchItems(items).isEmpty()) {
            // Aligned to the Box's bottom end and clipped to a 45dp circle, it sits 90dp above the
            // bottom edge and floats over the list instead of taking a row.
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 90.dp)
                    .size(45.dp)
                    .clip(RoundedCornerShape(45.dp))
                    .clickable{
                        cashbookDailySearchScrollToTop(coroutineScope, stateList)
                    },
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Not composable itself; it only registers rows on the given scope, so it must run inside a
 * LazyColumn content block.
 */
fun cashbookDailySearchLazyColumnContent(
    refreshKey: MutableIntState,
    labelController: LabelPickerController,
    coroutineScope: CoroutineScope,
    labelPickerSource: String,
    symbol: String,
    filterParams: DailyFilterParams,
    stateList: LazyListState,
    hasBooksFlag: State<Boolean>,
    keyword: String,
    headerMenu: MutableState<Int>,
    incomeAmount: MutableState<Double>,
    expenseAmount: MutableState<Double>,
    transferAmount: MutableState<Double>,
    isLoading: MutableState<Boolean>,
    isLoadFinish: MutableState<Boolean>,
    pageSize: MutableState<Int>,
    currentPage: MutableIntState,
    items: MutableState<List<DailyItemData>>,
    itemCount: MutableState<Int>,
    tempPageSize: MutableState<Int>,
    modalVisible: MutableState<Boolean>,
    filterParamsState: MutableState<DailyFilterParams>,
    createExpand: MutableState<Boolean>,
    scope: LazyListScope,
){

    // The header key embeds a value derived from refreshKey; when that value changes, the key
    // changes, and the list treats the header as a new item and drops whatever it had remembered.
    scope.item(key = "daily_search_header_${cashbookDailySearchHeaderIndex(refreshKey)}") {
        cashbookDailySearchHeaderItem(labelController,coroutineScope,labelPickerSource,symbol,filterParams,stateList,hasBooksFlag,keyword,headerMenu,incomeAmount,expenseAmount,transferAmount,refreshKey,isLoading,isLoadFinish,pageSize,currentPage,items,itemCount,tempPageSize,modalVisible,filterParamsState,createExpand,this)
    }

    // With no entries only the empty row is added, so the load-more row never appears on an empty
    // list.
    if (cashbookDailySearchItems(items).isEmpty()) {
        scope.item(key = "daily_search_empty") {
            cashbookDailySearchEmptyItem(isLoading,this)
        }
    } else {
        val data = cashbookDailySearchItems(items)
        // Row keys come from refreshKey, the index and the item, and must stay distinct from each
        // other and from the fixed header, empty and load-more keys, because a lazy list rejects
        // duplicate keys. In every row dragging is off and the drag handle is null. Only index 0
        // shows the group title. DailyItem's modalVisible receives the hasBooksFlag state, while
        // its viewModal receives this function's modalVisible.
        scope.itemsIndexed(
            data,
            key = { index, item ->
                cashbookDailySearchItemKey(refreshKey, index,item)
            }
        ) { index,item ->
            DailyItem(
                item = item,
                symbol = symbol,
                filterParams = filterParams,
                stateList = stateList,
                modalVisible = hasBooksFlag,
                showGroupTitle = index == 0,
                canDrag = false,
                dragHandleState = null,
                items = items,
                itemCount = itemCount,
                currentPage = currentPage,
                tempPageSize = tempPageSize,
                headerMenu = headerMenu,
                incomeAmount = incomeAmount,
                expenseAmount = expenseAmount,
                transferAmount = transferAmount,
                viewModal = modalVisible,
                filterParamsState = filterParamsState,
                coroutineScope = coroutineScope,
            )
        }
        // Added after the entry rows, so the load-more row is always the last item while entries
        // exist.
        scope.item(key = "daily_search_load_more") {
            cashbookDailySearchLoadMoreItem(coroutineScope,isLoadFinish,itemCount,isLoading,pageSize,currentPage,items,tempPageSize,this)
        }
    }
}
