/*
 * Makes the same two lookups as stockStatResult: the stat permission flag, then the book role
 * checked by isStockStatManagerRole. A failing call falls back to false or an empty role.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.common.services.bookService
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun stockStatTotalResult(targetBookId: Long): Pair<Boolean, Boolean> {
    val hasStatAuth = try {
        bookPermissionService.getStatAuth(targetBookId)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        false
    }
    val bookRole = try {
        bookService.getBookById(targetBookId)?.bookRole.orEmpty()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        ""
    }
    return hasStatAuth to bookRole.isStockStatManagerRole()
}
