/*
 * Provides the investment details screen, which builds InvestmentDetailsContent inside AppTheme,
 * together with a pie chart composable and the two row types it uses. InvestmentPieChart grows its
 * drawing along a sweep value that PieChartEasing animates from 0 to 1. It picks an empty-pie
 * drawing or the sliced drawing depending on whether the ratio list is empty. PieLabelLayout holds
 * a ratio row with an anchor offset, an elbow x, a line y and a side flag.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.collections.listOf
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import org.json.JSONArray

// Easing used by the pie chart's grow-in animation.
private val PieChartEasing = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f)


/**
 * 投资详情页
 */
@Composable
fun InvestmentDetails(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    AppTheme {
        // Params and both callbacks are passed through unchanged, so any navigation or back
        // handling happens inside the content.
        InvestmentDetailsContent(
            params = params,
            onBack = onBack,
            onNavigate = onNavigate,
        )
    }
}


/**
 * As a data class, two layouts with the same row and coordinates compare equal, and copy() can
 * change one coordinate at a time.
 */
private data class PieLabelLayout(
    val row: InvestmentRatioRow,
    val anchor: Offset,
    val elbowX: Float,
    val lineY: Float,
    val rightSide: Boolean
)

/**
 * The numeric value and its display text are stored side by side, so each must be set when a row
 * is built. Data class equality also means a new list of equal rows is an equal LaunchedEffect key
 * in InvestmentPieChart.
 */
private data class InvestmentRatioRow(
    val name: String,
    val value: Double,
    val valueText: String,
    val percent: Float,
    val color: Color
)

/**
 * emptyColor is used only when ratios is empty and labelColor only when it is not. Both draw paths
 * take the same animated sweep.
 */
@Composable
private fun InvestmentPieChart(
    ratios: List<InvestmentRatioRow>,
    emptyColor: Color,
    labelColor: Color,
) {
    // The sweep animates from 0 to 1 once, the first time the effect runs. Since animationStarted
    // is never reset, a new ratios list redraws at full sweep without replaying the animation.
    var animationStarted by remember { mutableStateOf(false) }
    /**
     * On first composition animationStarted is false, so sweep starts at 0. The tween sets only
     * the easing, so the animation runs for the default tween length.
     */
    val sweep by animateFloatAsState(
        targetValue = if (animationStarted) 1f else 0f,
        animationSpec = tween(easing = PieChartEasing)
    )
    /**
     * The effect restarts only when ratios changes to an unequal list. Setting true again has no
     * further effect.
     */
    LaunchedEffect(ratios) { animationStarted = true }

    /**
     * The padding comes after the height, so the Box stays getDp(500) tall and the canvas fills
     * the remaining 494 getDp units below the top padding.
     */
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(getDp(500))
            .padding(top = getDp(6))
    ) {
        // Only emptiness chooses the branch. A non-empty list whose percents are all zero still
        // goes to drawPieSlices.
        if (ratios.isEmpty()) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawEmptyPie(emptyColor, sweep)
            }
        } else {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // sweep is read inside the draw lambda, so each animation frame redraws the
                // canvas.
                drawPieSlices(ratios, sweep, labelColor)
            }
        }
    }
}
