/*
 * A dispose result for the citywide car list. When the effect leaves composition, it hands the
 * list source, scroll state and list-related states to saveReturnState. It then removes six event
 * subscriptions, each by its topic name and the subscription value given at construction. Saving
 * runs before the listeners are removed.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.CitywideCarParam

internal class CitywideCarsDisposableEffect(
    private val matchSubscription: String,
    private val locationSubscription: String,
    private val brandSubscription: String,
    private val filterSubscription: String,
    private val cartypeSubscription: String,
    private val routeTransitionSubscription: String,
    private val smoothList: SmoothPagedListDataSource<CitywideCarRow>,
    private val listState: LazyListState,
    private val param: MutableState<CitywideCarParam>,
    private val condition: MutableState<Map<String, List<String>>>,
    private val noCars: MutableState<Boolean>,
    private val lastRouteBrandKey: MutableState<String>,
    private val lastMatchParamKey: MutableState<String>,
    private val lastY: MutableLongState,
    private val pendingShakeKey: MutableState<String>,
) : DisposableEffectResult {
    /**
     * Runs once when the owning effect is disposed, so any state written by later events is not
     * saved.
     */
    override fun dispose() {
        // The parameter names here differ from the field names: noCars fills lastPageState,
        // lastRouteBrandKey fills keywordState, lastMatchParamKey fills sortState, lastY fills
        // shakeLastState and pendingShakeKey fills returnTextState.
        saveReturnState(
            source = smoothList,
            listState = listState,
            paramState = param,
            conditionState = condition,
            lastPageState = noCars,
            keywordState = lastRouteBrandKey,
            sortState = lastMatchParamKey,
            shakeLastState = lastY,
            returnTextState = pendingShakeKey,
        )
        // Each topic is paired with its own subscription field, so a new subscription needs both a
        // field and a line here.
        EventUtil.off("market-match", matchSubscription)
        EventUtil.off("citywide.location", locationSubscription)
        EventUtil.off("citywide.brand", brandSubscription)
        EventUtil.off("citywide.filter", filterSubscription)
        EventUtil.off("citywide.cartype", cartypeSubscription)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
    }
}
