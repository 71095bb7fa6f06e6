/*
 * Hides the loading indicator through Uni when the owning effect is disposed.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class ManageLinkbookPageDisposable : DisposableEffectResult {
	override fun dispose() {
		Uni.hideLoading()
	}
}
