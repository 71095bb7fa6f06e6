/*
 * Suspend lambda that runs the config service's page-show refresh and turns any thrown exception
 * into a failed Result instead of propagating it.
 */
package cn.valrorio.book.pages.book.attendance.approval

import cn.valrorio.core.services.getConfigService
import kotlinx.coroutines.CoroutineScope

val approvalPageShowRefresh: suspend CoroutineScope.() -> Result<Unit> = {
    runCatching {
        getConfigService().onPageShowRefresh()
    }
}
