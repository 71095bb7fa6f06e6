/*
 * Creates or modifies one account of a book, then sends the server's reply back under
 * params.event. A launched effect fills the form from params and decides through
 * bookManagerService whether the balance row is shown. It also stores a snapshot that back
 * compares against before it leaves. onSaveClick checks the name, builds the add or modify
 * request, posts it, and on code 200 fires the reply and goes back. When upt is true, the text
 * rows are read-only and tapping one shows a toast, while the balance stays editable through the
 * custom keyboard.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.asLong
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 新增/修改账户：名称、银行、卡号、备注，可看账本详情时还有余额（自定义键盘）。
 * 保存后把接口的应答经 params.event 发回（账户编辑页 update-item、投资详情的账户事件）并返回。
 * params：item（修改时）、book {bookId}、event、type（默认 payType）、upt（投资账户：只改余额，其余只读）。
 */
@Composable
fun BookCommonPaytypeSelectorAddAddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("PaytypeAdd") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val latestOnBack = rememberUpdatedState(onBack)
    // A single controller is shared by the balance row that opens the keyboard and the
    // KeyboardCustom drawn at the bottom of the Box.
    val balanceKeyboardController = remember { KeyboardCustomController() }
    val item = remember { mutableStateOf(PayTypeFormItem()) }
    val book = remember { mutableStateOf(PayTypeBookData()) }
    val balance = remember { mutableStateOf("") }
    // The balance as loaded; onSaveClick compares against it to decide whether a balance is sent
    // at all.
    val oldBalance = remember { mutableStateOf(0.0) }
    val type = remember { mutableStateOf("payType") }
    val event = remember { mutableStateOf("") }
    val overviewAuth = remember { mutableStateOf(false) }
    // Keyed on params so that a new map recomputes it; only an exact true makes the form
    // read-only.
    val readonly = remember(params) { params["upt"] == true }
    // The form and balance text as last loaded, compared by data-class equality when going back.
    val saved = remember { mutableStateOf(PayTypeUnsavedSnapshot(PayTypeFormItem(), "")) }

    LaunchedEffect(params) {
        // A missing or non-map item gives an empty map, so the text fields start empty and the
        // balance starts at 0.0.
        val routeItem = params["item"] as? Map<*, *> ?: emptyMap<String, Any?>()
        item.value = PayTypeFormItem(
            id = routeItem["id"].asLong(),
            itemName = routeItem["itemName"]?.toString().orEmpty(),
            balance = routeItem["balance"]?.toString()?.toDoubleOrNull() ?: 0.0,
            bank = routeItem["bank"]?.toString().orEmpty(),
            cardNum = routeItem["cardNum"]?.toString().orEmpty(),
            remarks = routeItem["remarks"]?.toString().orEmpty(),
        )
        // The nested book's bookId wins, and the flat bookId is used only when the nested one is
        // absent.
        book.value = PayTypeBookData(((params["book"] as? Map<*, *>)?.get("bookId") ?: params["bookId"]).asLong())
        type.value = params["type"]?.toString()?.ifBlank { null } ?: "payType"
        event.value = params["event"]?.toString().orEmpty()
        // Looks the book up by id in the manager's list, falling back to getBook() when no entry
        // matches. Its bookDetails decides whether the balance row is shown and saved.
        overviewAuth.value = (bookManagerService.books.firstOrNull { it.bookId == book.value.bookId }
            ?: bookManagerService.getBook()).bookDetails
        oldBalance.value = item.value.balance
        // An existing account shows 100.0 as "100" and 12.5 as "12.5". A new one starts blank,
        // which the row shows as "0".
        balance.value = if (item.value.id > 0L) item.value.balance.toString().removeSuffix(".0") else ""
        // Taken after the balance text is set, so an untouched page compares equal and back leaves
        // without asking.
        saved.value = PayTypeUnsavedSnapshot(item.value, balance.value)
    }
    // Leaving with changes asks first.
    val back = {
        if (PayTypeUnsavedSnapshot(item.value, balance.value) == saved.value) latestOnBack.value()
        else Uni.showModal(content = "修改尚未保存，确定离开吗？") { if (it.confirm) latestOnBack.value() }
    }

    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(title = if (item.value.id > 0L) "修改账户" else "新增账户", onBackClick = back)
            Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
                FormRow("账户名称", item.value.itemName, readonly, ItemNameReadonlyTipAction) {
                    item.value = item.value.copy(itemName = it)
                }
                // The balance row exists only with detail access; openBalanceKeyboard repeats the
                // same check.
                if (overviewAuth.value) {
                    Row(
                        modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 15.dp)
                            .clickable(onClick = OpenBalanceKeyboardAction(focusManager, balanceKeyboardController,
                                overviewAuth, balance)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FormLabel("余额")
                        Text(
                            text = balance.value.ifBlank { "0" },
                            modifier = Modifier.weight(1f),
                            color = colorResource(R.color.color_000000),
                            fontSize = displayService.getFontSize(15f).sp,
                            textAlign = TextAlign.End,
                        )
                    }
                }
                FormRow("银行", item.value.bank, readonly, BankReadonlyTipAction) { item.value = item.value.copy(bank = it) }
                FormRow("卡号", item.value.cardNum, readonly, CardNumReadonlyTipAction) {
                    item.value = item.value.copy(cardNum = it)
                }
                FormRow("备注", item.value.remarks, readonly, RemarksReadonlyTipAction) {
                    item.value = item.value.copy(remarks = it)
                }
            }
            Text(
                text = "保存",
                modifier = Modifier.padding(15.dp).fillMaxWidth().clip(RoundedCornerShape(6.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable(onClick = SaveClickAction(scope, overviewAuth, item, logger, book, balance, type, event,
                        latestOnBack, oldBalance))
                    .padding(vertical = 12.dp),
                color = colorResource(R.color.color_FFFFFF),
                fontSize = displayService.getFontSize(16f).sp,
                textAlign = TextAlign.Center,
            )
        }
        // Drawn last in the Box, so the keyboard sits above the form.
        KeyboardCustom(balanceKeyboardController)
    }
}

/**
 * A fixed 80dp width lines the values up across all rows.
 */
@Composable
private fun FormLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.width(80.dp),
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(15f).sp,
    )
}

/**
 * One label and value row: editable rows call onChange on every keystroke, and read-only rows show
 * grey text and run onReadonlyClick when tapped.
 */
@Composable
private fun FormRow(label: String, value: String, readonly: Boolean, onReadonlyClick: () -> Unit, onChange: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 15.dp)
            .then(if (readonly) Modifier.clickable(onClick = onReadonlyClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FormLabel(label)
        if (readonly) {
            Text(text = value, modifier = Modifier.weight(1f), fontSize = displayService.getFontSize(15f).sp,
                color = colorResource(R.color.color_8B8B8B), textAlign = TextAlign.End)
        } else {
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(fontSize = displayService.getFontSize(15f).sp, textAlign = TextAlign.End),
            )
        }
    }
}

/**
 * Shared by all four read-only tip objects of this form.
 */
internal fun showReadonlyTip() {
    Uni.showToast("投资账户只可修改余额")
}

/**
 * Does nothing without detail access. Only onConfirm writes the balance, so closing the keyboard
 * any other way keeps the old text.
 */
internal fun openBalanceKeyboard(
    focusManager: FocusManager,
    balanceKeyboardController: KeyboardCustomController,
    overviewAuth: MutableState<Boolean>,
    balance: MutableState<String>,
) {
    if (!overviewAuth.value) return
    // Drops focus from any text field before the custom keyboard opens.
    focusManager.clearFocus()
    balanceKeyboardController.open(KeyboardCustomOptions(
        title = "余额",
        defaultValue = balance.value,
        showSub = true,
        onConfirm = { balance.value = it },
    ))
}

internal fun onSaveClick(
    scope: CoroutineScope,
    overviewAuth: MutableState<Boolean>,
    item: MutableState<PayTypeFormItem>,
    logger: Logger,
    book: MutableState<PayTypeBookData>,
    balance: MutableState<String>,
    type: MutableState<String>,
    event: MutableState<String>,
    latestOnBack: State<() -> Unit>,
    oldBalance: MutableState<Double>,
) {
    val form = item.value
    // Checked before anything is sent; a name of only spaces is rejected, and a valid name is
    // trimmed in the request.
    if (form.itemName.isBlank()) {
        Uni.showToast("请输入账户名称")
        return
    }
    scope.launch {
        // A positive id means modify, and only that case adds id to the body.
        val api = if (form.id > 0L) "customItem/modify/item" else "customItem/add/item"
        val body = mutableMapOf<String, Any?>("userId" to userService.runtimeUserId, "bookId" to book.value.bookId,
            "itemType" to type.value, "itemName" to form.itemName.trim(), "bank" to form.bank, "cardNum" to form.cardNum,
            "remarks" to form.remarks)
        if (form.id > 0L) body["id"] = form.id
        // Only someone who sees the book's amounts sends a balance; an unchanged one is left out.
        val newBalance = balance.value.toDoubleOrNull() ?: 0.0
        // With an old balance of 100.0, typing "100" parses equal and is not sent. A new account
        // always sends one, and a blank or unparsable text becomes 0.0.
        if (overviewAuth.value && (form.id <= 0L || newBalance != oldBalance.value)) body["balance"] = newBalance
        Uni.showLoading()
        // A network exception is logged and turned into null, so hideLoading always runs.
        val result = try {
            httpManager.post<Map<String, Any?>>(api, body)
        } catch (e: Exception) {
            logger.error("[PaytypeAdd] save failed", e.message)
            null
        }
        Uni.hideLoading()
        // The code is compared as text, so both 200 and "200" pass; a null result fails here.
        if (result?.get("code")?.toString() != "200") {
            // Shows the server's msg when it is non-blank, otherwise "保存失败".
            Uni.showFailToast(result?.get("msg")?.toString()?.ifBlank { null } ?: "保存失败")
            return@launch
        }
        Uni.showSuccessToast("保存成功")
        // Fires the whole reply map, then leaves through the latest back callback.
        EventUtil.fire(event.value, result)
        latestOnBack.value()
    }
}
