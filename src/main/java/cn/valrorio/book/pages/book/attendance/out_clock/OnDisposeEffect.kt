/*
 * Builds the cleanup object a Compose DisposableEffect returns; when disposed it removes the image
 * event subscription, cancels the book listener, then disposes the map controller.
 */
package cn.valrorio.book.pages.book.attendance.out_clock

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.utils.EventUtil

fun OnDisposeEffect(
    imageSubscription: String,
    cancelBookListener: () -> Unit,
    mapController: TiandiMapController
) = object : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("outclock-img", imageSubscription)
        cancelBookListener()
        mapController.dispose()
    }
}
