/*
 * Cleanup for a disposable effect: on dispose it removes the "goods-code" listener registered
 * under this codeId, then hides the loading indicator.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class GoodsCodeDisposable(private val codeId:String):  DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("goods-code", codeId)
        Uni.hideLoading()
    }
}
