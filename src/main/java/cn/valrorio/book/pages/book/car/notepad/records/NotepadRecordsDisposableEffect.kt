/*
 * Compose disposal result that hides the loading indicator through Uni when its effect is
 * disposed.
 */
package cn.valrorio.book.pages.book.car.notepad.records

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class NotepadRecordsDisposableEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
