/*
 * Groups the Compose state behind a shop's car list: loading, refresh and load-more flags, the
 * fetched ShopCar list, filter condition, request parameters, chosen filter items and ids, search
 * text and a request counter. Each value is its own MutableState, so composables reading it
 * recompose when it is replaced.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.mutableStateOf

import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar

/**
 * Properties are internal, so only code in the same module can read or replace them, and nothing
 * here resets them.
 */
class AdjustPriceStoreCarsState {
    internal val shop = mutableStateOf<Shop?>(null)
    internal val selectedList = mutableStateOf<List<CarsSelectedFilterItem>>(emptyList())
    internal val isLoading = mutableStateOf(false)
    internal val isRefreshing = mutableStateOf(false)
    internal val loadingMore = mutableStateOf(false)
    internal val isShowGoTop = mutableStateOf(false)
    internal val billList = mutableStateOf<List<ShopCar>>(emptyList())
    internal val condition = mutableStateOf(createDefaultCondition())
    internal val param = mutableStateOf(createDefaultParams(""))
    internal val selectedIds = mutableStateOf<List<Int>>(emptyList())
    internal val searchText = mutableStateOf("")
    internal val initializedKey = mutableStateOf("")
    internal val requestVersion = mutableStateOf(0)
}
