/*
 * Gives the page a private suspend shortcut to getLocation with both option flags fixed, so
 * callers supply only the logger, the three states and the map controller.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.core.utils.Logger

private suspend fun loadLocation(logger: Logger, lonlatState: MutableState<List<Double>?>, locationState: MutableState<PatchClockLocation?>, mapReadyState: MutableState<Boolean>, mapController: TiandiMapController) = getLocation(
  logger, lonlatState, locationState, mapReadyState, mapController, centerMap = false, toastResult = true
)
