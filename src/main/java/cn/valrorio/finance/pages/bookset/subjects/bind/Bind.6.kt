package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/**
 * One right-aligned bound-subject entry: link icon, then text on one line with ellipsis.
 */
@Composable
private fun BoundSubjectLine(
    text: String,
    bound: Boolean,
    iconRes: Int
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        Icon(iconRes, 10.dp, colorResource(if (bound) R.color.c_1677FF else R.color.color_8B8B8B), null, null)
        Text(text, Modifier.padding(start = 6.dp), colorResource(R.color.color_000000), fontSize = displayService.getFontSize(12f).sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2)
    }
}

/**
 * One subject row: the title on the left, its two bound subjects and an icon on the right, and a
 * divider below.
 */
@Composable
fun BindSubRow(
    sub: BindSubItem,
    tabType: Int,
    subIndex: Int,
    linked: SubjectBindItem,
    onClick: () -> Unit
) {
    // The same source is passed to clickable so that isPressed follows touches; with the
    // indication set to null, the background swap is the only press feedback.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The first row shows its name without the "__" prefix, in black, with a tip below it
    val isFirst = subIndex == 0
    // First row is always black whatever tabType is; other rows are green for tabType 1 or 3 and
    // red for any other value.
    val titleColor = if (isFirst) R.color.color_000000 else if (tabType == 1 || tabType == 3) R.color.color_279F45 else R.color.color_C40000

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 55.dp)
            .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(interactionSource, null, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 45.dp)
                .padding(
                    top = 5.dp,
                    end = 15.dp,
                    bottom = 5.dp
                ),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.padding(start = 15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // removePrefix leaves names that do not start with "__" unchanged.
                Text(if (isFirst) sub.name.removePrefix("__") else sub.name, color = colorResource(titleColor), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (isFirst) {
                    Text(sub.tip, modifier = Modifier.padding(top = 1.dp), color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(10f).sp, lineHeight = displayService.getFontSize(12f).sp)
                }
            }
            // Weighted, so the bound subjects take the width left after the title column and the
            // trailing icon are measured.
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    // Tint depends on the code (jie/dai), not the name: a blank code shows grey
                    // even if a name is present, and a blank name falls back to the placeholder
                    // text.
                    BoundSubjectLine(text = linked.jieName.ifBlank { "暂未绑定" }, bound = linked.jie.isNotBlank(), iconRes = R.drawable.link2)
                    BoundSubjectLine(text = linked.daiName.ifBlank { "暂未绑定" }, bound = linked.dai.isNotBlank(), iconRes = R.drawable.link)
                }
                Icon("\ueac3", 14.dp, colorResource(R.color.color_000000))
            }
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}
