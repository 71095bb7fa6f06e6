/*
 * Holds the Compose snapshot state for a shared shop's car list: a paged list source, the shop and
 * its init flag, loaded cars with loading and refresh flags, paging, search text, query params,
 * filter condition and selections. Every var is backed by mutableStateOf or mutableIntStateOf, so
 * composables reading a field recompose when it is assigned.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.services.ShopCarQueryParams

internal class ShareShopCarsState {
    /**
     * The lambda maps each item to its car's sbId, the value the source identifies it by.
     */
    val smoothList = SmoothPagedListDataSource<ShareShopCarItem>(20, true, true) { it.car.sbId }

    // init
    var initialized by mutableStateOf(false)
    var shop by mutableStateOf<Shop?>(null)

    // cars
    var cars by mutableStateOf(listOf<ShareShopCarItem>())
    var loading by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var pageIndex by mutableIntStateOf(1)
    var searchText by mutableStateOf("")
    var params by mutableStateOf(ShopCarQueryParams())
    var condition by mutableStateOf(ShareShopCarsCondition())
    var selectedList by mutableStateOf(listOf<ShareShopSelectedItem>())
    var selectedCars by mutableStateOf(listOf<ShopCar>())

    var seededInitial by mutableStateOf(false)
    var requestVersion by mutableIntStateOf(0)
}
