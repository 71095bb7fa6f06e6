/*
 * Draws the full-width, red, pill-shaped action button with bold white centred text used by the
 * detection pages, calling onClick on tap.
 */
package cn.valrorio.book.pages.book.car.detection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/** The detection pages' red bottom button (开始检测 / 继续检测, 生成报告). */
@Composable
fun DetectionActionButton(text: String, onClick: () -> Unit) {
    // Padding comes before background and clickable, so the 15dp and 10dp margins are neither
    // painted nor tappable; the 21dp corner radius is half the 42dp height, giving fully round
    // ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp)
            .height(42.dp)
            .background(colorResource(R.color.color_C40000), RoundedCornerShape(21.dp))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The base size of 16 goes through displayService.getFontSize before it becomes sp.
        Text(
            text = text,
            color = colorResource(R.color.color_FFFFFF),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
