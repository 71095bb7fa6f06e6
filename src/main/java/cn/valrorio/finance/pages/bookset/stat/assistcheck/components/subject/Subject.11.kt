package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itemsubject.ItemSubjectData
import java.util.Calendar

@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The source is remembered across recompositions so the pressed state follows this box's
    // clicks.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value
    val activeBackground = pressedBackground ?: colorResource(R.color.color_pressed)
    Box(
        modifier = modifier
            .background(if (isPressed) activeBackground else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        content = content
    )
}

private fun SubjectQueryParam.applyFromProps(itemTypeId: Any, props: Props): SubjectQueryParam {
    val defaultDate = currentYearMonth()
    val rawTypeId = props["typeId"]
    // Take the item id from props only when it belongs to the same type (or no type is given but an item id is)
    val usePropItemId = if (rawTypeId == null) {
        props.containsKey("itemId")
    } else {
        sameType(rawTypeId.asTypeIdValue(), itemTypeId)
    }
    return copy(
        itemId = if (usePropItemId) props["itemId"].resolvePropItemId() else itemId,
        sdate = props["sdate"].asString(defaultDate),
        edate = props["edate"].asString(defaultDate)
    )
}

private fun SubjectCategoryItem.resolveCategoryValue(itemTypeId: Any): Any {
    // For type eight, items are matched by num instead of id.
    return if (itemTypeId.isTypeEight()) num else id
}

private fun List<SubjectCategoryItem>.itemName(itemTypeId: Any, itemId: Any): String {
    // Both sides are compared through asDisplayText. Returns "" when nothing matches.
    return firstOrNull { it.resolveCategoryValue(itemTypeId).asDisplayText() == itemId.asDisplayText() }?.name.orEmpty()
}

private fun Props.toSubjectCategoryItem(): SubjectCategoryItem {
    return SubjectCategoryItem(
        id = this["id"].asSubjectValue(),
        num = this["num"].asSubjectValue(),
        name = this["name"].asString()
    )
}

private fun Props.toSubjectRow(): SubjectRow {
    return SubjectRow(
        id = this["id"].asLong(),
        date = this["date"].asString(),
        num = this["num"].asString(),
        subject = this["subject"].asString(),
        orien = this["orien"].asString(),
        jie = this["jie"].asSubjectValue(),
        dai = this["dai"].asSubjectValue(),
        balance = this["balance"].asSubjectValue(),
        vid = this["vid"].asLong()
    )
}

internal fun SubjectRow.toItemSubjectData(): ItemSubjectData {
    return ItemSubjectData(
        date = date,
        num = num,
        subject = subject,
        orien = orien,
        jie = jie,
        dai = dai,
        balance = balance,
        vid = vid
    )
}

private fun Props.toSubjectPageInfo(): SubjectPageInfo {
    return SubjectPageInfo(
        total = this["total"].asInt(0),
        totalPage = this["totalPage"].asInt(0),
        pageNum = this["pageNum"].asInt(1).coerceAtLeast(1),
        pageSize = this["pageSize"].asInt(20).coerceAtLeast(1),
        isLast = this["lastPage"].asBoolean(false)
    )
}

/**
 * Rows with the same positive id replace the old row in place and keep its position. Rows whose id
 * is zero or negative never match, so they are always appended. A later duplicate in newRows
 * overwrites an earlier one.
 */
private fun mergeSubjects(oldRows: List<SubjectRow>, newRows: List<SubjectRow>): List<SubjectRow> {
    val merged = oldRows.toMutableList()
    newRows.forEach { row ->
        val index = merged.indexOfFirst { it.id > 0 && it.id == row.id }
        if (index >= 0) {
            merged[index] = row
        } else {
            merged.add(row)
        }
    }
    return merged
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH is zero-based, hence the +1.
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

private fun Int.padMonth(): String = if (this < 10) "0$this" else "$this"

private fun List<String>.toDateOptions(): List<PickerItem> {
    // Entries that don't parse or fall outside months 1..12 are skipped, and a repeated month is
    // kept once. For example, "2024-3" and "2024/03" both give month 3.
    val grouped = mutableMapOf<Int, MutableList<Int>>()
    forEach { periodText ->
        val parts = periodText.split("-", "/")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
        if (year > 0 && month in 1..12) {
            grouped.getOrPut(year) { mutableListOf() }.apply {
                if (month !in this) add(month)
            }
        }
    }
    // Years are sorted ascending and then reversed, so the newest year comes first. Months within
    // a year stay ascending.
    return grouped.toSortedMap().map { (year, months) ->
        PickerItem(
            label = "${year}年",
            value = "$year",
            children = months.sorted().map { month ->
                PickerItem(
                    label = "${month}期",
                    value = "$month"
                )
            }
        )
    }.asReversed()
}

private fun String.resolvePickerIndexes(options: List<PickerItem>): List<Int> {
    if (options.isEmpty()) return listOf(0, 0)
    // This splits only on "-", unlike toDateOptions. If nothing matches, both indexes stay 0, and
    // a matched year with no matching month gives child index 0.
    val parts = split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    var parentIndex = 0
    var childIndex = 0
    options.forEachIndexed { index, option ->
        if (option.value.toIntOrNull() == year) {
            parentIndex = index
            option.children.forEachIndexed { monthIndex, child ->
                if (child.value.toIntOrNull() == month) {
                    childIndex = monthIndex
                }
            }
        }
    }
    return listOf(parentIndex, childIndex)
}

private fun PickerResult.toPickedYearMonth(options: List<PickerItem>): Pair<Int, Int>? {
    // Returns null if any index is missing or out of range, or if a value isn't numeric.
    val yearIndex = index.getOrNull(0) ?: return null
    val monthIndex = index.getOrNull(1) ?: return null
    val yearItem = options.getOrNull(yearIndex) ?: return null
    val monthItem = yearItem.children.getOrNull(monthIndex) ?: return null
    val year = yearItem.value.toIntOrNull() ?: return null
    val month = monthItem.value.toIntOrNull() ?: return null
    return year to month
}

private fun String.toPeriodText(): String {
    // A blank value means the current month. The month text is kept as is, so "2024-03" gives
    // "2024年第03期".
    val parts = ifBlank { currentYearMonth() }.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    return if (year.isBlank() || month.isBlank()) "" else "${year}年第${month}期"
}

private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    // A part that doesn't parse counts as 0, so malformed values sort before valid ones.
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    if (leftYear != rightYear) return leftYear.compareTo(rightYear)
    return leftMonth.compareTo(rightMonth)
}

private fun sameType(left: Any?, right: Any?): Boolean = left.asDisplayText() == right.asDisplayText()

// Number of pages needed for this many items, rounded up
private fun Int.floorPage(pageSize: Int): Int {
    // A page size below 1 counts as 1 so the division never divides by zero. For example, 45 items
    // with size 20 gives (45+19)/20 = 3, and 0 items gives 0.
    val safeSize = pageSize.coerceAtLeast(1)
    return (this + safeSize - 1) / safeSize
}
