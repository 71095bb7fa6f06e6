/*
 * Bundles two Compose-observable values, selectedList and searchText, with replaceable event
 * callbacks that default to no-ops, so handlers can be attached after construction.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 推广车辆页渲染时依赖的状态值与回调引用。 */
class PopularizeCarsController {
    var selectedList by mutableStateOf<List<PopularizeSelectedItem>>(emptyList())

    var searchText by mutableStateOf("")

    /**
     * Callbacks are plain vars, not snapshot state, so swapping one triggers no recomposition.
     */
    var onTypeClick: () -> Unit = {}
    var onBrandClick: () -> Unit = {}
    var onPriceClick: () -> Unit = {}
    var onSortClick: () -> Unit = {}
    var onSearchTextChange: (String) -> Unit = {}
    var onSearchSubmit: (String) -> Unit = {}
    var onRemoveSelected: (Int) -> Unit = {}
    var onClearSelected: () -> Unit = {}
}
