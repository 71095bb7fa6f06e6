/*
 * Sends a fixed behavior log entry through the system service.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

import cn.valrorio.common.services.getSystemService

private suspend fun reportContractPermissionView() {
    getSystemService().reportBehaviorLog("查看", "查看\"电子合同管理权限\"")
}
