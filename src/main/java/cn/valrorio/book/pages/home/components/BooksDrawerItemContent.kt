/*
 * Renders one entry of the drawer's lazy list as the indexed item content, which the list calls
 * with its scope, the item index and a composer. It looks up the sort item at that index and, by
 * its type string, draws either a book card or a bookset card. Each card is marked current or not,
 * and is sized from the drawer width. Each card's click handler is stored in the composition and
 * rebuilt only when its inputs change.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import cn.valrorio.book.pages.book.common.book_sort.BooksSortItem
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the item needs across calls; one instance, used as a four-argument function,
 * serves every index of the list.
 */
class `BooksDrawerItemContent`(
	private val items: List<BooksSortItem>,
	private val density: Density,
	private val coroutineScope: CoroutineScope,
	private val clearMainPathStackOnSelect: Boolean,
	private val onClearMainPathStack: () -> Unit,
	private val showDrawer: Boolean,
	private val drawerTranslate: Animatable<Float, AnimationVector1D>,
	private val onShowDrawerChange: (Boolean) -> Unit,
	private val drawerWidthPx: State<Float>,
	private val isClosingByGesture: MutableState<Boolean>,
	private val isClosingByMaskClick: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * flags carries change bits from the caller: bits 1–2 describe scope and bits 4–5 describe
   * index, where 0b0100 / 0b00100000 mean changed and 0b0010 / 0b00010000 mean unchanged.
   */
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
    sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
    val `$composer` = composer
    var `$changed` = flags
    // When the caller left the scope bits at zero, the composer is asked directly and its answer
    // is recorded in $changed.
    if ((flags and 0b0110) == 0) `$changed` = `$changed` or if (`$composer`.changed(scope)) 0b0100 else 0b0010
    if ((flags and 0b00110000) == 0) `$changed` = `$changed` or if (`$composer`.changed(index)) 0b00100000 else 0b00010000
    // The body runs unless the masked bits equal 0b10010010, that is, scope and index are marked
    // unchanged, bit 7 is set and bit 0 is clear; otherwise skipToGroupEnd keeps the previous
    // output.
    if (`$composer`.shouldExecute((`$changed` and 0b10010011) != 0b10010010, `$changed` and 0b0001)) {
      // The trace start is paired with traceEventEnd at the end of the body, and both run only
      // while a trace is in progress.
      if (isTraceInProgress()) traceEventStart(2039820996, `$changed`, -1,
          "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
      // index must lie within items, since the list is read by position with no bounds check.
      val item = items[index]
      // This group wraps the whole type switch and is closed after it, so every branch must leave
      // the group count balanced.
      `$composer`.startReplaceGroup(1047433937)
      sourceInformation(`$composer`, "CN(item):BooksDrawer.kt#4qbfp9")
      // Types other than "book" and "bookset" draw nothing.
      when (item.type) {
        "book" -> {
          `$composer`.startReplaceGroup(-1490231347)
          sourceInformation(`$composer`, "")
          val book = item.book
          // Null and non-null entries use different group keys, so an entry that switches between
          // them does not reuse the other's remembered handler; a null book draws nothing but
          // still closes both groups below.
          if (book == null) {
            `$composer`.startReplaceGroup(1047468500)
          } else {
            `$composer`.startReplaceGroup(1047468501)
            sourceInformation(`$composer`, "*313@13560L428,309@13212L806")
            // A book is current only when its id matches and the bookset view is off, the inverse
            // of the bookset rule, so for one showBookset value a book and a bookset are never
            // both marked.
            val isCurrent = book.bookId == bookManagerService.currentBookId &&
                !bookManagerService.showBookset
            // Width is the drawer width in dp less 105.dp, floored at 180.dp: a 300dp drawer gives
            // 195dp, while a 250dp drawer gives 145dp, which is raised to 180dp.
            val cardWidth = with(density) { drawerWidthPx.value.toDp() } -
                105.dp
            val itemWidth = cardWidth.coerceAtLeast(180.dp)
            sourceInformationMarkerStart(`$composer`, -1923632319,
                "CC(remember):BooksDrawer.kt#9igjgp")
            // Any changed input discards the stored handler; the two isClosing holders and
            // drawerWidthPx are not checked, so replacing only those keeps the old handler.
            val invalid = `$composer`.changedInstance(coroutineScope) or
                `$composer`.changedInstance(book) or
                `$composer`.changed(clearMainPathStackOnSelect) or
                `$composer`.changed(onClearMainPathStack) or
                `$composer`.changed(showDrawer) or
                `$composer`.changedInstance(drawerTranslate) or
                `$composer`.changed(onShowDrawerChange)
            var remembered = `$composer`.rememberedValue()
            // Empty marks a slot that has never been filled, so the handler is also built on first
            // composition.
            if (invalid || remembered == Composer.Companion.Empty) {
              val value = BookCardOnClick(coroutineScope = coroutineScope,
                  book = book,
                  clearMainPathStackOnSelect = clearMainPathStackOnSelect,
                  onClearMainPathStack = onClearMainPathStack,
                  showDrawer = showDrawer,
                  isClosingByGesture = isClosingByGesture,
                  isClosingByMaskClick = isClosingByMaskClick,
                  drawerTranslate = drawerTranslate,
                  onShowDrawerChange = onShowDrawerChange,
                  drawerWidthPx = drawerWidthPx)
              `$composer`.updateRememberedValue(value)
              remembered = value
            }
            // The slot returns an untyped value, which is cast here to the no-argument click
            // callback.
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(`$composer`)
            BookCardItem(book, isCurrent, itemWidth, onClick, `$composer`, Book.`$stable`)
          }
          // Closes the null/non-null group, then the "book" group.
          `$composer`.endReplaceGroup()
          `$composer`.endReplaceGroup()
        }

        "bookset" -> {
          `$composer`.startReplaceGroup(-1490201763)
          sourceInformation(`$composer`, "")
          val bookset = item.bookset
          if (bookset == null) {
            `$composer`.startReplaceGroup(1048385604)
          } else {
            `$composer`.startReplaceGroup(1048385605)
            sourceInformation(`$composer`, "*330@14573L262,325@14142L723")
            // A bookset is current only when its id matches and the bookset view is on.
            val isCurrent = bookset.bsId == booksetManagerService.currentBsId &&
                bookManagerService.showBookset
            // The user id is read on each pass through this branch and handed to the card.
            val userId = userService.user.userId
            val cardWidth = with(density) { drawerWidthPx.value.toDp() } -
                105.dp
            val itemWidth = cardWidth.coerceAtLeast(180.dp)
            sourceInformationMarkerStart(`$composer`, -660542626,
                "CC(remember):BooksDrawer.kt#9igjgp")
            // This uses the same invalidation rule as the book branch, keyed on the bookset
            // instead of the book.
            val invalid = `$composer`.changedInstance(bookset) or
                `$composer`.changed(clearMainPathStackOnSelect) or
                `$composer`.changed(onClearMainPathStack) or
                `$composer`.changed(showDrawer) or
                `$composer`.changedInstance(coroutineScope) or
                `$composer`.changedInstance(drawerTranslate) or
                `$composer`.changed(onShowDrawerChange)
            var remembered = `$composer`.rememberedValue()
            if (invalid || remembered == Composer.Companion.Empty) {
              val value = BooksetCardOnClick(bookset = bookset,
                  clearMainPathStackOnSelect = clearMainPathStackOnSelect,
                  onClearMainPathStack = onClearMainPathStack,
                  showDrawer = showDrawer,
                  coroutineScope = coroutineScope,
                  isClosingByGesture = isClosingByGesture,
                  isClosingByMaskClick = isClosingByMaskClick,
                  drawerTranslate = drawerTranslate,
                  onShowDrawerChange = onShowDrawerChange,
                  drawerWidthPx = drawerWidthPx)
              `$composer`.updateRememberedValue(value)
              remembered = value
            }
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(`$composer`)
            BooksetCardItem(bookset, isCurrent, userId, itemWidth, onClick, `$composer`, Bookset.`$stable`)
          }
          `$composer`.endReplaceGroup()
          `$composer`.endReplaceGroup()
        }

        else -> {
          // The empty group keeps this branch's group structure matching the other branches.
          `$composer`.startReplaceGroup(1034375775)
          `$composer`.endReplaceGroup()
        }
      }
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) traceEventEnd()
    } else {
      // Skipping reuses what the previous run of this item emitted.
      `$composer`.skipToGroupEnd()
    }
  }
}
