package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Skeleton
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.FormatUtil
import org.json.JSONObject

private fun createSkeletonPageLambda308(): Unit {
}

@Composable
// 构建骨架屏的一行
private fun SkeletonRow(count: Int, itemHeight: Dp, topPadding: Dp) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = topPadding, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(count) {
            // weight(1f) splits the row width equally among count placeholders, and a count of 0
            // leaves the row empty.
            Skeleton(
                modifier = Modifier
                    .weight(1f),
                height = itemHeight,
                cornerRadius = 3.dp,
                shimmerDurationMillis = 1200,
            )
        }
    }
}

@Composable
// 创建页初始化失败时显示的错误页
private fun CreateErrorPage(errorType: CreateInitErrorType, onRetry: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (errorType == CreateInitErrorType.Parameter) "参数错误" else "网络加载失败",
                color = Color(0xFF272727),
                fontSize = displayService.getFontSize(14f).sp,
            )
            // Only network failures offer a retry; a parameter error cannot be retried from here.
            if (errorType == CreateInitErrorType.Network) {
                Text(
                    text = "点击重新加载",
                    modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp).pressEffectClickable { onRetry() },
                    color = Color(0xFF272727),
                    fontSize = displayService.getFontSize(14f).sp,
                )
            }
        }
    }
}

private fun formatMoneyDisplay(info: MoneyInfo): String {
    val raw = info.name.trim()
    // The "--" placeholder is shown unchanged instead of being formatted as a number.
    if (raw == "--") return raw
    // Commas are stripped before parsing, so "1,234.5" becomes 1234.5. Text that still fails to
    // parse falls back to info.value.
    val value = raw.replace(",", "").toDoubleOrNull() ?: info.value
    return FormatUtil.formatStatAmount(value, 2)
}

/**
 * Zero counts as a profit and takes the same color as positive values.
 */
private fun profitColor(value: Double): Color = if (value >= 0) Color(0xFFA98B27) else Color(0xFF279F45)

private fun resolveCreateMenuSortItems(billService: BillService): List<Map<String, Any>> {
    // The list position is used as id, itemId, sort and index, so reordering billMenuList changes
    // every id.
    return billService.billMenuList.mapIndexed { index, item ->
        mapOf(
            "id" to index.toLong(),
            "itemId" to index.toLong(),
            "itemName" to item,
            "name" to item,
            "sort" to index,
            "index" to index,
        )
    }
}

// 把任意对象转换成普通 Map
fun Any?.toCreatePlainMap(): Map<String, Any?> {
    // A null input gives an empty map, not null.
    if (this == null) return emptyMap()
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, mapValue) -> key.toString() to mapValue.toCreatePlainValue() }
        is org.json.JSONObject -> this.keys().asSequence().associateWith { key -> this.opt(key).toCreatePlainValue() }
        else -> {
            val result = linkedMapOf<String, Any?>()
            // Only fields declared on the object's own class are read, not inherited ones. Static
            // fields are skipped, and a field that fails to read is silently left out.
            this.javaClass.declaredFields.forEach { field ->
                if (field.modifiers and java.lang.reflect.Modifier.STATIC == 0) {
                    runCatching {
                        field.isAccessible = true
                        result[field.name] = field.get(this@toCreatePlainMap).toCreatePlainValue()
                    }
                }
            }
            result
        }
    }
}
