/*
 * Builds the daily bill entry screen and saves bills from it. Create reads the navigation params
 * once into a single DailyCreateInitialState held in a MutableState. A one-time effect then adds
 * the overview permission and the approval data. The screen shows a nav bar, the 支出/收入 tab row for
 * new bills, the Cost or Sale form for the active tab, and a save bar. Form edits come back
 * through onBillChange, which copies the bill into costBill or saleBill. saveDailyBill later reads
 * the bill that matches activeTabIndex, checks it, submits it on the IO dispatcher, updates the
 * shared daily bill list and goes back.
 */
package cn.valrorio.book.pages.book.daily.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.daily.create.components.Cost
import cn.valrorio.book.pages.book.daily.create.components.CostDailyCreateBook
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.pages.book.daily.create.components.Sale
import cn.valrorio.book.pages.book.daily.create.components.SaleDailyCreateBook
import cn.valrorio.book.pages.book.daily.create.components.nowDate
import cn.valrorio.book.pages.book.daily.create.components.toSaleBill
import cn.valrorio.book.services.dailyBillRefreshService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A new bill of the given kind ("支出" or "收入"), dated today.
internal fun createDailyBill(saleStatus: String): CostRefundDailyBillDetail =
    CostRefundDailyBillDetail(saleStatus = saleStatus, date = nowDate())

// Daily create page (pages/book/daily/create/create): a new bill shows the 支出/收入 tabs, a bill
// passed in ("bill", title "修改账单") opens alone in its own kind; the cost form edits an expense, the sale form an
// income. An opened bill has 删除 in the nav bar while the book grants the user daily deletes.
@Composable
fun Create(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Runs only on first composition, so params that change later are not read again. A bill that
    // toSaleBill yields puts the page in edit mode (isCreate false); no bill means a new one.
    val state = remember {
        val bill = params["bill"]?.toSaleBill()
        // bookService is read once here. dailyDelete is true only when getBook returns a book that
        // grants it, so a missing book hides 删除.
        val initial = DailyCreateInitialState(
            title = params["title"] as? String ?: "日常记账",
            isCreate = bill == null,
            fromPage = params["from"] as? String ?: "日常",
            goHome = params["goHome"] as? Boolean ?: true,
            book = DailyCreateBookState(bookId = bookService.bookId, dailyDelete = bookService.getBook()?.dailyDelete == true),
        )
        mutableStateOf(
            when {
                // Example: an opened bill with saleStatus 收入 lands on tab 1 as saleBill. Any other
                // status, 支出 included, stays on tab 0 as costBill.
                bill == null -> initial
                bill.saleStatus == "收入" -> initial.copy(activeTabIndex = 1, saleBill = bill)
                else -> initial.copy(costBill = bill)
            }
        )
    }
    // Keyed on Unit, so it runs once while Create stays in composition, not on each recomposition.
    LaunchedEffect(Unit) {
        state.value = state.value.copy(overviewAuth = loadOverviewAuth(state.value.book))
        // An opened bill shows its approval: waiting (待审批) and its records (the approved seal, the timeline).
        val opened = if (state.value.activeTabIndex == 0) state.value.costBill else state.value.saleBill
        val records = approvalRecordsDeferred(state.value.isCreate, opened, state.value.book, opened.saleStatus)
        val flowRecords = flowRecordsDeferred(state.value.isCreate, opened, state.value.book, opened.saleStatus)
        // isAppring becomes true only when the opened bill's approval status is exactly 待审批. For a
        // new bill, the opened bill is whichever one matches the starting tab.
        state.value = state.value.copy(isAppring = opened.approval.status == "待审批", approvalRecords = records, flowRecords = flowRecords)
    }
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the delete coroutine call the newest onBack, even if the parent
    // passed a different lambda after the coroutine started.
    val latestOnBack = rememberUpdatedState(onBack)
    // A snapshot for this composition; the click handlers below that read page see the values from
    // when they were composed.
    val page = state.value
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // 删除 is offered only for an opened bill in a book with daily deletes; otherwise rightText
        // is empty.
        NavBar(
            title = page.title,
            rightText = if (!page.isCreate && page.book.dailyDelete) "删除" else "",
            onBackClick = onBack,
            onRightClick = {
                val bill = if (page.activeTabIndex == 0) page.costBill else page.saleBill
                scope.launch {
                    // The book and the list range are wrapped in new state holders built from the
                    // page snapshot, so the delete works with the values composed into the bar.
                    dailyDeleteClick(bill, mutableStateOf(page.book), mutableStateOf(page.startDate), mutableStateOf(page.endDate), latestOnBack)
                }
            },
        )
        // Tabs are shown only for new bills. An opened bill stays on the tab its saleStatus
        // picked.
        if (page.isCreate) {
            Row(modifier = Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF))) {
                // Index 0 is 支出 and 1 is 收入, which matches the activeTabIndex checks in the form
                // switch and in saveDailyBill.
                listOf("支出", "收入").forEachIndexed { index, label ->
                    Box(
                        modifier = Modifier.weight(1f).fillMaxSize().clickable { state.value = state.value.copy(activeTabIndex = index) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            fontSize = 16.sp,
                            color = colorResource(if (page.activeTabIndex == index) R.color.color_1890FF else R.color.color_333333),
                        )
                    }
                }
            }
        }
        // Each tab keeps its own form: the form's state is remembered per bill id, which both new bills share.
        key(page.activeTabIndex) {
            if (page.activeTabIndex == 0) {
                // Both forms take weight(1f), so the form fills the height left between the tabs
                // and the save bar.
                Cost(
                    bill = page.costBill,
                    isCreate = page.isCreate,
                    isAppring = page.isAppring,
                    approvalRecords = page.approvalRecords,
                    flowRecords = page.flowRecords,
                    book = CostDailyCreateBook(bookId = page.book.bookId),
                    overviewAuth = page.overviewAuth,
                    modifier = Modifier.weight(1f),
                    onNavigate = onNavigate,
                    onBillChange = { bill -> state.value = state.value.copy(costBill = bill) },
                    onDirty = { state.value = state.value.copy(isDirty = true) },
                )
            } else {
                Sale(
                    bill = page.saleBill,
                    isCreate = page.isCreate,
                    isAppring = page.isAppring,
                    approvalRecords = page.approvalRecords,
                    flowRecords = page.flowRecords,
                    book = SaleDailyCreateBook(bookId = page.book.bookId),
                    overviewAuth = page.overviewAuth,
                    modifier = Modifier.weight(1f),
                    onNavigate = onNavigate,
                    onBillChange = { bill -> state.value = state.value.copy(saleBill = bill) },
                    onDirty = { state.value = state.value.copy(isDirty = true) },
                )
            }
        }
        // The save handler gets the state holder, not page, so it checks the bill as it is at tap
        // time.
        Box(
            modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_1890FF)).clickable { saveDailyBill(scope, state, onBack) },
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "保存", fontSize = 16.sp, color = colorResource(R.color.color_FFFFFF))
        }
    }
}

// Saves the bill of the active tab once its item and amount are given (the checks of the investment create page), puts
// it into the daily list (book.daily.bill.add / upt, which also reloads the totals), has the bills page reload and goes back.
private fun saveDailyBill(scope: CoroutineScope, state: MutableState<DailyCreateInitialState>, onBack: () -> Unit) {
    val page = state.value
    val bill = if (page.activeTabIndex == 0) page.costBill else page.saleBill
    // Checks run in order and the first failing one supplies the message; an empty message means
    // the bill passed.
    val validationMsg = when {
        bill.itemName.isBlank() -> "请选择项目"
        bill.money.isBlank() -> "请输入金额"
        // trimEnd drops trailing dots before parsing: 12. becomes 12 and passes, while . alone
        // becomes empty and fails with 请输入正确的金额.
        bill.money.trimEnd('.').toDoubleOrNull() == null -> "请输入正确的金额"
        else -> ""
    }
    if (validationMsg.isNotBlank()) {
        Uni.showToast(validationMsg)
        return
    }
    scope.launch {
        Uni.showLoading("正在保存")
        // The request runs on Dispatchers.IO. The loading dialog is hidden on both outcomes before
        // the result is checked.
        val result = withContext(Dispatchers.IO) {
            saveBillResult(bill, mutableStateOf(page.book), mutableStateOf(page.startDate), mutableStateOf(page.endDate), mutableStateOf(page.isCreate))
        }
        Uni.hideLoading()
        if (!result.success) {
            // A blank server message falls back to 保存失败.
            Uni.showFailToast(result.msg.ifBlank { "保存失败" })
            return@launch
        }
        // Uses the bill the server returned, or the local one when the response carries none.
        val saved = result.bill ?: bill
        val item = mapOf(
            "billId" to saved.billId, "itemName" to saved.itemName, "money" to saved.money, "saleStatus" to saved.saleStatus,
            "bookkeeper" to saved.bookkeeper, "date" to saved.date, "createDate" to saved.createDate, "remarks" to saved.remarks,
            "imgList" to saved.imgList,
        )
        // A new bill is added to the shared list and an edited one replaces its entry, chosen by
        // the isCreate read at tap time.
        if (page.isCreate) dailyBillRefreshService.addBill(item) else dailyBillRefreshService.uptBill(item)
        notifyChanged()
        Uni.showSuccessToast("保存成功")
        // The one-second pause keeps the success toast on screen before the page closes.
        delay(1000)
        onBack()
    }
}

// Has the daily bills page (and the search page) reload once a bill was saved or deleted.
internal fun notifyChanged() {
    // Listeners must use the same key, daily.bills.reload; the payload is an empty map.
    EventUtil.fireSticky("daily.bills.reload", emptyMap<String, String?>())
}
