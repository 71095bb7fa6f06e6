/*
 * Builds an apply request from the car record, the shop flag and the remarks, and sends it to the
 * citywide service on the IO dispatcher. The outcome then goes to showActionResult with onBack.
 */
package cn.valrorio.discover.pages.discover.citywide.colleague

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.services.citywideService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitApplyOrder(
    userId: Long,
    carState: MutableState<Map<String, Any?>>,
    getShopsState: MutableState<Boolean>,
    remarksState: MutableState<String>,
    onBack: () -> Unit,
) {
    Uni.showLoading("请稍候...")
    val result = withContext(Dispatchers.IO) {
        // The owner id is read from the nested "from" map of the car record, and the other ids
        // from the record itself. Remarks are trimmed, so input of only whitespace is sent as an
        // empty string.
        citywideService.applyOrder(
            mapOf(
                "userId" to userId,
                "ownerId" to carValue(carState).cwMap("from").cwLong("userId"),
                "sbId" to carValue(carState).cwLong("sbId"),
                "billId" to carValue(carState).cwLong("billId"),
                "storeId" to carValue(carState).cwLong("storeId"),
                "getShops" to getShopsValue(getShopsState),
                "applyRemarks" to remarksValue(remarksState).trim(),
            ),
        )
    }
    showActionResult(onBack, result.success, result.message, "申请成功")
}
