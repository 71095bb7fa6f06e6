/*
 * Sends one fixed behavior-log entry through systemService.reportBehaviorLog when called.
 */
package cn.valrorio.book.pages.book.customer.customer

import cn.valrorio.common.services.systemService

internal suspend fun reportCreateCustomerBehavior() {
    systemService.reportBehaviorLog("点击", "新建我的客户")
}
