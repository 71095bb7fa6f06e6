package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.userService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

private const val DEFAULT_PORTRAIT = "https://static.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"

// Tries every bill id found in the route and returns the first bill a service is registered for.
private fun restoreBillFromService(billId: Long, route: Map<String, Any?>): AlarmBillInfo? {
    val candidates = buildList {
        if (billId > 0L) add(billId)
        route["billId"].asLong().takeIf { it > 0L }?.let { add(it) }
        route["routeBillId"].asLong().takeIf { it > 0L }?.let { add(it) }
        route["bindServiceId"].asLong().takeIf { it > 0L }?.let { add(it) }
        route["bill"].asMap()?.get("billId").asLong().takeIf { it > 0L }?.let { add(it) }
        route["bill"].asMap()?.get("routeBillId").asLong().takeIf { it > 0L }?.let { add(it) }
    }
    // distinct() keeps first-seen order, so the explicit billId argument is tried before any id
    // read from the route.
    for (id in candidates.distinct()) {
        val service = serviceRegistry.getBillService(id) ?: continue
        val info = service.bill.toAlarmBillInfo()
        // When the registered bill carries no positive id of its own, the candidate id that found
        // the service is used instead.
        return if (info.billId > 0L) info else info.copy(billId = id)
    }
    return null
}

// Height of the remarks box: CJK characters count as one unit, others as half, 26 units per line.
private fun alarmRemarksHeight(content: String): Dp {
    val lines = content.split("\n").sumOf { line ->
        var unitLength = 0f
        line.forEach { char ->
            unitLength += if (char in '\u4e00'..'\u9fa5') 1f else 0.5f
        }
        // An empty line still takes one row. For example, 30 CJK characters are 30 units, and
        // ceil(30 / 26) gives 2 rows.
        if (unitLength == 0f) 1 else ceil(unitLength / 26f).toInt()
    }
    // Rows are 26 high with a gap of 5, plus 50 padding, with a floor of 100, and the total is
    // halved. Two rows give max(52 + 5 + 50, 100) / 2 = 53.5dp. One row gives 76, which is raised
    // to 100, so 50dp.
    return Dp(max(lines * 26 + (lines - 1) * 5 + 50, 100) / 2f)
}

/**
 * The result has minute precision in the device's default time zone.
 */
private fun currentDateMinute(): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())

private fun pad2(value: Int): String = value.toString().padStart(2, '0')

private fun resolveAlarmTimer(result: PickerResult): String {
    val value = result.value
    if (value.size >= 5) {
        val year = value[0].toIntOrNull() ?: 0
        val month = value[1].toIntOrNull() ?: 0
        val day = value[2].toIntOrNull() ?: 0
        val hour = value[3].toIntOrNull() ?: 0
        val minute = value[4].toIntOrNull() ?: 0
        // All five picker fields must be in range. If any is not, the label is parsed instead.
        if (year > 0 && month in 1..12 && day in 1..31 && hour in 0..23 && minute in 0..59) {
            return "${year}-${pad2(month)}-${pad2(day)} ${pad2(hour)}:${pad2(minute)}"
        }
    }
    // Slashes become dashes, "T" becomes a space and whitespace runs collapse, so a "y/M/d H:m"
    // label matches the second pattern.
    val label = result.label.trim().replace("/", "-").replace("T", " ").replace("\\s+".toRegex(), " ")
    if (label.isBlank()) return ""
    // An optional seconds part is accepted but dropped in both patterns. The output is always
    // "yyyy-MM-dd HH:mm".
    Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})-(\\d{1,2})-(\\d{1,2})(?:-(\\d{1,2}))?$").matchEntire(label)?.let { match ->
        val year = match.groupValues[1]
        val month = pad2(match.groupValues[2].toIntOrNull() ?: 0)
        val day = pad2(match.groupValues[3].toIntOrNull() ?: 0)
        val hour = pad2(match.groupValues[4].toIntOrNull() ?: 0)
        val minute = pad2(match.groupValues[5].toIntOrNull() ?: 0)
        return "$year-$month-$day $hour:$minute"
    }
    Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?$").matchEntire(label)?.let { match ->
        val year = match.groupValues[1]
        val month = pad2(match.groupValues[2].toIntOrNull() ?: 0)
        val day = pad2(match.groupValues[3].toIntOrNull() ?: 0)
        val hour = pad2(match.groupValues[4].toIntOrNull() ?: 0)
        val minute = pad2(match.groupValues[5].toIntOrNull() ?: 0)
        return "$year-$month-$day $hour:$minute"
    }
    // A label matching neither pattern is returned unchanged.
    return label
}

/**
 * The runtime id wins here, while name and portrait prefer the stored user and fall back to
 * runtime info.
 */
private fun currentUserId(): Long =
    userService.runtimeUserId.takeIf { it > 0L } ?: userService.user.userId

private fun currentUserName(): String =
    userService.user.nickname.ifBlank { userService.runtimeUserInfo?.nickname ?: "" }

private fun currentUserPortrait(): String =
    userService.user.portraitUrl.ifBlank { userService.runtimeUserInfo?.portraitUrl ?: "" }
        .ifBlank { DEFAULT_PORTRAIT }

private fun AlarmData.timerText(): String {
    val source = timer.trim()
    // This expects "yyyy-MM-dd HH:mm" split on a single space. Any other shape, or period 0,
    // yields the trimmed timer unchanged.
    if (source.isBlank() || period == 0) return source
    val parts = source.split(" ")
    if (parts.size < 2) return source
    val date = parts[0].split("-")
    if (date.size < 3) return source
    return when (period) {
        1 -> "每年 ${date[1]}月${date[2]}日 ${parts[1]}"
        2 -> "每月 ${date[2]}日 ${parts[1]}"
        3 -> "每日 ${parts[1]}"
        else -> source
    }
}

private fun AlarmData.periodText(): String =
    periodOptions.firstOrNull { it.value == period }?.label ?: "单次提醒"

private fun AlarmMember.toMap(): Map<String, Any?> = mapOf(
    "name" to name,
    "userId" to userId,
    "portrait" to portrait,
    "phone" to phone
)

private fun BillDetail.toAlarmBillInfo(): AlarmBillInfo = AlarmBillInfo(
    billId = billId,
    billType = billType,
    firstLicenceDate = firstLicenceDate,
    departureDate = departureDate,
    carType = carType,
    truckType = truckType,
    carSystem = carSystem,
    zuoweishu = zuoweishu,
    price = externalBiddingPrice.takeUnless { it.isBlank() } ?: hallPrice
)

private fun Any?.toAlarmBillInfo(): AlarmBillInfo {
    val map = asMap() ?: emptyMap()
    return AlarmBillInfo(
        billId = map["billId"].asLong(),
        billType = map["billType"].asString(),
        firstLicenceDate = map["firstLicenceDate"].asString(),
        departureDate = map["departureDate"].asString(),
        carType = map["carType"].asString(),
        truckType = map["truckType"].asString(),
        carSystem = map["carSystem"].asString(),
        zuoweishu = map["zuoweishu"].asString(map["zuowei"].asString()),
        price = listOf("carPrice", "zhidaojia", "price", "externalBiddingPrice", "hallPrice").firstNotNullOfOrNull { key ->
            map[key].asString().takeIf { it.isNotBlank() }
        } ?: ""
    )
}

private fun Any?.toAlarmBookInfo(): AlarmBookInfo {
    val map = asMap() ?: emptyMap()
    return AlarmBookInfo(
        bookId = map["bookId"].asLong(),
        bookRole = map["bookRole"].asString()
    )
}

private fun Any?.toAlarmData(): AlarmData {
    val map = asMap() ?: emptyMap()
    return AlarmData(
        id = map["id"].asLong(),
        status = map["status"].asBoolean(false),
        billId = map["billId"].asLong(),
        timer = map["timer"].asString().trim(),
        period = map["period"].asInt(),
        members = parseMembers(map["members"]),
        content = map["content"].asString(),
        imgList = map["imgList"].asStringList().filter { it.isNotBlank() }
    )
}

// A member is either a map with user fields or a bare user id; entries without a positive id are skipped.
private fun parseMembers(value: Any?): List<AlarmMember> = value.asList().mapNotNull { rawMember ->
    val member = rawMember.asMap()
    // A bare number entry is taken as the user id.
    val userId = member?.get("userId").asLong(rawMember.asLong())
    if (userId > 0L) {
        AlarmMember(
            name = member?.get("name").asString(),
            userId = userId,
            portrait = member?.get("portrait").asString(member?.get("portraitUrl").asString()),
            phone = member?.get("phone").asString()
        )
    } else {
        null
    }
}

private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> =
    this["data"].asMap() ?: this

private fun Map<String, Any?>.responseCode(): Int =
    this["code"].asInt(this["status"].asInt())

private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }

private fun Any?.asList(): List<Any?> = when (this) {
    is List<*> -> this as List<Any?>
    is JSONArray -> this.toList()
    is String -> runCatching { JSONArray(this).toList() }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as? Map<String, Any?>
    is JSONObject -> this.toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

private fun Modifier.drawBottomDivider(color: Color): Modifier = drawBehind {
    // The line is offset by half the stroke so it sits fully inside the bottom edge.
    val strokeWidth = Dp(0.5f).toPx()
    drawLine(
        color = color,
        start = Offset(0f, size.height - strokeWidth / 2f),
        end = Offset(size.width, size.height - strokeWidth / 2f),
        strokeWidth = strokeWidth
    )
}
