/*
 * Suspends while it hands the store id state, the contacts state and the logger straight to
 * loadContacts. Every call goes through this one path, with status errors turned off.
 */
package cn.valrorio.shop.pages.shop.manage.business_member

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun contactsInitLoad(
    storeId: MutableState<Long>,
    contacts: MutableState<List<BusinessMemberContact>>,
    logger: Logger,
) {
    // Passing false for showStatusError tells loadContacts not to show a status error on this
    // initial load.
    loadContacts(
        storeId = storeId,
        contacts = contacts,
        logger = logger,
        showStatusError = false,
    )
}
