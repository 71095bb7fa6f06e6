/*
 * Writes the switch-result log on the IO dispatcher and discards any failure, so a logging error
 * is not thrown to the caller.
 */
package cn.valrorio.book.pages.book.car.detection.details

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun switchResultLogInIo(
    status: String,
    state: MutableState<DetectionDetailsState>
) {
    runCatching {
        Dispatchers.IO.let { context -> withContext(context) {
            reportSwitchResultLog(status, state)
        } }
    }
}
