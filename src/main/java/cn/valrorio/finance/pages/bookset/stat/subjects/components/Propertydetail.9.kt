package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.subjects.components.item.SubjectsItemData
import java.util.Calendar

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading)
}

// Box whose background switches to the pressed color while it is being pressed.
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val pressedColor = pressedBackground ?: colorResource(R.color.color_pressed)
    // Indication is null, so only the background color shows the press.
    Box(
        modifier = modifier
            .background(if (isPressed) pressedColor else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        content()
    }
}

private fun PropertyDetailRouteData.toQueryParam(): PropertyDetailParam {
    val currentYearMonth = currentYearMonth()
    return PropertyDetailParam(
        code = code,
        sdate = sdate.ifBlank { currentYearMonth },
        edate = edate.ifBlank { currentYearMonth }
    )
}

private fun PropertyDetailRouteData.title(): String {
    // The trim drops the stray space when code or subject is blank.
    return "$code $subject".trim()
}

private fun Map<String, Any?>.toPropertyDetailRouteData(): PropertyDetailRouteData {
    // Values are read from a nested "param" map, then "routeParam", and otherwise from this map
    // itself.
    val source = this["param"].asMap() ?: this["routeParam"].asMap() ?: this
    return PropertyDetailRouteData(
        code = source["code"].asString(),
        subject = source["subject"].asString(source["label"].asString()),
        sdate = source["sdate"].asString(),
        edate = source["edate"].asString()
    )
}

private fun Map<String, Any?>.toPropertyDetailRow(): PropertyDetailRow {
    return PropertyDetailRow(
        id = this["id"].asString().ifBlank { this["vid"].asString() },
        vid = this["vid"].asLong(),
        date = this["date"].asString(),
        num = this["num"].asString(),
        orien = this["orien"].asString(),
        summary = this["summary"].asString(),
        jie = this["jie"].asSubjectValue(),
        dai = this["dai"].asSubjectValue(),
        balance = this["balance"].asSubjectValue()
    )
}

internal fun PropertyDetailRow.toSubjectsItemData(): SubjectsItemData {
    return SubjectsItemData(
        date = date,
        num = num,
        orien = orien,
        summary = summary,
        jie = jie,
        dai = dai,
        balance = balance
    )
}

private fun Map<String, Any?>.toPropertyDetailPageInfo(): PropertyDetailPageInfo {
    return PropertyDetailPageInfo(
        total = this["total"].asInt(),
        totalPage = this["totalPage"].asInt(),
        pageNum = this["pageNum"].asInt(1).coerceAtLeast(1),
        pageSize = this["pageSize"].asInt(20).coerceAtLeast(1),
        lastPage = this["lastPage"].asBoolean(false)
    )
}

/**
 * Rows with a matching non-blank id are replaced in place and keep their position. Rows with a
 * blank id never match, so they are always appended. Rows with a new id are appended in arrival
 * order.
 */
private fun mergeRows(
    oldRows: List<PropertyDetailRow>,
    newRows: List<PropertyDetailRow>
): List<PropertyDetailRow> {
    val result = oldRows.toMutableList()
    newRows.forEach { newRow ->
        val index = result.indexOfFirst { row ->
            newRow.id.isNotBlank() && row.id == newRow.id
        }
        if (index >= 0) {
            result[index] = newRow
        } else {
            result.add(newRow)
        }
    }
    return result
}

/**
 * Entries are "year-month" strings. Entries that fail to parse or have a year or month of zero or
 * less are skipped, and repeated months are dropped. Years come out newest first, while months
 * keep their first-seen order. For example, ["2023-05", "2024-01", "2023-05"] gives 2024 with [1],
 * then 2023 with [5].
 */
private fun List<String>.toDateOptions(): List<PickerItem> {
    val yearMonthMap = linkedMapOf<Int, MutableList<Int>>()

    forEach { value ->
        val parts = value.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
        if (year <= 0 || month <= 0) return@forEach

        val months = yearMonthMap.getOrPut(year) { mutableListOf() }
        if (month !in months) {
            months += month
        }
    }

    return yearMonthMap
        .toSortedMap()
        .map { (year, months) ->
            PickerItem(
                label = "${year}年",
                value = year.toString(),
                children = months
                    .map { month ->
                        PickerItem(
                            label = "${month}期",
                            value = month.toString()
                        )
                    }
            )
        }
        .asReversed()
}

private fun String.resolvePickerIndexes(options: List<PickerItem>): List<Int> {
    // With no options, or no year match, this falls back to the first entry, (0, 0).
    if (options.isEmpty()) return listOf(0, 0)

    val parts = split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    var yearIndex = 0
    var monthIndex = 0

    // Year values are unique keys, so at most one option matches. If the year matches but the
    // month does not, the month index stays 0.
    options.forEachIndexed { index, item ->
        if (item.value.toIntOrNull() == year) {
            item.children.forEachIndexed { childIndex, child ->
                if (child.value.toIntOrNull() == month) {
                    monthIndex = childIndex
                }
            }
            yearIndex = index
        }
    }

    return listOf(yearIndex, monthIndex)
}

/**
 * Parsed values win when both are positive. Otherwise the indexes are looked up in options, and
 * null is returned when either index is out of range or the looked-up value is not a positive
 * number.
 */
private fun PickerResult.toPickedYearMonth(options: List<PickerItem>): Pair<Int, Int>? {
    val yearFromValue = value.getOrNull(0)?.toIntOrNull()
    val monthFromValue = value.getOrNull(1)?.toIntOrNull()
    if (yearFromValue != null && monthFromValue != null && yearFromValue > 0 && monthFromValue > 0) {
        return yearFromValue to monthFromValue
    }

    val yearIndex = index.getOrElse(0) { 0 }
    val monthIndex = index.getOrElse(1) { 0 }
    val yearItem = options.getOrNull(yearIndex) ?: return null
    val monthItem = yearItem.children.getOrNull(monthIndex) ?: return null
    val year = yearItem.value.toIntOrNull()
    val month = monthItem.value.toIntOrNull()

    return if (year != null && month != null && year > 0 && month > 0) {
        year to month
    } else {
        null
    }
}

internal fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH is zero-based, so index 2 becomes "-03".
    return "${calendar.get(Calendar.YEAR)}-${
        (calendar.get(Calendar.MONTH) + 1).padMonth()
    }"
}

private fun Int.padMonth(): String {
    return if (this < 10) "0$this" else toString()
}
