/*
 * Renders a single row of the customer book list and turns a tap on that row into a selectBook
 * call. All of the route state, coroutine scope, submitting flag, logger, bill service and
 * back-callback holders are handed straight on.
 */
package cn.valrorio.book.pages.book.customer.books

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class ItemContent(
    private val items: List<CustomerBookItem>,
    private val routeState: CustomerBooksRouteState,
    private val scope: CoroutineScope,
    private val billService: BillService,
    private val latestOnBackDelta: State<(Int) -> Unit>,
    private val logger: Logger,
    private val latestOnBack: State<() -> Unit>,
    private val submitting: MutableState<Boolean>
) {


    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val item = items[index]
        // Each tap runs selectBook with this row's item.
        CustomerBookRow(item) { selectBook(routeState, scope, submitting, logger, billService, latestOnBackDelta, latestOnBack, item) }
    }


}
