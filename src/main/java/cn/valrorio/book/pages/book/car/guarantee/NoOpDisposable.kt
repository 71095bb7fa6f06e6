/*
 * Disposal result for effects that have nothing to undo.
 */
package cn.valrorio.book.pages.book.car.guarantee

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
