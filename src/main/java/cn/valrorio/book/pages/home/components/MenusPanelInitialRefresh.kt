/*
 * Starts the menus panel's first load by passing the shared menus list and loaded flag to
 * refreshMenus.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookMenuItemData
import kotlinx.coroutines.CoroutineScope

internal suspend fun menusPanelInitialRefresh(
    scope: CoroutineScope,
    menus: MutableState<List<BookMenuItemData>>,
    menusLoaded: MutableState<Boolean>
) {
    refreshMenus(scope, menus, menusLoaded)
}
