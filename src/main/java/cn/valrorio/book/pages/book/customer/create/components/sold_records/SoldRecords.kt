package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

private const val API_GET_BILL_CAR = "customer/get/billCar"
private const val API_GET_BIND_SOLD_BILLS = "customer/get/bindSoldBills"
private const val API_GET_SOLD = "customer/sold/getSold"
private const val API_GET_SOLD_DATA = "customer/sold/getData"
private const val API_GET_SOLD_RECORDS = "customer/sold/getRecords"
private const val API_UNBIND_BILL = "customer/unbind/bill"
private const val ROUTE_BIND_BILLS = "pages/book/customer/bind_bills/bind_bills"
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_SHOP_DETAILS = "pages/shop/stores/details/details"
private const val ROUTE_SOLD_RECORD_CREATE = "pages/book/customer/sold_records/create/create"

/*
 * Sold records of a customer: bound bills, statistics and the record list,
 * with a floating button to add a new record.
 */
@Composable
fun SoldRecords(
    bookId: Long = 0,
    bookRole: String = "",
    customer: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("CustomerSoldRecords") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Click handlers and the unbind coroutine read onNavigate through this holder, so they always
    // call the latest callback without the loading effect or remembered state being reset.
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val customerId = remember(customer) { customerId(customer) }
    // An explicit book id wins over the one stored on the customer
    val currentBookId = remember(bookId, customer) { if (bookId > 0) bookId else customer["bookId"].asLong() }
    val loading = remember { mutableStateOf(false) }
    val loadingBindBills = remember { mutableStateOf(false) }
    // Bound bills are keyed on both customer and book, while records and summary are keyed only on
    // the customer. A book change therefore clears the bound bills but keeps the last records
    // until the reload replaces them.
    val bindBills = remember(customerId, currentBookId) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val soldRecords = remember(customerId) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val soldSummary = remember(customerId) {
        mutableStateOf(SoldSummary())
    }

    // A change of customer or book cancels the running load and starts a new one, so results of a
    // stale request are not written back.
    LaunchedEffect(customerId, currentBookId) {
        loadAll(
            loading,
            customerId,
            currentBookId,
            logger,
            bindBills,
            loadingBindBills,
            soldRecords,
            soldSummary,
        )
    }

    DisposableEffect(customerId, currentBookId) {
        onDispose {}
    }

    Box(
        modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(bottom = 130.dp),
        ) {
            val currentLoadingBindBills = loadingBindBills.value
            val currentBindBills = bindBills.value
            SoldBindBillsSection(
                currentLoadingBindBills,
                currentBindBills,
                bookRole,
                { openBindPage(customerId, scope, currentBookId, bindBills, currentOnNavigate) },
                { index: Int -> openByBill(currentBookId, scope, bindBills, currentOnNavigate, logger, index) },
                { index: Int ->
                    scope.launch {
                        // The index is resolved against the list as it is when the coroutine runs.
                        // If that entry no longer exists, nothing is unbound.
                        val relation = bindBills.value.getOrNull(index) ?: return@launch
                        val success = unbindBillRelation(relation, logger)
                        if (success) {
                            // The entry is removed only after the unbind succeeds; on failure the
                            // list stays as it was. A new list is assigned so the state change
                            // triggers recomposition.
                            bindBills.value = bindBills.value.filterIndexed { i, _ -> i != index }
                        }
                    }
                },
            )
            SoldStatisticsSection(soldSummary.value)
            Spacer(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))

            // Loading is checked first, so the placeholder hides the old records during a reload.
            // The empty view shows only once loading has finished.
            when {
                loading.value ->
                    LoadingText(130)

                soldRecords.value.isEmpty() ->
                    EmptyRecords()

                else ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 10.dp, end = 15.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        soldRecords.value.forEachIndexed { index, item ->
                            SoldRecordCell(item, index, soldRecords.value.size) {
                                // Passing the record and its index opens the create page on an
                                // existing record. The floating button below sends only the book
                                // and customer, which starts a new record.
                                currentOnNavigate.value(
                                    ROUTE_SOLD_RECORD_CREATE,
                                    mapOf(
                                        "book" to mapOf(
                                            "id" to currentBookId,
                                            "role" to bookRole,
                                        ),
                                        "customerId" to customerId,
                                        "item" to soldRecords.value[index],
                                        "index" to index,
                                    ),
                                )
                            }
                        }
                    }
            }
        }

        Image(
            painter = painterResource(R.drawable.add_record),
            contentDescription = "新增售后记录",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 84.dp)
                .width(110.dp)
                .height(55.dp)
                .clickable {
                    currentOnNavigate.value(
                        ROUTE_SOLD_RECORD_CREATE,
                        mapOf(
                            "book" to mapOf(
                                "id" to currentBookId,
                                "role" to bookRole,
                            ),
                            "customerId" to customerId,
                        ),
                    )
                },
        )
    }
}
