/*
 * Shows a form row with two tappable values, car location and license attribution, which by
 * default read from and write back to the BillService bill. A tap first checks the readonly flag.
 * It then registers a one-shot EventUtil listener under a new event name and navigates to the
 * location page, passing that name and the current value split into province and city. When the
 * event arrives with both province and city, the listener updates the local state, calls the
 * change and modified callbacks, stores the choice with StorageUtil and removes itself. A
 * remembered event id for each field lets a repeated tap remove the earlier listener first.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil

import org.json.JSONObject

/**
 * Both fields use this route; only the event name, hideNationwide and the location map are sent
 * with it.
 */
private const val LOCATION_ROUTE = "pages/common/location/location"

/**
 * Each selector type has its own key, so saveLocationSelection keeps the two last choices apart,
 * each as a JSON string of trimmed province and city.
 */
private const val CAR_LOCATION_STORAGE_KEY = "car-location"

private const val LICENSE_LOCATION_STORAGE_KEY = "license-location"

/**
 * Sent as the location when the current value is blank, so the location page always gets a
 * province and a city.
 */
private const val DEFAULT_LOCATION_PROVINCE = "北京"

/**
 * Also the last fallback in displayLocationText when both parts are blank.
 */
private const val DEFAULT_LOCATION_CITY = "北京"

/**
 * 車所在地/車牌屬地選擇 UI。
 */
@Composable
fun Location(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carLocation: String = service.bill.carLocation,
    licenseAttribution: String = service.bill.licenseAttribution,
    isWholesale: Boolean = service.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
    onCarLocationChange: (String) -> Unit = { service.bill.carLocation = it },
    onLicenseAttributionChange: (String) -> Unit = { service.bill.licenseAttribution = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // 回调始终使用最新传入的版本
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Click handlers read these States through .value when tapped, so new lambdas from a
    // recomposition take effect without rebuilding the handlers.
    val latestOnCarLocationChange = rememberUpdatedState(onCarLocationChange)
    val latestOnLicenseAttributionChange = rememberUpdatedState(onLicenseAttributionChange)
    val latestOnModified = rememberUpdatedState(onModified)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)

    // 当前值状态管理
    val currentCarLocation = remember(carLocation) { mutableStateOf(carLocation) }
    val currentLicenseAttribution = remember(licenseAttribution) { mutableStateOf(licenseAttribution) }

    // 用于跟踪当前选择的事件名称
    val carEventId = remember { mutableStateOf("") }
    val licenseEventId = remember { mutableStateOf("") }

    // 只读状态计算
    val readonly = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // 同步props变化到内部状态
    LaunchedEffect(carLocation) { currentCarLocation.value = carLocation }
    // Runs after composition when the parent value changes; the keyed remember above has already
    // seeded the state with that value, so this writes the same value again.
    LaunchedEffect(licenseAttribution) { currentLicenseAttribution.value = licenseAttribution }

    // 提示文案逻辑
    val tipText = if (isWholesale) "(批发必填项)" else if (service.isSellCarMode()) "" else "(同步店铺)"
    // Uses the local state rather than the parameters, so a selection changes the tip color at
    // once.
    val tipColor = locationTipColor(isWholesale, currentCarLocation.value, currentLicenseAttribution.value)

    // 车所在地选择点击处理
    val onCarLocationClick = remember(
        readonly,
        latestOnPermissionDenied,
        currentCarLocation,
        latestOnCarLocationChange,
        latestOnModified,
        currentLicenseAttribution,
        latestOnLicenseAttributionChange,
        latestOnNavigate
    ) {
        {
            // The handler is rebuilt when readonly or a value state object changes; the event id
            // states are the same objects on every recomposition, so they are not keys.
            openLocationSelector(
                readonly = readonly,
                onPermissionDenied = latestOnPermissionDenied,
                type = LocationSelectorType.CarLocation,
                carEventId = carEventId,
                licenseEventId = licenseEventId,
                currentCarLocation = currentCarLocation,
                currentLicenseAttribution = currentLicenseAttribution,
                onCarLocationChange = latestOnCarLocationChange,
                onLicenseAttributionChange = latestOnLicenseAttributionChange,
                onModified = latestOnModified,
                onNavigate = latestOnNavigate
            )
        }
    }

    // Same as the car handler except for the type; the two fields use separate event ids, so both
    // can have a listener waiting at the same time.
    val onLicenseAttributionClick = remember(
        readonly,
        latestOnPermissionDenied,
        currentCarLocation,
        latestOnCarLocationChange,
        latestOnModified,
        currentLicenseAttribution,
        latestOnLicenseAttributionChange,
        latestOnNavigate
    ) {
        {
            // Both event id states are passed, but openLocationSelector reads and writes only the
            // one matching type.
            openLocationSelector(
                readonly = readonly,
                onPermissionDenied = latestOnPermissionDenied,
                type = LocationSelectorType.LicenseAttribution,
                carEventId = carEventId,
                licenseEventId = licenseEventId,
                currentCarLocation = currentCarLocation,
                currentLicenseAttribution = currentLicenseAttribution,
                onCarLocationChange = latestOnCarLocationChange,
                onLicenseAttributionChange = latestOnLicenseAttributionChange,
                onModified = latestOnModified,
                onNavigate = latestOnNavigate
            )
        }
    }

    // The .value reads make this row recompose when a listener writes a new selection.
    LocationContent(
        modifier = modifier,
        carLocation = currentCarLocation.value,
        licenseAttribution = currentLicenseAttribution.value,
        tipText = tipText,
        tipColor = tipColor,
        onCarLocationClick = onCarLocationClick,
        onLicenseAttributionClick = onLicenseAttributionClick
    )
}

/**
 * 打开位置选择
 */
private fun openLocationSelector(
    readonly: Boolean,
    onPermissionDenied: State<() -> Unit>,
    type: LocationSelectorType,
    carEventId: MutableState<String>,
    licenseEventId: MutableState<String>,
    currentCarLocation: MutableState<String>,
    currentLicenseAttribution: MutableState<String>,
    onCarLocationChange: State<(String) -> Unit>,
    onLicenseAttributionChange: State<(String) -> Unit>,
    onModified: State<() -> Unit>,
    onNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // The check comes first, so a denied tap registers no listener and does not navigate.
    if (readonly) {
        onPermissionDenied.value()
        return
    }

    // A second tap before any result removes the first listener here, so only the newest
    // registration can update the field.
    val currentEventId = when (type) {
        LocationSelectorType.CarLocation -> carEventId.value
        LocationSelectorType.LicenseAttribution -> licenseEventId.value
    }
    if (currentEventId.isNotBlank()) EventUtil.off(currentEventId)
    // The prefix differs by type, so car and license names never collide even when they carry the
    // same millisecond timestamp.
    val eventName = when (type) {
        LocationSelectorType.CarLocation -> "car_create_location_cb_${System.currentTimeMillis()}"
        LocationSelectorType.LicenseAttribution -> "car_create_license_location_cb_${System.currentTimeMillis()}"
    }

    when (type) {
        // The name is stored before registration so a later tap can find and remove this listener.
        LocationSelectorType.CarLocation -> carEventId.value = eventName
        LocationSelectorType.LicenseAttribution -> licenseEventId.value = eventName
    }

    // The result may be a Map, a JSONObject or a JSON string; any other type, or a string that is
    // not valid JSON, becomes an empty map, and nothing is updated, but the listener is still
    // removed.
    EventUtil.on(eventName) { result ->
        val values = result.asLocationMap().orEmpty()
        val province = values["province"].asLocationText()
        val city = values["city"].asLocationText()
        // Both parts must be non-blank after trimming; with only a province, nothing is shown or
        // saved.
        if (province.isNotBlank() && city.isNotBlank()) {
            // Only the city is displayed; for example, province " Hebei " and city " Shijiazhuang
            // " give "Shijiazhuang", and the province survives only in storage.
            val nextValue = displayLocationText(province, city)
            when (type) {
                LocationSelectorType.CarLocation -> {
                    // Local state is set before the callback; the default callback writes the
                    // value to the bill, then onModified runs.
                    currentCarLocation.value = nextValue
                    onCarLocationChange.value(nextValue)
                    onModified.value()
                }
                LocationSelectorType.LicenseAttribution -> {
                    currentLicenseAttribution.value = nextValue
                    onLicenseAttributionChange.value(nextValue)
                    onModified.value()
                }
            }
            // Runs after the UI update, so a storage failure cannot undo the shown selection.
            saveLocationSelection(type, province, city)
        }
        // Removed after every delivery, with or without a valid result, so each registration
        // handles one event.
        EventUtil.off(eventName)
        when (type) {
            // Clears the id only if it still names this listener; if a newer tap replaced it, the
            // newer name is kept.
            LocationSelectorType.CarLocation -> if (carEventId.value == eventName) carEventId.value = ""
            LocationSelectorType.LicenseAttribution -> if (licenseEventId.value == eventName) licenseEventId.value = ""
        }
    }

    // Navigation comes after registration, so the listener is already in place when the location
    // page can emit the event.
    onNavigate.value(
        LOCATION_ROUTE,
        mapOf(
            "event" to eventName,
            "hideNationwide" to true,
            "location" to parseLocationRouteValue(
                when (type) {
                    // Read at tap time; a value this screen set is a bare city, so it is sent back
                    // as the same text for both province and city.
                    LocationSelectorType.CarLocation -> currentCarLocation.value
                    LocationSelectorType.LicenseAttribution -> currentLicenseAttribution.value
                }
            )
        )
    )
}

/**
 * The Box stacks the label row and the tip, and the tip is aligned bottom-start so it sits under
 * the label inside the same minimum height; a 0.5dp divider follows, inset 15dp on each side.
 */
@Composable
private fun LocationContent(
    modifier: Modifier,
    carLocation: String,
    licenseAttribution: String,
    tipText: String,
    tipColor: Int,
    onCarLocationClick: () -> Unit,
    onLicenseAttributionClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(start = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "车所在地/车牌属地",
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
                // weight(1f) gives all width left after the label to the two values, which are
                // pushed to the end.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The end paddings 5 and 13 are the gap between the two values and the right
                    // margin after the second.
                    LocationSelectorValue(
                        value = carLocation,
                        rightPadding = 5,
                        onClick = onCarLocationClick
                    )
                    LocationSelectorValue(
                        value = licenseAttribution,
                        rightPadding = 13,
                        onClick = onLicenseAttributionClick
                    )
                }
            }
            // Skipped when the tip is empty, which happens in sell-car mode when the bill is not
            // wholesale.
            if (tipText.isNotBlank()) {
                // 底层：地址类型后缀提示
                Text(
                    text = tipText,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp),
                    color = colorResource(id = tipColor),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weighted Box fills the padded row and is drawn as the 0.5dp divider.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}

@Composable
private fun LocationSelectorValue(
    value: String,
    rightPadding: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A blank value shows the placeholder in A9A9A9 at normal weight; a set value shows in 000000
    // bold.
    val hasValue = value.isNotBlank()
    // The clickable covers the text and the icon, and the padding is inside it, so the padded area
    // also responds to taps.
    Row(
        modifier = modifier
            .heightIn(min = getDisplayService().getFontSize(40f).dp)
            .clickable(onClick = onClick)
            .padding(start = 10.dp, end = rightPadding.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Capped at 90dp on one line with an ellipsis, so a long city cannot push the other value
        // off the row.
        Text(
            text = if (hasValue) value else "请选择",
            modifier = Modifier.widthIn(max = 90.dp),
            color = colorResource(id = if (hasValue) R.color.color_000000 else R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (hasValue) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = createFormCompactTextStyle
        )
        Icon(
            symbol = "\uEAB5",
            iconSize = 14f,
            iconColor = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 6.dp)
        )
    }
}

/**
 * Returns a color resource id, C40000 only when the bill is wholesale and both values are blank
 * after trimming; a wholesale bill with only a car location set gives C4C4C4.
 */
private fun locationTipColor(
    isWholesale: Boolean,
    carLocation: String,
    licenseAttribution: String
): Int {
    return if (isWholesale && carLocation.trim().isBlank() && licenseAttribution.trim().isBlank()) {
        R.color.color_C40000
    } else {
        R.color.color_C4C4C4
    }
}

/**
 * Splits on the first dash only: "Hebei-Shijiazhuang" gives both parts, "A-B-C" gives province A
 * and city "B-C", and "Hebei" gives Hebei for both.
 */
private fun parseLocationRouteValue(value: String): Map<String, Any?> {
    val text = value.trim()
    if (text.isBlank()) {
        return mapOf(
            "province" to DEFAULT_LOCATION_PROVINCE,
            "city" to DEFAULT_LOCATION_CITY
        )
    }
    val parts = text.split("-", limit = 2)
    // If the text before the dash is blank, as in "-X", the whole text "-X" becomes the province
    // and X the city.
    val province = parts.getOrNull(0).orEmpty().trim().ifBlank { text }
    val city = parts.getOrNull(1).orEmpty().trim().ifBlank { province }
    return mapOf("province" to province, "city" to city)
}

private fun saveLocationSelection(
    type: LocationSelectorType,
    province: String,
    city: String
) {
    // Repeats the caller's check so a direct call cannot store a half-filled entry.
    if (province.isBlank() || city.isBlank()) return
    val storageKey = when (type) {
        LocationSelectorType.CarLocation -> CAR_LOCATION_STORAGE_KEY
        LocationSelectorType.LicenseAttribution -> LICENSE_LOCATION_STORAGE_KEY
    }
    // runCatching discards any storage or JSON failure, so a failed write never reaches the event
    // listener.
    runCatching {
        StorageUtil.getInstance().put(
            storageKey,
            JSONObject(mapOf("province" to province.trim(), "city" to city.trim())).toString()
        )
    }
}

/**
 * Returns the trimmed city, else the province, else DEFAULT_LOCATION_CITY; the province is dropped
 * whenever a city exists.
 */
private fun displayLocationText(province: String, city: String): String {
    val safeProvince = province.trim()
    val safeCity = city.trim()
    return safeCity.ifBlank { safeProvince.ifBlank { DEFAULT_LOCATION_CITY } }
}

/**
 * Map keys are turned into strings with a template, so a null key becomes "null"; JSONObject
 * values are taken with opt, and an invalid JSON string gives null.
 */
private fun Any?.asLocationMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { "${it.key}" to it.value }
        is JSONObject -> keys().asSequence().associateWith { opt(it) }
        is String -> runCatching {
            val json = JSONObject(this)
            json.keys().asSequence().associateWith { json.opt(it) }
        }.getOrNull()
        else -> null
    }
}

/**
 * Every non-null value goes through toString and is trimmed, so a numeric city such as 110 becomes
 * "110" and passes the non-blank check.
 */
private fun Any?.asLocationText(): String {
    return when (this) {
        null -> ""
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> toString()
    }.trim()
}
