/*
 * Requests a share link for the notepad form on the IO dispatcher behind a loading indicator. It
 * then either stores the link and opens the share drawer, or reports the failure in a toast.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// 刷新分享链接并打开分享抽屉。
internal suspend fun refreshShareExpires(
	expires: String,
	form: MutableState<NotepadFormState>,
	openShareDrawer: Ref.ObjectRef<(NotepadShareData) -> Unit>,
	shareData: MutableState<NotepadShareData>
) {
	// Both result branches below hide this indicator.
	Uni.showLoading("正在生成分享链接")
	runCatching {
		withContext(Dispatchers.IO) {
			postShareExpires(expires = expires, form = form)
		}
	}.onSuccess { response ->
		Uni.hideLoading()
		val resultCode = responseCode(response)
		if (isSuccessCode(resultCode)) {
			val nextShare = toShareData(response["data"])
			// A success code with a blank link still shows a toast, and state is left unchanged.
			if (nextShare.link.isBlank()) {
				Uni.showToast("分享链接为空")
			} else {
				shareData.value = nextShare
				// The drawer callback must be assigned first. This throw happens outside
				// runCatching, so it reaches the caller after shareData is already updated.
				val drawer = openShareDrawer.element
					?: throw UninitializedPropertyAccessException("lateinit property openShareDrawer has not been initialized")
				drawer.invoke(nextShare)
			}
		} else {
			val msg = asString(response["msg"]).ifBlank { "生成分享链接失败" }
			Uni.showFailToast(msg)
		}
	}.onFailure { error ->
		Uni.hideLoading()
		logger.error("[DiscoverNotepadAdd] refresh share expires error", error.message)
		Uni.showFailToast("网络异常，请稍候再试")
	}
}
