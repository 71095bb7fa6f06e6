package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// Combined maintenance row: portrait, user name and date on the left,
// coloured text and an icon on the right.
@Composable
private fun MaintainCombinedRow(
    user: MaintainUser,//用户信息
    date: String,//日期
    text: String,//文字
    textColor: Color,//文字颜色
    icon: Int,//图标
    modifier: Modifier = Modifier,//自定义修饰符
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight makes this group take only the width left after the right-hand group is measured,
        // so a long name or date is cut with an ellipsis instead of pushing the text and icon off
        // the row.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f),
        ) {
            MaintainPortrait(user)
            // Both lines use softWrap false with maxLines 1, so each stays on one line and
            // truncates within the weighted width.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                //显示用户名
                Text(
                    text = user.name,
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                //显示日期
                Text(
                    text = date,
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
        // Unweighted, so this group is measured first and keeps its full width. The 8dp start
        // padding keeps it clear of the left group.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 8.dp),
        ) {
            Text(text = text,
                modifier = Modifier.padding(end = 8.dp),
                color = textColor,
                fontSize = getDisplayService().getFontSize(13f).sp)
            // The icon must be a drawable resource id. A null content description leaves it out of
            // accessibility services.
            Image(
                modifier = Modifier.size(17.dp),
                painter = painterResource(id = icon),
                contentDescription = null
            )
        }
    }
}
