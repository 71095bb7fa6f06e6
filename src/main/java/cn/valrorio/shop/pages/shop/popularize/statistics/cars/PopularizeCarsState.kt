/*
 * Gathers a paged list source with snapshot-state fields for loading, user and shop context,
 * search, selection, query settings and counters, so Compose readers recompose whenever any field
 * is reassigned.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.services.PopularizeCar

/** 推广车辆页的页面状态。 */
internal class PopularizeCarsState {
    /**
     * A val, not snapshot state: the instance never changes and items are keyed by stableKey.
     */
    val smoothList = SmoothPagedListDataSource<PopularizeCar>(
        20,
        true,
        true,
        ::stableKey
    )
    var initialized by mutableStateOf(false)
    var currentUserId by mutableStateOf(0L)
    var currentStoreId by mutableStateOf(0L)
    var shop by mutableStateOf<Shop?>(null)
    var isLoading by mutableStateOf(false)
    var isRefreshing by mutableStateOf(false)
    /**
     * Nullable, so it holds three states: null, true or false.
     */
    var pendingRefreshSearch by mutableStateOf<Boolean?>(null)
    var billList by mutableStateOf<List<PopularizeCar>>(emptyList())
    var searchText by mutableStateOf("")
    var selectedList by mutableStateOf<List<PopularizeSelectedItem>>(emptyList())
    /**
     * Starts from PopularizeParam defaults, such as pageIndex 1 and an empty search.
     */
    var param by mutableStateOf(PopularizeParam())
    var condition by mutableStateOf(createDefaultCondition())
    var requestVersion by mutableIntStateOf(0)
    var navigationPressedKey by mutableStateOf("")
    var navigationTransitionRequestId by mutableLongStateOf(0L)
}
