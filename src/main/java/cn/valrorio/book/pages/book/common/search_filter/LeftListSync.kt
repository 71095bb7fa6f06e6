/*
 * Keeps the left section list in step with the right list's scrolling. Given the right list's
 * first visible flat index, it finds the section that owns it using each section's current item
 * count. It marks that section active and scrolls the left list only when that section's row is
 * off screen. It does nothing while programmaticRightScrollTarget is set, so a jump started from
 * the left list is not overridden mid-animation; RightListScroll clears that flag when its jump
 * ends.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds the same eighteen list states as RightListScroll and SectionItemCount, so section sizes
 * are read fresh on each call rather than fixed at construction.
 */
internal class LeftListSync(
  private val leftListState: LazyListState,
  private val activeIndex: MutableIntState,
  private val programmaticRightScrollTarget: MutableState<Int?>,
  private val sections: List<SearchFilterSection>,
  private val books: MutableState<List<SearchFilterItem>>,
  private val filters: MutableState<List<SearchFilterItem>>,
  private val profits: MutableState<List<SearchFilterItem>>,
  private val reports: MutableState<List<SearchFilterItem>>,
  private val getcarChannels: MutableState<List<SearchFilterItem>>,
  private val customerSources: MutableState<List<SearchFilterItem>>,
  private val saletypes: MutableState<List<SearchFilterItem>>,
  private val loans: MutableState<List<SearchFilterItem>>,
  private val carLabels: MutableState<List<SearchFilterItem>>,
  private val carports: MutableState<List<SearchFilterItem>>,
  private val churus: MutableState<List<SearchFilterItem>>,
  private val items1: MutableState<List<SearchFilterItem>>,
  private val items2: MutableState<List<SearchFilterItem>>,
  private val payAccounts: MutableState<List<SearchFilterItem>>,
  private val items3: MutableState<List<SearchFilterItem>>,
  private val items4: MutableState<List<SearchFilterItem>>,
  private val hechePersons: MutableState<List<SearchFilterItem>>,
  private val kaipiaos: MutableState<List<SearchFilterItem>>,
) : suspend (Int) -> Unit {
  override suspend fun invoke(firstVisibleIndex: Int) {
    // Ignore right-list scroll positions while a programmatic scroll is running.
    if (programmaticRightScrollTarget.value != null) return

    // The lambda sizes each section from the list chosen by its key, so an empty list counts as
    // zero rows. The result serves both as the active section and as a left-list item index, which
    // relies on one left row per section in sections order.
    val targetSection =
      sectionIndexForFlatIndex(sections, firstVisibleIndex) { section ->
        sectionItems(
          books.value,
          filters.value,
          profits.value,
          reports.value,
          getcarChannels.value,
          customerSources.value,
          saletypes.value,
          loans.value,
          carLabels.value,
          carports.value,
          churus.value,
          items1.value,
          items2.value,
          payAccounts.value,
          items3.value,
          items4.value,
          hechePersons.value,
          kaipiaos.value,
          section.key,
        ).size
      }
    // Writes only on change, so the state is left untouched while scrolling stays inside the same
    // section.
    if (activeIndex.intValue != targetSection) {
      activeIndex.intValue = targetSection
    }
    // visibleItemsInfo lists only rows that are currently laid out, so a partly visible row counts
    // as visible and causes no scroll.
    val isTargetVisible =
      leftListState.layoutInfo.visibleItemsInfo.any { it.index == targetSection }
    // Suspends until the left-list animation finishes or is cancelled.
    if (!isTargetVisible) leftListState.animateScrollToItem(targetSection)
  }
}
