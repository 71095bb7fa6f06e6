/*
 * Edits one automatic-bookkeeping income entry in the same shape as the expense editor.
 * SaleComponent holds a copy of the passed AutobookSaleData as state and replaces it through
 * copy() on each edit. Row edits go through updateItem into setItems, which recomputes the total;
 * the project, the receiving account and the approval flow come from action sheets or the approval
 * controller. save() checks the amounts, posts the form to the add or update path and, on code
 * 200, fires the reload event and goes back, while toPayloadMap turns the data into nested maps.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.ApprFlowShowOptions
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.math.BigDecimal

/**
 * 自动记账收入项：项目（路由带入的 sales）、各收款账户的金额/账户/审批、备注；保存到 autobook/addItem 或 autobook/uptItem。
 * [addSignal] 每加 1 添一个收款账户。
 */
@Composable
fun SaleComponent(
    sale: AutobookSaleData,
    sales: List<Map<String, Any?>>,
    addSignal: Int,
    approvalController: ApprFlowController,
    onAdditionalItemsChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Captured from bookService once, on first composition; it is used both for the pay-type
    // lookup and for the save request.
    val bookId = remember { mutableLongStateOf(bookService.bookId) }
    // A new sale object from the caller throws away the local edits and starts from a fresh copy.
    var form by remember(sale) { mutableStateOf(sale.copy()) }
    // Set only by save and cleared when its coroutine finishes; the button's enabled state reads
    // it.
    var saving by remember { mutableStateOf(false) }

    // Runs on entry and on each change of addSignal; a signal of 0 adds nothing. It appends
    // without going through setItems.
    LaunchedEffect(addSignal) {
        if (addSignal > 0) form = form.copy(items = form.items + createDefaultAutobookSaleItem())
    }
    // Re-runs only when the row count changes, and reports true once there are two or more rows.
    LaunchedEffect(form.items.size) { onAdditionalItemsChange(form.items.size > 1) }

    // Unparsable or blank amounts add zero.
    fun setItems(items: List<AutobookSaleChildItem>) {
        val total = items.sumOf { it.money.value.toBigDecimalOrNull() ?: BigDecimal.ZERO }
        // The sum goes straight through stripTrailingZeros and toPlainString. For example, "100"
        // and "20.50" give 120.50, shown as "120.5", and a lone "200" becomes 2E+2 internally but
        // still prints as "200".
        val totalText = total.stripTrailingZeros().toPlainString()
        form = form.copy(items = items, allMoney = AutobookSaleMoney(name = totalText, value = totalText))
    }

    // Only the row at index is changed, and the total is then rebuilt from all rows.
    fun updateItem(index: Int, change: (AutobookSaleChildItem) -> AutobookSaleChildItem) {
        setItems(form.items.mapIndexed { i, item -> if (i == index) change(item) else item })
    }

    fun pickItem() {
        // Uses itemName when present, otherwise name, otherwise an empty string; an empty sales
        // list opens no sheet.
        val names = sales.map { (it["itemName"] ?: it["name"])?.toString().orEmpty() }
        if (names.isEmpty()) return
        Uni.showActionSheet(names) { result ->
            val row = sales.getOrNull(result.tapIndex) ?: return@showActionSheet
            // A source row whose id is not a Number gives itemId 0.
            form = form.copy(name = names[result.tapIndex], itemId = (row["id"] as? Number)?.toLong() ?: 0L)
        }
    }

    fun pickPayType(index: Int) {
        // The accounts are loaded in a coroutine on each tap; a tap outside the list leaves the
        // row unchanged.
        scope.launch {
            val payTypes = bookItemsService.getPayTypeItems(bookId.longValue).map {
                AutobookSalePayTypeItem(id = it.id, itemName = it.displayName, balance = it.balance)
            }
            Uni.showActionSheet(payTypes.map { it.itemName }) { result ->
                val payType = payTypes.getOrNull(result.tapIndex) ?: return@showActionSheet
                updateItem(index) { it.copy(payType = payType.itemName, payTypeId = payType.id) }
            }
        }
    }

    // 待审批的再点一次撤回申请，否则选审批流程
    fun toggleApproval(index: Int) {
        val item = form.items[index]
        // A second tap on a pending row withdraws it, clearing the flow id and name and setting
        // the status back to not-applied.
        if (item.approval.status == "待审批") {
            updateItem(index) { it.copy(approval = it.approval.copy(status = "未申请", flowId = 0L, flowName = "")) }
            return
        }
        // The dialog gets the row's current flowId; confirming stores the chosen flow and marks
        // the row pending. The ids are passed as Int.
        approvalController.show(
            ApprFlowShowOptions(
                type = 0,
                bookId = bookId.longValue.toInt(),
                userId = userService.user.userId.toInt(),
                flowId = item.approval.flowId.toInt(),
                onConfirm = { flow ->
                    updateItem(index) {
                        it.copy(approval = it.approval.copy(status = "待审批", flowId = flow.flowId.toLong(), flowName = flow.flowName))
                    }
                }
            )
        )
    }

    // A running save blocks a new one, and every row's amount must parse before loading starts.
    fun save() {
        if (saving) return
        // "" and "." both give null here, so a row whose field was cleared stops the save.
        if (form.items.any { it.money.value.toBigDecimalOrNull() == null }) {
            Uni.showToast("请输入金额")
            return
        }
        saving = true
        Uni.showLoading("请稍候...")
        scope.launch {
            runCatching {
                // An entry without an id is added; one with an id is updated.
                postSaleRecord(if (form.id.isBlank()) "autobook/addItem" else "autobook/uptItem", form, bookId)
            }.onSuccess { response ->
                if ((response["code"] as? Number)?.toInt() == 200) {
                    // Only when code is a number equal to 200; the event names this screen as its
                    // source and carries the current time as its token.
                    EventUtil.fire("autobook.reload", mapOf("source" to "autobook_sale_save", "token" to System.currentTimeMillis()))
                    Uni.showSuccessToast("保存成功")
                    // Holds for one second so the toast is seen before going back.
                    delay(1000)
                    onBack()
                } else {
                    // Falls back to a default text when the reply has no msg.
                    Uni.showFailToast(response["msg"]?.toString() ?: "保存失败")
                }
            }.onFailure { Uni.showFailToast("网络异常，请稍后再试") }
            // Reached after success, refusal or an exception, so the overlay and the flag are
            // reset in every one of these cases.
            Uni.hideLoading()
            saving = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AutobookSaleRow("收入项目", form.name, onClick = ::pickItem)
        // The total is display-only and is filled by setItems.
        AutobookSaleRow("总金额", "${form.allMoney.name}元")
        form.items.forEachIndexed { index, item ->
            Spacer(modifier = Modifier.height(10.dp))
            // A row number is added to the label only when more than one row exists. Non-digits
            // other than the dot are stripped, so "5,0" becomes "50".
            AutobookSaleMoneyRow(if (form.items.size > 1) "金额${index + 1}" else "金额", item.money.value) { text ->
                val value = text.filter { it.isDigit() || it == '.' }
                // A change that would leave two or more dots is dropped, so the field keeps its
                // old text; for example, typing a dot after "3.5" does nothing.
                if (value.count { it == '.' } > 1) return@AutobookSaleMoneyRow
                updateItem(index) { it.copy(money = AutobookSaleMoney(name = value.ifBlank { "0" }, value = value)) }
            }
            // Opens the account sheet for this row only.
            AutobookSaleRow("收款账户", item.payType, onClick = { pickPayType(index) })
            // Shows the chosen flow name, or the status when no flow is set.
            AutobookSaleRow("审批", item.approval.flowName.ifBlank { item.approval.status }, onClick = { toggleApproval(index) })
            // Row 0 cannot be deleted, so the list never empties through this screen; deletion
            // goes through setItems so the total follows.
            if (index > 0) {
                AutobookSaleRow("删除此账户", "", onClick = { setItems(form.items.filterIndexed { i, _ -> i != index }) })
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Same input row as the amounts but with a text keyboard; input beyond 100 characters is
        // cut off.
        AutobookSaleMoneyRow("备注", form.remarks, KeyboardType.Text) { form = form.copy(remarks = it.take(100)) }
        // Disabled while a save runs, the same rule that save itself checks.
        Box(
            modifier = Modifier
                .padding(start = 15.dp, top = 30.dp, end = 15.dp, bottom = 30.dp)
                .fillMaxWidth()
                .height(44.dp)
                .background(colorResource(R.color.color_C40000), RoundedCornerShape(22.dp))
                .clickable(enabled = !saving) { save() },
            contentAlignment = Alignment.Center
        ) {
            Text(text = "保存", color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(16f).sp)
        }
    }
}

/**
 * Mirrors the form as nested maps: money and approval become sub-maps, and each item becomes its
 * own map in list order.
 */
internal fun AutobookSaleData.toPayloadMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "saleId" to saleId,
    "name" to name,
    "itemId" to itemId,
    "allMoney" to mapOf("name" to allMoney.name, "value" to allMoney.value),
    "remarks" to remarks,
    "imgList" to imgList,
    "isOffChildItem" to isOffChildItem,
    "items" to items.map { item ->
        mapOf(
            "itemId" to item.itemId,
            "money" to mapOf("name" to item.money.name, "value" to item.money.value),
            "payType" to item.payType,
            "payTypeId" to item.payTypeId,
            "approval" to mapOf("status" to item.approval.status, "flowId" to item.approval.flowId, "flowName" to item.approval.flowName)
        )
    }
)

/**
 * Shows the label on the left and the value on the right; a tap area is added only when onClick is
 * given.
 */
@Composable
private fun AutobookSaleRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    // The top padding comes before the white background, so adjacent rows are separated by a 1dp
    // strip; clickable sits outside the horizontal padding, so the full row width can be tapped.
    Row(
        modifier = Modifier
            .padding(top = 1.dp)
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(15f).sp)
        Spacer(modifier = Modifier.weight(1f))
        Text(text = value, color = colorResource(R.color.color_C40000), fontSize = displayService.getFontSize(15f).sp)
    }
}

/**
 * The field is right-aligned, single-line and fills what remains after the label. The decimal
 * keyboard is the default, and the shown text is whatever the caller passes back as value.
 */
@Composable
private fun AutobookSaleMoneyRow(label: String, value: String, keyboardType: KeyboardType = KeyboardType.Decimal, onValueChange: (String) -> Unit) {
    Row(
        modifier = Modifier.padding(top = 1.dp).fillMaxWidth().height(55.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(15f).sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.padding(start = 15.dp).weight(1f),
            singleLine = true,
            textStyle = TextStyle(color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(16f).sp, textAlign = TextAlign.End),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        )
    }
}
