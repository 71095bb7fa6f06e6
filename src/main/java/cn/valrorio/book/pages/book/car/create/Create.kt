package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.Composable
import cn.valrorio.book.pages.book.car.album.album.releaseCarAlbumUploadSession
import cn.valrorio.book.pages.book.car.create.components.clearPendingCarCostLocalUpdate
import cn.valrorio.book.pages.book.car.create.components.clearPendingCarSaleLocalUpdate
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.serviceRegistry

private const val CREATE_CORE_LOAD_MAX_ATTEMPTS = 7
private const val CREATE_AUXILIARY_LOAD_MAX_ATTEMPTS = 7
private const val DUPLICATE_CAR_NUMBER_PREVIEW_KEY = "duplicateCarNumberPreview"
private const val CAR_CREATE_PAGE_INSTANCE_KEY = "__carCreatePageInstanceId"
private const val CREATE_BILL_MENU_SAVE_FIRST_TIP = "请先保存车辆之后才能设置"

private val ROUTE_COMMON_LOCATION = "pages/common/location/location"
private val ROUTE_CUSTOMER_BOOKS = "pages/book/customer/books/books"
private val ROUTE_BOOK_CUSTOM_SORT = "pages/book/common/custom/sort"
private val ROUTE_CAR_SHARE = "pages/book/car/share/share/share"
private val ROUTE_CAR_BATTERY_REPORT = "pages/book/car/battery_report/battery_report"
private val ROUTE_CAR_RECORDS = "pages/book/car/records/records"
private val ROUTE_CAR_GETCAR_INFO = "pages/book/car/getcar/getcar"
private val ROUTE_CAR_COST = "pages/book/car/cost/cost"
private val ROUTE_CAR_SALE = "pages/book/car/sale/sale"
private val ROUTE_CAR_SALE_INFO = "pages/book/car/customer/customer/customer"
private val ROUTE_CAR_PRICE = "pages/book/car/price/price"
private val ROUTE_CAR_EXPORT = "pages/book/car/export-car/export-car"
private val ROUTE_CAR_MILEAGE_RECORD = "pages/book/car/mileagerecord/mileagerecord"
private val ROUTE_CAR_AUTHORITY = "pages/book/car/authority/authority"
private val ROUTE_CAR_CHURU = "pages/book/car/churu/churu"
private val ROUTE_CAR_HECHE = "pages/book/car/heche/heche/heche"
private val ROUTE_BOOK_FAPIAO_SELECT = "pages/book/fapiao/select/select"
private val ROUTE_CONTRACT_SELECT = "pages/book/contract/select/select"
private val ROUTE_CAR_CLAIM_SETTLEMENT = "pages/book/car/claim_settlement/claim_settlement"
private val ROUTE_CONTRACT_AUTH = "pages/book/contract/setting/info/auth/auth"
private val ROUTE_CAR_ALARM = "pages/book/car/alarm/alarm"
private val ROUTE_CAR_PROFIT = "pages/book/car/profit/profit"
private val ROUTE_CAR_PROFIT_DETAILS = "pages/book/car/profit-details/profit-details"
private val ROUTE_CAR_MAINTENANCE = "pages/book/car/maintenance/maintenance"
private val ROUTE_CAR_PROCEDURE_SELECTOR = "pages/book/car/procedure/procedure"
private val ROUTE_CAR_CARPORT_SELECTOR = "pages/book/car/carport/carport"
private val ROUTE_CAR_KAIPIAO_SELECTOR = "pages/book/car/kaipiao/kaipiao"
private val ROUTE_DISCOVER_BREAK_RULES = "pages/discover/break-rules2/break-rules"
private val ROUTE_DISCOVER_CALCULATOR = "pages/discover/calculator/calculator"
private val ROUTE_CAR_NOTEPAD = "pages/book/car/notepad/notepad/notepad"
private val ROUTE_CAR_NOTEPAD_PERSONAL = "pages/book/car/notepad-personal/notepad/notepad"
private val CREATE_CORE_RETRY_DELAY_MS = 600L

/**
 * Flag lives in CreatePageStateCache, which releaseCarCreatePageState clears.
 */
internal fun markCarCreateLocalChildUpdated() {
    CreatePageStateCache.markLocalChildUpdated()
}

/**
 * 销毁新建车辆页状态。
 */
internal fun releaseCarCreatePageState(billId: Long) {
    // Lookup order is the page's own store, then the registry, then the shared instance, so a
    // service is always found even when none was registered for billId.
    val translatedService = CreatePageBillServiceStore.findByBillId(billId)
        ?: serviceRegistry.getBillService(billId)
        ?: BillService.getInstance()
    // This id can differ from billId. A new car may arrive with billId 0 while its service already
    // holds a saved id.
    val translatedBillId = translatedService.getBill().billId
    // Prefers the caller's positive billId and falls back to the service's id. For example, billId
    // 0 with service id 42 releases session 42.
    releaseCarAlbumUploadSession(billId.takeIf { it > 0L } ?: translatedBillId)
    // Drops non-positive ids and duplicates so each bill is cleared once. For example, (0, 42)
    // gives [42] and (42, 42) gives [42].
    val ids = listOf(billId, translatedBillId)
        .filter { it > 0L }
        .distinct()
    // Cleared once for the whole page, before the per-id cleanup.
    CreatePageStateCache.clear()
    ids.forEach { id ->
        clearPendingCarCostLocalUpdate(id)
        clearPendingCarSaleLocalUpdate(id)
        serviceRegistry.removeBillService(id)
    }
    // Refreshes only a bill that has a real id. An unsaved car has nothing to reload.
    if (translatedBillId > 0L) {
        billRefreshService.refreshBill(translatedBillId)
    }
    translatedService.clearAutoClipboardVinOnPageExit()
    // Runs after every read of translatedBillId above, then the service is dropped from the page
    // store.
    translatedService.reset()
    CreatePageBillServiceStore.removeService(translatedService)
}

/** 页面入口 */
@Composable
fun Create(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // All three entry points delegate identically. Keep their parameters in step.
    BookCarCreateCreatePage(params = params, onBack = onBack, onNavigate = onNavigate)
}


/** 页面入口 */
@Composable
fun CreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarCreateCreatePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/** 页面入口 */
@Composable
fun CarCreateCreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarCreateCreatePage(params = params, onBack = onBack, onNavigate = onNavigate)
}
