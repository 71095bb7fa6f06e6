/*
 * Composable form that creates, edits or copies an accounting voucher: a type and number, a date,
 * debit and credit lines, attachments and linked bills. All of these are held in one
 * MutableState<VoucherData>, and every line change passes through withTotals so the two side
 * totals stay current. The form fields come from AddPageDraftCache when a draft is waiting
 * (leaveFor saves one before navigating away), and otherwise from params. A one-time
 * LaunchedEffect then loads the stored voucher and the date range and fetches a number. Results
 * from other pages arrive as EventUtil events: sticky ones are consumed on entry and live
 * listeners catch the rest. Saving drops empty lines, checks subjects and balance, posts add or
 * upt, fires refresh events, and then either leaves the page or resets the form for the next
 * voucher.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.add.add.v_input.VInput
import cn.valrorio.finance.pages.bookset.add.add.v_input.keyborad.Keyboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.math.BigDecimal
import org.json.JSONObject

/**
 * Tapping the type label steps through this list and wraps around. At index 3 the next index is
 * (3+1)%4 = 0. A type not in the list gives indexOf -1, so the next type is the first entry.
 */
private val VOUCHER_TYPES = listOf("记", "收", "付", "转")

/**
 * 新增/修改凭证. params: "mode" add/edit/copy, "id" for edit and copy, "date" and "jours" to prefill
 * (checkout), "bill" and "combines" when made from a book's bill.
 */
@Composable
fun AddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BooksetAdd") }
    val scope = rememberCoroutineScope()
    // A draft, when there is one, takes precedence over params for every remembered field below.
    val draft = remember { AddPageDraftCache.consume() }
    val mode = remember(params) { params["mode"].asString("add") }
    // The mode picks the title only when there is no draft. A restored draft keeps the title it
    // was saved with.
    val title = remember { mutableStateOf(draft?.title ?: if (mode == "edit") "修改凭证" else "新增凭证") }
    val bsId = remember { mutableStateOf(draft?.bsId ?: getBooksetManagerService().getCurrentBsId()) }
    // 0 means no template has been applied. onTemplate sets it, and a save-and-new resets it.
    val tmpId = remember { mutableStateOf(draft?.tmpId ?: 0L) }
    val combines = remember { mutableStateOf(draft?.combines ?: params["combines"].asString()) }
    val selectedIndex = remember { mutableIntStateOf(draft?.selectedIndex ?: 0) }
    val voucher = remember { mutableStateOf(draft?.voucher ?: params.toPrefilledVoucher()) }
    // Holds at most one bill from params. listOfNotNull drops a missing or non-map "bill".
    val bills = remember { mutableStateOf(draft?.bills ?: listOfNotNull(params["bill"].asMap()?.toAddVoucherBill())) }
    val hideAdd = remember { mutableStateOf(draft?.hideAdd ?: false) }
    val sdate = remember { mutableStateOf(draft?.sdate ?: "") }
    val edate = remember { mutableStateOf(draft?.edate ?: "") }
    // Starts true with a draft, so the LaunchedEffect below does not reload from the server and
    // overwrite the restored edits.
    val initialized = remember { mutableStateOf(draft != null) }
    val pickerType = remember { mutableStateOf<PickerType?>(null) }
    // -1 means no line owns the amount keyboard. updateJour ignores that index, so keys typed then
    // change nothing.
    val amountKeyboardIndex = remember { mutableIntStateOf(-1) }
    val amountKeyboardValue = remember { mutableStateOf("") }
    val amountKeyboardIsJie = remember { mutableStateOf(true) }
    val amountKeyboardVisible = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<PendingDelete?>(null) }
    val formResetToken = remember { mutableIntStateOf(0) }
    val datePicker = remember { DatePickerController() }

    LaunchedEffect(params) {
        // Setting the flag before the suspending calls makes the load run once, even if a change
        // in params restarts the effect.
        if (initialized.value) return@LaunchedEffect
        initialized.value = true
        addPageContentInit(mode, params["id"].asLong(), voucher, bsId, sdate, edate)
        // The page takes taps while these lookups run: a keypad opened on a line meanwhile stays on it (fresh keyboard states
        // stand in, as for the date picker's result); reset, it stayed open on no line and the keys typed went nowhere.
        if (mode != "edit") addPageContentGetNum(voucher, bsId, mutableIntStateOf(-1), mutableStateOf(true), mutableStateOf(""))
    }
    // Keyed on Unit, so the handlers are registered once for the page's lifetime. The value
    // returned by AddPageContentOffHandler is what Compose disposes when the page leaves
    // composition.
    DisposableEffect(Unit) {
        // A payload with no valid "index" defaults to -1, and updateJour then ignores it.
        val onSummary: (Any?) -> Unit = { data -> data.asMap()?.let { updateJour(voucher, it["index"].asInt(-1)) { j -> j.copy(summary = it["summary"].asString()) } } }
        val onSubject: (Any?) -> Unit = { data ->
            data.asMap()?.let {
                // The line's subject text comes from "fullName", not from a "subject" key.
                updateJour(voucher, it["index"].asInt(-1)) { j -> j.copy(code = it["code"].asString(), subject = it["fullName"].asString()) }
            }
        }
        // The whole attachment list is replaced. A payload without "files" clears all attachments
        // and sets count to "0".
        val onFile: (Any?) -> Unit = { data ->
            val files = (data.asMap()?.get("files") as? List<*>).orEmpty().mapNotNull { it.asMap() }
                .map { VoucherFileItem(it["id"].asLong(), it["name"].asString(), it["url"].asString(), it["size"].asString()) }
            voucher.value = voucher.value.copy(files = files, count = files.size.toString())
        }
        // tmpId is set even if the payload has no voucher. A template replaces only the summary
        // and lines, keeping the type, number, date and files, and then re-sums the totals.
        val onTemplate: (Any?) -> Unit = { data ->
            data.asMap()?.let {
                tmpId.value = it["id"].asLong()
                val used = it["voucher"].asMap()?.toVoucherData()
                if (used != null) voucher.value = voucher.value.copy(summary = used.summary, jours = used.jours).withTotals()
            }
        }
        // Sticky events fired while the page was away are applied before the live listeners are
        // added. This means a result sent just before returning is not lost.
        listOf("voucher.summary" to onSummary, "voucher.subject" to onSubject, "voucher.file" to onFile, "use-template" to onTemplate)
            .forEach { (key, handler) -> EventUtil.consumeSticky(key)?.let(handler) }
        AddPageContentOffHandler(EventUtil.on("voucher.summary", onSummary), EventUtil.on("voucher.subject", onSubject),
            EventUtil.on("voucher.file", onFile), EventUtil.on("use-template", onTemplate))
    }

    // This snapshot is read during composition. The click lambdas below capture it, and each state
    // write recomposes them with the new value.
    val v = voucher.value
    // Saves the form fields but not the keyboard, picker or delete state, so those start fresh
    // when the page is rebuilt.
    fun leaveFor(route: String, extra: Map<String, Any?>) {
        AddPageDraftCache.save(AddPageDraft(title.value, bsId.value, tmpId.value, combines.value, selectedIndex.intValue, voucher.value,
            bills.value, hideAdd.value, sdate.value, edate.value))
        onNavigate(route, extra)
    }
    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = title.value, onBackClick = onBack, rightText = "模板",
            onRightClick = { leaveFor("pages/bookset/template/template", emptyMap()) })
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            item {
                Row(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(15.dp),
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("${v.type} - ${v.num}", Modifier.clickable {
                        // Works out the next type from the list above. The voucher state is not
                        // written here; next is handed on together with the keyboard states.
                        val next = v.copy(type = VOUCHER_TYPES[(VOUCHER_TYPES.indexOf(v.type) + 1) % VOUCHER_TYPES.size])
                        scope.launch { openTypePickerCoroutine(next, voucher, bsId, amountKeyboardIndex, amountKeyboardIsJie, amountKeyboardValue) }
                    })
                    Text(v.date, Modifier.clickable {
                        // The date result is accepted only while pickerType is Date (see
                        // addPageContentOpenDatePickerResult), so the type is set before the
                        // picker opens.
                        pickerType.value = PickerType.Date
                        datePicker.open(DatePickerOptions(value = v.date,
                            onConfirm = AddPageContentDatePickerCallback(pickerType, scope, sdate, selectedIndex, edate, hideAdd, voucher)))
                    })
                }
            }
            // Lines have no stable key. Every edit addresses its line by this index, so removing a
            // line shifts the indices of the lines after it.
            itemsIndexed(v.jours) { index, jour ->
                Column(Modifier.fillMaxWidth().padding(top = 10.dp).background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BasicTextField(jour.summary, { text -> updateJour(voucher, index) { it.copy(summary = text) } },
                            Modifier.weight(1f), singleLine = true)
                        Text("摘要", Modifier.clickable { leaveFor("pages/bookset/add/summary/summary", mapOf("index" to index)) }.padding(5.dp))
                        // pendingDelete is set and then consumed straight away by removeJour, so
                        // the line is removed with no confirmation step.
                        ComposableSingletonsAddKt.deleteIcon.let { icon ->
                            Row(Modifier.clickable { pendingDelete.value = PendingDelete(index); removeJour(voucher, pendingDelete) }) { icon() }
                        }
                    }
                    Text(jour.subject.ifEmpty { "选择科目" }, Modifier.fillMaxWidth().clickable {
                        leaveFor("pages/bookset/add/subject/subject", mapOf("index" to index))
                    }.padding(vertical = 8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (jour.isJie) "借" else "贷", Modifier.width(40.dp).clickable {
                            // Swapping jie and dai carries the amount over to the other side. For
                            // example, jie "100" with dai "" becomes isJie false, jie "" and dai
                            // "100", and the totals are re-summed.
                            updateJour(voucher, index) { it.copy(isJie = !it.isJie, jie = it.dai, dai = it.jie) }
                        })
                        // Tapping copies this line's side and its current amount into the
                        // keyboard, so typing continues from the stored value.
                        VInput(value = if (jour.isJie) jour.jie else jour.dai, isFocus = amountKeyboardIndex.intValue == index, onTap = {
                            amountKeyboardIndex.intValue = index
                            amountKeyboardIsJie.value = jour.isJie
                            amountKeyboardValue.value = if (jour.isJie) jour.jie else jour.dai
                            amountKeyboardVisible.value = true
                        })
                    }
                }
            }
            if (!hideAdd.value) {
                item {
                    Text("+ 新增一行", Modifier.fillMaxWidth().clickable {
                        // New lines alternate sides by the current count: with 0 lines the new one
                        // is debit, with 1 it is credit, with 2 it is debit again.
                        voucher.value = voucher.value.copy(jours = voucher.value.jours + createJourDefault(voucher.value.jours.size % 2 == 0))
                    }.padding(15.dp))
                }
            }
            item {
                Text("附件 ${v.files.size}", Modifier.fillMaxWidth().clickable {
                    // The event name is passed along with the current files as plain maps. The
                    // onFile handler above listens on that same "voucher.file" key.
                    leaveFor("pages/bookset/add/file/file", mapOf("event" to "voucher.file", "files" to v.files.map {
                        mapOf("id" to it.id, "name" to it.name, "url" to it.url, "size" to it.size)
                    }))
                }.padding(15.dp))
            }
            items(bills.value) { bill ->
                Text("${bill.name}  ${bill.money}", Modifier.fillMaxWidth().clickable {
                    scope.launch {
                        // The bill is handed over together with every form field, the same set
                        // that is saved in a draft.
                        addPageContentBillSave(bill, logger, onNavigate, title, bsId, tmpId, combines, selectedIndex, voucher, bills,
                            hideAdd, sdate, edate)
                    }
                }.padding(15.dp))
            }
            item { Text("借方合计 ${v.jie}    贷方合计 ${v.dai}", Modifier.padding(15.dp)) }
        }
        Row(Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            Text("另存为模板", Modifier.clickable {
                // Only a confirmed dialog launches the save. Cancelling does nothing.
                Uni.showModal(title = "模板名称", editable = true, placeholderText = "请输入模板名称") { result ->
                    if (result.confirm) scope.launch { promptSaveTemplateCoroutine(result, voucher, bsId) }
                }
            })
            Text("保存并新增", Modifier.clickable {
                scope.launch {
                    // Both save buttons pass the same state in the same order; only the function
                    // they call differs.
                    addPageContentSaveOnly(onBack, voucher, bsId, tmpId, combines, initialized, title, selectedIndex, bills, hideAdd, sdate,
                        edate, pickerType, amountKeyboardIndex, amountKeyboardValue, amountKeyboardIsJie, amountKeyboardVisible, pendingDelete,
                        formResetToken)
                }
            })
            Text("保存", Modifier.clickable {
                scope.launch {
                    addPageContentSaveAndBack(onBack, voucher, bsId, tmpId, combines, initialized, title, selectedIndex, bills, hideAdd, sdate,
                        edate, pickerType, amountKeyboardIndex, amountKeyboardValue, amountKeyboardIsJie, amountKeyboardVisible, pendingDelete,
                        formResetToken)
                }
            })
        }
        // Typed text goes to the line at amountKeyboardIndex and to the side given by that line's
        // own isJie, not by amountKeyboardIsJie.
        Keyboard(value = amountKeyboardValue.value, isJie = amountKeyboardIsJie.value, visible = amountKeyboardVisible.value,
            onInput = { text ->
                amountKeyboardValue.value = text
                updateJour(voucher, amountKeyboardIndex.intValue) { if (it.isJie) it.copy(jie = text) else it.copy(dai = text) }
            },
            onConfirm = { amountKeyboardVisible.value = false; amountKeyboardIndex.intValue = -1 },
            onShow = { amountKeyboardVisible.value = it })
    }
    // Placed outside the Column, so the picker is not laid out inside the scrolling form.
    LabelDatePicker(controller = datePicker)
}

/** Replaces line index of the voucher and sums the two sides again. */
internal fun updateJour(voucher: MutableState<VoucherData>, index: Int, change: (AddVoucherJour) -> AddVoucherJour) {
    // An index out of range, such as the -1 used when no line is chosen, leaves the voucher
    // untouched.
    val jours = voucher.value.jours
    if (index !in jours.indices) return
    voucher.value = voucher.value.copy(jours = jours.mapIndexed { i, j -> if (i == index) change(j) else j }).withTotals()
}

private fun removeJour(voucher: MutableState<VoucherData>, pendingDelete: MutableState<PendingDelete?>) {
    // The pending delete is cleared before the range check, so a stale or invalid index is
    // discarded rather than retried.
    val index = pendingDelete.value?.index ?: -1
    pendingDelete.value = null
    if (index in voucher.value.jours.indices) {
        voucher.value = voucher.value.copy(jours = voucher.value.jours.filterIndexed { i, _ -> i != index }).withTotals()
    }
}

/**
 * Blank or non-numeric text counts as zero. Both "" and "abc" add 0 to a total.
 */
private fun String.toAmount(): BigDecimal = toBigDecimalOrNull() ?: BigDecimal.ZERO

internal fun VoucherData.withTotals(): VoucherData {
    // For example, debit amounts "100.50" and "20" sum to 120.50, because BigDecimal keeps the
    // larger scale. Empty credit fields give "0".
    val jie = jours.fold(BigDecimal.ZERO) { sum, j -> sum + j.jie.toAmount() }
    val dai = jours.fold(BigDecimal.ZERO) { sum, j -> sum + j.dai.toAmount() }
    // total always mirrors the debit sum.
    return copy(jie = jie.toPlainString(), dai = dai.toPlainString(), total = jie.toPlainString())
}

private fun Map<String, Any?>.toAddVoucherBill() = AddVoucherBill(
    this["btype"].asInt(), this["name"].asString(), this["item"].asString(), this["money"].asString(), this["img"].asString(),
    this["bookId"].asLong(), this["billId"].asLong(this["id"].asLong()),
)

private fun Map<String, Any?>.toPrefilledVoucher(): VoucherData {
    val jours = (this["jours"] as? List<*>)?.mapNotNull { it.asMap()?.toAddVoucherJour() }
    // An empty "date" becomes today. Missing or empty "jours" keep VoucherData's own default
    // lines.
    return VoucherData(date = this["date"].asString().ifEmpty { todayText() }).let { if (jours.isNullOrEmpty()) it else it.copy(jours = jours) }
        .withTotals()
}

private fun Map<String, Any?>.toAddVoucherJour(): AddVoucherJour {
    val jie = this["jie"].asString()
    return AddVoucherJour(this["id"].asLong(), this["summary"].asString(), this["code"].asString(),
        this["subject"].asString(this["fullName"].asString()), jie, this["dai"].asString(), isJie = jie.isNotEmpty() || this["dai"].asString().isEmpty())
}

internal fun Map<String, Any?>.toVoucherData(): VoucherData = VoucherData(
    id = this["id"].asLong(), type = this["type"].asString("记"), num = this["num"].asLong(1L), date = this["date"].asString(todayText()),
    files = (this["files"] as? List<*>).orEmpty().mapNotNull { it.asMap() }
        .map { VoucherFileItem(it["id"].asLong(), it["name"].asString(), it["url"].asString(), it["size"].asString()) },
    summary = this["summary"].asString(),
    jours = (this["jours"] as? List<*>).orEmpty().mapNotNull { it.asMap()?.toAddVoucherJour() },
    isAppr = this["isAppr"].asBoolean(), isCheckout = this["isCheckout"].asBoolean(),
    linkId = this["linkId"].asLong(), combines = this["combines"].asString(),
).withTotals()

/**
 * Line ids and isJie are not written, so the server tells the side only from which of jie or dai
 * is filled.
 */
private fun AddVoucherJour.toMap(): Map<String, Any?> = mapOf(
    "summary" to summary, "code" to code, "subject" to subject, "jie" to jie, "dai" to dai,
    "ac" to ac.map { mapOf("acId" to it.acId, "acNum" to it.acNum, "acName" to it.acName) },
)

/**
 * Reads "code" and falls back to "status" when it is absent.
 */
private fun Map<String, Any?>.code(): Int = this["code"].asInt(this["status"].asInt())

/** For edit and copy, loads the voucher (finance/voucher/get, as the voucher page); sdate/edate are the first and last voucher dates. */
internal suspend fun addPageContentInit(
    mode: String, id: Long, voucher: MutableState<VoucherData>, bsId: MutableState<Long>, sdate: MutableState<String>, edate: MutableState<String>,
) {
    val uid = getUserService().getRuntimeUserId()
    try {
        // A voucher is fetched only for a positive id in edit or copy mode. Add mode uses the
        // prefilled voucher.
        if (id > 0L && (mode == "edit" || mode == "copy")) {
            val res: Map<String, Any?> = httpManager.post("finance/voucher/get", mapOf("uid" to uid, "bsId" to bsId.value, "id" to id))
            res["data"].asMap()?.toVoucherData()?.let { loaded ->
                voucher.value = if (mode == "edit") loaded else loaded.copy(id = 0L, date = voucher.value.date, isAppr = false, isCheckout = false)
            }
        }
        // The date range is loaded in every mode. sdate and edate are the first and last non-blank
        // entries, in the order the server returns them.
        val dates: Map<String, Any?> = httpManager.post("finance/voucher/date/get", mapOf("uid" to uid, "bsId" to bsId.value))
        val list = (dates["data"].asMap()?.get("dates") as? List<*>).orEmpty().map { it.asString() }.filter { it.isNotBlank() }
        sdate.value = list.firstOrNull().orEmpty()
        edate.value = list.lastOrNull().orEmpty()
    } catch (e: Exception) {
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Gives the voucher (nextVoucher when its type or date changes) the next free number of its type and month
 * (finance/voucher/num/get, beside finance/voucher/num/sort) and closes the amount keyboard.
 */
internal suspend fun addPageContentGetNum(
    voucher: MutableState<VoucherData>, bsId: MutableState<Long>, amountKeyboardIndex: MutableIntState,
    amountKeyboardIsJie: MutableState<Boolean>, amountKeyboardValue: MutableState<String>, nextVoucher: VoucherData = voucher.value,
) {
    amountKeyboardIndex.intValue = -1
    amountKeyboardIsJie.value = true
    amountKeyboardValue.value = ""
    // The new type or date shows at once with the old number, until the response replaces it.
    voucher.value = nextVoucher
    try {
        val res: Map<String, Any?> = httpManager.post("finance/voucher/num/get", mapOf("uid" to getUserService().getRuntimeUserId(),
            "bsId" to bsId.value, "type" to nextVoucher.type, "date" to nextVoucher.date))
        val num = res["data"].asMap()?.get("num").asLong()
        // The number changes only on code 200 and a positive num. Otherwise the voucher keeps its
        // previous number.
        if (res.code() == 200 && num > 0L) voucher.value = voucher.value.copy(num = num)
    } catch (e: Exception) {
        Uni.showToast("网络异常，请稍后再试")
    }
}

/** A date chosen in the picker becomes the voucher's date, and the number is taken again for it. */
internal fun addPageContentOpenDatePickerResult(
    pickerType: MutableState<PickerType?>, scope: CoroutineScope, sdate: MutableState<String>, selectedIndex: MutableIntState,
    edate: MutableState<String>, hideAdd: MutableState<Boolean>, voucher: MutableState<VoucherData>, pickerResult: PickerResult,
) {
    val type = pickerType.value
    // Cleared before the check, so a second result for the same opening is ignored.
    pickerType.value = null
    if (type != PickerType.Date) return
    // With no label, the parts are joined with dashes: parts Y, M and D give "Y-M-D".
    val date = pickerResult.label.ifEmpty { pickerResult.value.joinToString("-") }
    // The picker callback carries no keyboard states, so fresh ones stand in; the page keyboard is left as it is.
    scope.launch { addPageContentGetNum(voucher, mutableStateOf(getBooksetManagerService().getCurrentBsId()), mutableIntStateOf(-1),
        mutableStateOf(true), mutableStateOf(""), voucher.value.copy(date = date)) }
}

/** Keeps the form in the draft cache and opens the bill in its book; the page takes the draft back on return. */
internal suspend fun addPageContentOnBill(
    logger: Logger, onNavigate: (String, Map<String, Any?>) -> Unit, title: MutableState<String>, bsId: MutableState<Long>,
    tmpId: MutableState<Long>, combines: MutableState<String>, selectedIndex: MutableIntState, voucher: MutableState<VoucherData>,
    bills: MutableState<List<AddVoucherBill>>, hideAdd: MutableState<Boolean>, sdate: MutableState<String>, edate: MutableState<String>,
    bill: AddVoucherBill,
) {
    // A bill without a positive billId cannot be opened, so nothing is saved or navigated.
    if (bill.billId <= 0L) return
    AddPageDraftCache.save(AddPageDraft(title.value, bsId.value, tmpId.value, combines.value, selectedIndex.intValue, voucher.value,
        bills.value, hideAdd.value, sdate.value, edate.value))
    onNavigate("pages/book/daily/create/create", mapOf("title" to "修改账单", "bookId" to bill.bookId, "billId" to bill.billId))
}

/**
 * Saves the voucher (finance/voucher/add, or finance/voucher/upt when it has an id; beside finance/voucher/date/get).
 * Both sides must balance. back leaves the page; else the form starts a new voucher of the same date.
 */
internal suspend fun addPageContentSaveVoucher(
    onBack: () -> Unit, voucher: MutableState<VoucherData>, bsId: MutableState<Long>, tmpId: MutableState<Long>,
    combines: MutableState<String>, initialized: MutableState<Boolean>, title: MutableState<String>, selectedIndex: MutableIntState,
    bills: MutableState<List<AddVoucherBill>>, hideAdd: MutableState<Boolean>, sdate: MutableState<String>, edate: MutableState<String>,
    pickerType: MutableState<PickerType?>, amountKeyboardIndex: MutableIntState, amountKeyboardValue: MutableState<String>,
    amountKeyboardIsJie: MutableState<Boolean>, amountKeyboardVisible: MutableState<Boolean>, pendingDelete: MutableState<PendingDelete?>,
    formResetToken: MutableIntState, back: Boolean,
) {
    // Totals are re-summed from the lines rather than trusted from the stored strings.
    val v = voucher.value.withTotals()
    // Lines with no subject and no amount are dropped, even if they have a summary.
    val jours = v.jours.filter { it.code.isNotEmpty() || it.jie.isNotEmpty() || it.dai.isNotEmpty() }
    when {
        jours.isEmpty() -> return Uni.showToast("请填写凭证内容")
        jours.any { it.code.isEmpty() } -> return Uni.showToast("请选择科目")
        v.jie.toAmount().compareTo(BigDecimal.ZERO) == 0 -> return Uni.showToast("请输入金额")
        // compareTo ignores scale, so "100.0" against "100" balances, while debit 100 against
        // credit 80 is rejected.
        v.jie.toAmount().compareTo(v.dai.toAmount()) != 0 -> return Uni.showToast("借贷不平衡")
    }
    val body = mapOf(
        "uid" to getUserService().getRuntimeUserId(), "bsId" to bsId.value, "id" to v.id, "type" to v.type, "num" to v.num,
        "date" to v.date, "summary" to (v.summary.ifEmpty { jours.first().summary }), "jours" to jours.map { it.toMap() },
        "files" to v.files.map { mapOf("id" to it.id, "name" to it.name, "url" to it.url, "size" to it.size) },
        "total" to v.total, "jie" to v.jie, "dai" to v.dai, "tmpId" to tmpId.value, "combines" to combines.value,
        "bills" to bills.value.map { mapOf("btype" to it.btype, "bookId" to it.bookId, "billId" to it.billId, "money" to it.money) },
    )
    try {
        // showLoading is inside the try, so the finally block hides it even on the early return
        // for a failed code.
        Uni.showLoading()
        val res: Map<String, Any?> = httpManager.post(if (v.id > 0L) "finance/voucher/upt" else "finance/voucher/add", body)
        if (res.code() != 200) return Uni.showToast(res["msg"].asString("保存失败"))
        // Falls back to the voucher's own id when the response has none, as on an update.
        val id = res["data"].asMap()?.get("id").asLong(v.id)
        EventUtil.fire("vouchers.upt", mapOf("type" to 0, "id" to id))
        EventUtil.fire("voucher.upt", mapOf("id" to id))
        // Book lists are reloaded only when the voucher was linked to bills or combines.
        if (combines.value.isNotEmpty() || bills.value.isNotEmpty()) EventUtil.fire("vouchers-book.reload", null)
        Uni.showToast("保存成功")
        if (back) return onBack()
        // num+1 is only a placeholder; addPageContentGetNum below replaces it with the number the
        // server returns.
        voucher.value = VoucherData(date = v.date, type = v.type, num = v.num + 1)
        tmpId.value = 0L
        combines.value = ""
        bills.value = emptyList()
        title.value = "新增凭证"
        pickerType.value = null
        amountKeyboardIndex.intValue = -1
        amountKeyboardValue.value = ""
        amountKeyboardIsJie.value = true
        amountKeyboardVisible.value = false
        pendingDelete.value = null
        // Bumping the token lets anything keyed on it start over for the new voucher.
        formResetToken.intValue += 1
        addPageContentGetNum(voucher, bsId, amountKeyboardIndex, amountKeyboardIsJie, amountKeyboardValue)
    } catch (e: Exception) {
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

/** Keeps the voucher's lines as a template (finance/voucher/template/add, beside finance/voucher/template/list). */
internal suspend fun addPageContentSaveTemplate(voucher: MutableState<VoucherData>, bsId: MutableState<Long>, name: String?) {
    // A null or blank name stops the save with a toast.
    if (name.isNullOrBlank()) return Uni.showToast("请输入模板名称")
    try {
        val v = voucher.value
        val res: Map<String, Any?> = httpManager.post("finance/voucher/template/add", mapOf(
            "uid" to getUserService().getRuntimeUserId(), "bsId" to bsId.value, "name" to name,
            "template" to JSONObject(mapOf("type" to v.type, "summary" to v.summary, "jours" to v.jours.map { it.toMap() },
                "total" to v.total, "jie" to v.jie, "dai" to v.dai)).toString(),
        ))
        Uni.showToast(if (res.code() == 200) "保存成功" else res["msg"].asString("保存失败"))
    } catch (e: Exception) {
        Uni.showToast("网络异常，请稍后再试")
    }
}
