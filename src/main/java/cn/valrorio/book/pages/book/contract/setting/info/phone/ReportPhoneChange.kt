/*
 * Sends systemService a behavior-log entry recording an edit to the contract contact phone.
 */
package cn.valrorio.book.pages.book.contract.setting.info.phone

import cn.valrorio.common.services.systemService

internal suspend fun reportPhoneChange() {
    systemService.reportBehaviorLog("修改", "修改\"合同中个人联系电话\"")
}
