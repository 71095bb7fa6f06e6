/*
 * Renders a tappable detection-report row for a car bill and decides where a tap leads.
 * DetectReport takes its flags from BillService, builds a remembered click lambda around
 * openDetectReport, and passes it to DetectReportRow, which draws the icon, label, status text and
 * trailing glyph. On tap, openDetectReport runs two synchronous guards, then a coroutine that
 * saves an unsaved bill, builds route params from the bill, fetches the protocol status over HTTP
 * and opens either the protocol page or the report. The as* helpers coerce loosely typed response
 * values into strings, booleans and maps.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.detection.withZhongyunchuangDetection
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import org.json.JSONObject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Default routes; when the book has customizedDetection set, openDetectReport uses its own inline
 * routes instead of these.
 */
private const val DETECTION_PROTOCOL_ROUTE = "pages/book/car/detection/protocol/protocol"
private const val DETECTION_REPORT_ROUTE = "pages/book/car/detection/detection-report/detection-report"

/**
 * Any flag the caller omits is read from billService each time the composable recomposes, so the
 * row follows the bill's current state unless the caller passes an explicit value.
 */
@Composable
fun DetectReport(
    billService: BillService,
    modifier: Modifier = Modifier,
    detectionStatus: String = billService.bill.detectionStatus,
    showDetection: Boolean = billService.showDetection(),
    getDetection: Boolean = billService.canViewDetection(),
    modifyDetection: Boolean = billService.canModifyDetection(),
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.routeOverviewAuth(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onDetectReportClick: ((Map<String, Any?>) -> Unit)? = null,
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    // The scope belongs to this composition, so a tap's save and network work is cancelled when
    // the row leaves composition.
    val scope = rememberCoroutineScope()
    // The callbacks are held in State so the remembered onClick always calls the newest lambdas
    // without being rebuilt when only a callback changes.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val latestOnDetectReportClick = rememberUpdatedState(onDetectReportClick)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // onClick is rebuilt only when one of these keys changes; the callbacks are not keys because
    // they are read through the State holders at click time.
    val onClick = remember(
        showDetection,
        getDetection,
        scope,
        billService,
        canModifyBasicInfo,
        canModifyInfo,
        overviewAuth,
        modifyDetection
    ) {
        {
            openDetectReport(
                showDetection = showDetection,
                getDetection = getDetection,
                scope = scope,
                service = billService,
                canModifyBasicInfo = canModifyBasicInfo,
                canModifyInfo = canModifyInfo,
                overviewAuth = overviewAuth,
                modifyDetection = modifyDetection,
                latestOnNavigate = latestOnNavigate,
                latestOnDetectReportClick = latestOnDetectReportClick,
                latestOnPermissionDenied = latestOnPermissionDenied
            )
        }
    }
    DetectReportRow(
        modifier = modifier,
        detectionStatus = detectionStatus,
        onClick = onClick
    )
}

/**
 * Guards run in order: visibility, view permission, then save. The route params need a non-zero
 * billId, so the save must finish before they are built.
 */
private fun openDetectReport(
    showDetection: Boolean,
    getDetection: Boolean,
    scope: CoroutineScope,
    service: BillService,
    canModifyBasicInfo: Boolean,
    canModifyInfo: Boolean,
    overviewAuth: Boolean,
    modifyDetection: Boolean,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    latestOnDetectReportClick: State<((Map<String, Any?>) -> Unit)?>,
    latestOnPermissionDenied: State<() -> Unit>
) {
    if (!showDetection) {
        Uni.showToast("当前车型暂不支持检测报告")
        return
    }
    if (!getDetection) {
        Uni.showToast("您暂无权限查看检测报告")
        return
    }
    scope.launch {
        var bill = service.bill
        // A bill without an id has to be saved before the report can be opened
        if (bill.billId == 0L) {
            // Saving needs all three rights. If any one is false, the permission callback runs (by
            // default the read-only tip) and nothing is saved.
            if (!canModifyBasicInfo || !canModifyInfo || !overviewAuth) {
                latestOnPermissionDenied.value()
                return@launch
            }
            val result = service.saveBill(bill, false)
            // The new id is read from service.bill after saving, so a result that reports success
            // but leaves the id at 0 is still treated as a failure.
            if (!result.success || service.bill.billId == 0L) {
                // A blank message falls back to the generic save-failure text.
                Uni.showToast(result.message.ifBlank { "保存失败" })
                return@launch
            }
            bill = service.bill
        }
        // A null target becomes an empty map, so the params always carry a target entry.
        val target = service.targetParams()
        val params = buildDetectReportRouteParams(
            bill = bill,
            modifyAuthority = modifyDetection,
            overviewAuth = overviewAuth,
            target = target ?: emptyMap()
        )
        // Read once before the request, so the same flag chooses both the params variant and the
        // route after the response arrives.
        val customizedDetection = bookManagerService.book.customizedDetection
        // runCatching wraps the whole IO call, so any thrown error other than cancellation, including
        // a network failure, lands in onFailure and shows the generic network toast.
        val detectResult = runCatching {
            withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "bill/get/detectionProtocolStatus",
                    mapOf("userId" to userService.runtimeUserId)
                )
            }
        }
        detectResult
            .onSuccess { result ->
                val code = detectReportCode(result)
                if (code != 200) {
                    Uni.showFailToast(
                        detectReportMessage(result, "检测协议状态获取失败")
                    )
                    return@onSuccess
                }
                // Coerced leniently: true, 1, "1", "yes" or "是" count as signed. Null or any
                // unrecognised value counts as unsigned and sends the user to the protocol page.
                val signed = asDetectReportBoolean(result["data"], false)
                // The same params go to every destination below; the customized flag only swaps in
                // the transformed params and the alternative routes.
                val detectionParams = if (customizedDetection) params.withZhongyunchuangDetection() else params
                if (!signed) {
                    latestOnNavigate.value(
                        if (customizedDetection) {
                            "pages/book/car/zhongyunchuang/detection/protocol/protocol"
                        } else {
                            DETECTION_PROTOCOL_ROUTE
                        },
                        detectionParams
                    )
                    return@onSuccess
                }
                // A supplied report-click callback replaces the default navigation to the report,
                // but it is reached only once the protocol is signed.
                val detectClick = latestOnDetectReportClick.value
                if (detectClick != null) {
                    detectClick(detectionParams)
                    return@onSuccess
                }
                latestOnNavigate.value(
                    if (customizedDetection) {
                        "pages/book/car/zhongyunchuang/detection/detection-report/detection-report"
                    } else {
                        DETECTION_REPORT_ROUTE
                    },
                    detectionParams
                )
            }
            .onFailure {
                // Rethrown so coroutine cancellation still propagates; otherwise runCatching would
                // swallow it and show a network toast after the row is gone.
                if (it is CancellationException) throw it
                Uni.showFailToast("网络异常，请稍后再试")
            }
    }
}

@Composable
private fun DetectReportRow(
    modifier: Modifier,
    detectionStatus: String,
    onClick: () -> Unit
) {
    // Shared by clickable and the press-state collector. Because indication is null, the pressed
    // background colour is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    val style = resolveDetectReportStatusStyle(detectionStatus)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(41.dp)
            .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.height(40.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            Image(
                painter = painterResource(R.drawable.detectreport),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(22.dp),
                contentScale = ContentScale.Fit
            )

            Text(
                text = "检测报告",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
        }
        // Takes the remaining width, aligns to the end and ellipsizes, so a long status never
        // pushes the trailing glyph off the row.
        Text(
            text = resolveDetectReportDisplayText(detectionStatus),
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color = colorResource(style.colorRes),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = style.fontWeight,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(symbol = "\uEAC3", iconSize = 14f, iconColor = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 5.dp))
    }
}

/**
 * Flattens the bill into navigation params. servCosts is sent as a string while the other prices
 * keep their own types, and isTruck is true for every carType other than 私家车, including a blank
 * one.
 */
private fun buildDetectReportRouteParams(
    bill: BillDetail,
    modifyAuthority: Boolean,
    overviewAuth: Boolean,
    target: Map<String, Any>
): Map<String, Any?> {
    return mapOf(
        "billId" to bill.billId,
        "bookId" to bookManagerService.currentBookId,
        "detectionReportId" to bill.detectionReportId,
        "book" to buildDetectReportBookRouteMap(if (bill.billType == "新车") 30 else 40),
        "modifyAuthority" to modifyAuthority,
        "isTruck" to (bill.carType != "私家车"),
        "carSystem" to buildDetectReportCarTip(bill),
        "carStar" to bill.carStar,
        "zhongyunchuangCarstar" to bill.zhongyunchuangCarstar,
        "conditionRemarks" to bill.conditionRemarks,
        "estPrice" to bill.estPrice,
        "estPriceRemarks" to bill.estPriceRemarks,
        "servCosts" to bill.servCosts.toString(),
        "servCostsRemarks" to bill.servCostsRemarks,
        "assessPrice" to bill.assessPrice,
        "assessPriceRemarks" to bill.assessPriceRemarks,
        "ownerPrice" to bill.ownerPrice,
        "ownerPriceRemarks" to bill.ownerPriceRemarks,
        "closed" to bill.closed,
        "overviewAuth" to overviewAuth,
        "target" to target
    )
}

/**
 * code is preferred; status is read only when code is missing or not an integer string, and 0 is
 * returned when neither parses.
 */
private fun detectReportCode(map: Map<String, Any?>): Int {
    return asDetectReportString(map["code"]).toIntOrNull()
        ?: asDetectReportString(map["status"]).toIntOrNull()
        ?: 0
}

/**
 * A missing, non-scalar or blank msg falls back to defaultValue.
 */
private fun detectReportMessage(map: Map<String, Any?>, defaultValue: String): String {
    return asDetectReportString(map["msg"], defaultValue).ifBlank { defaultValue }
}

private fun buildDetectReportBookRouteMap(credentialsPhotos: Int): Map<String, Any?> {
    return mapOf(
        "bookId" to bookManagerService.currentBookId,
        "vip" to mapOf(
            "permission" to mapOf(
                "carPhotos" to 60,
                "credentialsPhotos" to credentialsPhotos,
                "conditionPhotos" to 60
            )
        )
    )
}

/**
 * Joins a date part and a vehicle part with a space. For example, billType 新车 with departureDate
 * "X" and carSystem "Y" gives "X出厂 Y", while other bill types use firstLicenceDate without a
 * suffix.
 */
private fun buildDetectReportCarTip(bill: BillDetail): String {
    val date = when {
        bill.billType != "新车" && bill.firstLicenceDate.isNotBlank() -> bill.firstLicenceDate
        bill.billType == "新车" && bill.departureDate.isNotBlank() -> "${bill.departureDate}出厂"
        else -> ""
    }
    // For 卡车货车, truckType and carSystem are joined when both are non-blank; otherwise whichever
    // one is present is used, and the part is blank if both are. Other car types use carSystem
    // alone.
    val system = when {
        bill.carType == "卡车货车" && bill.truckType.trim().isNotBlank() && bill.carSystem.trim().isNotBlank() ->
            "${bill.truckType.trim()} ${bill.carSystem.trim()}"
        bill.carType == "卡车货车" && bill.truckType.trim().isBlank() -> bill.carSystem.trim()
        bill.carType == "卡车货车" -> bill.truckType.trim()
        else -> bill.carSystem.trim()
    }
    // Blank parts are dropped, so there is never a stray space, and the tip is empty when both
    // parts are blank.
    return when {
        date.isNotBlank() && system.isNotBlank() -> "$date $system"
        date.isNotBlank() -> date
        else -> system
    }
}

/**
 * Only two values are relabelled: empty shows 未上传 and 已检测 shows 未绑定. Every other status is
 * displayed unchanged.
 */
private fun resolveDetectReportDisplayText(status: String): String {
    return if (status == "") {
        "未上传"
    } else if (status == "已检测") {
        "未绑定"
    } else {
        status
    }
}

/**
 * Colour and weight are keyed on the raw status, not the displayed text, so 已检测 shows 未绑定 in the
 * same bold red as 未检完. Unknown statuses fall back to bold black.
 */
private fun resolveDetectReportStatusStyle(status: String): DetectReportStatusStyle {
    return when (status) {
        "已检测", "未检完" -> DetectReportStatusStyle(R.color.color_C40000, FontWeight.Bold)
        "已绑定" -> DetectReportStatusStyle(R.color.color_279F45, FontWeight.Bold)
        "未检测" -> DetectReportStatusStyle(R.color.color_A9A9A9, FontWeight.Normal)
        "" -> DetectReportStatusStyle(R.color.color_A9A9A9, FontWeight.Normal)
        else -> DetectReportStatusStyle(R.color.color_000000, FontWeight.Bold)
    }
}

/**
 * Normalises a Map, a JSONObject or a JSON string into a string-keyed map, one level deep. Keys go
 * through toString, so a null key becomes "null"; unparseable strings and all other types return
 * null.
 */
private fun asDetectReportMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            val map = linkedMapOf<String, Any?>()
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // opt returns JSONObject.NULL for an explicit JSON null, so such entries hold that
                // sentinel rather than Kotlin null.
                map[key] = value.opt(key)
            }
            map
        }

        is String -> runCatching { asDetectReportMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Only strings, numbers and booleans convert; null, maps and lists yield defaultValue. A code sent
 * as 200.0 becomes "200.0", which then fails toIntOrNull in detectReportCode.
 */
private fun asDetectReportString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * A number is true when its integer part is non-zero, so 0.5 is false. Strings are trimmed and
 * lower-cased before matching, and an unmatched string such as "ok" returns defaultValue.
 */
private fun asDetectReportBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "y", "yes", "是", "true", "1" -> true
            "n", "no", "否", "false", "0", "" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
