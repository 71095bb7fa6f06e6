package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A row counts as the current user's only when the sender uid in the message equals currentUid.
 */
private fun ChatRow.isMe(currentUid: Long): Boolean {
    return msg.userinfo.uid == currentUid
}

private fun ChatRow.rowKey(): String {
    // Joins id, mid and the send time so that two rows sharing one id still get distinct list
    // keys.
    return "${id}_${mid}_${msg.time}"
}

/**
 * Any field name other than "text", "url" or "img" yields an empty string.
 */
private fun ChatRow.contentText(field: String): String {
    return when (field) {
        "text" -> msg.content.text
        "url" -> msg.content.url
        "img" -> msg.content.img
        else -> ""
    }
}

private fun ChatRow.voiceLength(): String {
    val length = msg.content.length
    // The label truncates the length and shows "1''" when it is zero or negative. For example, 3.7
    // shows as "3''".
    return if (length <= 0.0) "1''" else "${length.toInt()}''"
}

private fun ChatRow.voiceDurationMs(): Long {
    val length = msg.content.length
    if (length <= 0.0) return 1_200
    // Sub-second lengths count as one second, and 300 ms is added. For example, 3.7 gives 3300 and
    // 0.4 gives 1300.
    return length.toLong().coerceAtLeast(1) * 1_000 + 300
}

private fun ChatRow.imageUrl(): String {
    // Uses url if it is set and falls back to img.
    val url = contentText("url").trim()
    return url.ifBlank { contentText("img").trim() }
}

private fun ChatRow.videoCoverUrl(): String {
    val url = contentText("url").trim()
    val img = contentText("img").trim()
    return when {
        // A blank img, an img equal to the video url, or an img that is itself a video file is
        // turned into a snapshot url. An existing snapshot url or any other image is returned
        // unchanged.
        img.isBlank() -> chatVideoSnapshotUrl(url)
        "x-oss-process=video/snapshot" in img -> img
        img == url || isVideoFileUrl(img) -> chatVideoSnapshotUrl(img)
        else -> img
    }
}

private fun ChatRow.canRepeal(currentUid: Long): Boolean {
    if (!isMe(currentUid)) return false
    val sendTime = parseDate(msg.time)
    if (sendTime <= 0) return false
    // Repeal is allowed only within two minutes of the send time. An unparseable time never allows
    // it.
    return Date().time - sendTime < 2 * 60 * 1000
}

private fun showTime(index: Int, msgList: List<ChatRow>): Boolean {
    // The first row always shows its time label. Other rows show one only when their label differs
    // from the previous row's.
    if (index <= 0 || index >= msgList.size) return true
    return formatTime(msgList[index].msg.time) != formatTime(msgList[index - 1].msg.time)
}

private fun formatTime(value: String): String {
    val text = value.trim()
    if (text.isEmpty()) return ""
    val today = currentDateText()
    val yesterday = yesterdayDateText()
    val datePart = dateText(text)
    val timePart = clockText(text)
    return when (datePart) {
        // Today's messages show only the clock. Yesterday's messages get a "昨天" prefix. An
        // unrecognised date returns the raw text.
        today -> timePart.ifBlank { datePart }
        yesterday -> if (timePart.isBlank()) "昨天" else "昨天 $timePart"
        "" -> text
        else -> buildString {
            append(datePart)
            if (timePart.isNotBlank()) {
                append(" ")
                append(timePart)
            }
        }
    }
}

private fun parseDate(value: String): Long {
    val text = value.trim()
    if (text.isEmpty()) return 0
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy/MM/dd"
    )
    // The patterns run from longest to shortest because parse accepts a matching prefix. Trying a
    // shorter pattern first would silently drop the seconds or the time.
    for (pattern in patterns) {
        val parsed = runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }.parse(text)?.time ?: 0
        }.getOrDefault(0L)
        // Results at or before the epoch are treated as failures.
        if (parsed > 0) return parsed
    }
    // If no pattern fits, a date found anywhere in the text is used. The time defaults to
    // midnight, and seconds count only when written as H:M:S.
    val dateParts = extractDateParts(text) ?: return 0
    val clockParts = extractClockParts(text)
    return Calendar.getInstance().apply {
        set(dateParts.year, dateParts.month - 1, dateParts.day, clockParts?.first ?: 0, clockParts?.second ?: 0, extractSecond(text))
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

private fun currentDateText(): String {
    return Calendar.getInstance().toDateText()
}

private fun yesterdayDateText(): String {
    return Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, -1)
    }.toDateText()
}

private fun Calendar.toDateText(): String {
    // Month and day are zero-padded so the result compares equal to dateText output.
    return "${get(Calendar.YEAR)}-${twoDigits(get(Calendar.MONTH) + 1)}-${twoDigits(get(Calendar.DAY_OF_MONTH))}"
}

private fun dateText(value: String): String {
    val parts = extractDateParts(value)
    if (parts != null) return "${parts.year}-${twoDigits(parts.month)}-${twoDigits(parts.day)}"
    // The regex has already failed here, so only the strict patterns are worth trying.
    val time = parseDateWithoutFallback(value)
    if (time <= 0) return ""
    return Calendar.getInstance().apply { timeInMillis = time }.toDateText()
}

private fun clockText(value: String): String {
    val parts = extractClockParts(value)
    if (parts != null) return "${twoDigits(parts.first)}:${twoDigits(parts.second)}"
    val time = parseDateWithoutFallback(value)
    if (time <= 0) return ""
    return Calendar.getInstance().apply { timeInMillis = time }.run {
        "${twoDigits(get(Calendar.HOUR_OF_DAY))}:${twoDigits(get(Calendar.MINUTE))}"
    }
}

private fun parseDateWithoutFallback(value: String): Long {
    val text = value.trim()
    if (text.isEmpty()) return 0
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy/MM/dd"
    )
    for (pattern in patterns) {
        val parsed = runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }.parse(text)?.time ?: 0
        }.getOrDefault(0L)
        if (parsed > 0) return parsed
    }
    return 0
}

private fun extractDateParts(value: String): ChatDateParts? {
    val match = "(\\d{4})[/-](\\d{1,2})[/-](\\d{1,2})".toRegex().find(value) ?: return null
    val year = asInt(match.groupValues.getOrNull(1))
    val month = asInt(match.groupValues.getOrNull(2))
    val day = asInt(match.groupValues.getOrNull(3))
    // The day is checked only against 1..31, not against the month.
    if (year <= 0 || month !in 1..12 || day !in 1..31) return null
    return ChatDateParts(year, month, day)
}

private fun extractClockParts(value: String): Pair<Int, Int>? {
    val match = "(\\d{1,2}):(\\d{1,2})".toRegex().find(value) ?: return null
    val hour = asInt(match.groupValues.getOrNull(1))
    val minute = asInt(match.groupValues.getOrNull(2))
    if (hour !in 0..23 || minute !in 0..59) return null
    return hour to minute
}

private fun extractSecond(value: String): Int {
    val match = "(\\d{1,2}):(\\d{1,2}):(\\d{1,2})".toRegex().find(value) ?: return 0
    val second = asInt(match.groupValues.getOrNull(3))
    return if (second in 0..59) second else 0
}

private fun twoDigits(value: Int): String {
    return value.toString().padStart(2, '0')
}

@Composable
private fun HistoryLoadingView(
    modifier: Modifier,
    background: Color,
    textColor: Color
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(end = 5.dp)
                .size(14.dp),
            color = textColor,
            strokeWidth = 2.dp
        )
        Text(
            text = "加载中...",
            color = textColor,
            fontSize = getDisplayService().getFontSize(11f).sp
        )
    }
}

private fun ChatListCarData.wholesaleId(): Long {
    // Prefers a numeric id, then billId, and returns 0 when neither parses.
    id.trim().toLongOrNull()?.let { return it }
    billId.trim().toLongOrNull()?.let { return it }
    return 0
}
