/*
 * DisposableEffect result that keeps the event key and subscription id from subscribing, so
 * disposal can unsubscribe that exact pair.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/**
 * [Vin] 离开组合时取消 OCR 事件订阅。
 */
class VinOnDispose(
    private val resolvedOcrEventKey: String,
    private val subscriptionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Both stored values are passed together, so the key and id must match the ones used when
        // subscribing.
        EventUtil.off(resolvedOcrEventKey, subscriptionId)
    }
}
