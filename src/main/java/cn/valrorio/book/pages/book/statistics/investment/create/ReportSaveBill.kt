/*
 * Logs a bookkeeping action to the system service, with the action label chosen by whether the
 * bill is new.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getSystemService

/** 记账行为上报 */
suspend fun reportSaveBill(isCreate: MutableState<Boolean>) {
    // isCreate is read at call time, so call this only after the save request has returned.
    getSystemService().reportBehaviorLog("${if (isCreate.value) "新记" else "修改"}", "投资款")
}
