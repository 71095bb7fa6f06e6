/*
 * Posts userId, the resolved bookId and a VIN to carMaintain/check/vin and returns the response
 * map.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun postCarMaintainVinCheck(
    currentVin: String,
    qPro: MutableState<Boolean>,
    pkg: MutableState<MaintainPkg>
): Map<String, Any?> {
    // currentVin arrives as a plain String rather than a state holder, so the caller decides which
    // VIN gets checked.
    return httpManager.post(
        "carMaintain/check/vin",
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to pkgId(qPro, pkg),
            "vin" to currentVin
        )
    )
}
