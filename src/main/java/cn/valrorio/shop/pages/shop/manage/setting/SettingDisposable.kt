/*
 * On dispose, removes three EventUtil listeners, each by its event name and the id passed in. It
 * then calls Uni.hideLoading.
 */
package cn.valrorio.shop.pages.shop.manage.setting

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

internal class SettingDisposable(
    private val settingRefreshId: String,
    private val shopReloadId: String,
    private val routeTransitionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("shop_setting_refresh", settingRefreshId)
        EventUtil.off("shop.data.reload", shopReloadId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
        Uni.hideLoading()
    }
}
