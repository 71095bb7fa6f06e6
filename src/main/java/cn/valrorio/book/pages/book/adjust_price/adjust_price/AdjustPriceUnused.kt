/*
 * Builds the batch price adjustment screen and the price-row content and navigation actions that
 * can sit inside it, all in Jetpack Compose. Route params become an AdjustPriceRouteState, and a
 * return key made from the book id, the isBook flag and the store id ties the form and scroll
 * position to a PageReturnStateStore snapshot. The form lives in one delegated state: rows copy
 * edits into it, each ON_PAUSE hands it to the progress store, and the nav-right navigation saves
 * it as a snapshot before leaving. Field pages open through AdjustPriceFieldNavigationGuard, and
 * saving runs through AdjustPriceBatchSaveGuard, which on success clears the form and the progress
 * and goes back. AdjustPriceContent binds price rows to a MutableState<AdjustPriceBean>, using
 * numbered fields and a shared tabIndex to mark the active input.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

// Another version of the price adjustment page (moved out of AdjustPrice.kt/AdjustPriceKt.kt unchanged, left out of the build):
// its product-form page body, its price-row content on AdjustPriceBean, its cost/sale open actions and nav actions.

// Lays out the price rows inside the keyboard-aware scroll column: for a book the
// bid, hall, shop staff, staff, market and wholesale prices plus the cost and sale
// lists, otherwise the bid, hall, shop staff and shop prices; the cars list and a
// bottom spacer follow in both cases.
@Composable
private fun ColumnScope.AdjustPriceContent(routeState: AdjustPriceRouteState, idPrefix: String, priceState: MutableState<AdjustPriceBean>, focusManager: FocusManager, editTimestamp: MutableLongState, sourceKey: String, scrollState: ScrollState, tabKey: MutableState<String>, coroutineScope: CoroutineScope, keyboardHeight: State<Int>, tabIndex: MutableState<Int>, keyboardController: KeyboardCustomController, editState: MutableState<Boolean>, carSelection: MutableState<Boolean>) {
        // The book layout shows six price rows plus the cost and sale lists. The other layout
        // shows four rows and hides the divider on its first three; ShopPrice passes no
        // showDivider and so uses its default.
        if (routeState.isBook) {
            // Each row has a field number, here 1. The row is active when tabIndex equals that
            // number, its input id is inputId(idPrefix, number), and the same number goes to the
            // focus and blur handlers, so a renumbering must change all three uses together. The
            // minus and plus buttons call updatePriceType with the row's current type and a step
            // of -1 or +1. Typed text goes through updateInputValue with a copy lambda that sets
            // only this row's field on the bean.
            BidPrice(
                priceType = priceState.value.bpType,
                price = priceState.value.bidPrice,
                active = tabIndex.value == 1,
                id = inputId(idPrefix, 1),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.bpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.bpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 1) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 1) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(bidPrice = it) }, it) }
            )
            // Hall price uses number 7 although it is the second row on screen, so the field
            // numbers follow no layout order and rows can be moved without renumbering.
            HallPrice(
                priceType = priceState.value.hpType,
                price = priceState.value.hallPrice,
                active = tabIndex.value == 7,
                id = inputId(idPrefix, 7),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.hpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.hpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 7) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 7) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(hallPrice = it) }, it) }
            )
            // Shop staff price is field 3 in both layouts, so its active state and input id stay
            // the same when the page switches layout.
            ShopStaffPrice(
                priceType = priceState.value.sspType,
                price = priceState.value.shopStaffPrice,
                active = tabIndex.value == 3,
                id = inputId(idPrefix, 3),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.sspType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.sspType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 3) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 3) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(shopStaffPrice = it) }, it) }
            )
            // Staff price is field 2; together with 1, 3, 5, 6 and 7 in this layout, number 4 is
            // left for ShopPrice in the other layout.
            StaffPrice(
                priceType = priceState.value.stpType,
                price = priceState.value.staffPrice,
                active = tabIndex.value == 2,
                id = inputId(idPrefix, 2),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.stpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.stpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 2) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 2) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(staffPrice = it) }, it) }
            )
            // Market price is field 5; it appears only in the book layout, so tabIndex 5 can never
            // be active in the other layout.
            MarketPrice(
                priceType = priceState.value.mpType,
                price = priceState.value.marketPrice,
                active = tabIndex.value == 5,
                id = inputId(idPrefix, 5),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.mpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.mpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 5) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 5) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(marketPrice = it) }, it) }
            )
            // Wholesale price is field 6 and, like market price, exists only in the book layout.
            WholesalePrice(
                priceType = priceState.value.wpType,
                price = priceState.value.wholesalePrice,
                active = tabIndex.value == 6,
                id = inputId(idPrefix, 6),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.wpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.wpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 6) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 6) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(wholesalePrice = it) }, it) }
            )
            // The cost rows are rebuilt from costList on every recomposition. The section is
            // expanded only while tabKey equals "adjust_price_cost". Because tabKey holds a single
            // string and the cost, sale and cars sections each compare it with a different
            // literal, at most one of them is expanded at a time. This call also forwards
            // editState to onExpandChange.
            Cost(
                costs = priceState.value.costList.toCostRows(),
                expand = tabKey.value == "adjust_price_cost",
                onExpandChange = {
                    onExpandChange(
                        routeState,
                        keyboardController,
                        focusManager,
                        tabIndex,
                        editState,
                        priceState,
                        coroutineScope,
                        editTimestamp,
                        sourceKey,
                        scrollState,
                        tabKey,
                        keyboardHeight
                    )
                }
            )
            // Sale works like Cost, with saleList, the key "adjust_price_sale" and an
            // onExpandChange argument list that has no extra state between tabIndex and
            // priceState.
            Sale(
                sales = priceState.value.saleList.toSaleRows(),
                expand = tabKey.value == "adjust_price_sale",
                onExpandChange = {
                    onExpandChange(
                        routeState,
                        keyboardController,
                        focusManager,
                        tabIndex,
                        priceState,
                        coroutineScope,
                        editTimestamp,
                        sourceKey,
                        scrollState,
                        tabKey,
                        keyboardHeight
                    )
                }
            )
        } else {
            // In this layout the bid row keeps field 1 and its handlers but hides its divider.
            BidPrice(
                priceType = priceState.value.bpType,
                price = priceState.value.bidPrice,
                active = tabIndex.value == 1,
                showDivider = false,
                id = inputId(idPrefix, 1),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.bpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.bpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 1) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 1) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(bidPrice = it) }, it) }
            )
            HallPrice(
                priceType = priceState.value.hpType,
                price = priceState.value.hallPrice,
                active = tabIndex.value == 7,
                showDivider = false,
                id = inputId(idPrefix, 7),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.hpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.hpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 7) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 7) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(hallPrice = it) }, it) }
            )
            ShopStaffPrice(
                priceType = priceState.value.sspType,
                price = priceState.value.shopStaffPrice,
                active = tabIndex.value == 3,
                showDivider = false,
                id = inputId(idPrefix, 3),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.sspType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.sspType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 3) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 3) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(shopStaffPrice = it) }, it) }
            )
            // Shop price is the only row that uses field 4 and exists only when the route is not a
            // book.
            ShopPrice(
                priceType = priceState.value.shpType,
                price = priceState.value.shopPrice,
                active = tabIndex.value == 4,
                id = inputId(idPrefix, 4),
                maxLength = 12,
                onTypeMinus = { updatePriceType(priceState, priceState.value.shpType, -1) },
                onTypePlus = { updatePriceType(priceState, priceState.value.shpType, 1) },
                onInputFocus = { handleInputFocus(focusManager, keyboardController, tabIndex, priceState, 4) },
                onInputBlur = { handleInputBlur(focusManager, keyboardController, tabIndex, priceState, 4) },
                onClear = {},
                onValueChange = { updateInputValue(priceState, { copy -> copy.copy(shopPrice = it) }, it) }
            )
        }
        // The cars list is shown in both layouts. It receives the isBook flag, the stock and the
        // checked ids, and it expands only while tabKey equals "adjust_price_cars". Its
        // onExpandChange forwards carSelection in the slot where Cost passes editState.
        Cars(
            book = routeState.isBook,
            stock = priceState.value.stock,
            checked = priceState.value.ids,
            modifier = Modifier.padding(top = 10.dp),
            expand = tabKey.value == "adjust_price_cars",
            onExpandChange = {
                onExpandChange(
                    routeState,
                    keyboardController,
                    focusManager,
                    tabIndex,
                    carSelection,
                    priceState,
                    coroutineScope,
                    editTimestamp,
                    sourceKey,
                    scrollState,
                    tabKey,
                    keyboardHeight
                )
            }
        )

        // Adds 120 dp of empty height after the cars list, which lengthens the scroll range so the
        // end of the list can be scrolled further up.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
        )
}

/**
 * Forwards all twelve arguments unchanged and in the same order to openCost, adding no logic of
 * its own. Unlike the content's focus handlers, it accepts a nullable keyboard controller.
 */
private fun openCostAction(
    routeState: AdjustPriceRouteState,
    keyboardController: KeyboardCustomController?,
    focusManager: FocusManager,
    costPriceIndexState: MutableState<Int>,
    costPriceUnitIndexState: MutableState<Int>,
    adjustPriceFormState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    stockModeState: MutableLongState,
    text: String,
    scrollState: ScrollState,
    price7Show2State: MutableState<Boolean>,
    price8Show2State: State<Int>
) {
    openCost(
        routeState,
        keyboardController,
        focusManager,
        costPriceIndexState,
        costPriceUnitIndexState,
        adjustPriceFormState,
        scope,
        stockModeState,
        text,
        scrollState,
        price7Show2State,
        price8Show2State
    )
}

/**
 * Forwards eleven arguments in order to openSale. Compared with openCostAction it takes no
 * AdjustPriceFormState.
 */
private fun openSaleAction(
    routeState: AdjustPriceRouteState,
    keyboardController: KeyboardCustomController?,
    focusManager: FocusManager,
    salePriceIndexState: MutableState<Int>,
    salePriceUnitIndexState: MutableState<Int>,
    scope: CoroutineScope,
    stockModeState: MutableLongState,
    text: String,
    scrollState: ScrollState,
    price7Show2State: MutableState<Boolean>,
    price8Show2State: State<Int>
) {
    openSale(
        routeState,
        keyboardController,
        focusManager,
        salePriceIndexState,
        salePriceUnitIndexState,
        scope,
        stockModeState,
        text,
        scrollState,
        price7Show2State,
        price8Show2State
    )
}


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
    // The route state is parsed again only when the params map changes, and everything keyed on
    // initialState, including returnKey and the loading effect, follows it.
    val initialState = remember(params) { params.toRouteState() }
    val coroutineScope = rememberCoroutineScope()
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // The key is created once per composition from the current milliseconds. It stays fixed across
    // recompositions and is sent to the code and name pages as "pageKey".
    val pageKey = remember { "adjust_price_${System.currentTimeMillis()}" }
    // The same inset pads the bottom of the scroll column and is passed to the bottom bar.
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // One controller is shared by the editors, the KeyboardCustom drawn at the bottom, both event
    // listeners and hideKeyboardAndClearFocus.
    val keyboardController = remember { KeyboardCustomController() }
    // For example, book id 12, a store route and store 5 give "adjust-price|12|false|5". The
    // restored snapshot, formState, nameFocusToken, lastSubmitAt and the pause observer are all
    // keyed on this string, so they start fresh when it changes.
    val returnKey = remember(initialState) {
        "adjust-price|${getBookService().getBookId()}|${initialState.isBook}|${initialState.storeId}"
    }
    // The nullable cast gives null when nothing is stored under the key and throws
    // ClassCastException if the stored object has another type.
    val restoredSnapshot = remember(returnKey) { PageReturnStateStore.take(returnKey) as AdjustPriceReturnSnapshot? }
    // The restored offset only sets the starting value of a new scroll state; later snapshot
    // values do not move an existing one.
    val scrollState = rememberScrollState(initial = restoredSnapshot?.scrollValue ?: 0)
    // stage is 1 only after the normal-price editor opens. Every close, done, field-row open and
    // hideKeyboardAndClearFocus sets it back to 0.
    var stage by remember { mutableStateOf(0) }
    // book and shop stay null until the loading effect finishes, so the summary, the nav-right and
    // the save path must handle null.
    var book by remember { mutableStateOf<Book?>(null) }
    var shop by remember { mutableStateOf<Shop?>(null) }
    // The form comes from the snapshot when the page is re-entered with the same return key, and
    // otherwise starts as a default AdjustPriceFormState.
    var formState by remember(returnKey) { mutableStateOf(restoredSnapshot?.form ?: AdjustPriceFormState()) }
    var submitting by remember { mutableStateOf(false) }
    // This starts empty and gets a new value each time the name page returns. The editors that
    // receive it can only react when the value actually changes.
    val nameFocusToken = remember(returnKey) { mutableStateOf("") }
    // Starts at 0L for every return key and is passed to both navigation guard calls.
    var lastSubmitAt by remember(returnKey) { mutableLongStateOf(0L) }

    // The observer reads formState through its delegate when the pause happens, so it saves the
    // latest form, not the one from when the effect started. The observer is removed and added
    // again when the lifecycle owner or the return key changes.
    DisposableEffect(lifecycleOwner, returnKey) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                AdjustPriceProgressStore.saveProgress(returnKey, formState)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit, so both listeners are registered once when the page enters composition and
    // removed only when it leaves.
    DisposableEffect(Unit) {
        // Returns from any route other than the official-name page are ignored.
        val returnToNameListener = AdjustPriceReturnEventListener { result ->
            if (result.routeName == AdjustPriceRoute.SELECT_OFFICIAL_NAME) {
                AdjustPriceFieldNavigationGuard.block(
                    durationMs = AdjustPrice.FIELD_NAVIGATION_SETTLE_WINDOW,
                    lastSubmitAt = lastSubmitAt,
                    formState = formState,
                    scope = this
                ) {
                    // mutableStateOf compares values structurally by default, so setting the same
                    // string again notifies no reader. requestId "r1" always gives
                    // "name-return|r1", so a repeated id is seen once, while a blank id falls back
                    // to the current milliseconds and yields a new token.
                    nameFocusToken.value = "name-return|${result.requestId.ifBlank { System.currentTimeMillis().toString() }}"
                }
            }
        }
        AdjustPriceReturnEventHub.addListener(returnToNameListener)
        // Every focus-clear event hides the keyboard and clears focus. The stage is reset only
        // when the event sets clearFormFocus.
        val focusClearListener = AdjustPriceFocusClearEventListener { event ->
            keyboardController.hide()
            // The forced clear also removes focus from an element that would otherwise keep it,
            // which the plain clear in hideKeyboardAndClearFocus does not do.
            focusManager.clearFocus(force = true)
            if (event.clearFormFocus) {
                stage = 0
            }
        }
        AdjustPriceFocusClearEventHub.addListener(focusClearListener)
        // The shared keyboard is hidden before both listeners are detached.
        onDispose {
            keyboardController.hide()
            AdjustPriceReturnEventHub.removeListener(returnToNameListener)
            AdjustPriceFocusClearEventHub.removeListener(focusClearListener)
        }
    }

    // The shop is looked up by id only for a store route with a positive storeId. A book route, or
    // a store id of 0, falls back to getShop().
    LaunchedEffect(initialState) {
        book = getBookService().getBook()
        shop = if (!initialState.isBook && initialState.storeId > 0L) {
            getShopService().getShopById(initialState.storeId)
        } else {
            getShopService().getShop()
        }
    }

    // Every navigation and the back button go through this reset, so the custom keyboard, the
    // stage and the focus are cleared together.
    fun hideKeyboardAndClearFocus() {
        keyboardController.hide()
        stage = 0
        focusManager.clearFocus()
    }

    // The navigation callback is read from rememberUpdatedState, so the one passed on the latest
    // recomposition is used.
    fun openPage(nextPage: String, nextParams: Map<String, Any>) {
        hideKeyboardAndClearFocus()
        currentOnNavigate.value(nextPage, nextParams)
    }

    // Field pages do not open directly. The guard gets the last submit time, the current form and
    // the page scope, and it decides whether and when openNavigation runs.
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
        // The back button clears the stored progress for this return key before calling onBack.
        // The right button's clear action lets clearPriceForm decide whether to run the reset
        // callback. Its navigation stores a snapshot with the form and scroll position first,
        // which is exactly what the return-key lookup restores when the page comes back.
        NavBar(
            title = "批量调价",
            onBackClick = {
                hideKeyboardAndClearFocus()
                AdjustPriceProgressStore.clearCurrentProgress(returnKey)
                currentOnBack.value()
            },
            rightButton = {
                AdjustPriceNavRight(
                    routeState = initialState,
                    formState = formState,
                    book = book,
                    shop = shop,
                    onClear = { clearPriceForm(formState, returnKey) { hideKeyboardAndClearFocus(); stage = 0; formState = clearedAdjustPriceForm() } },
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
        // Later children of a Box are drawn over earlier ones, so the bottom bar lies over the
        // column and KeyboardCustom lies over both. The column's 94 dp plus safe-area bottom
        // padding keeps its content out of the strip where the bar is drawn.
        Box(modifier = Modifier.fillMaxSize()) {
            KeyboardAwareScrollColumn(
                Modifier
                    .fillMaxSize()
                    .padding(bottom = 94.dp + safeAreaBottom),
                scrollState,
                0.dp
            ) {
                // The summary receives null book and shop until loading finishes.
                AdjustPriceSummary(initialState, book, shop)
                Spacer(modifier = Modifier.height(AdjustPrice.SECTION_TOP_GAP))
                AdjustPriceSection(title = "普通销售价") {
                    // This is the only editor whose onOpen sets stage to 1. Its onChange copies
                    // the typed value into normalPrice on every change.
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
                // The code page gets the current code, returnAfterSave true, this page's key and
                // addBook false.
                AdjustPriceArrowInputRow(
                    label = "编码",
                    value = formState.code,
                    placeholder = "系统自动生成",
                    onClick = { hideKeyboardAndClearFocus(); stage = 0; openFieldPage(AdjustPriceRoute.SELECT_CODE, mapOf("code" to formState.code, "returnAfterSave" to true, "pageKey" to pageKey, "addBook" to false)) },
                    enabled = true
                )
                Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                // Returning from this page fires the official-name listener, which refreshes
                // nameFocusToken.
                AdjustPriceArrowInputRow(
                    label = "名称",
                    value = formState.name,
                    placeholder = "请选择品牌/名称",
                    onClick = { hideKeyboardAndClearFocus(); stage = 0; openFieldPage(AdjustPriceRoute.SELECT_OFFICIAL_NAME, mapOf("name" to formState.name, "returnAfterSave" to true, "pageKey" to pageKey)) },
                    enabled = true,
                    accessoryWidth = 78.dp
                )
                Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                // The spec row is disabled, and its click only closes the keyboard and resets the
                // stage.
                AdjustPriceArrowInputRow(
                    label = "规格",
                    value = formState.spec,
                    placeholder = "请输入规格",
                    onClick = { hideKeyboardAndClearFocus(); stage = 0 },
                    enabled = false,
                    accessoryWidth = 152.dp
                )
                Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                // The product name is typed in place, and each change replaces formState with a
                // copy holding the new value.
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
                // Shop code and shop remark are shown only for a store route.
                if (!initialState.isBook) {
                    Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                    AdjustPriceInputRow(label = "货号", value = formState.shopCode, placeholder = "请输入店铺货号", onChange = { formState = formState.copy(shopCode = it) }, fieldKey = AdjustPrice.FIELD_PRICE_SHOP_CODE, navController = keyboardController, focusManager = focusManager, stage = stage, nameFocusToken = nameFocusToken, onOpen = { stage = 0 }, onClose = { stage = 0 }, onDone = { stage = 0 })
                    Spacer(modifier = Modifier.height(AdjustPrice.ARROW_ROW_GAP))
                    AdjustPriceInputRow(label = "摘要备注", value = formState.shopRemark, placeholder = "请输入摘要备注", onChange = { formState = formState.copy(shopRemark = it) }, fieldKey = AdjustPrice.FIELD_PRICE_SHOP_REMARK, navController = keyboardController, focusManager = focusManager, stage = stage, nameFocusToken = nameFocusToken, onOpen = { stage = 0 }, onClose = { stage = 0 }, onDone = { stage = 0 })
                }
            }
            // canSave is recomputed from the form and the isBook flag on each recomposition.
            val canSave = formState.canSave(initialState.isBook)
            AdjustPriceBottomBar(
                canSave,
                safeAreaBottom,
                submitting,
                Modifier.align(Alignment.BottomCenter)
            ) {
                // The guard owns the submitting flag through onSubmittingChange and may clear
                // focus itself. submitBatch receives the nullable book and shop as they are when
                // the button is pressed.
                AdjustPriceBatchSaveGuard.run(
                    formState = formState,
                    submitting = submitting,
                    scope = coroutineScope,
                    onSubmittingChange = { submitting = it },
                    onFocusClear = { hideKeyboardAndClearFocus() },
                    submitBatch = {
                        submitBatch(initialState, formState, book, shop) {
                            // On success the stage is reset, the form is cleared and the stored
                            // progress is dropped before onBack is called.
                            stage = 0
                            formState = clearedAdjustPriceForm()
                            AdjustPriceProgressStore.clearCurrentProgress(returnKey)
                            currentOnBack.value()
                        }
                    }
                )
            }
            KeyboardCustom(keyboardController)
        }
    }
}

private val logger = Logger("AdjustPricePage")

/**
 * Draws two nav actions in a 44 dp row. Each remembered lambda is rebuilt only when one of its
 * listed keys changes. Arguments outside those keys, such as keyboardController, formState,
 * permissionState and dialogState, are used as they were when the lambda was last built.
 */
@Composable
internal fun adjustPriceActions(
    focusManager: FocusManager,
    notifyId: String,
    pageState: MutableState<Int>,
    scrollState: ScrollState,
    backState: State<() -> Unit>,
    routeState: AdjustPriceRouteState,
    keyboardController: KeyboardCustomController,
    formState: MutableState<AdjustPriceFormState>,
    permissionState: MutableState<AdjustPricePermission>,
    dialogState: MutableState<AdjustPriceDialog?>,
) {
    Row(Modifier.height(44.dp), Arrangement.Start, Alignment.CenterVertically) {
        // Opens the record page with the route, keyboard, focus, form, notifyId, scroll, page and
        // back states.
        val onRecord = remember(focusManager, notifyId, pageState, scrollState, backState, routeState) {
            { openRecord(routeState, keyboardController, focusManager, formState, notifyId, scrollState, pageState, backState) }
        }
        AdjustPriceNavAction("\u8bb0\u5f55", function = onRecord)
        val onPermission = remember(focusManager, routeState, notifyId, pageState, scrollState, backState) {
            {
                // Passes the same states as the record action, plus the permission and dialog
                // states.
                openPermission(routeState, keyboardController, focusManager, formState, permissionState, dialogState, notifyId, scrollState, pageState, backState)
            }
        }
        // Unlike the first action, this one passes PressPosition.Right and 15 positionally instead
        // of using the defaults.
        AdjustPriceNavAction("\u6743\u9650\u8bbe\u7f6e", PressPosition.Right, 15, onPermission)
    }
}
