/*
 * Builds the item lambda for a lazy list of published car rows. For each index it draws a
 * WholesaleItem, and a click on the item navigates to a route built from that row's id. The block
 * passed with the navigation copies the current filter, scroll position, loaded list and last-page
 * flag into FormsPageContent's shared fields, so that state outlives this list.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.discover.pages.discover.wholesale.published.components.item.WholesaleItem

/**
 * This returns a content lambda instead of being composable itself; every index it receives must
 * lie within items, or items[it] throws.
 */
private fun publishedItemContent(
    items: List<PublishedCarRow>,
    paramDelegate: MutableState<PublishedParam>,
    listState: LazyListState,
    selectedScrollState: ScrollState,
    onNavigate: (String, () -> Unit) -> Unit,
    returnStateKey: String,
    conditionDelegate: MutableState<Any?>,
    listDelegate: MutableState<List<SimpleCardItem>>,
    isLastPageDelegate: MutableState<Boolean>
): @Composable LazyItemScope.(Int) -> Unit = {
        val row = items[it]
        WholesaleItem(
            item = row.raw,
            clickHandleOnly = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(paramDelegate, listState, selectedScrollState, onNavigate, row) {
                {
                    // The route embeds the raw id value as it is, and onNavigate decides when the
                    // trailing block runs.
                    onNavigate("车源库/${row.raw["id"]}") {
                        FormsPageContent.backRefreshType = "普通列表"
                        // copy() saves a separate PublishedParam instance, so later reassignments
                        // of paramDelegate.value leave it unchanged, but the lists inside are
                        // still shared.
                        FormsPageContent.backRefreshCondition = paramDelegate.value.copy()
                        // The selected strip's scroll offset is kept only when the list is at its
                        // top: index 3 saves (3, 0), while index 0 with scroll 120 saves (0, 120).
                        FormsPageContent.backRefreshPosition =
                            listState.firstVisibleItemIndex to
                                    if (listState.firstVisibleItemIndex == 0) selectedScrollState.value else 0
                        FormsPageContent.returnStateKey = returnStateKey
                        // Only the current values are copied into the shared delegates, not the
                        // states themselves.
                        FormsPageContent.conditionDelegate.value = conditionDelegate.value
                        FormsPageContent.listDelegate.value = listDelegate.value
                        FormsPageContent.isLastPageDelegate.value = isLastPageDelegate.value
                    }
                }
            }
        )
    }
