package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherJourData
import java.util.Calendar

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading = isLoading)
}

@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // When no pressed color is given, the shared pressed-color resource is used.
    val resolvedPressedBackground =
        pressedBackground ?: colorResource(id = R.color.color_pressed)
    val targetColor = if (pressed) {
        resolvedPressedBackground
    } else {
        normalBackground
    }

    Box(
        modifier = modifier
            .background(targetColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                onClick()
            },
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

private fun createDefaultParam(dateText: String): VoucherParam {
    return VoucherParam(0, dateText, dateText, "", 0, 0L, "", "num", true, "")
}

private fun VoucherParam.statusText(): String {
    // Any appr value other than 1 or 2 shows the generic label.
    return when (appr) {
        1 -> "已审核"
        2 -> "待审核"
        else -> "状态"
    }
}

private fun VoucherParam.sortText(): String {
    return if (asc) "升序" else "降序"
}

private fun Map<String, Any?>.toVoucherItemData(): VoucherItemData {
    // Entries in "jours" that are not maps are dropped.
    val jours = this["jours"].asList().mapNotNull { item ->
        item.asMap()?.toVoucherJourData()
    }
    return VoucherItemData(
        id = this["id"].asLong(),
        date = this["date"].asString(),
        type = this["type"].asString(),
        num = this["num"].asString(),
        linkId = this["linkId"].asVoucherValue(),
        isAppr = this["isAppr"].asVoucherValue(),
        waitAppr = this["waitAppr"].asVoucherValue(),
        checkout = this["checkout"].asVoucherValue(),
        jours = jours
    )
}

private fun Map<String, Any?>.toVoucherJourData(): VoucherJourData {
    return VoucherJourData(
        summary = this["summary"].asString(),
        jie = this["jie"].asVoucherValue()
    )
}

private fun Map<String, Any?>?.toPageInfo(): VouchersPageInfo {
    val data = this ?: emptyMap()
    // A missing, non-numeric or non-positive page size falls back to 20.
    val pageSize = data["pageSize"].asInt(20).takeIf { it > 0 } ?: 20
    return VouchersPageInfo(
        total = data["total"].asInt(),
        totalPage = data["totalPage"].asInt(),
        pageSize = pageSize,
        pageNum = data["pageNum"].asInt(1),
        lastPage = data["lastPage"].asBoolean()
    )
}

// Groups "year-month" strings into year items with their months as children, latest year first.
private fun List<String>.toDateOptions(): List<PickerItem> {
    val yearMonthMap = linkedMapOf<Int, MutableList<Int>>()
    forEach { option ->
        val parts = option.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val month = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // Entries without a positive year and month, such as "2024" or "abc-1", are skipped.
        if (year <= 0 || month <= 0) return@forEach
        val monthList = yearMonthMap.getOrPut(year) { mutableListOf() }
        if (!monthList.contains(month)) {
            monthList.add(month)
        }
    }
    // Years are sorted ascending and then reversed, so the latest year comes first. Months keep
    // their input order, without duplicates.
    return yearMonthMap.keys.sorted().map { year ->
        PickerItem(
            label = "${year}年",
            value = year.toString(),
            children = (yearMonthMap[year] ?: emptyList()).map { month ->
                PickerItem(
                    label = "${month}期",
                    value = month.toString()
                )
            }
        )
    }.asReversed()
}

private fun String.resolvePickerIndexes(options: List<PickerItem>): List<Int> {
    // With no options, the first year and month indexes are returned.
    if (options.isEmpty()) return listOf(0, 0)
    val parts = split("-")
    val targetYear = parts.getOrNull(0)?.toIntOrNull()
    val targetMonth = parts.getOrNull(1)?.toIntOrNull()
    var yearIndex = 0
    var monthIndex = 0
    options.forEachIndexed { currentYearIndex, yearItem ->
        if (yearItem.value.toIntOrNull() == targetYear) {
            yearItem.children.forEachIndexed { currentMonthIndex, monthItem ->
                if (monthItem.value.toIntOrNull() == targetMonth) {
                    monthIndex = currentMonthIndex
                }
            }
            // The year index is set even when no month matches, so a missing month selects the
            // first month of that year. A missing year selects index 0, the latest year.
            yearIndex = currentYearIndex
        }
    }
    return listOf(yearIndex, monthIndex)
}

private fun PickerResult.toPickedYearMonth(
    options: List<PickerItem>
): Pair<Int, Int>? {
    // Parsed values in the result take priority. For example, ["2024","3"] gives 2024 to 3.
    // Otherwise the indexes are looked up in options, and any out-of-range index or non-numeric
    // node gives null.
    val directYear = value.getOrNull(0)?.toIntOrNull()
    val directMonth = value.getOrNull(1)?.toIntOrNull()
    if (directYear != null && directMonth != null && directYear > 0 && directMonth > 0) {
        return directYear to directMonth
    }
    val yearIndex = (index.getOrNull(0) as? Number)?.toInt() ?: 0
    val monthIndex = (index.getOrNull(1) as? Number)?.toInt() ?: 0
    val yearNode = options.getOrNull(yearIndex) ?: return null
    val monthNode = yearNode.children.getOrNull(monthIndex) ?: return null
    val year = yearNode.value.toIntOrNull() ?: return null
    val month = monthNode.value.toIntOrNull() ?: return null
    return if (year > 0 && month > 0) year to month else null
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based, so 1 is added to give 1 to 12.
    val month = calendar.get(Calendar.MONTH) + 1
    return "$year-${month.padMonth()}"
}

private fun Int.padMonth(): String {
    // A single-digit month is zero-padded, so 3 becomes "03".
    return if (this < 10) "0$this" else "$this"
}

private fun String.toPeriodText(): String {
    // A blank string uses the current month. For example, "2024-03" becomes "2024年第03期", and the
    // month text keeps its leading zero.
    val source = ifBlank { currentYearMonth() }
    val year = source.split("-").getOrNull(0).orEmpty()
    val month = source.split("-").getOrNull(1).orEmpty()
    if (year.isBlank() || month.isBlank()) return ""
    return "${year}年第${month}期"
}
