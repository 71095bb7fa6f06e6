/*
 * Returns the voucher dates of the current bookset, whose id is read at call time.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.booksetService
import cn.valrorio.common.services.booksetManagerService

/**
 * 获取凭证日期列表
 */
suspend fun fetchVoucherDates(): List<String> {
    val bsId = booksetManagerService.bookset.bsId
    return booksetService.getVoucherDates(bsId)
}
