/*
 * Reloads contacts without the loading display by forwarding every shared state to loadContacts
 * with showLoading set to false, including alias patches, apply-list paging and the not-active
 * list.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.contacts

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

private suspend fun contactsLoad(
    shop: androidx.compose.runtime.MutableState<Shop?>,
    aliasPatches: androidx.compose.runtime.MutableState<Map<Long, ContactAliasPatch>>,
    contacts: androidx.compose.runtime.MutableState<List<StoreContactModel>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    applyList: androidx.compose.runtime.MutableState<List<StoreApplyItem>>,
    applyHasMore: androidx.compose.runtime.MutableState<Boolean>,
    applyLoading: androidx.compose.runtime.MutableState<Boolean>,
    logger: Logger,
    notactiveList: MutableState<List<StoreContactModel>>,
) {
    // Arguments are positional, so their order must match loadContacts exactly, and only
    // showLoading is passed by name.
    loadContacts(
        shop,
        aliasPatches,
        contacts,
        loading,
        applyList,
        applyHasMore,
        applyLoading,
        logger,
        notactiveList,
        showLoading = false,
    )
}
