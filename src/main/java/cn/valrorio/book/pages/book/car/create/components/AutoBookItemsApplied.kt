package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.book.services.BillService

// Reloads the auto-book items for the create page using the service's default arguments.
internal suspend fun applyAutoBookItems(billService: BillService): Boolean {
    // Returns the service's Boolean unchanged; this wrapper adds no handling of its own.
    return billService.loadAutoBookItemsForCreate()
}
