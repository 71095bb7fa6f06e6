package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import kotlin.reflect.KFunction

private fun removeBrandAt(state: MutableState<PublishClueState>, index: Int) {
    val cur = clueState(state)
    // Removal is by position: an index outside the list matches no element, so the brand list
    // stays unchanged.
    updateClue(state, cur.copy(brand = clueState(state).brand.filterIndexed { i, _ -> i != index }))
}

private fun clearBrands(state: MutableState<PublishClueState>) {
    updateClue(state, clueState(state).copy(brand = emptyList()))
}

private fun setLicensePlate(state: MutableState<PublishClueState>, value: String) {
    updateClue(state, clueState(state).copy(licensePlate = value))
}

private fun setRemark(state: MutableState<PublishClueState>, value: String) {
    updateClue(state, clueState(state).copy(remark = value))
}

private fun hideSheet(state: MutableState<Boolean>) = setVisible(state, false)

private fun DisposableEffectScope.registerPublishEvents(
    onBrand: State<KFunction<Unit>>,
    onOutsideColor: State<KFunction<Unit>>,
    onLicensePlate: State<KFunction<Unit>>
): DisposableEffectResult {
    // The callback is looked up inside the handler each time the event fires, rather than once
    // when the listener is registered.
    val brandToken = EventUtil.on<Any?>("publish.brand") {
        (brandCallback(onBrand) as (Any?) -> Unit).invoke(it)
    }
    val colorToken = EventUtil.on<Any?>("publish.outsideColor") {
        (outsideColorCallback(onOutsideColor) as (Any?) -> Unit).invoke(it)
    }
    val plateToken = EventUtil.on<Any?>("publish.licensePlate") {
        (licensePlateCallback(onLicensePlate) as (Any?) -> Unit).invoke(it)
    }

    // Deliver values that were posted before the listeners were registered.
    EventUtil.consumeSticky<Any?>("publish.brand")?.let {
        (brandCallback(onBrand) as (Any?) -> Unit).invoke(it)
    }
    EventUtil.consumeSticky<Any?>("publish.outsideColor")?.let {
        (outsideColorCallback(onOutsideColor) as (Any?) -> Unit).invoke(it)
    }
    EventUtil.consumeSticky<Any?>("publish.licensePlate")?.let {
        (licensePlateCallback(onLicensePlate) as (Any?) -> Unit).invoke(it)
    }

    // Unregister all three listeners when the effect leaves composition, so their handlers stop
    // running after the screen is disposed.
    return onDispose {
        EventUtil.off(brandToken)
        EventUtil.off(colorToken)
        EventUtil.off(plateToken)
    }
}
