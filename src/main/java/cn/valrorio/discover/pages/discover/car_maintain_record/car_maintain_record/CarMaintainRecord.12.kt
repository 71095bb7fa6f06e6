package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// Query-notice card: a rounded white column with three numbered notice lines
// and a clickable "view sample" link.
@Composable
private fun QueryNoticeCard(
    modifier: Modifier = Modifier,
    onExample: () -> Unit,
) {
    // The clip comes before the background so the white fill follows the 4dp rounded corners. The
    // padding comes after it so the 15dp inset is white too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pushes the sample link to the right edge. The 15dp bottom padding separates
        // this header from the numbered lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "* 查询须知：",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )

            // Only this inner row is clickable, so tapping the header text does not call
            // onExample.
            Row(
                modifier = Modifier.clickable(onClick = onExample),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "查看样例",
                    color = colorResource(id = R.color.color_272727),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textDecoration = TextDecoration.Underline,
                )
                // The icon sits inside the clickable row, so tapping it also calls onExample.
                Icon(
                    text = "\uEAC3",
                    size = 13f,
                    color = colorResource(id = R.color.color_272727),
                )
            }

        }
        NoticeLine(
            num = "1、",
            text = "车商记为您提供维保记录查询服务，皆在帮助您提高工作效率，请合法合理使用，查询结果请参考样例。",
        )
        NoticeLine(
            num = "2、",
            text = "查询结果仅作为交易参考资料之一，请您结合实车勘验结果和试乘试驾体验，做出审慎决策。",
        )
        // Only this last line passes 0.dp as a third argument. The first two use NoticeLine's
        // default.
        NoticeLine(
            num = "3、",
            text = "如有其他疑问请联系车商记客服咨询。",
            0.dp,
        )
    }
}
