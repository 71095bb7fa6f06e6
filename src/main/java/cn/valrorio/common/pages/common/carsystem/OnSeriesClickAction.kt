/*
 * Adapts onSeriesClick to a (CarSeries) -> Unit callback, so one click reaches the whole
 * car-system page state in a single call. The constructor captures the coroutine scope, the
 * selection holders, the series and model group lists, the nine filter index holders with their
 * nine option lists, the two open flags, the model list's scroll state, a loading flag and the
 * carSystemType state. Each invoke forwards every one of these, followed by the clicked series.
 * Because they are state holders rather than values, any writes made there land in the caller's
 * state.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.services.CarBrand
import cn.valrorio.common.services.CarModelGroup
import cn.valrorio.common.services.CarSeries
import cn.valrorio.common.services.CarSeriesGroup
import cn.valrorio.common.services.MotorParam

import kotlinx.coroutines.CoroutineScope

/**
 * Each index holder lines up by name with a list holder, such as motorIndex with motorList.
 * Nothing in this class checks that an index stays within its list.
 */
internal class OnSeriesClickAction(
    private val initialParams: CarSystemParams,
    private val scope: CoroutineScope,
    private val selectedSeries: MutableState<CarSeries?>,
    private val selectedModelId: MutableState<String>,
    private val selectedBrand: MutableState<CarBrand?>,
    private val seriesGroups: MutableState<List<CarSeriesGroup>>,
    private val onBackLayer: (Int) -> Unit,
    private val carType: MutableState<String?>,
    private val billType: MutableState<String?>,
    private val modelGroups: MutableState<List<CarModelGroup>>,
    private val modelSourceGroups: MutableState<List<CarModelGroup>>,
    private val motorIndex: MutableIntState,
    private val gearboxIndex: MutableIntState,
    private val driveIndex: MutableIntState,
    private val batteryIndex: MutableIntState,
    private val horsepowerIndex: MutableIntState,
    private val trailerIndex: MutableIntState,
    private val suspendIndex: MutableIntState,
    private val fadongjiIndex: MutableIntState,
    private val pailiangIndex: MutableIntState,
    private val motorList: MutableState<List<MotorParam>>,
    private val gearboxList: MutableState<List<String>>,
    private val driveList: MutableState<List<String>>,
    private val batteryList: MutableState<List<String>>,
    private val horsepowerList: MutableState<List<String>>,
    private val trailerList: MutableState<List<String>>,
    private val suspendList: MutableState<List<String>>,
    private val fadongjiList: MutableState<List<String>>,
    private val pailiangList: MutableState<List<String>>,
    private val openSeries: MutableState<Boolean>,
    private val openModel: MutableState<Boolean>,
    private val modelListState: LazyListState,
    private val isModelLoading: MutableState<Boolean>,
    private val carSystemType: State<Int>
) : (CarSeries) -> Unit {
    // The scope is only passed on, since this class launches nothing itself. Any work started with
    // it ends when that scope is cancelled.
    override fun invoke(series: CarSeries) {
        // The thirty-four captured values go in constructor order, followed by series. Many of
        // them share a type, so the compiler would not catch two swapped holders.
        onSeriesClick(
            initialParams,
            scope,
            selectedSeries,
            selectedModelId,
            selectedBrand,
            seriesGroups,
            onBackLayer,
            carType,
            billType,
            modelGroups,
            modelSourceGroups,
            motorIndex,
            gearboxIndex,
            driveIndex,
            batteryIndex,
            horsepowerIndex,
            trailerIndex,
            suspendIndex,
            fadongjiIndex,
            pailiangIndex,
            motorList,
            gearboxList,
            driveList,
            batteryList,
            horsepowerList,
            trailerList,
            suspendList,
            fadongjiList,
            pailiangList,
            openSeries,
            openModel,
            modelListState,
            isModelLoading,
            carSystemType,
            series
        )
    }
}
