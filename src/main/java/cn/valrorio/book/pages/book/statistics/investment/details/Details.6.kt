package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Easing used by the pie chart's grow-in animation.
private val PieChartEasing = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f)

/**
 * Draws the investment-ratio pie with a grow-in animation and a small legend, or a single-colour
 * placeholder with two "no data" labels when rows is empty.
 */
@Composable
private fun InvestmentPieChart(
    rows: List<InvestmentRatioRow>,
    modifier: Modifier = Modifier
) {
    // With no rows, the whole pie, the legend dot and the bottom label all share the first palette
    // colour.
    val emptyColor = RatioColors.first()
    val backgroundColor = colorResource(id = R.color.color_606060)
    // Keyed on rows, so a new list resets the flag to false and the pie grows from 0 again instead
    // of staying fully drawn.
    var animationStarted by remember(rows) { mutableStateOf(false) }
    val targetRatio = if (animationStarted) 1f else 0f
    // The State object is handed to the draw helpers rather than read here, so the fraction is
    // read only inside the Canvas draw blocks.
    val animatedRatio = animateFloatAsState(
        targetValue = targetRatio,
        animationSpec = tween(
            durationMillis = 700,
            easing = PieChartEasing
        ),
        label = "investmentPieChart"
    )
    // Runs after the first composition with the flag false, so the state animates from 0f to 1f
    // over 700 ms rather than starting at 1f.
    LaunchedEffect(rows) {
        animationStarted = true
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        if (rows.isEmpty()) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawSolidPie(emptyColor, animatedRatio, this)
            }
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(emptyColor)
                )
                Text(
                    text = "暂无投资占比",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(11.0f).sp
                )
            }
            Text(
                text = "暂无投资占比",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(bottom = 9.dp),
                color = emptyColor,
                fontSize = getDisplayService().getFontSize(13.0f).sp
            )
        } else {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawRatioPie(rows, animatedRatio, backgroundColor, this)
            }
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The legend lists at most the first three rows; any further rows appear only in
                // the pie.
                rows.take(3).forEach { row ->
                    Row(
                        modifier = Modifier.padding(horizontal = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(row.color)
                        )
                        Text(
                            text = row.name,
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .width(50.dp),
                            color = colorResource(id = R.color.color_606060),
                            fontSize = getDisplayService().getFontSize(10.0f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
