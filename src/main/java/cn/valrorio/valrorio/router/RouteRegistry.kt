/*
 * Maps slash-separated route names to snake_case registry names and supplies the placeholder page
 * shown for a route with no registered screen. toRouteRegistryName converts every path segment
 * through toRouteSegmentName, except for one route that is sent to a fixed name.
 */
package cn.valrorio.valrorio.router

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar

/**
 * 将统一协议路由名称还原成 Android Compose 目录命名。
 * 例如 `pages/common/userInfo/edit-userInfo` 会落到同目录下的 `edit_user_info`。
 */
internal fun String.toRouteRegistryName(): String {
    // Segments are converted independently, so directories are renamed as well:
    // `pages/common/userInfo/edit-userInfo` becomes `pages/common/user_info/edit_user_info`, and
    // an empty string stays empty.
    return when (this) {
        "pages/common/webpage/other-page" -> "pages/common/webpage/webpage"
        else -> split('/').joinToString(separator = "/") { it.toRouteSegmentName() }
    }
}

private fun String.toRouteSegmentName(): String {
    val normalized = replace('-', '_')
    return buildString(normalized.length) {
        normalized.forEachIndexed { index, char ->
            val previous = normalized.getOrNull(index - 1)
            val next = normalized.getOrNull(index + 1)
            // An underscore is added before an uppercase letter only when it is not the first
            // character and does not already follow an underscore. The letter must also follow a
            // lowercase letter or digit, or start a word inside a capital run: `HTTPServer` gives
            // `http_server` and `page2Edit` gives `page2_edit`.
            if (
                char.isUpperCase() &&
                index > 0 &&
                previous != '_' &&
                (
                    previous?.isLowerCase() == true ||
                        previous?.isDigit() == true ||
                        next?.isLowerCase() == true
                    )
            ) {
                append('_')
            }
            append(char.lowercaseChar())
        }
    }
}

@Composable
internal fun UnknownRoutePage(
    route: RouteEntry,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF0F0F0)),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        NavBar(
            title = "未注册页面",
            onBackClick = onBack,
        )
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the unresolved route's name so the missing registration can be identified.
            Text(
                text = "未注册 Android 组件路由：${route.name}",
                color = Color(0xFF666666),
                fontSize = 14.sp,
            )
        }
    }
}
