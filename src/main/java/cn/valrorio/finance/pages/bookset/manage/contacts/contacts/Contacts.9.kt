package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

@Composable
private fun BottomAddButton(
    modifier: Modifier,
    enabled: Boolean, // 按钮是否可用
    dividerColor: androidx.compose.ui.graphics.Color,
    cardBg: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
) {
    /* ---------- 底部安全区 padding ---------- */
    val bottomPadBase = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // With no navigation-bar inset, this falls back to 20dp of extra bar height.
    val bottomPad = when {
        bottomPadBase > 0.dp -> bottomPadBase
        else -> 20.dp
    }
    // This uses the same inset but only a 10dp fallback, so without an inset the button sits
    // higher than the extra bar height alone would place it.
    val safeBottom = when {
        bottomPadBase > 0.dp -> bottomPadBase
        else -> 10.dp
    }
    // Height is the 45dp+9dp bar plus bottomPad; the divider takes 0.5dp and the weighted row gets
    // the rest. With a 24dp inset that row is 77.5dp, and after 6dp top and 24dp bottom padding
    // the 42dp button has 5.5dp spare. With no inset it is 73.5dp, leaving 15.5dp spare.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .height(45.dp + 9.dp + bottomPad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部分隔线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(.5.dp)
                .background(dividerColor)
        )
        // 圆角长按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = safeBottom),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // A 21dp corner radius is half of the 42dp height, which gives a pill shape at 92%
            // width.
            Row(
                modifier = Modifier
                    .fillMaxWidth(.92f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(
                        colorResource(
                            if (enabled) {
                                R.color.color_C40000
                            } else {
                                R.color.color_A9A9A9
                            }
                        )
                    )
                    .clickable(enabled = enabled) {
                        // This only fires while enabled; the grey colour marks the disabled state.
                        onClick()
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 添加图标
                Image(
                    painter = painterResource(id = R.drawable.add_member),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(17.5.dp)
                )
                // 添加文字
                Text(
                    text = "添加成员",
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    lineHeight = getDisplayService().getFontSize(20f).sp,
                    fontWeight = FontWeight.Bold,
                    color = colorResource(R.color.color_save_text),
                )
            }
        }
    }
}
