/*
 * Fetches the status for the package's book id and stores it in the shared status state.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.MutableState

suspend fun refreshRecordStatus(pkg: MutableState<MaintainRecordPkg>, recordStatus: MutableState<MaintainRecordStatus>) {
  recordStatus.value = fetchMaintainRecordStatus(pkg.pkgId())
}
