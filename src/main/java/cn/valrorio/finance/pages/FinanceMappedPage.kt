/*
 * Renders a generic route page: a fixed nav bar with a back action sits above a scrollable column.
 * The column shows the title, the source path only under inspection mode, one "key: value" line
 * per route parameter and a fixed empty-state text. Values become text through orEmptyText, so a
 * null value leaves nothing after the colon. The page keeps no state beyond its scroll position.
 */
package cn.valrorio.finance.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.finance.R

/**
 * 通用页面：显示标题，预览模式下显示页面路径，并逐行列出路由参数。
 */
@Composable
fun FinanceMappedPage(
    title: String,
    sourcePath: String,
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // The outer column paints the grey background and is not scrollable, so the nav bar stays put
    // while only the inner column scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(title = title, showBack = true, onBackClick = onBack)
        // LocalInspectionMode is true in IDE previews and false on a device, so the path line
        // never appears at runtime.
        val isPreview = LocalInspectionMode.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Titles longer than two lines are cut with an ellipsis.
            Text(
                text = title,
                fontSize = 18.sp,
                color = colorResource(R.color.color_333333),
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (isPreview) {
                Text(
                    text = sourcePath,
                    fontSize = 13.sp,
                    color = colorResource(R.color.color_606060),
                )
            }
            // An empty map emits no Text at all, so no extra 12dp gap appears.
            if (params.isNotEmpty()) {
                // Entries follow the map's iteration order, e.g. {id=3, name=null} gives "id: 3"
                // and "name: " on two lines.
                Text(
                    text = params.entries.joinToString(separator = "\n") { "${it.key}: ${orEmptyText(it.value)}" },
                    fontSize = 13.sp,
                    color = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Text(
                text = "暂无数据",
                fontSize = 14.sp,
                color = Color(0xFF555555),
            )
        }
    }
}

/**
 * Null maps to ""; every other branch returns value.toString().
 */
private fun orEmptyText(value: Any?): String {
    return when (value) {
        null -> ""
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> value.toString()
    }
}
