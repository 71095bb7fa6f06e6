/*
 * Passes the fixed page code 15 to visitPage and returns the id it gives.
 */
package cn.valrorio.book.pages.book.car.profit_details

import cn.valrorio.common.services.systemService

/**
 * 记录利润分配页面访问，返回页面访问 id。
 */
 suspend fun visitProfitDetailsPage(): Int {
    return systemService.visitPage(15)
}
