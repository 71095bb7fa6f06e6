package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * Shows the link but does not edit it. Tapping the grey box calls onPaste, and the caller must
 * supply the new link.
 */
@Composable
private fun BatteryReportLinkEditor(link: String, onPaste: () -> Unit, modifier: Modifier = Modifier) {
    // A one-item LazyColumn lets the long hint and the notice scroll on short screens.
    LazyColumn(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        item {
            Box(
                modifier = Modifier.fillMaxWidth(0.88f).padding(start = 22.5.dp, top = 25.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(colorResource(R.color.color_F0F0F0)).clickable(onClick = onPaste)
                    .padding(horizontal = 20.dp, vertical = 20.dp)
                    .heightIn(min = 190.dp),
                contentAlignment = Alignment.Center
            ) {
                // An empty link shows the full hint text; a pasted link is cut to six lines
                Text(
                    text = if (link.isBlank()) "\u628a\u6b64\u8f66\u5728\u5176\u4ed6\u8f6f\u4ef6\u91cc\u67e5\u5230\u7684\u7535\u6c60\u62a5\u544a\uff0c\u590d\u5236\u94fe\u63a5\u540e\u7c98\u8d34\u5230\u6b64\u5904\u5373\u53ef\u968f\u65f6\u67e5\u770b\uff08\u4f46\u662f\u6709\u90e8\u5206\u8f6f\u4ef6\u7684\u7535\u6c60\u62a5\u544a\u94fe\u63a5\u6709\u65f6\u6548\u6027\uff0c\u4e00\u5b9a\u65f6\u95f4\u540e\u4f1a\u8fc7\u671f\u4e14\u6253\u4e0d\u5f00\u94fe\u63a5\uff0c\u6b64\u65f6\u8bf7\u5230\u5bf9\u65b9\u8f6f\u4ef6\u91cd\u65b0\u590d\u5236\u94fe\u63a5\u6216\u7d22\u8981\u6c38\u4e45\u6027\u94fe\u63a5\uff09" else link, modifier = Modifier.fillMaxWidth(0.8f),
                    color = colorResource(if (link.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = displayService.getFontSize(if (link.isBlank()) 19f else 18f).sp, lineHeight = displayService.getFontSize(if (link.isBlank()) 27.5f else 26f).sp,
                    overflow = TextOverflow.Ellipsis, maxLines = if (link.isBlank()) Int.MAX_VALUE else 6
                )
            }
            // This notice is fixed and shows whether or not a link is set.
            Text(
                text = "\u6e29\u99a8\u63d0\u793a\uff1a\u7531\u4e8e\u5fae\u4fe1\u3001\u6296\u97f3\u3001\u5feb\u624b\u7b49\u5e73\u53f0\u548c\u90e8\u5206\u6d4f\u89c8\u5668\u53ef\u80fd\u9650\u5236\u6253\u5f00\u6216\u4e0d\u517c\u5bb9\u94fe\u63a5\u5f62\u5f0f\u6253\u5f00\uff0c\u53ef\u80fd\u4f1a\u9020\u6210\u60a8\u7684\u94fe\u63a5\u4ec5\u80fd\u5728\u6613\u89c8APP\u4e0a\u67e5\u770b\uff1b\u5982\u679c\u60a8\u9700\u8981\u5ba2\u6237\u5168\u7f51\u65e0\u5fe7\u67e5\u770b\uff0c\u5f3a\u70c8\u5efa\u8bae\u60a8\u4e0a\u4f20\u56fe\u7247\u6216PDF\u6587\u4ef6\u3002", modifier = Modifier.fillMaxWidth(0.88f)
                    .padding(start = 22.5.dp, top = 20.dp), color = colorResource(R.color.color_C40000), fontSize = displayService
                    .getFontSize(13f).sp, lineHeight = displayService.getFontSize(17f).sp
            )
        }
    }
}

/**
 * Both buttons get the same width, computed from the available width.
 */
@Composable
private fun BatteryReportBottomBar(showSingleSaveButton: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
    // Modifier order matters here: the white background and the 74.dp minimum are applied outside
    // navigationBarsPadding, so the bar paints behind the system navigation bar and that minimum
    // includes the inset. BoxWithConstraints is needed to read maxWidth for the button sizing
    // below.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).heightIn(min = 74.dp)
            .navigationBarsPadding()
    ) {
        val bottomBarHeight = dimensionResource(R.dimen.dp_60)
        val spacing = dimensionResource(R.dimen.dp_20)
        val buttonSize = dimensionResource(R.dimen.dp_44)
        val buttonPadding = dimensionResource(R.dimen.dp_16)
        val bottomBarPadding = dimensionResource(R.dimen.dp_7_5)
        // Single-save mode hides cancel, so the save button takes the whole share.
        val buttonCount = if (showSingleSaveButton) 1 else 2
        // Width each button may take after the gaps around and between buttons. With maxWidth
        // 360.dp, spacing 20.dp and two buttons, three gaps give (360 - 60) / 2 = 150.dp.
        val maxButtonWidthDp = (maxWidth - spacing * (buttonCount + 1)) / buttonCount
        // Buttons use buttonSize as their width and shrink to the available share only on narrow
        // widths. A very narrow maxWidth can make this share negative.
        val finalButtonSize = if (buttonSize > maxButtonWidthDp) maxButtonWidthDp else buttonSize
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = bottomBarHeight).padding(bottomBarPadding), horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel is placed before save, so save always ends up on the right or alone in the
            // middle.
            if (!showSingleSaveButton) {
                Box(
                    modifier = Modifier.width(finalButtonSize).heightIn(min = buttonSize).clip(RoundedCornerShape(dimensionResource(R.dimen.dp_5)))
                        .background(colorResource(R.color.color_F5F5F6)).clickable(onClick = onCancel).padding(buttonPadding), contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.cancel_upper), color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp,
                        lineHeight = displayService.getFontSize(21f).sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            Box(
                modifier = Modifier.width(finalButtonSize).heightIn(min = buttonSize).clip(RoundedCornerShape(dimensionResource(R.dimen.dp_5)))
                    .background(colorResource(R.color.color_30CEAC)).clickable(onClick = onSave).padding(buttonPadding), contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.save_upper), color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(14f).sp,
                    lineHeight = displayService.getFontSize(21f).sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
