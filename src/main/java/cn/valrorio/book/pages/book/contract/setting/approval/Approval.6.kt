package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

@Composable
private fun ApprovalSaveButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The outer box centres the fixed 325dp button within whatever size the caller's modifier
    // gives.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .width(325.dp)
                .height(38.dp)
                .background(
                    colorResource(R.color.color_C40000),
                    RoundedCornerShape(20.dp)
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "保存",
                color = Color.White,
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Vertical connector with a dot in the middle; the line runs up, down or both ways.
@Composable
private fun ApprovalFlowMarker(showTopLine: Boolean, showBottomLine: Boolean) {
    val lineColor = colorResource(R.color.color_8B8B8B)
    val totalHeight = 55.dp
    val dotSize = 9.dp
    // half = (55 - 9) / 2 = 23dp, so a line drawn from one edge stops exactly at the dot's edge.
    val half = (totalHeight - dotSize) / 2f
    Box(
        modifier = Modifier
            .width(21.dp)
            .height(totalHeight),
        contentAlignment = Alignment.Center
    ) {
        when {
            // A single full-height line is used instead of two halves, and the dot covers its
            // middle.
            showTopLine && showBottomLine -> {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(1.dp)
                        .height(totalHeight)
                        .background(lineColor)
                )
            }
            showTopLine -> {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .width(1.dp)
                        .height(half)
                        .background(lineColor)
                )
            }
            showBottomLine -> {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .width(1.dp)
                        .height(half)
                        .background(lineColor)
                )
            }
        }
        // The dot is drawn last so it sits on top of any line. With neither flag set, only the dot
        // shows.
        Box(
            modifier = Modifier
                .size(dotSize)
                .background(lineColor, CircleShape)
        )
    }
}
