/*
 * Reports one behaviour log entry through systemService for a phone change.
 */
package cn.valrorio.user.pages.user.uinfo.phone

import cn.valrorio.common.services.systemService

suspend fun reportPhoneModify() {
    systemService.reportBehaviorLog("修改", "手机号")
}
