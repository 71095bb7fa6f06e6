/*
 * Holds one shared composable lambda that fills a row scope with an icon and then a bold white
 * label. The lambda is created once in this object and reused wherever that content is needed, so
 * it is not rebuilt on each composition. The label's size comes from the display service, which
 * scales a base size of 17 before it is turned into sp.
 */
package cn.valrorio.book.pages.book.manage.books

import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt

import cn.valrorio.common.components.IconKt
import cn.valrorio.common.services.DisplayServiceKt

import kotlin.Unit
import kotlin.jvm.functions.Function3

public object `ComposableSingletons$BooksKt` {
    @Suppress("UNCHECKED_CAST")
    internal val createButtonContent:Function3<RowScope,Composer,Int,Unit> = ComposableLambdaKt.composableLambdaInstance(-483965983,false,{ buttonScope:RowScope, composer:Composer, changed:Int ->
        if (composer.shouldExecute(changed and 17 != 16,changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-483965983,changed,-1,"cn.valrorio.book.pages.book.manage.books.ComposableSingletons\$BooksKt.lambda\$-483965983.<anonymous> (Books.kt:687)")
            }
            // The icon is 18 units and white, with 7.5 dp of padding only on its trailing side to
            // separate it from the label.
            IconKt.Icon_T042LqI("\uea7e", 18.0f,Color.White,null,PaddingKt.`padding_qDBjuR0$default`(Modifier,0.0f,0.0f,Dp(7.5f),0.0f,11,null),composer,25014,8)
            val color = Color.White
            // The same scaled value is used as both the text size and the line height, so the
            // label's line box matches its font size.
            val fontSize = TextUnitKt.getSp(DisplayServiceKt.getDisplayService().getFontSize(17.0f))
            val fontSize17 = TextUnitKt.getSp(DisplayServiceKt.getDisplayService().getFontSize(17.0f))
            TextKt.Text_Nvy7gAk("新建账本/账套",null,color,null,fontSize,null,FontWeight.Bold,null,0L,null,null,fontSize17,0,false,0,0,null,BooksKt.CompactTextStyle,composer,1573254,12582912,128938)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }) as Function3<RowScope,Composer,Int,Unit>
}
