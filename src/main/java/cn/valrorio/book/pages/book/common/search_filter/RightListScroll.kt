/*
 * Performs one programmatic jump of the right list to the section at index, computing the flat
 * target from the current section sizes. Each instance carries its own requestId, and the shared
 * rightScrollRequestId shows whether a newer jump has started since. While
 * programmaticRightScrollTarget is non-null, LeftListSync ignores right-list positions. The
 * finally block clears that flag and the job slot, so cleanup runs whether the animation
 * completes, is cancelled or throws.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * rightScrollJobRef is a one-slot array used as a shared mutable reference to the running job;
 * only slot 0 is touched here.
 */
internal class RightListScroll(
  private val rightListState: LazyListState,
  private val activeIndex: MutableIntState,
  private val programmaticRightScrollTarget: MutableState<Int?>,
  private val rightScrollJobRef: Array<Job?>,
  private val index: Int,
  private val rightScrollRequestId: MutableIntState,
  private val requestId: Int,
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
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // flatRightIndex turns the section position into a right-list item index. SectionItemCount
      // is passed instead of fixed sizes, so counts come from the states' values at this moment.
      val targetFlatIndex = flatRightIndex(
        sections,
        index,
        SectionItemCount(
          books,
          filters,
          profits,
          reports,
          getcarChannels,
          customerSources,
          saletypes,
          loans,
          carLabels,
          carports,
          churus,
          items1,
          items2,
          payAccounts,
          items3,
          items4,
          hechePersons,
          kaipiaos,
        ),
      )
      // Suspends until the animation ends; on cancellation the exception passes through here and
      // the finally block still runs.
      rightListState.animateScrollToItem(targetFlatIndex)
    } finally {
      // Only the most recent scroll request resets the shared scroll state.
      if (rightScrollRequestId.intValue == requestId) {
        // Setting activeIndex to the requested section keeps the left highlight there, whatever
        // section the right list stopped in. Example: requests 3 then 4 are made; when request 3's
        // job ends the counter reads 4, so it skips this block and leaves the flag set for request
        // 4.
        activeIndex.intValue = index
        // Clearing the target lets LeftListSync react to user scrolling again.
        programmaticRightScrollTarget.value = null
        // Drops the reference to the job that has just ended.
        rightScrollJobRef[0] = null
      }
    }
  }
}
