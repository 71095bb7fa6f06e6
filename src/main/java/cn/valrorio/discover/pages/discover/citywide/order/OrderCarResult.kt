/*
 * Builds the request for booking a car from the form values and the selected car map, sends it to
 * the citywide service and returns its action result.
 */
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
    car: Map<String, Any?>,
    appointmentTime: String,
    loansType: String,
    afterSale: String,
    remarks: String,
): CitywideActionResult {
    // The owner id comes from the car's nested "from" map, while sbId, billId and storeId are read
    // from the car map itself; getShops is always sent as true.
    val ownerId = car.cwMap("from").cwLong("userId")
    // Only the remarks are trimmed; the time and the other text fields are sent as held.
    val params = mapOf(
        "userId" to userId,
        "ownerId" to ownerId,
        "sbId" to car.cwLong("sbId"),
        "billId" to car.cwLong("billId"),
        "storeId" to car.cwLong("storeId"),
        "getShops" to true,
        "time" to appointmentTime,
        "locationType" to locationType,
        "location" to location,
        "loansType" to loansType,
        "afterSale" to afterSale,
        "applyRemarks" to remarks.trim(),
    )
    // Location goes to the service as the whole nested map, not flattened into separate fields.
    return citywideService.orderCar(params)
}
