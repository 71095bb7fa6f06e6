package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a disposable effect that registers nothing, so leaving composition has no side
 * effect.
 */
internal fun emptyDisposeFirst(): DisposableEffectResult = EmptyDisposeFirst()

// Dispose result with nothing to clean up.
class EmptyDisposeFirst : DisposableEffectResult {
    override fun dispose() {}
}
