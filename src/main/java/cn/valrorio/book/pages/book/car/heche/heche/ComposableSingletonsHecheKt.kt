/*
 * Supplies two fixed item lambdas for a lazy list: a 100 dp blank space and a small grey paragraph
 * of heche tips. Each lambda has LazyItemScope as its receiver, so it can be handed straight to a
 * lazy list's item call as that item's content.
 */
package cn.valrorio.book.pages.book.car.heche.heche

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * The lambdas are object properties, so each is created once and the same instance is reused by
 * every caller.
 */
internal object ComposableSingletonsHecheKt {
    // Spacer at the end of the list
    val bottomSpacer: @Composable
    /**
     * The tips text below passes font size 11 and line height 16 through
     * getDisplayService().getFontSize() before turning them into sp, and pads only the start, top
     * and end sides.
     */
    LazyItemScope.() -> Unit =
        {
            Spacer(
                Modifier.height(100.dp)
            )
        }
    // Tips text shown in the list
    val tipsText: @Composable LazyItemScope.() -> Unit =
        {
            val tips = hecheTips
            val modifier =
                Modifier.fillMaxWidth().padding(
                    start = 15.dp,
                    top = 15.dp,
                    end = 15.dp
                )
            val fontSize: TextUnit = getDisplayService().getFontSize(11.0f).sp
            val lineHeight: TextUnit = getDisplayService().getFontSize(16.0f).sp
            val style: TextStyle = HecheCompactTextStyle
            Text(
                text = tips,
                modifier = modifier,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = fontSize,
                lineHeight = lineHeight,
                style = style
            )
        }
}
