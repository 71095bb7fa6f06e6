/*
 * Suspends while passing the book context and count state to getContractCount, with the arguments
 * in swapped order.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState

internal suspend fun loadContractCount(
    currentBook: SettingBookContext,
    contractCount: MutableState<Long>
) {
    getContractCount(contractCount, currentBook)
}
