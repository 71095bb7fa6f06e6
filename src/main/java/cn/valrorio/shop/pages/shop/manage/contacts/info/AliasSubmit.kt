/*
 * Posts an alias change for one contact in the current store. On a 200 response code it applies
 * the alias to the contact and syncs it into shop state, then triggers a contacts refresh. Any
 * other outcome shows a failure toast.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

private suspend fun submitAlias(
    userId: Long,
    currentShop: Shop,
    nextAlias: String,
    info: MutableState<ContactInfoModel>,
    shopState: MutableState<Shop>,
    logger: Logger,
    isAliasSubmitting: MutableState<Boolean>
) {
    kotlin.runCatching {
        httpManager.post<Map<String, Any?>>(
            "stores/modify/contact/alias",
            mapOf(
                "userId" to userId,
                "storeId" to currentShop.storeId,
                "targetId" to info.value.userId,
                "alias" to nextAlias
            )
        )
    }.onSuccess { data ->
        if (data.responseCode() != 200) {
            Uni.showFailToast(data.responseMsg("修改失败"))
        } else {
            info.applyLocalAlias(nextAlias)
            // The name is read once, before the cache sync suspends
            val alias = info.value.name
            shopState.syncAliasToShopCache(info.value.userId, alias)
            shopState.syncAliasPatchState(info.value.userId, alias)
            triggerContactsInit(info.value.userId, alias)
            Uni.showSuccessToast("修改成功")
        }
    }.onFailure {
        // A null exception message is logged as an empty string.
        logger.error("[MinishopContactInfo] modify alias error", it.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    }
    // These steps run after either branch, so the loading overlay closes and the alias can be
    // submitted again.
    Uni.hideLoading()
    isAliasSubmitting.value = false
}
