package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

@Composable
private fun ActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A 21dp radius is half the 42dp height, giving a pill shape. The clip comes before the
    // background PressableBox adds, so the pressed color is clipped too.
    PressableBox(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp)),
        normalBackground = colorResource(R.color.color_C40000),
        pressedBackground = colorResource(R.color.color_pressed),
        onClick = onClick
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = colorResource(R.color.color_save_text),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Transparent,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // Remembered so clickable and isPressed share one source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Without an explicit pressed color, fall back to the shared pressed color resource
    val pressedColor = pressedBackground ?: colorResource(R.color.color_pressed)
    // With indication null, the background swap is the only press feedback.
    Box(
        modifier = modifier
            .background(
                if (isPressed) pressedColor else normalBackground
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

private fun buildSettingTabs(booksetRule: Int): List<SettingTabItem> {
    // Only rule 1 gets the 共同 tab (code 5), placed between 负债 and 权益. List order is display order,
    // not code order.
    return if (booksetRule == 1) {
        listOf(
            SettingTabItem(100, "全部"),
            SettingTabItem(0, "资产"),
            SettingTabItem(1, "负债"),
            SettingTabItem(5, "共同"),
            SettingTabItem(2, "权益"),
            SettingTabItem(3, "成本"),
            SettingTabItem(4, "损益"),
            SettingTabItem(6, "设置摘要"),
            SettingTabItem(7, "设置附件"),
            SettingTabItem(8, "设置备注")
        )
    } else {
        listOf(
            SettingTabItem(100, "全部"),
            SettingTabItem(0, "资产"),
            SettingTabItem(1, "负债"),
            SettingTabItem(2, "权益"),
            SettingTabItem(3, "成本"),
            SettingTabItem(4, "损益"),
            SettingTabItem(6, "设置摘要"),
            SettingTabItem(7, "设置附件"),
            SettingTabItem(8, "设置备注")
        )
    }
}

// Walks the subject tree depth-first, keeps only subjects without children and fills in their full names.
private fun List<SettingSubItem>.toLeafSubjects(allSubjects: List<SettingSubItem>): List<SettingSubItem> {
    val result = mutableListOf<SettingSubItem>()

    fun walk(items: List<SettingSubItem>) {
        items.forEach { item ->
            val children = this@toLeafSubjects.filter { it.parent == item.code }.sortedBy { it.code }
            // The receiver holds nested subjects as well as top-level ones, so a leaf is reached
            // directly and again through its parent. The code check keeps only the first visit, so
            // each leaf appears once.
            if (result.none { it.code == item.code } && children.isEmpty()) {
                result.add(item)
            }
            walk(children)
        }
    }

    walk(this)
    // Names resolve against allSubjects, so ancestors outside the receiver still appear.
    return result.map { it.copy(fullName = it.fullSubjectName(allSubjects)) }
}

private fun SettingSubItem.fullSubjectName(allSubjects: List<SettingSubItem>): String {
    val names = mutableListOf<String>()
    var currentParentCode = parent
    // Stops at a blank parent code or at a code missing from allSubjects. A broken chain gives a
    // shorter name, not an error.
    while (currentParentCode.isNotBlank()) {
        val parent = allSubjects.firstOrNull { it.code == currentParentCode } ?: break
        // Prepending puts the root first. A subject named B, whose parent A has a blank parent,
        // yields "A-B".
        names.add(0, parent.name)
        currentParentCode = parent.parent
    }
    names.add(this.name)
    return names.joinToString("-")
}
