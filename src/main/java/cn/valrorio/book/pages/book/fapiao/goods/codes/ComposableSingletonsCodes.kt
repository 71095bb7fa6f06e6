/*
 * Holds two prebuilt lazy-list item lambdas that draw fixed blank spacers: a 100 dp full-width gap
 * and a 10 dp wide gap. Because they are vals of an object, the same lambda instances are reused
 * on every composition instead of being rebuilt.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCodes {
    @Suppress("UNCHECKED_CAST")
    internal val bottomSpacer: (LazyItemScope, Composer, Int) -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1359440996,
            false
        ) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C255@8493L161:Codes.kt#5nihlr")
            // The body runs unless the changed flags have bit 0b00010000 set and bit 0 clear. For
            // example, changed 0b00010000 skips to the group end and keeps the earlier output,
            // while changed 0 draws the spacer.
            if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 1)) {
                // Trace start and trace end are both gated on isTraceInProgress, so they always
                // come as a pair.
                if (isTraceInProgress())
                    traceEventStart(
                        1359440996,
                        changed,
                        -1,
                        "cn.valrorio.book.pages.book.fapiao.goods.codes.ComposableSingletons\$CodesKt.lambda\$1359440996.<anonymous> (Codes.kt:255)"
                    )
                // The row is full width and 100 dp tall; it draws nothing and only takes space.
                Spacer(Modifier.fillMaxWidth().height(100.dp))
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as (LazyItemScope, Composer, Int) -> Unit

    @Suppress("UNCHECKED_CAST")
    internal val horizontalSpacer: (LazyItemScope, Composer, Int) -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -884341697,
            false
        ) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C291@9751L40:Codes.kt#5nihlr")
            // Uses the same skip rule as bottomSpacer: it skips only when bit 0b00010000 is set
            // and bit 0 is clear.
            if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 1)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -884341697,
                        changed,
                        -1,
                        "cn.valrorio.book.pages.book.fapiao.goods.codes.ComposableSingletons\$CodesKt.lambda\$-884341697.<anonymous> (Codes.kt:291)"
                    )
                // Only a width is given, so this gap takes horizontal space and no height.
                Spacer(Modifier.width(10.dp))
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as (LazyItemScope, Composer, Int) -> Unit
}
