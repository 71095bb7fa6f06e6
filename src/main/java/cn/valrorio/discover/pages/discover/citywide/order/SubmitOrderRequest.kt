/*
 * Submits a citywide order: it shows a loading indicator, builds the location and location type
 * from the order, the oil-cost entry and the typed address, and calls the service on the IO
 * dispatcher. It then hands the result's success flag and message, with onBack, to the page's
 * result handler.
 */
package cn.valrorio.discover.pages.discover.citywide.order

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.services.citywideService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The states are read once while the request is built, so later edits do not change a request
 * already sent.
 */
internal suspend fun submitOrderRequest(
    oilCost: Map<String, Any?>,
    order: MutableState<Map<String, Any?>>,
    locationAddress: MutableState<String>,
    userId: Long,
    car: MutableState<Map<String, Any?>>,
    appointmentTime: MutableState<String>,
    loansType: MutableState<String>,
    afterSale: MutableState<String>,
    remarks: MutableState<String>,
    onBack: () -> Unit
) {
    Uni.showLoading("请稍候...")
    // The typed address is on the right of the plus, so it replaces any address key already in the
    // order's location map.
    val location = order.value.cwMap("location") + mapOf("address" to locationAddress.value)
    // Types "1" and "2" use fixed viewing-place labels; any other type keeps the order's own label
    val locationType = when (oilCost.cwText("type")) {
        "1" -> "到对方车辆地址看车"
        "2" -> "到我指定的位置看车"
        else -> order.value.cwText("locationType")
    }
    // Only the service call moves to Dispatchers.IO; the loading call before it and the result
    // handler after it run in the caller's context.
    val result = withContext(Dispatchers.IO) {
        citywideService.submitOrder(
            userId = userId,
            car = car.value,
            subscribeTime = appointmentTime.value,
            loansType = loansType.value,
            afterSale = afterSale.value,
            location = location,
            locationType = locationType,
            remarks = remarks.value,
        )
    }
    discoverCitywideOrderPageShowActionResult(onBack, result.success, result.message, "预约成功")
}
