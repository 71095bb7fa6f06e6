/*
 * Builds the item body of a lazy list of books: for each index it takes that item, marks it
 * selected when its book id is in the chosen set, and draws its card.
 */
package cn.valrorio.book.pages.book.manage.links

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Renders the book card for one entry of the links list
internal class LinksBookItemContent(
  private val items: List<LinksBookItem>,
  private val selectedBookIds: Set<Long>,
  private val titleColor: Color,
  private val subColor: Color,
  private val redColor: Color,
  private val cardBg: Color,
  private val dividerColor: Color,
  private val onSelect: Function1<Long, Unit>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must fall within items, or the lookup throws.
    val item = items[index]
          val selected = selectedBookIds.contains(item.bookId)
    // A click reports only the book id, not the whole item.
    LinksBookCard(
          item = item,
          selected = selected,
          titleColor = titleColor,
          subColor = subColor,
          redColor = redColor,
          cardBg = cardBg,
          dividerColor = dividerColor,
          onClick = {
onSelect.invoke(item.bookId)
}
,
    )
  }
}
