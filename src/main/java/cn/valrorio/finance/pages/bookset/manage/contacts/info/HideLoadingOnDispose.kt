/*
 * Compose disposable-effect result that hides the global loading indicator when the effect is
 * disposed.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.info

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
	override fun dispose() {
		Uni.hideLoading()
	}
}
