package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val CARS_ROUTE = "pages/book/adjust_price/cars/cars"
private const val COST_ROUTE = "pages/book/car/cost/cost"
private const val CUSTOM_KEYBOARD_MAX_LENGTH = 12
private const val PERMISSION_ROUTE = "pages/book/adjust-price/permission/permission"
private const val PRESS_KEY_CARS = "adjust_price_cars"
private const val PRESS_KEY_COST = "adjust_price_cost"
private const val PRESS_KEY_SALE = "adjust_price_sale"
private const val RECORD_ROUTE = "pages/book/adjust-price/records/records/records"
private const val SALE_ROUTE = "pages/book/car/sale/sale"

private val logger = Logger("AdjustPricePage")

@Composable
private fun AdjustPriceNavAction(
    text: String,
    position: PressPosition = PressPosition.Normal,
    edgeContentInset: Int = 0,
    onClick: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Drives only the background highlight; pressed separately blocks repeat clicks.
    var tapFeedback by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    // A Right action sits flush with the right edge, so only its left corners are rounded.
    val shape = when (position) {
        PressPosition.Right -> RoundedCornerShape(
            topStart = 3.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 3.dp
        )
        else -> RoundedCornerShape(3.dp)
    }
    // Right is left out for the same reason, so the press effect covers only the three inner
    // sides.
    val sides = when (position) {
        PressPosition.Right -> setOf(PressSide.Left, PressSide.Top, PressSide.Bottom)
        else -> setOf(PressSide.Left, PressSide.Top, PressSide.Right, PressSide.Bottom)
    }

    // Keyed on tapFeedback, so each tap restarts the effect and gives a 100 ms highlight.
    // Resetting to false restarts it again, but that run does nothing.
    LaunchedEffect(tapFeedback) {
        if (tapFeedback) {
            delay(100)
            tapFeedback = false
        }
    }
    Box(
        modifier = Modifier
            .height(44.dp)
            .background(
                color = if (tapFeedback) {
                    colorResource(id = R.color.color_pressed)
                } else {
                    Color.Transparent
                },
                shape = shape
            )
            .pressEffectClickable(
                position = position,
                sides = sides,
                edgeContentInset = edgeContentInset.dp
            ) {
                // Ignore taps while a previous click is still being handled
                if (pressed) {
                    return@pressEffectClickable
                }
                pressed = true
                tapFeedback = true
                // onClick is a plain function, so pressed clears as soon as it returns; the guard
                // only drops taps that arrive before this launched block has run.
                scope.launch {
                    onClick()
                    pressed = false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // One line only, ellipsized, because the bar is a fixed 44 dp tall.
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
