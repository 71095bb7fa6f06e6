/*
 * Wraps one toggle of one item in a no-argument callback, such as a click handler. It holds the
 * section and the item's index together with the mutable list state of every filter category. When
 * invoked, it forwards all of them plus section.key to toggleItem, so picking the list and
 * changing it are left to that function. The class itself reads and writes no state.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.runtime.MutableState

internal class ToggleSectionItemOne(
    private val section: SearchFilterSection,
    private val index: Int,
    private val booksDelegate: MutableState<List<SearchFilterItem>>,
    private val filtersDelegate: MutableState<List<SearchFilterItem>>,
    private val profitsDelegate: MutableState<List<SearchFilterItem>>,
    private val reportsDelegate: MutableState<List<SearchFilterItem>>,
    private val getcarChannelsDelegate: MutableState<List<SearchFilterItem>>,
    private val customerSourcesDelegate: MutableState<List<SearchFilterItem>>,
    private val saletypesDelegate: MutableState<List<SearchFilterItem>>,
    private val loansDelegate: MutableState<List<SearchFilterItem>>,
    private val carLabelsDelegate: MutableState<List<SearchFilterItem>>,
    private val carportsDelegate: MutableState<List<SearchFilterItem>>,
    private val churusDelegate: MutableState<List<SearchFilterItem>>,
    private val items1Delegate: MutableState<List<SearchFilterItem>>,
    private val items2Delegate: MutableState<List<SearchFilterItem>>,
    private val payAccountsDelegate: MutableState<List<SearchFilterItem>>,
    private val items3Delegate: MutableState<List<SearchFilterItem>>,
    private val items4Delegate: MutableState<List<SearchFilterItem>>,
    private val hechePersonsDelegate: MutableState<List<SearchFilterItem>>,
    private val kaipiaosDelegate: MutableState<List<SearchFilterItem>>,
) : () -> Unit {

    /**
     * Each call forwards again, so invoking it twice sends the same key and index to toggleItem
     * twice.
     */
    override fun invoke() {
        toggleSectionItem()
    }

    private fun toggleSectionItem() {
        // Arguments are positional, so their order must match toggleItem's parameter list. The
        // state holders are passed rather than their values, so toggleItem can read and replace
        // the lists as they stand at call time.
        toggleItem(
            booksDelegate,
            filtersDelegate,
            profitsDelegate,
            reportsDelegate,
            getcarChannelsDelegate,
            customerSourcesDelegate,
            saletypesDelegate,
            loansDelegate,
            carLabelsDelegate,
            carportsDelegate,
            churusDelegate,
            items1Delegate,
            items2Delegate,
            payAccountsDelegate,
            items3Delegate,
            items4Delegate,
            hechePersonsDelegate,
            kaipiaosDelegate,
            section.key,
            index,
        )
    }
}
