package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/**
 * Each entry repeats its constant name as both id and text; type runs 1 to 3 in declaration order.
 */
enum class FilterTypeDropDownItem(val id: String, val type: Int, val text: String) {
    项目辅助核算("项目辅助核算", 1, "项目辅助核算"),
    一般辅助核算("一般辅助核算", 2, "一般辅助核算"),
    无辅助核算("无辅助核算", 3, "无辅助核算")
}


@Composable
fun Subject(subjectVM: SubjectVM = viewModel()) {
    val dropDownMenu = remember { mutableListOf<IDropDown>() }
    var appInited = subjectVM.appInited
    // init is called only while appInited reads false, so a later recomposition after it turns
    // true skips it.
    if (!appInited.value) {
        subjectVM.init()
    }
}

@Composable
private fun DateButton(
    modifier: Modifier,
    text: String,
    onClick: () -> Unit
) {
    // Clip and border share the same 4.dp shape, so the pressable background stops at the rounded
    // outline.
    PressableBox(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(4.dp)
            ),
        colorResource(R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Row (
            Modifier.fillMaxSize().padding(start = 8.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label all width left after the icon, keeping the icon at the
            // right edge while long dates ellipsize on one line.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Icon("\ueab5", 12.dp, colorResource(R.color.color_333333))
        }
    }
}

@Composable
private fun FilterButton(
    modifier: Modifier,
    text: String,
    fontSize: Float,
    textWidth: Float? = null,
    onClick: () -> Unit
) {
    PressableBox(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(4.dp)
            ),
        colorResource(R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Row (
            Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed text width only when one is given
            val tempModifier = textWidth?.let { Modifier.width(it.dp) } ?: Modifier
            // Without a textWidth the label sizes to its content, so buttons with different labels
            // differ in width; with, say, 60f, every label gets 60.dp.
            Text(
                text = text,
                modifier = tempModifier,
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(fontSize).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            // The 2.5.dp start padding keeps the arrow from touching the label.
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 2.5.dp)
                    .size(11.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
