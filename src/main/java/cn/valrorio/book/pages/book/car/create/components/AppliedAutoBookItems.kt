/*
 * Private suspend helper that returns BillService's Boolean result unchanged; being private and
 * suspend, it can only be called from this file, inside a coroutine or another suspend function.
 */
package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.book.services.BillService

/**
 * 以默认参数调用 [BillService.loadAutoBookItemsForCreate]，加载创建页的自动账目。
 *
 * @return [BillService.loadAutoBookItemsForCreate] 的结果
 */
private suspend fun loadAppliedAutoBookItems(billService: BillService): Boolean {
    return billService.loadAutoBookItemsForCreate()
}
