/*
 * Waits 600 ms, then runs the same reload as contactsLoad, forwarding all shared states to
 * loadContacts with showLoading set to false.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.contacts

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.delay

private suspend fun delayedContactsLoad(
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
    // delay suspends without blocking the thread, and if the calling coroutine is cancelled during
    // the 600 ms wait, loadContacts never runs.
    delay(600)
    // Because MutableState holders rather than their values are passed, loadContacts sees any
    // updates made to them during the delay.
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
