/*
 * Forwards every argument unchanged to savePermissionAndLoad, passing searchValue as
 * rawSearchValue. The caller's MutableState holders are shared with that call, so anything it
 * writes into them is visible to the caller.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun permissionSaveAndLoad(
    contactsPermission: MutableState<String>,
    onBack: () -> Unit,
    context: Context,
    initial: AddressbookInitialState,
    originalContactList: MutableState<List<ContactGroupState>>,
    otherList: MutableState<List<ReturnContactItemState>>,
    searchValue: MutableState<String>,
    contactList: MutableState<List<ContactGroupState>>
) {
    // Because this function suspends, it returns only after savePermissionAndLoad finishes and
    // must run inside a coroutine.
    savePermissionAndLoad(
        contactsPermission = contactsPermission,
        onBack = onBack,
        context = context,
        initial = initial,
        originalContactList = originalContactList,
        otherList = otherList,
        rawSearchValue = searchValue,
        contactList = contactList
    )
}
