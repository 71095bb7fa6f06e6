/*
 * A dispose that does nothing, for effects with nothing to release.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.DisposableEffectResult

class NoopDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
