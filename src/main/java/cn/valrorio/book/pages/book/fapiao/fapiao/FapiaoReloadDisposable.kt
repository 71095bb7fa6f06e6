/*
 * When the page's effect is disposed, removes the four fapiao event listeners by their ids. It
 * then fires an event to hide the loading indicator and hides the loading dialog.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

/**
 * 页面销毁时注销发票事件监听，并关闭加载提示。
 */
internal class FapiaoReloadDisposable(
    private val reloadId: String,
    private val personsId: String,
    private val brandId: String,
    private val filterId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("fapiao.reload", reloadId)
        EventUtil.off("fapiao.persons", personsId)
        EventUtil.off("fapiao.brand", brandId)
        EventUtil.off("fapiao.filter", filterId)
        EventUtil.fire("fapiao-loading", mapOf("show" to false))
        Uni.hideLoading()
    }
}
