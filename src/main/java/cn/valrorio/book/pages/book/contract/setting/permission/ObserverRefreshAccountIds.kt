/*
 * Private suspend wrapper that passes the book id, contact list, contract type and version states
 * unchanged to refreshAccountIds.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private suspend fun observerRefreshAccountIds(
    bookId: MutableLongState,
    contactList: MutableState<List<ContractPermissionMember>>,
    contractType: MutableState<String>,
    version: MutableState<String>
) {
    refreshAccountIds(bookId, contactList, contractType, version)
}
