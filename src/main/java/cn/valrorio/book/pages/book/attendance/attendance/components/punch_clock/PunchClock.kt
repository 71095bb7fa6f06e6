/*
 * Renders the attendance clock tab and drives a clock-in from it. On entry, the composable loads
 * the group setting, then the duty status, then the device location, and it reloads them when
 * "refresh-status", "refresh-location" or "attendance-refresh-punch" events arrive. getLocation
 * measures the haversine distance to the nearest clock address, and isInRange compares it with
 * that address's radius. The range result picks the button's text and color, and it also decides
 * whether a tap goes to the out-clock page, the take-clock page or a direct clock request. All
 * results live in remembered MutableState values that these suspend helpers write into.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.AttendanceSetting
import cn.valrorio.book.services.attendanceService
import cn.valrorio.common.services.GetCurrentLocationOptions
import cn.valrorio.common.services.LocationService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Route opened when the device is out of range and the group's out setting allows clocking there.
 */
private const val ROUTE_OUT_CLOCK = "pages/book/attendance/out_clock/out_clock"

/**
 * Route opened instead of a direct request when the rule setting asks for a photo.
 */
private const val ROUTE_TAKE_CLOCK = "pages/book/attendance/take_clock/take_clock"

/*
 * Punch clock tab: the group's work time, today's on and off duty status, the current location
 * and the clock button. Out of range goes to the out-clock page when the group allows it, and a
 * group that asks for a photo goes to the take-clock page.
 */
@Composable
fun PunchClock(
    modifier: Modifier = Modifier,
    navigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AttendancePunchClock") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read at click time, so a tap uses the latest navigate lambda even though the click handler
    // was built on an earlier composition.
    val navigateState = rememberUpdatedState(navigate)
    // When true, getLocation returns without locating; it is cleared each time the disposable
    // effect enters.
    val isHide = remember { mutableStateOf(false) }
    val isErr = remember { mutableStateOf(false) }
    val attendance = remember { mutableStateOf<PunchClockAttendanceData?>(null) }
    val attendanceStatus = remember { mutableStateOf<PunchClockAttendanceStatus?>(null) }
    val location = remember { mutableStateOf(PunchClockLocation()) }
    // -1.0 means no distance was measured, either because there was no setting or address list, or
    // because nothing has been located yet; isInRange treats it as out of range.
    val distance = remember { mutableStateOf(-1.0) }

    // The steps run in sequence, so the setting, and with it the address list, is in place before
    // the location step measures a distance against it.
    LaunchedEffect(Unit) {
        getSetting(logger, attendance)
        punchClockStatusSubscription(logger, attendanceStatus)
        punchClockLocationSubscription(logger, isHide, location, context, isErr, attendance, distance)
    }
    DisposableEffect(Unit) {
        isHide.value = false
        // DisposableEffect must return a disposal result, so PunchClockDisposer receives the three
        // listener handles from EventUtil.on along with isHide.
        PunchClockDisposer(
            EventUtil.on("refresh-status") { scope.launch { punchClockStatusSubscription(logger, attendanceStatus) } },
            EventUtil.on("refresh-location") {
                scope.launch { punchClockLocationSubscription(logger, isHide, location, context, isErr, attendance, distance) }
            },
            EventUtil.on("attendance-refresh-punch") {
                // The setting is reloaded before the status, in the same order as on entry; the
                // location is not refreshed here.
                scope.launch {
                    getSetting(logger, attendance)
                    punchClockStatusSubscription(logger, attendanceStatus)
                }
            },
            isHide
        )
    }

    // Until the loads finish, the screen renders default-constructed setting and status objects.
    val setting = attendance.value?.setting ?: PunchClockAttendanceSetting()
    val status = attendanceStatus.value ?: PunchClockAttendanceStatus()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(colorResource(R.color.color_F0F0F0))
            .padding(horizontal = 15.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .padding(15.dp)
        ) {
            Text(
                text = setting.group.name.ifBlank { "考勤打卡" },
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "上班 ${setting.group.workTime.start} - 下班 ${setting.group.workTime.end}",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            PunchClockStatusRow("上班", status.on)
            PunchClockStatusRow("下班", status.off)
        }
        // Without an open attendance group there is nothing to clock.
        if (setting.status != "开启" || setting.groupId <= 0L) {
            Text(
                text = "您不在“考勤打卡成员”里，无需打卡",
                modifier = Modifier.padding(top = 50.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            // Ends the column content early, so neither the clock button, the location row nor the
            // bottom spacer is shown.
            return@Column
        }
        // The range check uses the distance stored by getLocation, not one recomputed from the
        // current location value.
        val inRange = isInRange(setting, location.value, distance.value)
        // The button is red whenever a tap can do something, meaning in range or outside clocking
        // allowed, and gray otherwise.
        Box(
            modifier = Modifier
                .padding(top = 50.dp)
                .size(130.dp)
                .clip(CircleShape)
                .background(colorResource(if (inRange || setting.outSetting.status) R.color.color_C40000 else R.color.color_A9A9A9))
                .clickable { onClockClick(scope, logger, setting, inRange, location, attendanceStatus, navigateState.value) },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = when {
                    // Being out of range takes priority over the duty status; once on duty is
                    // clocked, the label switches to off duty.
                    !inRange -> "外勤打卡"
                    status.on.status == "未打卡" -> "上班打卡"
                    else -> "下班打卡"
                },
                color = colorResource(R.color.color_save_text),
                fontSize = getDisplayService().getFontSize(18f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Tapping the location line locates again.
        Row(
            modifier = Modifier
                .padding(top = 20.dp)
                .clickable { scope.launch { punchClockLocationSubscription(logger, isHide, location, context, isErr, attendance, distance) } },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = when {
                    // A failed locate keeps the previous location value, so the error text
                    // replaces the address line instead of showing a stale address.
                    isErr.value -> "定位失败，点击重新定位"
                    inRange -> "已进入考勤范围：${location.value.address}"
                    else -> "不在考勤范围内：${location.value.address}"
                },
                color = colorResource(if (inRange) R.color.color_279F45 else R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13f).sp
            )
        }
        Spacer(modifier = Modifier.height(100.dp))
    }
}

/**
 * Shows only the status until a clock exists; otherwise it shows time, status and an out-clock
 * mark, for example "08:55 正常(外勤)". Only the status "正常" is shown in green.
 */
@Composable
private fun PunchClockStatusRow(title: String, node: PunchClockStatusNode) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(title, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(14f).sp)
        Text(
            text = if (node.status == "未打卡") node.status else "${node.clockTime} ${node.status}${if (node.isOut) "(外勤)" else ""}",
            color = colorResource(if (node.status == "正常") R.color.color_279F45 else R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * Checks run in order: out of range, then photo required, then a direct request. Only the last one
 * calls the server from here, and on success it refreshes the duty status.
 */
private fun onClockClick(
    scope: CoroutineScope,
    logger: Logger,
    setting: PunchClockAttendanceSetting,
    inRange: Boolean,
    location: MutableState<PunchClockLocation>,
    attendanceStatus: MutableState<PunchClockAttendanceStatus?>,
    navigate: (String, Map<String, Any?>) -> Unit
) {
    if (!inRange) {
        // Out of range without out-clock permission only shows a toast.
        if (setting.outSetting.status) navigate(ROUTE_OUT_CLOCK, emptyMap()) else Uni.showToast("不在考勤范围内")
        return
    }
    if (setting.ruleSetting.ifTakephoto) {
        navigate(ROUTE_TAKE_CLOCK, emptyMap())
        return
    }
    scope.launch {
        Uni.showLoading()
        try {
            val res = withContext(Dispatchers.IO) {
                punchClockClockRequest(userService.user.userId, bookManagerService.book.bookId, location)
            }
            // The loader is hidden before the result is checked, so both the failure and success
            // branches leave it closed.
            Uni.hideLoading()
            // The code is read as a Number, so 200 or 200.0 counts as success, while the text
            // "200" does not.
            if ((res["code"] as? Number)?.toInt() != 200) {
                // Shows the server's msg, or "打卡失败" when it is missing or blank.
                Uni.showToast(res["msg"]?.toString().orEmpty().ifBlank { "打卡失败" })
                return@launch
            }
            Uni.showToast("打卡成功")
            punchClockStatusSubscription(logger, attendanceStatus)
        } catch (e: Exception) {
            // Any exception from the request also closes the loader, and then shows a network
            // toast.
            Uni.hideLoading()
            logger.error("[AttendancePunchClock] attendance/clock error", e.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

// In range when the distance to the nearest clock address is within its radius.
private fun isInRange(setting: PunchClockAttendanceSetting, location: PunchClockLocation, distance: Double): Boolean {
    // The nearest address is picked with the same haversine distance; an empty address list means
    // out of range.
    val nearest = setting.group.addressList.minByOrNull {
        distanceMeters(location.latitude, location.longitude, it.location.latitude, it.location.longitude)
    } ?: return false
    // With around = 300, a distance of 120 is in range; a distance of -1.0 never is.
    return distance in 0.0..nearest.around
}

internal suspend fun getSetting(logger: Logger, attendance: MutableState<PunchClockAttendanceData?>) {
    try {
        // A null result returns early and keeps the previous setting; an exception is logged and
        // also keeps it.
        val setting = withContext(Dispatchers.IO) { attendanceService.getSetting() } ?: return
        attendance.value = PunchClockAttendanceData(setting.toPunchClockSetting())
    } catch (e: Exception) {
        logger.error("[AttendancePunchClock] attendance/get/setting error", e.message.orEmpty())
    }
}

internal suspend fun getStatus(logger: Logger, attendanceStatus: MutableState<PunchClockAttendanceStatus?>) {
    try {
        val data = withContext(Dispatchers.IO) { attendanceService.getStatus() } ?: return
        // The "on" and "off" entries become status nodes; a missing or non-map entry gives a
        // default node.
        attendanceStatus.value = PunchClockAttendanceStatus(data["on"].toStatusNode(), data["off"].toStatusNode())
    } catch (e: Exception) {
        logger.error("[AttendancePunchClock] attendance/get/status error", e.message.orEmpty())
    }
}

// Locates the device and measures the distance to the nearest clock address of the group.
internal suspend fun getLocation(
    logger: Logger,
    isHide: MutableState<Boolean>,
    location: MutableState<PunchClockLocation>,
    context: Context,
    isErr: MutableState<Boolean>,
    attendance: MutableState<PunchClockAttendanceData?>,
    distance: MutableState<Double>,
) {
    if (isHide.value) return
    try {
        val current = withContext(Dispatchers.IO) {
            LocationService.getInstance().getCurrentLocation(GetCurrentLocationOptions(true, "attendance"))
        }
        // current.address is passed for two of the location's parameters.
        location.value = PunchClockLocation(
            current.province, current.city, current.address, current.address, current.latitude, current.longitude, current.tianditu
        )
        isErr.value = false
        // Stores the smallest distance over all addresses, or -1.0 when the setting or its address
        // list is absent.
        distance.value = attendance.value?.setting?.group?.addressList
            ?.minOfOrNull { distanceMeters(current.latitude, current.longitude, it.location.latitude, it.location.longitude) } ?: -1.0
    } catch (e: Exception) {
        logger.error("[AttendancePunchClock] getCurrentLocation error", e.message.orEmpty())
        // The location state is left unchanged, so the last good address remains.
        isErr.value = true
    }
}

/**
 * Maps each location field to a key of the same name, for passing as route parameters.
 */
internal fun PunchClockLocation.toRouteMap(): Map<String, Any?> = mapOf(
    "province" to province,
    "city" to city,
    "title" to title,
    "address" to address,
    "latitude" to latitude,
    "longitude" to longitude,
    "tianditu" to tianditu,
)

/**
 * Copies the service setting into the screen's own types. Each address's lng and lat fill both the
 * longitude/latitude and lng/lat fields. The radius is converted to Double for the range
 * comparison.
 */
private fun AttendanceSetting.toPunchClockSetting(): PunchClockAttendanceSetting = PunchClockAttendanceSetting(
    status = status,
    groupId = groupId,
    group = PunchClockGroup(
        name = group.name,
        attendanceType = group.attendanceType,
        workTime = PunchClockWorkTime(group.workTime.week, group.workTime.start, group.workTime.end),
        clockType = group.clockType,
        addressList = group.addressList.map {
            PunchClockAttendanceAddress(
                PunchClockAddressLocation(
                    address = it.location.address,
                    longitude = it.location.location.lng,
                    latitude = it.location.location.lat,
                    lng = it.location.location.lng,
                    lat = it.location.location.lat
                ),
                it.around.toDouble()
            )
        }
    ),
    outSetting = PunchClockOutSetting(outSetting.status, outSetting.ifTakephoto, outSetting.ifRemarks),
    ruleSetting = PunchClockRuleSetting(ruleSetting.ifTakephoto, ruleSetting.lateType, ruleSetting.absentType, ruleSetting.specialDate)
)

/**
 * A non-map value gives a default node. A blank status becomes "未打卡". isOut holds for Boolean true
 * or any value whose text is "1".
 */
private fun Any?.toStatusNode(): PunchClockStatusNode {
    val map = this as? Map<*, *> ?: return PunchClockStatusNode()
    return PunchClockStatusNode(
        status = map["status"]?.toString().orEmpty().ifBlank { "未打卡" },
        clockTime = map["clockTime"]?.toString().orEmpty(),
        isOut = map["isOut"] == true || map["isOut"]?.toString() == "1"
    )
}

// Haversine distance in meters.
private fun distanceMeters(latitude: Double, longitude: Double, latitude2: Double, longitude2: Double): Double {
    val radLat1 = Math.toRadians(latitude)
    val radLat2 = Math.toRadians(latitude2)
    // The haversine term from the differences in latitude and longitude, all converted to radians.
    val a = sin((radLat1 - radLat2) / 2).pow(2) +
        cos(radLat1) * cos(radLat2) * sin(Math.toRadians(longitude - longitude2) / 2).pow(2)
    // The central angle 2·asin(√a) is scaled by the constant. For two points 0.001° of latitude
    // apart on one meridian, that is 1.745e-5 rad × 6378137 ≈ 111.3 m.
    return 2 * asin(sqrt(a)) * 6378137.0
}
