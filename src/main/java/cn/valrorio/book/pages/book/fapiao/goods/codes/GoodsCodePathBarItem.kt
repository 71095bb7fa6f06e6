/*
 * Draws one entry of a lazy path bar as a single-line text chip. The lazy list calls invoke with
 * an index, and the dirty flags decide whether to redraw or keep the previous output. On a redraw,
 * the string at that index becomes a rounded label with a white background.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

class GoodsCodePathBarItem(
    private val items: List<Any?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Bits 0b0110 track the scope and bits 0b00110000 track the index. When the caller left
        // them at zero, the composer is asked directly and either the "changed" bit or the "same"
        // bit is recorded.
        var dirty = changed
        if (changed and 0b0110 == 0)
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        if (changed and 0b00110000 == 0)
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000

        // Skipping also needs bit 0b10000000 from the caller, because only scope and index bits
        // are added above. For example, changed 0 with both inputs unchanged gives dirty
        // 0b00010010, which masks to 0b00010010 rather than 0b10010010, so the chip is drawn.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            if (isTraceInProgress())
                traceEventStart(
                    2039820996, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )

            // Every item must be a String, or this cast throws.
            val text = items[index] as String
            // This group is opened here and closed at endReplaceGroup after the Text; the two
            // calls must stay paired.
            composer.startReplaceGroup(-740126309)
            sourceInformation(
                composer,
                "CN(code)*281@9330L35,286@9571L35,277@9143L570:Codes.kt#5nihlr"
            )
            // The first padding sits outside the white rounded background and spaces the chips
            // apart; the second sits inside it around the text. Font size and line height go
            // through displayService.getFontSize with 11 and 13, and long text is cut to one line
            // with an ellipsis.
            Text(
                text = text,
                modifier = Modifier
                    .padding(start = 10.dp, end = 4.dp)
                    .background(
                        color = colorResource(R.color.color_FFFFFF),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                fontSize = displayService.getFontSize(11F).sp,
                color = colorResource(R.color.color_333333),
                lineHeight = displayService.getFontSize(13F).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    }
}
