package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.DisposableEffectResult

/**
 * Same no-op dispose as emptyDisposeFirst, kept as its own type for a different effect.
 */
internal fun emptyDisposeSecond(): DisposableEffectResult = EmptyDisposeSecond()

// Dispose result with nothing to clean up.
class EmptyDisposeSecond : DisposableEffectResult {
    override fun dispose() {}
}
