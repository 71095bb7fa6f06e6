package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import java.time.LocalDate

private suspend fun getManagers(groupId: Long): List<AskoffManager> {
    val currentUserId = userService.getUser().userId
    val bookId = bookService.getBookId()
    if (currentUserId <= 0L || bookId <= 0L || groupId <= 0L) return emptyList()
    return try {
        val res = httpManager.post(
            "attendance/group/manager/list",
            mapOf(
                "userId" to currentUserId,
                "bookId" to bookId,
                "groupId" to groupId
            )
        )
        if (res.responseCode() != 200) return emptyList()
        res["data"].asRecordList()
            .map { it.toAskoffManager() }
            .filter { it.userId > 0 && (it.manager || it.role == "" || it.role.lowercase() == "manager") }
    } catch (_: Exception) {
        emptyList()
    }
}

private fun defaultAskoffForm(): AskoffFormState {
    val today = LocalDate.now().toString()
    val sponsorId = userService.getUser().userId
    return AskoffFormState(
        sponsorId = sponsorId,
        startDate = today + "",
        endDate = today + ""
    )
}

private fun showClearImagesModal(onConfirm: () -> Unit) {
    Uni.showModal(
        title = "",
        content = "已经有5张照片了,是否清空现有照片？",
        showCancel = true,
        cancelText = "",
        confirmText = "",
        callback = {
            if (it.confirm) {
                onConfirm()
            }
        },
    )
}

private fun showDeleteImageModal(onConfirm: () -> Unit) {
    Uni.showModal(
        title = "",
        content = "",
        showCancel = true,
        cancelText = "",
        confirmText = "",
        callback = {
            if (it.confirm) {
                onConfirm()
            }
        }
    )
}

private fun buildDatePeriodPickerData(): List<PickerItem> {
    val currentYear = LocalDate.now().year
    val startYear = 1970
    val endYear = currentYear + 10

    return (startYear..endYear).map { year ->
        val yearText = year.toString()
        PickerItem(
            label = yearText,
            value = yearText,
            children = (1..12).map { month ->
                val monthText = month.pad2()
                PickerItem(
                    label = monthText,
                    value = monthText,
                    children = (1..daysInMonth(year, month)).flatMap { day ->
                        val dayText = day.pad2()
                        val date = "$year-$monthText-$dayText"
                        listOf(
                            PickerItem(
                                label =  dayText + "",
                                value = date + "",
                            ),
                            PickerItem(
                                label =  dayText + "",
                                value = date + "",
                            ),
                        )
                    }
                )
            }
        )
    }
}

private fun resolveDatePeriodIndexes(value: String, data: List<PickerItem>): List<Int> {
    val (datePart, timePart) = value.parseDatePeriod()
    val parts = datePart.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    val day = parts.getOrNull(2).orEmpty()

    val yearIndex = data.indexOfFirst { it.label == year }.coerceAtLeast(0)
    val monthData = data.getOrNull(yearIndex)?.children.orEmpty()
    val monthIndex = monthData.indexOfFirst { it.label == month }.coerceAtLeast(0)
    val dayData = monthData.getOrNull(monthIndex)?.children.orEmpty()
    val selectedLabel = "${day.ifBlank { "01" }} ${ timePart.ifBlank { "" } }"
    val dayIndex = dayData.indexOfFirst { it.label == selectedLabel }.coerceAtLeast(0)
    return listOf(yearIndex, monthIndex, dayIndex)
}

private fun PickerResult.toDatePeriodText(): String {
    val parts = label.split("-")
    if (parts.size < 3) return label.trim()
    return "${parts[0]}-${parts[1].pad2Text()}-${parts[2].trim()}"
}

private fun AskoffFormState.leaveDaysText(): String {
    val days = leaveDays()
    return if (days % 1.0 == 0.0) days.toLong().toString() else days.toString().trimEnd('0').trimEnd(*charArrayOf())
}

private fun AskoffFormState.leaveDays(): Double {
    val start = startDate.datePart()
    val end = endDate.datePart()
    if (start.isBlank() || end.isBlank()) return 1.0
    
    val startDate = runCatching { LocalDate.parse(start) }.getOrNull() ?: return 1.0
    val endDate = runCatching { LocalDate.parse(end) }.getOrNull() ?: return 1.0
    val diff = (endDate.toEpochDay() - startDate.toEpochDay()).toDouble() + 1.0
    
    if (diff <= 0.0) return 1.0
    
    // Some start/end period combinations count half a day less.
    return when {
        this.startDate.contains("") && this.endDate.contains("") -> diff
        this.startDate.contains("") && this.endDate.contains("") -> diff
        this.startDate.contains("") && this.endDate.contains("") -> diff - 0.5
        this.startDate.contains("") && this.endDate.contains("") -> diff - 0.5
        else -> diff
    }
}

private fun String.reasonHeightDp(): Int {
    val textLines = split(*charArrayOf()).sumOf { paragraph ->
        val charactersPerLine = paragraph.sumOf { char ->
            if (char.toString().matches("".toRegex())) 1.0 else 0.5
        }
        if (charactersPerLine == 0.0) 1 else kotlin.math.ceil(charactersPerLine / 20.0).toInt()
    }
    return (textLines * 28 + (textLines - 1) * 5 + 50).coerceIn(100, 500)
}

private fun String.thumbUrl(): String {
    val trimmed = trim()
    if (trimmed.isBlank()) return ""
    return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
        "$trimmed?x-oss-process=style/suoluetu"
    } else {
        trimmed
    }
}

private fun String.datePart(): String = trim().split(" ").firstOrNull().orEmpty()

private fun String.parseDatePeriod(): Pair<String, String> {
    if (isBlank()) return LocalDate.now().toString() to ""
    val parts = trim().split(" ")
    val date = parts.getOrNull(0).orEmpty().ifBlank { LocalDate.now().toString() }
    val period = if (parts.getOrNull(1) == "") "" else ""
    return date to period
}
