/*
 * Loads the contact list for the current store by calling initContacts with its last flag set to
 * false.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.permission

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/** 初始化联系人列表。 */
internal suspend fun contactsInit(
    storeId: MutableState<Long>,
    contacts: MutableState<List<ShopPermissionContact>>,
    isLoading: MutableState<Boolean>,
    logger: Logger,
) {
    initContacts(storeId, contacts, isLoading, logger, false)
}
