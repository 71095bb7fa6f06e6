/*
 * Calls Uni.hideLoading when the owning disposable effect leaves composition or restarts.
 */
package cn.valrorio.book.pages.book.car.detection.permission

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

private class DetectionPermissionPageDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
