/*
 * Draws a single Text with padding around it, the caller's color and size, and no line limit
 * unless maxLines is passed.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** One text line with its own padding (score cars filter bar and tags). */
@Composable
fun CsjText(text: String, color: Color, fontSize: TextUnit, maxLines: Int = Int.MAX_VALUE, contentPadding: PaddingValues = PaddingValues(0.dp)) {
    // The padding is a modifier, so it adds space around the text without changing its line
    // height.
    Text(text = text, modifier = Modifier.padding(contentPadding), color = color, fontSize = fontSize, maxLines = maxLines)
}
