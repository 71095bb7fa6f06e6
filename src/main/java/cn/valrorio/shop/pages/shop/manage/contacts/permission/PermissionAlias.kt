/*
 * Renames a store contact through the HTTP API. On success it writes the new name into the local
 * contact list and fires an event so that listeners refresh.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.permission

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

/** 修改联系人备注名。 */
internal suspend fun saveContactAlias(
    userId: Long,
    item: ShopPermissionContact,
    alias: String,
    storeId: MutableState<Long>,
    contacts: MutableState<List<ShopPermissionContact>>,
    logger: Logger,
) {
    // runCatching only guards the post call. A non-200 reply still reaches onSuccess and shows the
    // server's message, not the network toast.
    runCatching {
        getHttpManager().post<Map<String, Any?>>(
            "stores/modify/contact/alias",
            mapOf("userId" to userId, "storeId" to storeId.value, "targetId" to item.userId, "alias" to alias),
        )
    }.onSuccess { data ->
        if (responseCode(data) == 200) {
            // A blank alias falls back to item.nickname, so an alias of " " leaves the old
            // nickname in the list and in the event.
            val newAlias = if (alias.isBlank()) item.nickname else alias
            updateContact(contacts, item.userId) { it.copy(nickname = newAlias) }
            // 改名后发 contacts.init（refresh: true）
            EventUtil.fire("contacts.init", mapOf("refresh" to true, "targetId" to item.userId, "alias" to newAlias))
            Uni.showSuccessToast("修改成功")
        } else {
            Uni.showFailToast(responseMsg(data, "修改失败"))
        }
    }.onFailure {
        logger.error("[MinishopPermission] onNameConfirm error", it.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
    // Runs after success, server error and caught failure alike, so the loading indicator is
    // always cleared.
    Uni.hideLoading()
}
