/*
 * Maps a SearchFilterSection to the number of rows it currently has. It passes the section's key
 * and the eighteen list values to sectionItems and takes the size of the result. RightListScroll
 * hands it to flatRightIndex, while LeftListSync computes the same count inline, so both map
 * sections to rows the same way.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.runtime.MutableState

/**
 * Stores the state holders rather than their lists, so one instance stays correct after lists are
 * reloaded.
 */
internal class SectionItemCount(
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
) : (SearchFilterSection) -> Int {
  /**
   * Each call reads all eighteen current values, so the count reflects the lists at call time; a
   * section whose list is empty yields 0.
   */
  override fun invoke(it: SearchFilterSection): Int =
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
      it.key,
    ).size
}
