package cn.valrorio.shop.pages.shop.share.modify.img

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import cn.valrorio.common.utils.Uni

// Hides the loading indicator when the effect leaves the composition.
internal fun DisposableEffectScope.hideLoadingOnDispose(): DisposableEffectResult = onDispose {
    Uni.hideLoading()
}
