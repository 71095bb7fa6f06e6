package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Counts the shops where the contact's user is listed. A shop's own contact list is checked
// first; otherwise the shop's contacts are fetched from the server.
private suspend fun refreshInShopsCount(
    logger: Logger,
    contactInfo: MutableState<ContactInfoData>,
    shopsCount: MutableIntState,
    runtimeUserId: MutableLongState
) {
    val targetUserId = contactInfo.value.userId
    // A contact without a linked user cannot appear in any shop, so no shop list or request is
    // needed.
    if (targetUserId <= 0L) {
        shopsCount.intValue = 0
        return
    }

    // A cached id above zero is reused; otherwise the current user is looked up once, and line 33
    // stores it so later refreshes skip the lookup.
    val userId = runtimeUserId.longValue.takeIf { it > 0L } ?: userService.getUser().userId
    if (userId <= 0L) {
        shopsCount.intValue = 0
        return
    }
    runtimeUserId.longValue = userId

    try {
        val count = withContext(Dispatchers.IO) {
            shopService.getShopList().count { shop ->
                val local = shop.contacts.any { contact ->
                    contact.asMap()?.get("userId").asLong() == targetUserId
                }
                // A local match skips the request, so only shops that do not list the user locally
                // cost one server call each, made one after another.
                if (local) {
                    true
                } else {
                    // A failed request counts as "not listed".
                    val response = runCatching {
                        httpManager.post(
                            "stores/get/contacts",
                            mapOf("userId" to userId, "storeId" to shop.storeId)
                        ) as Map<String, Any?>
                    }.getOrNull()
                    response != null && response.shopContacts().any { row ->
                        row["userId"].asLong() == targetUserId
                    }
                }
            }
        }
        shopsCount.intValue = count
    } catch (e: Exception) {
        logger.warn("[BookManageContactsInfoPage] refresh shops count error", e.message.orEmpty())
        // Any failure resets the count to zero rather than leaving the previous value shown.
        shopsCount.intValue = 0
    }
}

private suspend fun refreshOnShowData(
    runtimeUserId: MutableLongState,
    ownerUserAvatar: MutableState<String>,
    ownerUserName: MutableState<String>,
    ownerUserAuthName: MutableState<String>,
    isOwnerUser: Boolean,
    contactInfo: MutableState<ContactInfoData>,
    logger: Logger,
    cardInfo: MutableState<ContactBookInfo>,
    docInfo: MutableState<ContactDocInfo>,
    shopsCount: MutableIntState
) {
    loadCurrentUserBasic(runtimeUserId, ownerUserAvatar, ownerUserName, ownerUserAuthName)
    applyOwnerRuntimeInfo(
        isOwnerUser,
        ownerUserAvatar,
        ownerUserName,
        ownerUserAuthName,
        contactInfo
    )
    // This check runs after applyOwnerRuntimeInfo, which is given contactInfo, so it sees the
    // value after that call.
    if (contactInfo.value.userId <= 0L) {
        docInfo.value = ContactDocInfo()
        shopsCount.intValue = 0
        return
    }
    docInfo.value = loadDoc(
        logger,
        cardInfo,
        contactInfo,
        false
    )
    refreshInShopsCount(
        logger = logger,
        contactInfo = contactInfo,
        shopsCount = shopsCount,
        runtimeUserId = runtimeUserId
    )
}
