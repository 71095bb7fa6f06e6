/*
 * Compose calls dispose when this effect leaves composition or its keys change.
 */
package cn.valrorio.shop.pages.shop.car.introduce

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

/**
 * 介绍页面销毁时隐藏加载提示
 */
class ShopCarIntroduceDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
