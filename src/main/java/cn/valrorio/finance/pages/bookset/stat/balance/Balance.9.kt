package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState

@Composable
private fun BoxScope.SelectedFilterChipContent(text: String) {
    Row(
        modifier = Modifier
            .height(22.dp)
            .padding(start = 10.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One ellipsised line keeps long text inside the 22dp chip height.
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading)
}

@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The source is remembered so the pressed state carries across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Box(
        modifier = modifier
            .background(if (isPressed) pressedBackground ?: colorResource(R.color.color_pressed) else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

/**
 * The s*, c* and e* keys fill the before, period and ending fields. Each "jie" key goes to a debit
 * field and each "dai" key to a credit field.
 */
private fun Map<String, Any>.toBalanceItemData(): BalanceItemData = BalanceItemData(
    code = get("code").asString(),
    subject = get("subject").asString(),
    beforeDebit = get("sjie").asBalanceValue(),
    beforeCredit = get("sdai").asBalanceValue(),
    periodDebit = get("cjie").asBalanceValue(),
    periodCredit = get("cdai").asBalanceValue(),
    endingDebit = get("ejie").asBalanceValue(),
    endingCredit = get("edai").asBalanceValue(),
)

private fun Map<String, Any>.toSubjectOption(): SubjectOption = SubjectOption(
    name = get("name").asString(),
    code = get("code").asString(),
)

// Groups "year-period" strings by year into picker items with the periods as children, newest year first.
private fun List<String>.toDateOptions(): List<PickerItem> {
    val groupedPeriods = linkedMapOf<Int, MutableList<Int>>()
    forEach { period ->
        val parts = period.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull()
        val month = parts.getOrNull(1)?.toIntOrNull()
        // Entries without two numeric parts, or with a zero or negative year or period, are
        // dropped. "2024-03" gives year 2024 and period 3, while "2024" alone is skipped. Only the
        // first two parts are read.
        if (year != null && month != null && year > 0 && month > 0) {
            val months = groupedPeriods.getOrPut(year) { mutableListOf() }
            // Repeated periods within the same year are listed once.
            if (month !in months) months += month
        }
    }
    // Sorting ascending and then reversing puts the newest year first. Periods inside a year are
    // not sorted and keep the order they first appeared in, so ["2024-03", "2024-01"] gives 2024
    // with children 3, 1.
    return groupedPeriods.keys.sorted().map { year ->
        PickerItem(
            name = "${year}年",
            code = year.toString(),
            children = (groupedPeriods[year] ?: emptyList())
                .map { month ->
                    PickerItem(
                        name = "${month}期",
                        code = month.toString()
                    )
                }
        )
    }.asReversed()
}
