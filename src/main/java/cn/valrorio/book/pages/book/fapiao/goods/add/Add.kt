/*
 * Implements a Compose screen for adding or editing one invoice goods record. Navigation params
 * are parsed by toGoodsAddInitialState into a book id and a GoodsAddInfo. The page keeps goods,
 * picker, submitting and showMore in Compose state and passes those holders to top-level handlers,
 * which write back a whole new GoodsAddInfo each time. Pickers, toggles and goods-code events run
 * that value through applyFreeType so the tax rate and free type stay consistent. Save and delete
 * first check ids, then call the server on Dispatchers.IO, show a toast and call onBack. The
 * helpers at the end coerce maps, JSON objects and loose values into typed fields.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.rememberHasUnsavedChanges
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import cn.valrorio.common.services.getUserService
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.fillMaxHeight
import org.json.JSONArray
import org.json.JSONObject

// API and route constants, the logger, and the tax rate and discount type picker items
// for the fapiao goods add page.
private const val ADD_GOODS_API = "book/fapiao/addGoods"
private const val DELETE_GOODS_API = "book/fapiao/delGoods"
private const val GOODS_CODE_ROUTE = "pages/book/fapiao/goods/codes/codes"
private val GOODS_ADD_LOGGER = Logger("FapiaoGoodsAdd")

/**
 * Tax rate choices. Picking one copies its label into taxRate, and when no discount is in use
 * applyFreeType then sets freeType 3 for the "0%" label and 0 for every other label.
 */
private val TAX_RATE_ITEMS = listOf(
    GoodsPickerItem("0%", "0", 3, "0%"),
    GoodsPickerItem("0.5%", "0.005", 0, "0.5%"),
    GoodsPickerItem("1%", "0.01", 0, "1%"),
    GoodsPickerItem("1.5%", "0.015", 0, "1.5%"),
    GoodsPickerItem("3%", "0.03", 0, "3%"),
    GoodsPickerItem("4%", "0.04", 0, "4%"),
    GoodsPickerItem("5%", "0.05", 0, "5%"),
    GoodsPickerItem("6%", "0.06", 0, "6%"),
    GoodsPickerItem("9%", "0.09", 0, "9%"),
    GoodsPickerItem("10%", "0.1", 0, "10%"),
    GoodsPickerItem("11%", "0.11", 0, "11%"),
    GoodsPickerItem("13%", "0.13", 0, "13%"),
    GoodsPickerItem("16%", "0.16", 0, "16%"),
    GoodsPickerItem("17%", "0.17", 0, "17%"),
)

/**
 * Discount policy choices, shown only while useDiscount is on. applyFreeType matches discountType
 * against these labels with firstOrNull and copies the matching item's tax rate and free type, so
 * a duplicated label would only ever resolve to its first entry.
 */
private val DISCOUNT_TYPE_ITEMS = listOf(
    GoodsPickerItem("不征税", "不征税", 2, "0%"),
    GoodsPickerItem("免税", "免税", 1, "0%"),
    GoodsPickerItem("按5%简易征收减按1.5%计征", "按5%简易征收减按1.5%计征", 0, "1.5%"),
    GoodsPickerItem("按3%简易征收", "按3%简易征收", 0, "3%"),
    GoodsPickerItem("按5%简易征收", "按5%简易征收", 0, "5%"),
    GoodsPickerItem("简易征收", "简易征收", 3, "0%"),
    GoodsPickerItem("100%先征后退", "100%先征后退", 3, "0%"),
    GoodsPickerItem("50%先征后退", "50%先征后退", 3, "0%"),
    GoodsPickerItem("先征后退", "先征后退", 3, "0%"),
    GoodsPickerItem("即征即退30%", "即征即退30%", 3, "0%"),
    GoodsPickerItem("即征即退50%", "即征即退50%", 3, "0%"),
    GoodsPickerItem("即征即退70%", "即征即退70%", 3, "0%"),
    GoodsPickerItem("即征即退100%", "即征即退100%", 3, "0%"),
    GoodsPickerItem("稀土产品", "稀土产品", 3, "0%"),
    GoodsPickerItem("超税负3%即征即退", "超税负3%即征即退", 3, "0%"),
    GoodsPickerItem("超税负6%即征即退", "超税负6%即征即退", 3, "0%"),
    GoodsPickerItem("超税负8%即征即退", "超税负8%即征即退", 3, "0%"),
    GoodsPickerItem("超税负12%即征即退", "超税负12%即征即退", 3, "0%"),
)

/**
 * Entry composable. It owns all mutable page state and hands the state holders to top-level
 * handlers, so GoodsAddContent only renders values and reports actions.
 */
@Composable
fun BookFapiaoGoodsAddAddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so a new params map recomputes the initial state. That restarts the
    // LaunchedEffect below and resets the unsaved-changes baseline.
    val initialState = remember(params) { params.toGoodsAddInitialState() }
    val scope = rememberCoroutineScope()
    // These remember blocks have no key and keep their values across recompositions. The
    // LaunchedEffect is what reseeds them when initialState changes.
    val bookId = remember { mutableLongStateOf(initialState.bookId) }
    val goods = remember { mutableStateOf(initialState.goods) }
    // A busy flag shared by save and delete, so a tap on either is ignored while a request from
    // the other is still running.
    val submitting = remember { mutableStateOf(false) }
    val picker = remember { mutableStateOf(GoodsPickerState()) }
    val showMore = remember { mutableStateOf(false) }

    // Runs once for each initialState. It copies the passed values in before any lookup, so a
    // positive bookId from params is used as it is.
    LaunchedEffect(initialState) {
        bookId.longValue = initialState.bookId
        goods.value = initialState.goods
        // No usable book id was passed in, so the current book's id is used.
        if (bookId.longValue <= 0L) {
            bookId.longValue = withContext(Dispatchers.IO) { currentBookId() }
        }
    }

    // A goods code picked on the codes page comes back through the "goods-code" event.
    DisposableEffect(Unit) { goodsCodeEffect(goods) }

    // The goods value is compared against the state at the last reset, with initialState as the
    // reset key. The result is handed to NavBar as confirmUnsavedChanges, with onSave as its save
    // action.
    val hasUnsavedChanges = rememberHasUnsavedChanges(goods.value, resetKey = initialState)

    // Each callback forwards to a top-level function that receives the state holders rather than
    // their current values, so every handler reads the latest state at the moment it runs.
    GoodsAddContent(
        info = goods.value,
        hasUnsavedChanges = hasUnsavedChanges,
        showMore = showMore.value,
        picker = picker.value,
        onBack = onBack,
        onDelete = { onDelete(goods, scope, submitting, bookId, onBack) },
        onSave = { onSave(scope, submitting, goods, bookId, onBack) },
        onChange = { key, value -> onFieldChange(goods, key, value) },
        onGoodsCode = { onOpenCodes(onNavigate, bookId) },
        onToggleDiscount = { onToggleDiscount(goods) },
        onToggleTaxMark = { onToggleTaxMark(goods) },
        onOpenTaxRate = { onOpenTaxRatePicker(picker) },
        onOpenDiscountType = { onOpenDiscountTypePicker(picker) },
        onToggleMore = { onToggleFlag(showMore) },
        onDismissPicker = { onClosePicker(picker) },
        onPickerSelect = { item -> onPickerSelect(picker, goods, item) },
    )
}

private val goodsAddLogger = Logger("FapiaoGoodsAdd")

/**
 * Thin accessors over the state holders. Because they read at call time, code inside the save and
 * delete coroutines sees values that changed after the coroutine started.
 */
private fun bookIdValue(state: MutableLongState): Long = state.longValue

private fun goodsValue(state: MutableState<GoodsAddInfo>): GoodsAddInfo = state.value

private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pickerStateValue(state: MutableState<GoodsPickerState>): GoodsPickerState = state.value

private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun writeSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setGoodsState(state: MutableState<GoodsAddInfo>, info: GoodsAddInfo) {
    state.value = info
}

private fun setPickerState(state: MutableState<GoodsPickerState>, picker: GoodsPickerState) {
    state.value = picker
}

// With a discount the tax rate and free type come from the matching discount type item;
// otherwise a 0% tax rate marks the goods with free type 3.
private fun applyFreeType(info: GoodsAddInfo): GoodsAddInfo {
    // Discount branch. If no item label equals discountType, for example a blank or unknown value
    // from the server, the goods are returned unchanged with the tax rate and free type they
    // already had.
    if (info.useDiscount) {
        val item = DISCOUNT_TYPE_ITEMS.firstOrNull { it.label == info.discountType } ?: return info
        return info.copy(taxRate = item.taxRate, freeType = item.freeType)
    }
    // Example: taxRate "0%" gives freeType 3, shown by freeTypeText as its last text, and "3%"
    // gives 0. The comparison is on the exact string, so a value such as "0" or "0.00%" counts as
    // non-zero.
    return info.copy(freeType = if (info.taxRate == "0%") 3 else 0)
}

private fun updateGoods(state: MutableState<GoodsAddInfo>, info: GoodsAddInfo) {
    setGoodsState(state, info)
}

/**
 * Handles one goods-code event. It reads code, simName and taxRate from the payload and rewrites
 * the goods through applyFreeType, so the free type follows the new rate.
 */
private fun handleGoodsCodePayload(state: MutableState<GoodsAddInfo>, payload: Any?) {
    Uni.hideKeyboard()
    // A payload that is not a map, a JSONObject or a JSON object string becomes an empty map. In
    // that case code and simName are cleared to empty strings and the current tax rate is kept.
    val extra = payload.asRecord() ?: emptyMap()
    // taxRate may list several rates separated by "、" and only the first is used, so "13%、9%"
    // gives "13%". A missing value becomes "" here, which keeps the old rate below.
    val firstRate = extra["taxRate"].asText().split("、").firstOrNull().orEmpty()
    val oldGoods = goodsValue(state)
    setGoodsState(
        state, applyFreeType(
            oldGoods.copy(
                goodsCode = extra["code"].asText(),
                taxRate = firstRate.ifBlank { goodsValue(state).taxRate },
                goodsSimName = extra["simName"].asText()
            )
        )
    )
}

/**
 * Subscribes while the page is in composition and removes the listener on dispose, so events that
 * arrive after the page leaves do not write into its state.
 */
private fun DisposableEffectScope.goodsCodeEffect(state: MutableState<GoodsAddInfo>): DisposableEffectResult {
    // The value returned by EventUtil.on is kept so that EventUtil.off can remove exactly this
    // listener.
    val unsubscribe = EventUtil.on("goods-code") {
        handleGoodsCodePayload(state, it)
    }
    return onDispose { EventUtil.off(unsubscribe) }
}

/**
 * Replaces the whole picker state, so opening one picker drops the previous picker's type, title
 * and items.
 */
private fun openPicker(
    state: MutableState<GoodsPickerState>,
    type: String,
    title: String,
    items: List<GoodsPickerItem>
) {
    setPickerState(state, GoodsPickerState(true, type, title, items))
}

/**
 * The picker's type decides which field receives the chosen label. An unknown type leaves the
 * goods as they are but still closes the picker.
 */
private fun onPickerSelect(
    picker: MutableState<GoodsPickerState>,
    goods: MutableState<GoodsAddInfo>,
    item: GoodsPickerItem
) {
    Uni.hideKeyboard()
    val current = pickerStateValue(picker)
    val updated = when (current.type) {
        "taxRate" -> goodsValue(goods).copy(taxRate = item.label)
        "discountType" -> goodsValue(goods).copy(discountType = item.label)
        else -> goodsValue(goods)
    }
    // applyFreeType runs after either field changes. While a discount is in use and discountType
    // matches an item, that item's tax rate replaces the rate just picked from the tax rate list.
    setGoodsState(goods, applyFreeType(updated))
    // Reads the picker state again and hides it, keeping its type, title and items.
    setPickerState(picker, pickerStateValue(picker).copy(visible = false))
}

/**
 * Save flow: skip if busy, validate, require positive user and book ids, then post on IO and
 * return to the caller after a success toast.
 */
private fun onSave(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    goods: MutableState<GoodsAddInfo>,
    bookId: MutableLongState,
    onBack: () -> Unit
) {
    // Returns at once while a save or a delete holds the submitting flag.
    if (readSubmitting(submitting)) return
    Uni.hideKeyboard()
    // A blank message means the goods pass. Any non-blank text is shown as a toast and stops the
    // save before any id check.
    val validation = goodsValue(goods).validationMessage()
    if (validation.isNotBlank()) {
        Uni.showToast(validation)
        return
    }

    // Both ids must be positive. bookId is 0 when params carry none and the current-book lookup
    // has not finished yet, so saving in that window shows the parameter-error toast.
    val userId = userService.user.userId
    val bid = bookIdValue(bookId)
    if (userId <= 0 || bid <= 0) {
        Uni.showFailToast("参数异常，请稍后再试")
        return
    }

    scope.launch {
        // Set inside the coroutine, so the flag stays true from the start of the request until the
        // finally block, including the one-second delay after success.
        writeSubmitting(submitting, true)
        Uni.showLoading("请稍后...")
        try {
            // The request runs on Dispatchers.IO. The response is a map that responseCode and
            // responseMessage read below.
            val response = withContext(Dispatchers.IO) {
                addGoods(userId, goods, bookId)
            }

            Uni.hideLoading()
            // Any code other than 200 is a failure. The server's msg is shown, or "操作失败" when msg
            // is blank or absent, and the finally block still clears submitting after this early
            // return.
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("操作失败"))
                return@launch
            }

            // isEditing is read after the request returns, so the toast text follows the goods
            // state at that moment.
            Uni.showSuccessToast(if (goodsValue(goods).isEditing) "修改成功" else "新增成功")
            // The toast stays visible for one second before onBack leaves the page. submitting
            // stays true meanwhile, which blocks further taps.
            delay(1000)
            onBack()
        } catch (e: Exception) {
            Uni.hideLoading()
            goodsAddLogger.error("[FapiaoGoodsAdd] save error", e.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            writeSubmitting(submitting, false)
        }
    }
}

/**
 * Sends a delete that has already been confirmed. Unlike saving, it also requires a positive goods
 * id, and it reads the state holders directly.
 */
private fun doDelete(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    bookIdState: MutableLongState,
    goodsState: MutableState<GoodsAddInfo>,
    onBack: () -> Unit
) {
    // Ignore repeated taps while a delete is already running
    if (submittingState.value) {
        return
    }
    val userId = getUserService().getUser().userId
    // All three ids must be positive. If any is 0 or less, nothing is sent and the parameter-error
    // toast at the end is shown instead.
    if (userId > 0L && bookIdState.longValue > 0L && goodsState.value.id > 0L) {
        scope.launch {
            submittingState.value = true
            Uni.showLoading("请稍后...")
            try {
                val response = withContext(Dispatchers.IO) {
                    deleteGoods(userId, goodsState, bookIdState)
                }
                Uni.hideLoading()
                // Same 200 check as saving, with "删除失败" as the fallback message.
                if (response.responseCode() != 200) {
                    Uni.showFailToast(response.responseMessage("删除失败"))
                    return@launch
                }
                Uni.showSuccessToast("删除成功")
                // Let the success toast show before leaving the page
                delay(1000L)
                onBack()
            } catch (e: Exception) {
                Uni.hideLoading()
                goodsAddLogger.error("[FapiaoGoodsAdd] delete error", e.message ?: "unknown")
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                submittingState.value = false
            }
        }
        // Returning here means the parameter-error toast below is reached only when an id check
        // fails.
        return
    }
    Uni.showFailToast("参数异常，请稍后再试")
}

/**
 * Tap handler for the NavBar's right action, whose text is shown only when editing. It asks for
 * confirmation, and only a confirmed result reaches doDelete.
 */
private fun onDelete(
    goodsState: MutableState<GoodsAddInfo>,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    bookIdState: MutableLongState,
    onBack: () -> Unit
) {
    Uni.hideKeyboard()
    // Only saved goods (with an id) can be deleted
    if (goodsState.value.id <= 0L) {
        return
    }
    // The modal callback runs later, so doDelete reads the ids and the busy flag at confirmation
    // time, not at the tap.
    Uni.showModal(
        content = "确定删除此商品吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            doDelete(scope, submittingState, bookIdState, goodsState, onBack)
        }
    }
}

/**
 * The key names the field, as passed by GoodsInputRow and GoodsCommentRow (for example "goodsName"
 * or "comment"), and the result of withField replaces the whole goods value. Typing does not run
 * applyFreeType, so freeType changes only through pickers, toggles and goods-code events.
 */
private fun onFieldChange(goodsState: MutableState<GoodsAddInfo>, key: String, value: String) {
    updateGoods(goodsState, goodsState.value.withField(key, value))
}

/**
 * Opens the codes page with the current book id. The page listens for the chosen code through the
 * goods-code event rather than receiving a return value.
 */
private fun onOpenCodes(onNavigate: (String, Map<String, Any?>) -> Unit, bookIdState: MutableLongState) {
    Uni.hideKeyboard()
    onNavigate("pages/book/fapiao/goods/codes/codes", mapOf("bookId" to bookIdState.longValue))
}

/**
 * Toggling runs applyFreeType. Turning the discount on with the default "免税" takes that item's tax
 * rate and free type. Turning it off recomputes freeType from the current taxRate, which still
 * holds the rate the discount item set.
 */
private fun onToggleDiscount(goodsState: MutableState<GoodsAddInfo>) {
    goodsState.value = applyFreeType(goodsState.value.copy(useDiscount = !goodsState.value.useDiscount))
}

/**
 * Flips only the tax-included flag. Nothing else on this page derives from it.
 */
private fun onToggleTaxMark(goodsState: MutableState<GoodsAddInfo>) {
    goodsState.value = goodsState.value.copy(taxMark = !goodsState.value.taxMark)
}

/**
 * The type strings passed here must match the when branches in onPickerSelect, or a selection
 * would close the picker without updating the goods.
 */
private fun onOpenTaxRatePicker(pickerState: MutableState<GoodsPickerState>) {
    openPicker(pickerState, "taxRate", "税率", TAX_RATE_ITEMS)
}

private fun onOpenDiscountTypePicker(pickerState: MutableState<GoodsPickerState>) {
    openPicker(pickerState, "discountType", "优惠政策类型", DISCOUNT_TYPE_ITEMS)
}

private fun onToggleFlag(flagState: MutableState<Boolean>) {
    flagState.value = !flagState.value
}

/**
 * Keeps type, title and items, so only visibility changes.
 */
private fun onClosePicker(pickerState: MutableState<GoodsPickerState>) {
    pickerState.value = pickerState.value.copy(visible = false)
}

/**
 * Wrapper for callers that use non-null Any maps. It forwards to BookFapiaoGoodsAddAddPage and
 * casts the navigation arguments back for onNavigate.
 */
@Composable
fun CashbookFapiaoGoodsAddAddPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookFapiaoGoodsAddAddPage(params, onBack, { route, args -> onNavigate(route, args as Map<String, Any>) })
}

/**
 * Stateless layout: it renders info and reports every user action through a callback. A null
 * picker falls back to GoodsPickerState().
 */
@Composable
// 关键结构：外层统一键盘避让，保存按钮在内容底部，选择器盖在页面之上。
private fun GoodsAddContent(
    info: GoodsAddInfo,
    hasUnsavedChanges: Boolean,
    showMore: Boolean,
    picker: GoodsPickerState?,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onChange: (key: String, value: String) -> Unit,
    onGoodsCode: () -> Unit,
    onToggleDiscount: () -> Unit,
    onToggleTaxMark: () -> Unit,
    onOpenTaxRate: () -> Unit,
    onOpenDiscountType: () -> Unit,
    onToggleMore: () -> Unit,
    onDismissPicker: () -> Unit,
    onPickerSelect: (GoodsPickerItem) -> Unit
) {
    val background = colorResource(R.color.color_F0F0F0)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(background),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The right text is blank for new goods but onRightClick stays wired. onDelete itself
            // returns early when the goods have no id.
            NavBar(
                title = "新增商品",
                rightText = if (info.isEditing) "删除" else "",
                onBackClick = onBack,
                onRightClick = onDelete,
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = onSave
            )
            // weight(1f) gives the scrolling form all the height left after the NavBar and the
            // save bar, so the save bar stays pinned below the form.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(background)
                    .verticalScroll(rememberScrollState())
            ) {
                // The boolean after the placeholder only draws the red asterisk. Required fields
                // are enforced by validationMessage at save time.
                GoodsInputRow("商品名称", "goodsName", "请输入", true, info, onChange)
                GoodsCodeRow(info, onGoodsCode)
                // The tax classification short name appears only after a goods code is set, and
                // its empty click handler makes it read-only.
                if (info.goodsCode.isNotBlank()) {
                    GoodsSelectRow("税收分类简称", info.goodsSimName, "请选择", true, {})
                }
                GoodsSelectRow("是否使用优惠政策", if (info.useDiscount) "使用" else "不使用", "请选择", true, onToggleDiscount)
                if (info.useDiscount) {
                    GoodsSelectRow("优惠政策类型", info.discountType, "请选择", true, onOpenDiscountType)
                }
                GoodsSelectRow("税率", info.taxRate, "请选择", true, onOpenTaxRate)
                // Free type is display-only. applyFreeType sets it and freeTypeText turns it into
                // text.
                GoodsSelectRow("免税类型", info.freeTypeText(), "", true, {})
                GoodsSelectRow("含税标志", if (info.taxMark) "含税" else "不含税", "请选择", true, onToggleTaxMark)

                // Optional fields are composed only while showMore is on. Their values stay in
                // goods while the section is collapsed and are still sent on save.
                if (showMore) {
                    GoodsInputRow("自定义商品编码", "customCode", "请输入", false, info, onChange)
                    GoodsInputRow("商品简码", "simCode", "请输入", false, info, onChange)
                    GoodsInputRow("规格型号", "goodsType", "请输入", false, info, onChange)
                    GoodsInputRow("计量单位", "goodsUnit", "请输入", false, info, onChange)
                    GoodsInputRow("单价", "goodsPrice", "请输入", false, info, onChange, KeyboardType.Decimal)
                    // Vehicle fields appear only when the goods short name is exactly "机动车".
                    if (info.goodsSimName == "机动车") {
                        GoodsInputRow("产地", "originPlace", "请输入", false, info, onChange)
                        GoodsInputRow("厂牌型号", "brandModel", "请输入", false, info, onChange)
                        GoodsInputRow("生产企业名称", "manuEnterprise", "请输入", false, info, onChange)
                    }
                    GoodsCommentRow(info.comment) { onChange("comment", it) }
                }
                MoreRow(showMore, onToggleMore)
                Spacer(Modifier.height(300.dp))
            }
            BottomSaveAction(if (info.isEditing) "确定保存" else "确定新增", onSave)
        }
        // Drawn after the Column inside the same Box, so when visible it sits on top of the whole
        // page, NavBar included.
        GoodsPickerPanel(
            state = picker ?: GoodsPickerState(),
            onDismiss = onDismissPicker,
            onSelect = onPickerSelect
        )
    }
}

/**
 * Single-line input bound to one GoodsAddInfo field by key. The text shown comes from
 * fieldText(key), and every edit is sent back as onChange(key, text).
 */
@Composable
private fun GoodsInputRow(
    label: String,
    key: String,
    placeholder: String,
    required: Boolean,
    goods: GoodsAddInfo,
    onChange: (key: String, value: String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RequiredTitle(label = label, required = required)

        BasicTextField(
            value = goods.fieldText(key),
            onValueChange = { onChange(key, it) },
            modifier = Modifier
                .weight(weight = 1f)
                .padding(start = 15.dp, end = 15.dp),
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End,
                lineHeight = displayService.getFontSize(17f).sp,
            ),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done,
                keyboardType = keyboardType,
            ),
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
            decorationBox = {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder is shown while the value is empty; the inner text field is
                    // always composed so the cursor and layout stay in place.
                    if (goods.fieldText(key).isEmpty()) {
                        Text(
                            text = placeholder,
                            fontSize = displayService.getFontSize(15f).sp,
                            color = colorResource(id = R.color.color_999999)
                        )
                    }
                    it()
                }
            }
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC),
    )
}

/**
 * Label with an optional red asterisk. The height defaults to 50 dp to match input rows, and
 * select rows pass 40 dp.
 */
@Composable
private fun RequiredTitle(
    label: String,
    required: Boolean,
    height: Dp = 50.dp,
) {
    Row(
        modifier = Modifier.height(height = height),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            modifier = Modifier.padding(start = 15.dp),
            text = label,
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(16f).sp,
            color = colorResource(id = R.color.color_000000),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (required) {
            Text(
                modifier = Modifier
                    .padding(start = 7.5.dp)
                    .offset(y = (-2).dp),
                text = "*",
                fontSize = displayService.getFontSize(20f).sp,
                lineHeight = displayService.getFontSize(22f).sp,
                color = colorResource(id = R.color.color_C40000),
            )
        }
    }
}

@Composable
private fun goodsInputRowInnerTextField(
    info: GoodsAddInfo,
    key: String,
    placeholder: String,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd
    ) {
        // placeholder：未输入时显示，靠右
        if (info.fieldText(key).isEmpty()) {
            Text(
                text = placeholder,
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.End,
                lineHeight = getDisplayService().getFontSize(17f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // 真正可编辑的文字
        innerTextField()
    }
}

/**
 * A select row whose blank value shows "商品赋码" as its placeholder. Tapping it leads to the codes
 * page through onGoodsCode.
 */
@Composable
private fun GoodsCodeRow(info: GoodsAddInfo, onClick: () -> Unit) {
    GoodsSelectRow("税收商品编码", info.goodsCode, "商品赋码", true, onClick)
}

/**
 * Tappable display row: the whole 40 dp row is clickable, and the value is shown right-aligned, or
 * the placeholder in grey when the value is blank.
 */
@Composable
private fun GoodsSelectRow(label: String, value: String, placeholder: String, required: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RequiredTitle(label, required, 40.dp)

        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value.ifBlank { placeholder },
                modifier = Modifier.weight(1f),
                color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.End,
                lineHeight = getDisplayService().getFontSize(17f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The shared arrow drawable is always rotated 180 degrees here, while MoreRow rotates
            // it according to showMore.
            Image(
                painter = painterResource(R.drawable.arrow),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .width(11.dp)
                    .height(8.dp)
                    .rotate(180f),
                colorFilter = ColorFilter.tint(colorResource(R.color.color_000000))
            )
        }
    }

    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * Multi-line comment field. Unlike GoodsInputRow it takes a value and a one-argument callback, and
 * the caller adds the "comment" key.
 */
@Composable
private fun GoodsCommentRow(value: String, onChange: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        Text(
            text = "说明",
            modifier = Modifier.padding(start = 15.dp, top = 12.dp),
            color = colorResource(id = R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(16f).sp
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp)
        ) {
            // singleLine is left at its default, so the text wraps inside the fixed 60 dp box.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(
                        colorResource(id = R.color.color_F0F0F0),
                        RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                textStyle = TextStyle(
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    lineHeight = displayService.getFontSize(17f).sp
                ),
                cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxSize()) {
                        // Placeholder shown only while the field is empty
                        if (value.isEmpty()) {
                            Text(
                                text = "请输入",
                                color = colorResource(id = R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(15f).sp,
                                lineHeight = displayService.getFontSize(17f).sp
                            )
                        }
                        inner()
                    }
                }
            )
        }
    }
}

// Two private composables of the add page: a centred expand/collapse row and a
// bottom save bar with a divider and a full-width button.
@Composable
private fun MoreRow(showMore: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (showMore) "收起" else "显示更多",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            lineHeight = getDisplayService().getFontSize(16f).sp
        )
        Image(
            painter = painterResource(R.drawable.arrow),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 7.5.dp)
                .width(11.dp)
                .height(7.dp)
                .rotate(if (showMore) 0F else 180F),
            colorFilter = ColorFilter.tint(color = colorResource(R.color.color_000000))
        )
    }
}

@Composable
private fun BottomSaveAction(text: String, onClick: () -> Unit) {
    // imePadding lifts the bar above the soft keyboard, and navigationBarsPadding keeps it above
    // the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .imePadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(
                        color = colorResource(R.color.color_C40000),
                        shape = RoundedCornerShape(42.dp)
                    )
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = text,
                    color = colorResource(R.color.color_save_text),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = getDisplayService().getFontSize(17f).sp
                )
            }
        }
    }
}

// Private bottom-sheet composable: a dimmed overlay that dismisses on tap, a white panel
// with a title row and a scrollable list of selectable items, each followed by a divider.
@Composable
private fun GoodsPickerPanel(
    state: GoodsPickerState,
    onDismiss: () -> Unit,
    onSelect: (GoodsPickerItem) -> Unit
) {
    // Nothing is composed while hidden, so the list's scroll position is not kept between
    // openings.
    if (!state.visible) return
    Box(modifier = Modifier.fillMaxSize()) {
        // Full-screen scrim. Tapping it calls onDismiss, which hides the picker without touching
        // goods.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_59000000))
                .clickable(onClick = onDismiss)
        )
        // The sheet takes 60% of the page height and is aligned to the bottom. Its list gets all
        // the space below the 46 dp title row.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.6f)
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .background(colorResource(R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = state.title,
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // Each row passes its own item to onSelect. onPickerSelect then updates goods and
                // hides the panel.
                state.items.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(colorResource(R.color.color_FFFFFF))
                            .clickable { onSelect(item) },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = item.label,
                            color = colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            lineHeight = getDisplayService().getFontSize(16f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = colorResource(R.color.color_DCDCDC)
                    )
                }
            }
        }
    }
}

/**
 * Maps freeType to its display text. 0, 1 and 2 have their own texts, and every other value,
 * including the 3 that applyFreeType sets for "0%", falls to the last text.
 */
private fun GoodsAddInfo.freeTypeText(): String {
    return when (freeType) {
        0 -> "正常税率"
        1 -> "出口免税或其他免税优惠政策"
        2 -> "不征增值税"
        else -> "普通零税率"
    }
}

/**
 * Params may wrap everything in a "param" record, otherwise the map itself is read. Goods come
 * from "goods", or from "info" when "goods" is absent or not a record, and default to
 * GoodsAddInfo().
 */
private fun Map<String, Any?>.toGoodsAddInitialState(): GoodsAddInitialState {
    val paramRecord = this["param"].asRecord() ?: this
    val info = (paramRecord["goods"].asRecord() ?: paramRecord["info"].asRecord())?.toGoodsAddInfo()
        ?: GoodsAddInfo()
    // A missing or unparseable bookId becomes 0, which makes the page look up the current book.
    return GoodsAddInitialState(
        paramRecord["bookId"].asLong(),
        info,
    )
}

/**
 * GoodsAddInfo is built positionally, so the order here must follow its constructor's parameter
 * order.
 */
private fun Map<String, Any?>.toGoodsAddInfo(): GoodsAddInfo {
    return GoodsAddInfo(
        readField("id").asLong(),
        readField("goodsName").asText(),
        readField("goodsCode").asText(),
        readField("num").asText(),
        readField("taxRate").asText("0%").ifBlank { "0%" },
        readField("simCode").asText(),
        readField("goodsSimName").asText(),
        readField("taxMark").asBoolean(),
        readField("goodsPrice").asText(),
        readField("goodsUnit").asText(),
        readField("goodsType").asText(),
        readField("customCode").asText(),
        readField("useDiscount").asBoolean(),
        readField("discountType").asText("免税").ifBlank { "免税" },
        readField("freeType").asInt(),
        readField("className").asText(),
        readField("originPlace").asText(),
        readField("brandModel").asText(),
        readField("manuEnterprise").asText(),
        readField("comment").asText(),
    )
}

// Falls back to the "__" and "__ob_" prefixed forms of the key.
private fun Map<String, Any?>.readField(name: String): Any? {
    // The plain key wins. The prefixed forms are tried only when the plain key is missing or maps
    // to null.
    return this[name] ?: this["__$name"] ?: this["__ob_$name"]
}

// Accepts a map, a JSONObject or a JSON object string; anything else gives null.
private fun Any?.asRecord(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is Map<*, *> -> entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> toMapValue()
        is String -> {
            val text = trim()
            if (text.isEmpty()) {
                null
            } else {
                // Text that does not parse as a JSON object yields null instead of throwing.
                runCatching { JSONObject(text).toMapValue() }.getOrNull()
            }
        }
        else -> null
    }
}

/**
 * Only strings, numbers and booleans become text, so 12 gives "12" and true gives "true". A nested
 * map or list gives defaultValue.
 */
private fun Any?.asText(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated by toLong, so 3.9 gives 3. Strings are trimmed and parsed as whole
 * numbers: " 42 " gives 42, while "4.2" falls back to defaultValue. Booleans map to 1 or 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Converts through asLong and then toInt, so a value outside Int range wraps instead of clamping.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return asLong(defaultValue.toLong()).toInt()
}

/**
 * A number is true when its Int value is non-zero, so 0.5 counts as false. Strings accept
 * 1/true/yes and 0/false/no in any letter case, and anything else gives defaultValue.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

// "code" wins; "status" is used when "code" is missing or unreadable.
private fun Map<String, Any?>.responseCode(): Int {
    // Examples: {"code": 200} gives 200, {"status": "500"} with no code gives 500, and neither key
    // gives 0, which save and delete treat as failure.
    return this["code"].asLong(this["status"].asLong()).toInt()
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    // A missing, null or blank msg gives defaultValue.
    return this["msg"].asText(defaultValue).ifBlank { defaultValue }
}

/**
 * Converts recursively: nested objects become maps and arrays become lists through toJsonValue, so
 * callers see only Kotlin maps, lists and primitive values.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (key in keys()) {
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    // Each element is read with opt and converted the same way as object values.
    return List(length()) { index -> opt(index).toJsonValue() }
}

private fun Any?.toJsonValue(): Any? {
    // JSONObject.NULL becomes Kotlin null, so the as* helpers treat it as missing.
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is JSONObject -> toMapValue()
        is JSONArray -> toListValue()
        else -> this
    }
}
