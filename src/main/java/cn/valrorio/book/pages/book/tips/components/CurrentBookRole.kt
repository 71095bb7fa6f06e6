/*
 * Looks up the book whose id is held in the panel state and returns its role, suspending for the
 * lookup.
 */
package cn.valrorio.book.pages.book.tips.components

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService

internal suspend fun currentBookRole(state: MutableState<TipsCarsPanelState>): String {
    // 当前书不存在或未设置角色时返回空字符串
    return getBookService().getBookById(state.value.currentBookId)?.bookRole ?: ""
}
