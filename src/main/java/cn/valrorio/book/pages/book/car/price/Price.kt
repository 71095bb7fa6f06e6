package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val logger = Logger("BookCarPrice")

@Composable
/**
 * 车辆标价页
 *
 * @param params 入口参数
 * @param onBack 返回回调
 * @param onNavigate 页面跳转回调
 */
fun BookCarPricePricePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Clicks and back confirmation read these holders, so they call the latest callbacks even
    // though the lambdas were created in an earlier composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val controller = remember { LabelPickerController() }
    val priceKeyboardController = remember { KeyboardCustomController() }
    // The key comes from params, so the state blocks keyed on it are rebuilt only when a different
    // page identity arrives, not on every recomposition.
    val pageCacheKey = remember(params) { pricePageCacheKey(params) }
    val list = remember { mutableStateListOf<Any?>() }

    val routeState = remember(pageCacheKey) {
        mutableStateOf(params.toPriceRouteState())
    }

    val book = remember(pageCacheKey) {
        mutableStateOf(routeState.value.book)
    }
    val bill = remember(pageCacheKey) {
        // A bill held in PricePageStateCache for this key wins over the route bill, so edits
        // survive leaving the page and coming back.
        mutableStateOf(PricePageStateCache.get(pageCacheKey) ?: routeState.value.bill)
    }
    val wholesaleCar = remember(pageCacheKey) {
        mutableStateOf(routeState.value.wholesaleCar)
    }
    val isDirty = remember { mutableStateOf(false) }
    val isLoaded = remember { mutableStateOf(false) }
    val activeCursor = remember { mutableStateOf(0) }
    val leaving = remember { mutableStateOf(false) }

    LaunchedEffect(params) {
        val nextRouteState = params.toPriceRouteState()
        val nextBill = applyDefaultPriceType(
            bill = nextRouteState.bill,
            bookId = nextRouteState.book.bookId,
            userId = currentUserId()
        )
        routeState.value = nextRouteState
        book.value = nextRouteState.book
        // A cached bill is reused only if it still matches the incoming route bill; otherwise the
        // route bill, with its default price type applied, replaces it.
        val cachedBill = PricePageStateCache.get(pageCacheKey)?.takeIf {
            it.matchesRouteBill(nextBill)
        }
        bill.value = cachedBill ?: nextBill
        wholesaleCar.value = nextRouteState.wholesaleCar
        // Each new params value starts clean: not dirty, and not loaded until a frame has passed
        // after the new bill is set.
        isDirty.value = false
        isLoaded.value = false

        // This runs as a child so fetchWholesaleCar is not held up by the frame wait, and it is
        // cancelled along with the effect if params change again.
        launch {
            // Mark the page loaded once the first frame has passed
            withFrameNanos { }
            isLoaded.value = true
        }

        fetchWholesaleCar(bill, wholesaleCar)
    }

    DisposableEffect(routeState.value.routeRegistryBillId) {
        // This collection runs in pricePageCallbackScope, not in the composition scope, and
        // restarts whenever routeRegistryBillId changes.
        pricePageCallbackScope.launch {
            snapshotFlow { registerEditorRoutePage(routeState.value.routeRegistryBillId) }
                .collect { params ->
                    if (leaving.value) return@collect
                    val nextRouteState = params.toPriceRouteState()
                    when (nextRouteState.formType) {
                        "add" -> list.add(0, registerAdd())
                        "save" -> list.add(0, registerSave())
                    }
                    // oldKey is the key captured when this effect started, not one recomputed from
                    // the incoming params.
                    val oldCacheKey = pageCacheKey
                    val newRouteState = applyEditorRouteDataState(
                        oldState = routeState.value.toEditorRouteDataState(),
                        newKey = pricePageCacheKey(params),
                        oldKey = oldCacheKey,
                        nextInit = nextRouteState.toEditorRouteDataState(),
                    )
                    routeState.value = newRouteState.toPriceRouteState()
                }
        }
        onDispose {}
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                leaving.value = true
                unregisterEditorRoutePage()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(bill.value, isLoaded.value, pageCacheKey)
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-price"),
        enabled = hasUnsavedChanges,
        message = "车辆标价编辑中",
    )
    // A billId of 0 or below labels the button "确定"; any positive id labels it "保存".
    val buttonText = if (bill.value.billId <= 0L) "确定" else "保存"
    val saveEnabled = isDirty.value
    Box(modifier = Modifier
        .customKeyboardPan()
        .fillMaxSize()
        .background(colorResource(R.color.color_F0F0F0))) {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        ) {
            NavBar(
                title = "车辆标价",
                onBack = latestOnBack.value,
                actions = {
                    if (book.value.group) {
                        ImgButton(
                            R.mipmap.ic_copy,
                            onClick = {
                                logger.i("book id==" + book.value.bookId)
                                leaving.value = true
                                unregisterEditorRoutePage()
                                latestOnNavigate.value.invoke(
                                    "pages/book/index/detail",
                                    buildPageArguments {
                                        put("type", 2)
                                        put("bookId", book.value.bookId)
                                    },
                                )
                            }
                        )
                    } else {
                        ImgButton2(R.mipmap.ic_details, onClick = {
                            latestOnNavigate.value.invoke(
                                ROUTE_PRICE_RECORDS,
                                buildPageArguments {
                                    // Falls back to the customer phone when the name is blank.
                                    put("title", bill.value.customerName.ifBlank { bill.value.customerPhone })
                                    put("billId", bill.value.billId)
                                },
                            )
                        })
                    }
                    ImgButton2(R.mipmap.ic_type_wrench, onClick = {
                        latestOnNavigate.value.invoke(ROUTE_PRICE_TYPE, emptyMap())
                    })
                },
                hasUnsavedChanges = hasUnsavedChanges,
                onBackConfirm = {
                    savePage(scope, priceKeyboardController, activeCursor, routeState, pageCacheKey, bill, latestOnBack, book)
                },
            )
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item(key = "vehicle_info") {
                    /** 车辆信息与价格 */
                    Column(
                        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_F6F6F6)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(15.dp).background(Color.White, shape = RoundedCornerShape(8.dp)),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Spacer(modifier = Modifier.height(6.dp))
                            VehicleHeader(bill, controller = controller)
                            Spacer(modifier = Modifier.height(8.dp))
                            ContactRow(bill, controller = controller, onEditor = {
                                leaving.value = true
                                unregisterEditorRoutePage()
                                latestOnNavigate.value.invoke(ROUTE_IDCARD, buildPageArguments {
                                    put("bill", bill.value)
                                })
                            })
                            InfoRow(
                                label = "批售价格",
                                value = if (!wholesaleCar.value.prices.isNullOrBlank()) wholesaleCar.value.prices else if ((wholesaleCar.value.wholesalePrice) > 0) wholesaleCar.value.wholesalePrice.priceDisplay() else "--",
                                onArrow = {
                                    leaving.value = true
                                    unregisterEditorRoutePage()
                                    latestOnNavigate.value.invoke(
                                        "pages/book/car/wbprice/wbprice",
                                        buildPageArguments {
                                            put("title", if (wholesaleCar.value.prices.isNullOrBlank()) "添加批售" else "修改批售")
                                            put("bill", bill.value)
                                            put("wholesaleCar", wholesaleCar.value)
                                        },
                                    )
                                }
                            )
                            InfoRow(
                                label = "车主价（吉车主9.9价）",
                                value = if (((bill.value.sellingPrice) > 0) || (bill.value.sellingPrice).toInt() == -1) (bill.value.sellingPrice).toInt().sellingPrice() else "--",
                                showArrow = true,
                                onArrow = {
                                    leaving.value = true
                                    unregisterEditorRoutePage()
                                    latestOnNavigate.value.invoke(
                                        "pages/book/car/price/price",
                                        buildPageArguments {
                                            put("title", "修改车主价")
                                            // from = 2 tells the target page it was opened from
                                            // this page's owner-price row.
                                            put("from", 2)
                                            put("bill", bill.value)
                                        },
                                    )
                                }
                            )
                        }

                        RemarkBox(
                            bill = bill,
                            controller = priceKeyboardController,
                            activeCursor = activeCursor,
                            onActiveCursor = { activeCursor.value = it },
                        )

                        VisibilityRow(bill, controller = controller)

                        // This leaves room so the last content can scroll clear of SaveBottomBar,
                        // which overlays the bottom of the Box.
                        Spacer(modifier = Modifier.height(100.dp))
                    }
                }
            }
        }
        // Placed after the Column in the Box so it draws on top of the list, pinned to the bottom.
        SaveBottomBar(
            enabled = saveEnabled,
            text = buttonText,
            onClick = {
                savePage(scope, priceKeyboardController, activeCursor, routeState, pageCacheKey, bill, latestOnBack, book)
            },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
        // The picker and the keyboard come last so they draw above both the list and the save bar.
        LabelPicker(controller)
        KeyboardCustom(priceKeyboardController)
    }
}

private const val ROUTE_PRICE_TYPE = "pages/book/car/price-type/price-type"
private const val ROUTE_PRICE_RECORDS = "pages/book/car/price-records/price-records"
private const val ROUTE_IDCARD = "pages/payment/idcard/idcard"
private const val NEGOTIABLE_PRICE = "-1"

/**
 * SupervisorJob keeps one failed collector from cancelling the others; Main.immediate runs work at
 * once when already on the main thread.
 */
private val pricePageCallbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
