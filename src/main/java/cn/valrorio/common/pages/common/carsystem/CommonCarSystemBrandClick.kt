/*
 * Wraps brand-click handling as a single (CarBrand) -> Unit callback. It holds the car-system
 * screen state: the selected brand, series and model id, car and bill type, series and model
 * groups, open flags for the model and series panels, the series loading flag and list state, plus
 * the back-layer callback. On each click it forwards all of these, then the clicked brand, to
 * onBrandClick. Because the mutable state holders themselves are passed rather than their current
 * values, onBrandClick can write back to them.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.services.CarBrand
import cn.valrorio.common.services.CarModelGroup
import cn.valrorio.common.services.CarSeries
import cn.valrorio.common.services.CarSeriesGroup

import kotlinx.coroutines.CoroutineScope

private class CommonCarSystemBrandClick(
    private val initialParams: CarSystemParams,
    private val scope: CoroutineScope,
    private val selectedBrand: MutableState<CarBrand?>,
    private val selectedSeries: MutableState<CarSeries?>,
    private val selectedModelId: MutableState<String>,
    private val onBackLayer: (Int) -> Unit,
    private val carType: MutableState<String>,
    private val billType: MutableState<String>,
    private val seriesGroups: MutableState<List<CarSeriesGroup>>,
    private val modelGroups: MutableState<List<CarModelGroup>>,
    private val modelSourceGroups: MutableState<List<CarModelGroup>>,
    private val openModel: MutableState<Boolean>,
    private val openSeries: MutableState<Boolean>,
    private val seriesListState: LazyListState,
    private val isSeriesLoading: MutableState<Boolean>,
    private val carSystemType: State<Int?>,
) : (CarBrand) -> Unit {
    /**
     * The arguments are positional, so their order must match onBrandClick's parameters, with the
     * brand last.
     */
    override fun invoke(brand: CarBrand) {
        onBrandClick(
            initialParams,
            scope,
            selectedBrand,
            selectedSeries,
            selectedModelId,
            onBackLayer,
            carType,
            billType,
            seriesGroups,
            modelGroups,
            modelSourceGroups,
            openModel,
            openSeries,
            seriesListState,
            isSeriesLoading,
            carSystemType,
            brand,
        )
    }
}
