package cn.valrorio.book.pages.book.statistics.profits.bills

import cn.valrorio.book.services.getBookPermissionService
import kotlin.coroutines.cancellation.CancellationException

/**
 * Returns the stat permission first and the manager-role result second.
 */
suspend fun soldStatResult(
    targetBookId: Long,
    status: String,
    routeRole: String
): Pair<Boolean, Boolean> {
    // Any failure while querying the stat permission, other than a cancellation, counts as no permission
    val serviceStatAuth = try {
        val bookPermissionService = getBookPermissionService()
        bookPermissionService.getStatAuth(targetBookId)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        false
    }
    // The role check runs even when the stat permission is false.
    return serviceStatAuth to resolveManagerRole(targetBookId, status, routeRole)
}
