package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

@Composable
fun SubjectRow(
    item: SettingSubItem,
    linkedByDefault: Boolean,
    jie:String,
    onToggle: () -> Unit,
    onClick: () -> Unit
) {
    PressableBox(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 45.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        bgColor = colorResource(id = R.color.color_FFFFFF),
        tapColor = colorResource(id = R.color.color_pressed),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 45.dp)
                .padding(top = 5.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧文字区域，占满剩余宽度
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the link icon keep its 17.5dp, so a long code and name is cut
                // with an ellipsis on one line.
                Text(
                    text = "${item.code} ${item.fullName}",
                    modifier = Modifier.weight(1f),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (linkedByDefault) {
                    // As with the toggle, a code equal to jie picks link2 instead of link.
                    Image(
                        painter = painterResource(id = if(item.code==jie) R.drawable.link2 else R.drawable.link),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 7.5.dp)
                            .size(17.5.dp)
                    )
                }
            }

            // 右侧复选框区域，右对齐
            Row(
                modifier = Modifier.padding(end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if(item.selected){
                    // This toggle has its own tap target that calls onToggle, separate from the
                    // row's onClick, and it appears only while the item is selected.
                    PressableBox(
                        modifier = Modifier
                            .padding(end = 15.dp)
                            .size(35.dp),
                        onClick = onToggle,
                    ){
                        Image(
                            painter = painterResource(id = if(item.code==jie) R.drawable.jie_toggle else R.drawable.dai_toggle),
                            contentDescription = null,
                            modifier = Modifier.size(35.dp)
                        )
                    }
                }
                // This icon only mirrors item.selected and has no handler of its own, so a tap
                // here lands on the row's onClick.
                Image(
                    painter = painterResource(id = if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }

        }

        // This is aligned within the PressableBox content, so the divider sits over the row's
        // bottom edge instead of adding height below it.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )
    }
}
