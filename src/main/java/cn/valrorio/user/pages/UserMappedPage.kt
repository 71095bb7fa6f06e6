/*
 * Renders a generic screen with a nav bar whose back click calls onBack, then a scrollable column
 * showing the title, the source path in tooling previews only, the params as key/value lines, and
 * a fixed closing text. Each parameter value is converted to text by orEmptyText, so null values
 * print as blank.
 */
package cn.valrorio.user.pages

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
import cn.valrorio.user.R

@Composable
fun UserMappedPage(
    title: String,
    sourcePath: String,
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // LocalInspectionMode is true only when rendered by Compose tooling such as previews, so
    // sourcePath stays hidden at runtime.
    val inspectionMode = LocalInspectionMode.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = title, showBack = true, onBackClick = onBack)
        // The inner column scrolls so that a long parameter list is not clipped below the nav bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title is capped at two lines and ends with an ellipsis when longer.
            Text(
                text = title,
                color = colorResource(R.color.color_333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (inspectionMode) {
                Text(
                    text = sourcePath,
                    color = colorResource(R.color.color_606060),
                    fontSize = 13.sp
                )
            }
            if (params.isNotEmpty()) {
                // Entries appear one per line in the map's iteration order, e.g. mapOf("id" to 7,
                // "tag" to null) gives "id: 7" then "tag: ".
                Text(
                    text = params.entries.joinToString("\n") { "${it.key}: ${it.value.orEmptyText()}" },
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Text(
                text = "暂无数据",
                color = Color(0xFF555555),
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Null becomes an empty string; every non-null branch returns toString(), so the String, Number
 * and Boolean cases give the same result as else.
 */
private fun Any?.orEmptyText(): String {
    return when (this) {
        null -> ""
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> this.toString()
    }
}
