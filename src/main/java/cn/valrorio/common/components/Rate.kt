/*
 * Draws a row of rating units in two ways that share one star outline path. Rate builds one child
 * per unit inside a Row. For stars that child is a vector Icon built from the shared path; for
 * other icon types it is a Text glyph picked by rateChar, with an optional click handler that
 * reports the tapped count. FastStarRate draws every star on a single Layout node with no
 * children. It measures the text star glyph to size each slot, then scales the same path into each
 * slot inside a cached draw block. Both clamp max and value first and size their units through
 * displayService.getFontSize.
 */
package cn.valrorio.common.components

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService

const val RateStarPathData =
    "M499.456 801.7152l-254.7712 143.4112a25.6 25.6 0 0 1-37.6576-27.3664l57.6768-286.592a25.6 25.6 0 0 0-7.7824-23.8848l-215.1168-197.9904a25.6 25.6 0 0 1 14.3872-44.2624l290.4064-33.7152a25.6 25.6 0 0 0 20.3264-14.7712L488.704 50.7648a25.6 25.6 0 0 1 46.5408 0l121.8048 265.7792a25.6 25.6 0 0 0 20.3264 14.7712l290.4064 33.7152a25.6 25.6 0 0 1 14.3872 44.288l-215.1168 197.9648a25.6 25.6 0 0 0-7.7824 23.8848l57.6768 286.592a25.6 25.6 0 0 1-37.632 27.3664l-254.7712-143.4112a25.6 25.6 0 0 0-25.1392 0z"

/**
 * Built once on first use and shared by every Rate call. The path coordinates fall inside the 1024
 * by 1024 viewport, and the 100dp default size is replaced by the size modifier in Rate.
 */
private val rateStarVector: ImageVector by lazy {
    ImageVector.Builder(
        name = "RateStar",
        defaultWidth = 100.dp,
        defaultHeight = 100.dp,
        viewportWidth = 1024f,
        viewportHeight = 1024f,
    ).addPath(
        pathData = PathParser().parsePathString(RateStarPathData).toNodes(),
        fill = SolidColor(Color.Black),
    ).build()
}

/**
 * Choose the text glyph used by a rate icon for the current filled state.
 */
private fun rateChar(icon: RateIconType, showFill: Boolean, isFilled: Boolean): String {
    return when (icon) {
        // When showFill is false, both states return the solid glyph, so filled and empty units
        // differ only by tint color.
        RateIconType.STAR -> if (showFill) {
            if (isFilled) "★" else "☆"
        } else {
            "★"
        }

        RateIconType.HEART -> if (showFill) {
            if (isFilled) "♥" else "♡"
        } else {
            "♥"
        }
    }
}

/**
 * Render a rating row of star icons or text glyphs, optionally clickable.
 *
 * @param value rating count, clamped to `0..max`
 * @param max maximum number of rating units rendered
 * @param iconSize visual unit size before the font scale is applied
 * @param spacing horizontal gap between units in dp
 * @param color inactive unit color
 * @param activeColor color used for units up to `value`
 * @param isFill whether inactive text glyphs use an outline glyph instead of a solid glyph
 * @param icon selected rating glyph set
 * @param disabled whether click handling is disabled
 * @param onChange callback invoked with the chosen one-based unit count, or 0 when the first
 * unit is tapped while the value is 1
 */
@Composable
fun Rate(
    value: Int = 0,
    max: Int = 5,
    iconSize: Float = 12.dp.value,
    spacing: Float = 0.dp.value,
    color: Color = Color(0xFFC4C4C4),
    activeColor: Color = Color(0xFFC40000),
    isFill: Boolean = false,
    icon: RateIconType = RateIconType.STAR,
    disabled: Boolean = true,
    onChange: ((Int) -> Unit)? = null,
) {
    // A negative max becomes 0, which makes the loop range 1..0 empty and renders an empty Row.
    // Value is clamped afterwards, so value 7 with max 5 shows 5 filled units.
    val safeMax = max.coerceAtLeast(0)
    val displayValue = value.coerceIn(0, safeMax)
    // The same scaled number is used as dp for the Icon size and as sp for the Text font size and
    // line height.
    val scaledIconSize = displayService.getFontSize(iconSize)

    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Units are one-based, so index equals the count reported on tap. For example, unit 3 is
        // filled whenever displayValue is at least 3.
        for (index in 1..safeMax) {
            val isFilled = index <= displayValue
            val tint = if (isFilled) activeColor else color

            // With the default disabled = true, no click modifier is attached even when onChange
            // is given.
            val iconModifier = if (disabled || onChange == null) {
                Modifier
            } else {
                // Keyed on index, the raw value and onChange, so the lambda is rebuilt when any of
                // them change and the value == 1 check never reads a stale value.
                val clickHandler = remember(index, value, onChange) {
                    {
                        // Tapping the first unit while the raw value is exactly 1 clears the
                        // rating to 0. Every other tap reports the tapped unit, so tapping unit 3
                        // with value 1 reports 3.
                        if (index == 1 && value == 1) {
                            onChange(0)
                        } else {
                            onChange(index)
                        }
                    }
                }
                Modifier.clickable(onClick = clickHandler)
            }

            // Only STAR uses the vector path. Other types fall through to a text glyph, where
            // isFill chooses an outline or solid glyph for unfilled units.
            if (icon == RateIconType.STAR) {
                Icon(
                    imageVector = rateStarVector,
                    contentDescription = null,
                    modifier = iconModifier.size(scaledIconSize.dp),
                    tint = tint,
                )
            } else {
                Text(
                    text = rateChar(icon = icon, showFill = isFill, isFilled = isFilled),
                    modifier = iconModifier,
                    color = tint,
                    fontSize = scaledIconSize.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = scaledIconSize.sp,
                )
            }
        }
    }
}

/**
 * Star-only rating drawn directly on a canvas as a single layout node.
 */
@Composable
fun FastStarRate(
    value: Int,
    modifier: Modifier = Modifier,
    iconSize: Float = 12.dp.value,
    max: Int = 5,
    spacing: Float = 1.dp.value,
    color: Color = Color(0xFFC4C4C4),
    activeColor: Color = Color(0xFFC40000),
) {
    val density = LocalDensity.current
    val safeMax = max.coerceAtLeast(0)
    val safeValue = value.coerceIn(0, safeMax)
    val safeIconSize = displayService.getFontSize(iconSize)
    // Sizes are converted to pixels here because all measuring and drawing below works in raw
    // pixels.
    val fontSizePx = with(density) { safeIconSize.sp.toPx() }
    val spacingPx = with(density) { spacing.dp.toPx() }
    // The TextPaint only measures the width of the text star glyph, which sets the slot width for
    // each star. It is recreated only when the pixel font size changes.
    val paint = remember(fontSizePx) {
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            textSize = fontSizePx
            typeface = Typeface.DEFAULT
        }
    }
    val glyphWidth = remember(paint) {
        paint.measureText("★")
    }
    val starPath = remember {
        PathParser().parsePathString(RateStarPathData).toPath()
    }
    val pathBounds = remember(starPath) {
        starPath.getBounds()
    }
    // Total width counts a spacing after every star, including the last, so 5 stars with a 10px
    // glyph and 2px spacing give 60px. Both sizes are at least 1px, so a zero max still yields a
    // non-empty node.
    val totalWidth = (safeMax * (glyphWidth + spacingPx)).toInt().coerceAtLeast(1)
    val totalHeight = fontSizePx.toInt().coerceAtLeast(1)

    // The keys cover every value read inside the lambda, so drawWithCache gets a new block, and
    // rebuilds its cache, when any of them change.
    val drawWithCacheHandler: CacheDrawScope.() -> DrawResult = remember(
        glyphWidth,
        pathBounds,
        safeMax,
        spacingPx,
        starPath,
        safeValue,
        color,
        activeColor,
    ) {
        {
            // Width and height are floored at 1 so the scale divisions below never divide by zero.
            val pathWidth = (pathBounds.right - pathBounds.left).coerceAtLeast(1f)
            val pathHeight = (pathBounds.bottom - pathBounds.top).coerceAtLeast(1f)
            // Taking the smaller ratio fits the whole star into a glyphWidth by node-height slot
            // without distortion. For example, a 1000 by 1000 path in a 10px by 12px slot gets
            // scale 0.01, giving a 10px star with dy of 1px.
            val scaleFactor = minOf(glyphWidth / pathWidth, size.height / pathHeight)
            val scaledWidth = (pathBounds.right - pathBounds.left) * scaleFactor
            val scaledHeight = (pathBounds.bottom - pathBounds.top) * scaleFactor
            // These offsets centre the scaled star within its slot on both axes.
            val dx = ((glyphWidth - scaledWidth) / 2f).coerceAtLeast(0f)
            val dy = ((size.height - scaledHeight) / 2f).coerceAtLeast(0f)

            onDrawBehind {
                for (index in 0 until safeMax) {
                    // Here the index is zero-based, so stars with index below safeValue take
                    // activeColor.
                    val tint = if (index < safeValue) activeColor else color
                    val startX = index * (glyphWidth + spacingPx)

                    // Scaling about the origin after the translate maps the path's top-left corner
                    // to (startX + dx, dy). This is why the bounds offset is multiplied by
                    // scaleFactor before it is subtracted.
                    withTransform({
                        translate(
                            left = startX + dx - pathBounds.left * scaleFactor,
                            top = dy - pathBounds.top * scaleFactor,
                        )
                        scale(
                            scaleX = scaleFactor,
                            scaleY = scaleFactor,
                            pivot = Offset.Zero,
                        )
                    }) {
                        drawPath(
                            path = starPath,
                            color = tint,
                        )
                    }
                }
            }
        }
    }

    // Reports the precomputed size clamped to the parent's constraints. There are no children, so
    // the placement block is empty.
    val layoutMeasurePolicy = remember(totalWidth, totalHeight) {
        MeasurePolicy { _, constraints ->
            layout(
                totalWidth.coerceIn(constraints.minWidth, constraints.maxWidth),
                totalHeight.coerceIn(constraints.minHeight, constraints.maxHeight),
            ) {}
        }
    }

    // With empty content, the whole star row is one node whose pixels come only from the
    // drawWithCache block.
    Layout(
        content = {},
        modifier = modifier.drawWithCache(drawWithCacheHandler),
        measurePolicy = layoutMeasurePolicy,
    )
}
