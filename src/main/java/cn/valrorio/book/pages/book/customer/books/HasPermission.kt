package cn.valrorio.book.pages.book.customer.books

import cn.valrorio.book.services.bookPermissionService

// Assessment routes need the create-assess permission, all others the car-create permission
suspend fun hasPermission(routeState: CustomerBooksRouteState, item: CustomerBookItem): Boolean {
    // Only assess equal to 1 counts as an assessment route; any other value uses the car-create
    // check.
    return if (routeState.assess == 1) {
        bookPermissionService.getCreateAssessAuth(item.bookId)
    } else {
        bookPermissionService.getCarCreateAuth(item.bookId)
    }
}
