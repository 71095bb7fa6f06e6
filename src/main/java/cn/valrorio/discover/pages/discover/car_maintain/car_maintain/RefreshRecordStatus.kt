/*
 * Fetches the status for one book id, then writes it into the state; the state changes only after
 * the fetch returns.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import androidx.compose.runtime.MutableState

suspend fun refreshRecordStatus(queryBookId: Long, recordStatus: MutableState<MaintainRecordStatus>) {
    val status = fetchRecordStatus(queryBookId)
    setRecordStatus(recordStatus, status)
}
