package cn.valrorio.shop.pages.shop.popularize.statistics.ranklist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import cn.valrorio.common.utils.Uni

// Hides the loading indicator when the page leaves composition.
@Composable
internal fun rememberShopPopularizeStatisticsRanklistPageDisposable() {
    // The Unit key runs the effect once, so the loading indicator is hidden only when the page
    // leaves composition, even if a load is still running.
    DisposableEffect(Unit) {
        onDispose {
            Uni.hideLoading()
        }
    }
}
