/*
 * Fetches the status for a given book id and stores it straight into the shared status state.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.MutableState

suspend fun registerPaymentRecordRefresh(queryBookId: Long, recordStatus: MutableState<MaintainRecordStatus>) {
  recordStatus.value = fetchMaintainRecordStatus(queryBookId)
}
