/*
 * Private suspend wrapper that returns the Boolean result of
 * BillService.loadAutoBookItemsForCreate unchanged.
 */
package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.book.services.BillService

private suspend fun loadAppliedAutoBookItems(billService: BillService): Boolean {
    return billService.loadAutoBookItemsForCreate()
}
