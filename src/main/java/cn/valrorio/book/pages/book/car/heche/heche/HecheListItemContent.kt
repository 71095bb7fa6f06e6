/*
 * Draws one row of a Compose lazy list. The instance is called with an item scope and an index,
 * looks up the entry and shows it through HecheListItem inside a padded box. A click does no work
 * here. It passes the row index to onItemClick along with the route state, route key, auth flag,
 * callback id holder, list state, render version and latest navigate callback held by this
 * instance.
 */
package cn.valrorio.book.pages.book.car.heche.heche

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.item.HecheListItem

private class HecheListItemContent(
    private val items: List<HecheEntry>,
    private val routeState: HechePageState,
    private val routeKey: String,
    private val hecheList: MutableState<List<HecheEntry>>,
    private val renderVersion: MutableIntState,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    private val effectiveOverviewAuth: Boolean,
    private val createCallbackId: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        itemIndex: Int
    ) {
        // The entry comes from the captured items list, not from hecheList.value, and an index
        // outside items throws.
        val entry = items[itemIndex]

        Box(
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            HecheListItem(
                entry = entry,
                index = itemIndex,
                onClick = {
                    onItemClick(
                        itemIndex,
                        routeState,
                        routeKey,
                        effectiveOverviewAuth,
                        createCallbackId,
                        hecheList,
                        renderVersion,
                        latestOnNavigate,
                    )
                }
            )
        }
    }
}
