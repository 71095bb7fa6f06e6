/*
 * On effect disposal, removes the two EventUtil listeners identified by the stored subscription
 * handles, then hides the loading indicator through Uni.
 */
package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

internal class SettingPageDisposable(
    private val passwordSub: String,
    private val subjectSub: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("bookset.uptPwd", passwordSub)
        EventUtil.off("bookset.uptSub", subjectSub)
        Uni.hideLoading()
    }
}
