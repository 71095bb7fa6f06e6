package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

private val ClaimRed = Color(0xFFC40000)

@Composable
private fun ClaimSettlementLinkEditor(
    link: String,
    primaryText: Color,
    secondaryText: Color,
    fieldBackground: Color,
    onPasteLinkTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Scrolls so a long link plus the warning stay reachable on short screens.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Outer top padding sits outside the clipped background, so it is a gap rather than field
        // area. Clipping before clickable keeps the ripple inside the rounded corners, and the
        // 180dp minimum includes the 20dp inner padding.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(top = 25.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(fieldBackground)
                .clickable { onPasteLinkTap() }
                .heightIn(min = 180.dp)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = if (link.isBlank())
                    "把此车在其他软件里查到的出险理赔记录，" +
                        "复制链接后粘贴到此处即可随时查看" +
                        "（但是有部分软件的出险理赔链接有时效性，" +
                        "一定时间之后会过期且打不开，" +
                        "此时请到对方软件重新复制链接或索要永久性链接）"
                else
                    link,
                modifier = Modifier.fillMaxWidth(),
                color = if (link.isBlank()) Color(0xFFA9A9A9) else primaryText,
                fontSize = getDisplayService().getFontSize(if (link.isBlank()) 18f else 17f).sp,
                lineHeight = if (link.isBlank()) 27.sp else 25.sp
            )
        }
        Text(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(top = 20.dp),
            text = "温馨提示：由于微信、抖音、快手等平台和部分浏览器可能限制打开或不兼容链接形式打开，可能会造成您的链接仅能在车商记APP上查看；如果您需要客户全网无忧查看，强烈建议您上传图片或PDF文件。",
            color = ClaimRed,
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = 17.sp
        )
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun ClaimSettlementBottomBar(
    showSingleSaveButton: Boolean,
    cardBackground: Color,
    borderColor: Color,
    onSaveTap: () -> Unit,
    onCancelTap: () -> Unit
) {
    // The 74dp minimum includes the navigation-bar inset, and the background extends under that
    // inset. The inner Row's own minimum keeps 74dp for the buttons above it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground)
            .heightIn(min = 74.dp)
            .navigationBarsPadding()
    ) {
        // Each button takes 38% of the available width, for example 152dp of 400dp. Two buttons
        // plus the 36dp gap fit only while the width is at least 150dp.
        val buttonWidth = maxWidth * 0.38f
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 74.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Single mode shows only Save, with no Cancel.
            if (showSingleSaveButton) {
                ClaimSettlementActionButton(
                    text = "保存",
                    borderColor = borderColor,
                    width = buttonWidth,
                    onClick = onSaveTap
                )
            } else {
                ClaimSettlementActionButton(
                    text = "取消",
                    borderColor = borderColor,
                    width = buttonWidth,
                    onClick = onCancelTap
                )
                Spacer(Modifier.width(36.dp))
                ClaimSettlementActionButton(
                    text = "保存",
                    borderColor = borderColor,
                    width = buttonWidth,
                    onClick = onSaveTap
                )
            }
        }
    }
}
