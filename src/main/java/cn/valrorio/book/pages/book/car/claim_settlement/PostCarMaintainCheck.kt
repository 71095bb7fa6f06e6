/*
 * Posts the current userId and the resolved bookId to carMaintain/check and returns httpManager's
 * response map unchanged.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun postCarMaintainCheck(
    qPro: MutableState<Boolean>,
    pkg: MutableState<MaintainPkg>
): Map<String, Any?> {
    // bookId comes from pkgId(qPro, pkg) at call time, so a later change to qPro or pkg affects
    // only later posts.
    return httpManager.post(
        "carMaintain/check",
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to pkgId(qPro, pkg)
        )
    )
}
