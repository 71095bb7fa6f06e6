package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookService

/**
 * Only the detection report is supplied for the motor section.
 */
@Composable
private fun pageBasicMotorContent(
    service: BillService,
    onNavigate: (String, Map<String, Any?>) -> Unit,
): PageBasicMotorContent = PageBasicMotorContent(
    detectReport = { DetectReport(service, onNavigate = onNavigate) }
)

@Composable
private fun pageBasicFooterContent(
    service: BillService,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onModified: () -> Unit,
    onAssessAmountsChanged: () -> Unit,
): BasicInfoFooterContent {
    // Price editors notify both the modification and the assess-amount listeners.
    val footerOnAction = remember(onModified, onAssessAmountsChanged) {
        {
            // Order matters to listeners: the modification flag is raised before the assess
            // amounts are recalculated.
            onModified()
            onAssessAmountsChanged()
        }
    }
    return BasicInfoFooterContent(
        getcarInfo = { GetcarInfo(service, onNavigate = onNavigate, onModified = onModified) },
        saleInfo = { SaleInfo(service, onNavigate = onNavigate) },
        claim = { Claim(service, onNavigate = onNavigate) },
        maintain = { Maintain(service, onNavigate = onNavigate, onModified = onModified) },
        mileageRecord = { MileageRecord(service, onNavigate = onNavigate, onModified = onModified) },
        battery = { Battery(service, onNavigate = onNavigate) },
        detectReport = { DetectReport(service, onNavigate = onNavigate) },
        estPrice = { EstPrice(service, onAction = footerOnAction) },
        servCosts = { ServCosts(service, onAction = footerOnAction) },
        assessPrice = { AssessPrice(service, onAction = footerOnAction) },
        ownerPrice = { OwnerPrice(service, onAction = footerOnAction) },
        conditionLevel = { ConditionLevel(service) },
    )
}

private fun resolvePageBasicState(
    billService: BillService,
    routeParams: Map<String, Any?>,
    isShowMore: Boolean,
    isShowMoreContentInitialized: Boolean,
    isSellCar: Boolean,
): PageBasicState {
    val bill = billService.bill
    // A zero or negative billId means the bill has not been saved yet, so the page is in create
    // mode.
    val isCreate = bill.billId <= 0L
    // Assess mode holds if either the bill or the route says so, and the route param can only
    // switch it on, never off.
    val isAssess = bill.isAssess || routeParams["isAssess"].asPageBasicBoolean(false)
    return PageBasicState(
        isStaff = billService.isStaff,
        isCreate = isCreate,
        isAssess = isAssess,
        isSellCar = isSellCar,
        isShowMore = isShowMore,
        isShowMoreContentInitialized = isShowMoreContentInitialized,
        isXny = resolvePageBasicIsXny(bill),
        canViewGetcarInfo = billService.canViewGetcarInfo(),
        canViewSaleInfo = billService.canViewSaleInfo(),
        canViewMaintenance = billService.canViewMaintenance(),
        showDetection = billService.showDetection(),
        canViewDetection = billService.canViewDetection(),
        canViewCertificateImages = billService.canViewCertificateImages(),
        canViewConditionImages = billService.canViewConditionImages(),
        canModifyCarImages = billService.canModifyCarImages(),
        canModifyCertificateImages = billService.canModifyCertificateImages(),
        canModifyConditionImages = billService.canModifyConditionImages(),
        isAdmin = true,
    )
}

/**
 * Any one of the three keys set to a truthy value marks the page as sell-car, and missing keys
 * count as false.
 */
private fun resolvePageBasicIsSellCar(routeParams: Map<String, Any?>): Boolean =
    routeParams["isSellCar"].asPageBasicBoolean(false) ||
        routeParams["sellCar"].asPageBasicBoolean(false) ||
        routeParams["fromSellCar"].asPageBasicBoolean(false)

/**
 * An absent or unparsable "bookId" route param falls back to the current bookService.bookId.
 */
private fun resolvePageBasicBookId(billService: BillService): Long =
    billService.routeParams["bookId"].asPageBasicLong(bookService.bookId)

/**
 * Concatenates four fields and matches substrings, so any one field containing a marker is enough.
 * The lone "混" and "电" also match broader text than the longer markers, and a null field becomes
 * the text "null", which matches none of them.
 */
private fun resolvePageBasicIsXny(bill: BillDetail): Boolean =
    "${bill.energyType}${bill.carMotor}${bill.carSystem}${bill.huandian}".let { text ->
        text.contains("新能源") ||
            text.contains("纯电动") ||
            text.contains("增程") ||
            text.contains("氢燃料") ||
            text.contains("混") ||
            text.contains("电")
    }

/**
 * Loose route-param parsing: numbers are true when non-zero, and strings are trimmed and
 * lowercased before matching, so " Yes " is true. Any other string, null or other type falls back
 * to defaultValue.
 */
private fun Any?.asPageBasicBoolean(defaultValue: Boolean): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase()) {
        "1", "true", "y", "yes", "on" -> true
        "0", "false", "n", "no", "off" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

/**
 * Numbers are truncated with toLong, so 3.9 gives 3. Strings like " 42 " give 42, while unparsable
 * text, null or other types give defaultValue.
 */
private fun Any?.asPageBasicLong(defaultValue: Long): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    else -> defaultValue
}

private fun pageBasicSetIntValue(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

/**
 * Reads the current callback at call time, so the latest lambda held in the State is used.
 */
private fun pageBasicCallback(
    callback: State<(Int, Int) -> Unit>,
): (Int, Int) -> Unit = callback.value

@Composable
private fun pageBasicUpdateScope(
    modifier: Modifier,
    service: BillService,
    isEditable: Boolean,
    isReadOnly: Boolean,
    isCompact: Boolean,
    mode: Int,
    count: Int,
    level: Int,
    position: Int,
    limit: Int,
    onModified: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onAssessAmountsChanged: () -> Unit,
    onEvent3: () -> Unit,
    onEvent4: (Int) -> Unit,
    onEvent5: () -> Unit,
    onEvent6: () -> Unit,
    onEvent7: () -> Unit,
    onEvent8: () -> Unit,
    onEvent9: (Boolean) -> Unit,
    onEvent10: (Boolean) -> Unit,
    onEvent11: (Int, Int) -> Unit,
) {
    PageBasic(modifier, service, isEditable, isReadOnly, isCompact, mode, count, level, position, limit, onModified, onNavigate, onAssessAmountsChanged, onEvent3, onEvent4, onEvent5, onEvent6, onEvent7, onEvent8, onEvent9, onEvent10, onEvent11)
}
