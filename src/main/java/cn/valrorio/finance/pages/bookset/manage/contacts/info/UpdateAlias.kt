/*
 * Posts a member's new alias for a bookset and mirrors it into the shared info state. A response
 * code of 200 counts as success; other codes and network failures only show a toast. Every exit
 * hides loading and clears submittingState.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.info

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

suspend fun updateAlias(
	targetBsId: Long,
	rawAlias: String,
	infoState: MutableState<MemberInfo>,
	logger: Logger,
	submittingState: MutableState<Boolean>
) {
	runCatching {
		httpManager.post<Map<String, Any?>>(
			"finance/member/upt/name",
			mapOf(
				"uid" to userService.user.userId,
				"bsId" to targetBsId,
				"memberId" to infoState.value.id,
				"name" to rawAlias
			)
		)
	}.onSuccess { response ->
		if (response.responseCode() == 200) {
			// rawAlias is not trimmed; a blank one shows the nickname locally, so "" with nickname
			// "Bo" displays "Bo".
			val nextAlias = rawAlias.ifBlank { infoState.value.nickname }
			infoState.value = infoState.value.copy(name = nextAlias)
			fireContactsRefresh(infoState, targetBsId, nextAlias)
			Uni.showToast("修改成功")
		} else {
			Uni.showToast(response.responseMsg("修改失败"))
		}
	}.onFailure { error ->
		if (error is CancellationException) {
			Uni.hideLoading()
			submittingState.value = false
			throw error
		}
		logger.error("[BooksetContactInfo] update alias failed", error.message ?: "")
		Uni.showToast("网络异常，请稍后再试")
	}
	Uni.hideLoading()
	submittingState.value = false
}
