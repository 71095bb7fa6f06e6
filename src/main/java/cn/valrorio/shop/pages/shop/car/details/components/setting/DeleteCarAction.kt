/*
 * Wraps the delist operation as a plain () -> Unit callback: it captures its inputs at
 * construction and forwards them unchanged to deleteCar on every invocation.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 车辆下架 */
private class DeleteCarAction(
    private val isMarket: Boolean,
    private val shop: SettingShop,
    private val scope: CoroutineScope,
    private val billState: MutableState<SettingBill>,
    private val onBack: () -> Unit,
) : () -> Unit {
    override operator fun invoke() = deleteCar(isMarket, shop, scope, billState, onBack)
}
