/*
 * A disposable-effect cleanup result that hides the loading indicator through Uni when it is
 * disposed.
 */
package cn.valrorio.book.pages.book.manage.export.record

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

/**
 * 离开时隐藏 loading 的清理结果。
 */
internal class RecordLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
