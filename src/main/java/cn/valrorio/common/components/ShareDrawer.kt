package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService

/**
 * 分享抽屉中的一个入口：图标、文字与点击动作。点击后抽屉先关闭再执行动作。
 */
data class ShareDrawerItem(
    val id: String,
    val label: String,
    val iconRes: Int,
    val onClick: () -> Unit,
    val disabled: Boolean = false,
)

/**
 * 入口上方的一行说明（如"选择项目""分享链接有效期"），点击执行 onClick。
 */
data class ShareDrawerTopSlot(
    val title: String,
    val description: String,
    val onClick: () -> Unit,
    val contentHeightDp: Float = 280f,
)

/**
 * 打开分享抽屉时的参数。
 */
data class ShareDrawerOptions(
    val items: List<ShareDrawerItem> = emptyList(),
    val topSlot: ShareDrawerTopSlot? = null,
    val title: String = "",
    val closeOnBackdrop: Boolean = true,
)

/**
 * 分享抽屉的命令式控制器，由 [ShareDrawer] 绑定。
 */
class ShareDrawerController {
    var open: (ShareDrawerOptions) -> Unit = {}
    var close: () -> Unit = {}
}

/**
 * 底部分享抽屉：可选的顶部说明行、每行四个入口、取消按钮。
 */
@Composable
fun ShareDrawer(controller: ShareDrawerController = remember { ShareDrawerController() }) {
    var visible by remember { mutableStateOf(false) }
    var options by remember { mutableStateOf(ShareDrawerOptions()) }
    val isDarkMode by displayService.isDarkMode.collectAsState()
    val panelColor = if (isDarkMode) Color(0xFF272727) else colorResource(R.color.color_F0F0F0)
    val textColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(R.color.color_272727)
    val safeAreaBottom = customKeyboardSafeAreaBottom()

    controller.open = { next ->
        options = next
        visible = true
    }
    controller.close = { visible = false }

    CustomKeyboardOverlay(
        visible = visible,
        maskColor = Color.Black.copy(alpha = 0.5f),
        onMaskClick = { if (options.closeOnBackdrop) visible = false },
        onExternalClose = { visible = false },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                .background(panelColor)
                .padding(bottom = safeAreaBottom)
        ) {
            if (options.title.isNotEmpty()) {
                Text(
                    text = options.title,
                    color = textColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 15.dp)
                )
            }
            options.topSlot?.let { slot ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { slot.onClick() }
                        .padding(horizontal = 15.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(slot.title, color = textColor, fontSize = displayService.getFontSize(14f).sp)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        slot.description,
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            options.items.chunked(4).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                    row.forEach { item ->
                        Column(
                            Modifier
                                .weight(1f)
                                .alpha(if (item.disabled) 0.4f else 1f)
                                .clickable(enabled = !item.disabled) {
                                    visible = false
                                    item.onClick()
                                },
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Image(
                                painter = painterResource(item.iconRes),
                                contentDescription = item.label,
                                modifier = Modifier.size(45.dp)
                            )
                            Text(item.label, color = textColor, fontSize = displayService.getFontSize(12f).sp)
                        }
                    }
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            Text(
                text = "取消",
                color = textColor,
                fontSize = displayService.getFontSize(16f).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp)
                    .background(if (isDarkMode) Color(0xFF1E1E1E) else colorResource(R.color.color_FFFFFF))
                    .clickable { visible = false }
                    .padding(vertical = 15.dp)
            )
            Spacer(Modifier.height(0.dp))
        }
    }
}
