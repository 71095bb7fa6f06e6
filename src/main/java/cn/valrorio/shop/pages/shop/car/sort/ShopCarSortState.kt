/*
 * Holds the sort page's observable Compose state (load flags, retry count, paging, store,
 * selection, loaded bills and query parameters), so composables that read a field recompose when
 * it is reassigned.
 */
package cn.valrorio.shop.pages.shop.car.sort

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.shop.pages.shop.car.sort.item.SortBillItem

/**
 * 排序页面状态容器。
 */
internal class ShopCarSortState {
    var initialized by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var requesting by mutableStateOf(false)
    var retryCount by mutableIntStateOf(0)
    var lastPage by mutableStateOf(false)
    var storeId by mutableLongStateOf(0L)
    /**
     * Page counter starts at 1, not 0.
     */
    var pageIndex by mutableIntStateOf(1)
    /**
     * -1 matches no list position, because list indices start at 0.
     */
    var selectedIndex by mutableIntStateOf(-1)
    /**
     * Only assigning a new list notifies Compose, because changes inside the list itself are not
     * observed.
     */
    var bills by mutableStateOf<List<SortBillItem>>(emptyList())
    var params by mutableStateOf(SortQueryParams())
}
