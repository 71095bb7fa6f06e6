/*
 * Suspends on loadCurrentShopLiving and writes its result, which may be null, into the given
 * Compose state so readers of that state recompose.
 */
package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop

internal suspend fun loadCurrentShopIntoState(
    pageData: ShareCarPageData,
    state: MutableState<Shop?>
) {
    state.value = loadCurrentShopLiving(pageData)
}
