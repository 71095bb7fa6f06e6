package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.KeyboardAwareScrollColumn
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.book.R

/**
 * Batch price adjustment page. The form and scroll position are restored from
 * [PageReturnStateStore] when the page is re-entered with the same return key.
 */
@Composable
fun AdjustPriceAdjustPricePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val focusManager = LocalFocusManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val initialState = remember(params) { params.toRouteState() }
    val coroutineScope = rememberCoroutineScope()
    // Holds the latest callback, so long-lived lambdas and effects never call a stale one.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // Remembered without a key, so the value stays fixed while this page instance is composed.
    val pageKey = remember { "adjust_price_${System.currentTimeMillis()}" }
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    val keyboardController = remember { KeyboardCustomController() }
    // Example: book 12, shop mode, store 7 gives "adjust-price|12|false|7". Changing any of the
    // three parts starts a fresh form and drops the restored snapshot.
    val returnKey = remember(initialState) {
        "adjust-price|${getBookService().getBookId()}|${initialState.isBook}|${initialState.storeId}"
    }
    // take() is keyed by returnKey, so a snapshot only comes back for the same book, mode and
    // store. The cast is to a nullable type, so a missing entry gives null, but a stored value of
    // another type throws ClassCastException.
    val restoredSnapshot = remember(returnKey) { PageReturnStateStore.take(returnKey) as AdjustPriceReturnSnapshot? }
    val scrollState = rememberScrollState(initial = restoredSnapshot?.scrollValue ?: 0)
    var stage by remember { mutableStateOf(0) }
    var book by remember { mutableStateOf<Book?>(null) }
    var shop by remember { mutableStateOf<Shop?>(null) }
    // Keyed on returnKey, so a different key discards edits and starts from the restored snapshot
    // or an empty form.
    var formState by remember(returnKey) { mutableStateOf(restoredSnapshot?.form ?: AdjustPriceFormState()) }
    var submitting by remember { mutableStateOf(false) }
    val nameFocusToken = remember(returnKey) { mutableStateOf("") }
    var lastSubmitAt by remember(returnKey) { mutableLongStateOf(0L) }

    // The observer reads formState through its state delegate, so each ON_PAUSE saves the latest
    // form. It is re-registered when the owner or returnKey changes.
    DisposableEffect(lifecycleOwner, returnKey) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                AdjustPriceProgressStore.saveProgress(returnKey, formState)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit, so both listeners are registered once for the page's lifetime. They read
    // state through delegates, so they see current values.
    DisposableEffect(Unit) {
        val returnToNameListener = AdjustPriceReturnEventListener { result ->
            if (result.routeName == AdjustPriceRoute.SELECT_OFFICIAL_NAME) {
                AdjustPriceFieldNavigationGuard.block(
                    durationMs = AdjustPrice.FIELD_NAVIGATION_SETTLE_WINDOW,
                    lastSubmitAt = lastSubmitAt,
                    formState = formState,
                    scope = this
                ) {
                    // A blank requestId falls back to the current time, so each return from the
                    // name page yields a new token value even without an id.
                    nameFocusToken.value = "name-return|${result.requestId.ifBlank { System.currentTimeMillis().toString() }}"
                }
            }
        }
        AdjustPriceReturnEventHub.addListener(returnToNameListener)
        val focusClearListener = AdjustPriceFocusClearEventListener { event ->
            keyboardController.hide()
            // force = true clears focus even if the focused field would otherwise keep it.
            focusManager.clearFocus(force = true)
            if (event.clearFormFocus) {
                // The editor stage is reset only when the event asks for the form focus to be
                // cleared. Otherwise only the keyboard and focus are affected.
                stage = 0
            }
        }
        AdjustPriceFocusClearEventHub.addListener(focusClearListener)
        // The custom keyboard is hidden when the page leaves composition, so it does not stay open
        // over the next page.
        onDispose {
            keyboardController.hide()
            AdjustPriceReturnEventHub.removeListener(returnToNameListener)
            AdjustPriceFocusClearEventHub.removeListener(focusClearListener)
        }
    }

    LaunchedEffect(initialState) {
        book = getBookService().getBook()
        // A specific store is loaded only outside book mode and only for a positive storeId. Zero
        // or negative ids fall back to the current shop.
        shop = if (!initialState.isBook && initialState.storeId > 0L) {
            getShopService().getShopById(initialState.storeId)
        } else {
            getShopService().getShop()
        }
    }

    // The custom keyboard is hidden and the stage reset before focus is cleared, so no field stays
    // in an open editing stage.
    fun hideKeyboardAndClearFocus() {
        keyboardController.hide()
        stage = 0
        focusManager.clearFocus()
    }

    fun openPage(nextPage: String, nextParams: Map<String, Any>) {
        hideKeyboardAndClearFocus()
        currentOnNavigate.value(nextPage, nextParams)
    }

    // Opening is delegated to the guard, which receives the last submit time and the form, so
    // navigation may be delayed or skipped.
    fun openFieldPage(nextPage: String, nextParams: Map<String, Any>) {
        AdjustPriceFieldNavigationGuard.openWhenAllowed(
            lastSubmitAt = lastSubmitAt,
            formState = formState,
            scope = coroutineScope,
            openNavigation = { openPage(nextPage, nextParams) }
        )
    }

    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "批量调价",
            onPressLeft = {
                hideKeyboardAndClearFocus()
                AdjustPriceProgressStore.clearCurrentProgress(returnKey)
                currentOnBack.value()
            },
            right = {
                AdjustPriceNavRight(
                    routeState = initialState,
                    formState = formState,
                    book = book,
                    shop = shop,
                    onClear = { clearPriceForm(formState, returnKey) { hideKeyboardAndClearFocus(); stage = 0 } },
                    onNavigate = { nextPage, nextParams ->
                        PageReturnStateStore.put(
                            returnKey,
                            AdjustPriceReturnSnapshot(
                                returnKey = returnKey,
                                form = formState,
                                scrollValue = scrollState.value
                            )
                        )
                        openPage(nextPage, nextParams)
                    }
                )
            }
        )
        Box(modifier = Modifier.fillMaxSize()) {
            KeyboardAwareScrollColumn(
                Modifier
                    .fillMaxSize()
                    .padding(bottom = 94.dp + safeAreaBottom),
                scrollState,
                0.dp
            ) {
                AdjustPriceSummary(initialState, book, shop)
                Spacer(modifier = Modifier.height(AdjustPrice.SECTION_TOP_GAP))
                AdjustPriceSection(title = "普通销售价") {
                    AdjustPriceMoneyEditor(
                        fieldKey = AdjustPrice.FIELD_NORMAL_PRICE,
                        label = "普通销售价",
                        value = formState.normalPrice,
                        placeholder = "请输入普通销售价",
                        navController = keyboardController,
                        focusManager = focusManager,
                        stage = stage,
                        nameFocusToken = nameFocusToken,
                        onOpen = { stage = 1 },
                        onClose = { stage = 0 },
                        onDone = { stage = 0 },
                        onChange = { formState = formState.copy(normalPrice = it) },
                        centerInContainer = true
                    )
                }
                Spacer(modifier = Modifier.height(AdjustPrice.FORM_SECTION_GAP))
                AdjustPriceSectionTitle("名称属性")
                Spacer(modifier = Modifier.height(AdjustPrice.FORM_SECTION_GAP))
                AdjustPriceArrowInputRow(
                    label = "编码",
                    value = formState.code,
                    placeholder = "系统自动生成",
                    onClick = { hideKeyboardAndClearFocus(); stage = 0; openFieldPage(AdjustPriceRoute.SELECT_CODE, mapOf("code" to formState.code, "returnAfterSave" to true, "pageKey" to pageKey, "addBook" to false)) },
                    enabled = true
                )
                Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                AdjustPriceArrowInputRow(
                    label = "名称",
                    value = formState.name,
                    placeholder = "请选择品牌/名称",
                    onClick = { hideKeyboardAndClearFocus(); stage = 0; openFieldPage(AdjustPriceRoute.SELECT_OFFICIAL_NAME, mapOf("name" to formState.name, "returnAfterSave" to true, "pageKey" to pageKey)) },
                    enabled = true,
                    accessoryWidth = 78.dp
                )
                Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                AdjustPriceArrowInputRow(
                    label = "规格",
                    value = formState.spec,
                    placeholder = "请输入规格",
                    onClick = { hideKeyboardAndClearFocus(); stage = 0 },
                    enabled = false,
                    accessoryWidth = 152.dp
                )
                Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                AdjustPriceInputRow(
                    label = "品名",
                    value = formState.productName,
                    placeholder = "自动加载或手动填写",
                    onChange = { formState = formState.copy(productName = it) },
                    fieldKey = AdjustPrice.FIELD_PRICE_PRODUCT_NAME,
                    navController = keyboardController,
                    focusManager = focusManager,
                    stage = stage,
                    nameFocusToken = nameFocusToken,
                    onOpen = { stage = 0 },
                    onClose = { stage = 0 },
                    onDone = { stage = 0 }
                )
                // Shop code and remark exist only for a shop, not for a book.
                if (!initialState.isBook) {
                    Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                    AdjustPriceInputRow(label = "货号", value = formState.shopCode, placeholder = "请输入店铺货号", onChange = { formState = formState.copy(shopCode = it) }, fieldKey = AdjustPrice.FIELD_PRICE_SHOP_CODE, navController = keyboardController, focusManager = focusManager, stage = stage, nameFocusToken = nameFocusToken, onOpen = { stage = 0 }, onClose = { stage = 0 }, onDone = { stage = 0 })
                    Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                    AdjustPriceInputRow(label = "摘要备注", value = formState.shopRemark, placeholder = "请输入摘要备注", onChange = { formState = formState.copy(shopRemark = it) }, fieldKey = AdjustPrice.FIELD_PRICE_SHOP_REMARK, navController = keyboardController, focusManager = focusManager, stage = stage, nameFocusToken = nameFocusToken, onOpen = { stage = 0 }, onClose = { stage = 0 }, onDone = { stage = 0 })
                }
            }
            // The save rules depend on the mode, so the same form can be saveable in one mode and
            // not in the other.
            val canSave = formState.canSave(initialState.isBook)
            AdjustPriceBottomBar(
                canSave,
                safeAreaBottom,
                submitting,
                Modifier.align(Alignment.BottomCenter)
            ) {
                // The current submitting flag is passed in, so the guard can see a save already in
                // progress.
                AdjustPriceBatchSaveGuard.run(
                    formState = formState,
                    submitting = submitting,
                    scope = coroutineScope,
                    onSubmittingChange = { submitting = it },
                    onFocusClear = { hideKeyboardAndClearFocus() },
                    submitBatch = {
                        submitBatch(initialState, formState, book, shop) {
                            // The form is reset before leaving. If ON_PAUSE fires afterwards, the
                            // observer saves the cleared form, not the submitted values.
                            stage = 0
                            formState = clearedAdjustPriceForm()
                            // Saved progress is dropped so that a later visit starts empty.
                            AdjustPriceProgressStore.clearCurrentProgress(returnKey)
                            currentOnBack.value()
                        }
                    }
                )
            }
            // Placed last in the Box, so the keyboard draws above the scroll column and the bottom
            // bar.
            KeyboardCustom(keyboardController)
        }
    }
}
