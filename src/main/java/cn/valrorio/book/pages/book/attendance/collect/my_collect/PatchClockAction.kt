/*
 * Forwards a patch-clock request to openPatchClock along with the navigation callback and logger.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

/**
 * The arguments go in by position and data moves to last place, so this order must match
 * openPatchClock's parameter order.
 */
internal suspend fun patchClockAction(
    data: Map<String, Any?>,
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>,
    logger: Logger
) = openPatchClock(latestOnNavigate, logger, data)
