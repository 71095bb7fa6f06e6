/*
 * Reports a modification behavior log that names the template number currently held in the index
 * state.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

import androidx.compose.runtime.MutableIntState

import cn.valrorio.common.services.systemService

suspend fun saveSubsidiaryLog(index: MutableIntState) {
    systemService.reportBehaviorLog("修改", "修改\"补充条款 模板${index.intValue}\"")
}
