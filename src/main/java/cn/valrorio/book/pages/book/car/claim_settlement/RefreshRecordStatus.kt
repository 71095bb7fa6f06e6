/*
 * Fetches the record status for the book resolved from qPro and pkg, then stores it in
 * recordStatus.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableState

internal suspend fun refreshRecordStatus(
    qPro: MutableState<Boolean>,
    pkg: MutableState<MaintainPkg>,
    recordStatus: MutableState<MaintainRecordStatus>
) {
    recordStatus.value = fetchRecordStatus(pkgId(qPro, pkg))
}
