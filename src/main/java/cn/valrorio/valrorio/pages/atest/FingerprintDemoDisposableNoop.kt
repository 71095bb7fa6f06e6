/*
 * Gives a DisposableEffect a result whose dispose does nothing, for effects with nothing to
 * release.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.runtime.DisposableEffectResult

/** 组合离开时的空实现：仅满足 `DisposableEffect` 的返回类型要求。 */
private class FingerprintDemoDisposableNoop : DisposableEffectResult {
    override fun dispose() {}
}
