/*
 * An effect result whose dispose does nothing, for effects with nothing to release.
 */
package cn.valrorio.book.pages.book.car.kaipiao

import androidx.compose.runtime.DisposableEffectResult

internal class KaipiaoNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
