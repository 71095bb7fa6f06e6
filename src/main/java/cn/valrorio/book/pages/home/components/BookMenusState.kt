/*
 * Holds per-instance state for the book menus. Plain fields cover the bound book, bookset, switch
 * signal and first-load guard. Compose states cover the top menu items, display flags and header
 * fields.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.book.services.BookMenuItemData
import cn.valrorio.common.services.bookManagerService

class BookMenusState {
    internal var bookId: Long = 0L
    internal var booksetId: Long = 0L
    internal var booksetSwitchSignal: Long = 0L
    internal var initialized: Boolean = false
    internal var showBookset: Boolean = false
    internal val topMenusState = mutableStateOf<List<BookMenuItemData>>(emptyList())
    internal val displayBigPicStatusState = mutableStateOf(false)
    internal val displayQFormatStatusState = mutableStateOf(false)
    /**
     * The header states are seeded from bookManagerService.book when the instance is created. They
     * keep those values until something writes new ones.
     */
    internal val headerBookNameState = mutableStateOf(bookManagerService.book.bookName)
    internal val headerBookTypeState = mutableStateOf(bookManagerService.book.bookType)
    internal val headerContactCountState = mutableStateOf(bookManagerService.book.contactCount)
    internal val headerBookRoleState = mutableStateOf(bookManagerService.book.bookRole)
    internal val headerManagerRoleState = mutableStateOf(bookManagerService.book.managerRole)
    internal val headerRoleNameState = mutableStateOf(bookManagerService.book.roleName)
    /**
     * This is a snapshot-backed Long, so composition reacts whenever the value changes.
     */
    internal var headerPressResetSignal by mutableLongStateOf(0L)
}
