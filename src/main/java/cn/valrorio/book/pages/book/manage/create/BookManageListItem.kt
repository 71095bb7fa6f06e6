/*
 * Renders one row of the lazy book list, showing whether its book is selected and toggling that
 * book's id on tap.
 */
package cn.valrorio.book.pages.book.manage.create

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.valrorio.common.models.Book

@Composable
fun LazyItemScope.BookManageListItem(
    index: Int,
    items: List<Book>,
    cardBg: Color,
    titleColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    redColor: Color,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    selectedBookIds: MutableState<List<Long>>
) {
    // Throws if index is outside items, so the index must come from this same list.
    val item = items[index]
    // Selection is matched by bookId, so books that share an id show the same selected state.
    val isSelected = selectedBookIds.value.contains(item.bookId)
    OverviewBookRow(
        item,
        isSelected,
        cardBg,
        titleColor,
        secondaryTextColor,
        dividerColor,
        redColor
    ) {
        // The tap passes only the id on, along with the keyboard controller and focus manager that
        // toggleBook receives.
        toggleBook(keyboardController, focusManager, selectedBookIds, item.bookId)
    }
}
