package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

@Composable
private fun SubjectTab(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Press state is tracked by hand because indication is null, so the only press feedback is the
    // background colour below; the source must be remembered or the state resets on every
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .height(43.dp)
            .background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Row height 31.5 plus underline 4 leaves 7.5dp of the 43dp column as spacing below.
        Row(
            modifier = Modifier
                .height(31.5.dp)
                .padding(start = 7.5.dp, top = 6.5.dp, end = 7.5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selected text grows from 15 to 16 before display scaling; one line with ellipsis
            // keeps a long title from wrapping and pushing the underline down.
            Text(
                text = title,
                color = colorResource(if (selected) R.color.color_000000 else R.color.color_606060),
                fontSize = getDisplayService().getFontSize(if (selected) 16f else 15f).sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The 4dp underline is always laid out and only turns transparent when unselected, so tab
        // height stays 43dp and nothing shifts when the selection changes.
        Box(
            modifier = Modifier
                .padding(end = 2.5.dp)
                .width(32.5.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(25.dp))
                .background(
                    if (selected) colorResource(R.color.color_C40000)
                    else Color.Transparent
                )
        )
    }
}

// 可按下变色的 Box
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // Same hand-tracked press state as the tabs, with no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A null pressedBackground falls back to the shared pressed colour, so callers override it
    // only for special cases.
    val pressed = pressedBackground ?: colorResource(R.color.color_pressed)
    Box(
        modifier = modifier
            .background(if (isPressed) pressed else normalBackground)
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
 * Rule 1 inserts the "共同" tab (code 5) between liabilities and equity, so tab order is not code
 * order; any other value gives the five tabs coded 0 to 4. Callers should map a selection through
 * the item's code, not its list index.
 */
private fun buildSubjectTabs(subjectAccountingRule: Int): List<SubjectTabItem> {
    return if (subjectAccountingRule == 1) {
        listOf(
            SubjectTabItem("资产", 0),
            SubjectTabItem("负债", 1),
            SubjectTabItem("共同", 5),
            SubjectTabItem("权益", 2),
            SubjectTabItem("成本", 3),
            SubjectTabItem("损益", 4)
        )
    } else {
        listOf(
            SubjectTabItem("资产", 0),
            SubjectTabItem("负债", 1),
            SubjectTabItem("权益", 2),
            SubjectTabItem("成本", 3),
            SubjectTabItem("损益", 4)
        )
    }
}
