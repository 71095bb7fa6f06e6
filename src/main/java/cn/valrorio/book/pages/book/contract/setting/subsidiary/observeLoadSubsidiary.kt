/*
 * Reloads the subsidiary state from the current book id, type and version by awaiting
 * loadSubsidiary with useLoading set to false.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private suspend fun observeLoadSubsidiary(
  bookId: MutableLongState,
  type: MutableState<String>,
  version: MutableState<String>,
  subsidiary: MutableState<SubsidiaryContractSubsidiary?>,
) {
  loadSubsidiary(
    bookId = bookId,
    type = type,
    version = version,
    subsidiary = subsidiary,
    useLoading = false,
  )
}
