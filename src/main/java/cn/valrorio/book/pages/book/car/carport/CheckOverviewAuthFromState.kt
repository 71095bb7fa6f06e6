/*
 * Asks bookService.overviewAuth for overview access using the bookId in routeState.value, which is
 * read on each call rather than at construction.
 */
package cn.valrorio.book.pages.book.car.carport

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.bookService

/**
 * 读取报价权限。
 */
internal class CheckOverviewAuthFromState(
    private val routeState: MutableState<CarportRouteState>
){
    suspend operator fun invoke(): Boolean {
        // Because routeState is read here, a book swapped into the state after this object is
        // built is the one that gets checked.
        return bookService.overviewAuth(routeState.value.book.bookId)
    }
}
