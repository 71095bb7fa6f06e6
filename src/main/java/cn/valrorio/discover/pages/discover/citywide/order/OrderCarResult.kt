package cn.valrorio.discover.pages.discover.citywide.order

import androidx.compose.runtime.MutableState
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.services.CitywideActionResult
import cn.valrorio.discover.services.citywideService

internal suspend fun orderCarResult(
    userId: Long,
    locationType: String,
    location: Map<String, Any?>,
    carDelegate: MutableState<Map<String, Any?>?>,
    appointmentTimeDelegate: MutableState<String>,
    loansTypeDelegate: MutableState<String>,
    afterSaleDelegate: MutableState<String>,
    remarksDelegate: MutableState<String>,
): CitywideActionResult {
    // The owner id is read from the car's nested "from" map, not from the car map itself.
    val ownerId = carOf(carDelegate).cwMap("from").cwLong("userId")
    // The values are read from the delegates when this runs, so they reflect the latest edits.
    // Only the remarks are trimmed; the time and the other text fields are sent as held.
    val params = mapOf(
        "userId" to userId,
        "ownerId" to ownerId,
        "sbId" to carOf(carDelegate).cwLong("sbId"),
        "billId" to carOf(carDelegate).cwLong("billId"),
        "storeId" to carOf(carDelegate).cwLong("storeId"),
        "getShops" to true,
        "time" to appointmentTimeOf(appointmentTimeDelegate),
        "locationType" to locationType,
        "location" to location,
        "loansType" to loansTypeOf(loansTypeDelegate),
        "afterSale" to afterSaleOf(afterSaleDelegate),
        "applyRemarks" to remarksOf(remarksDelegate).trim(),
    )
    return citywideService.orderCar(params)
}
