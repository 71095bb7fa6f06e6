/*
 * Keeps one composable lambda for a lazy list item that lays out an empty Spacer 90 dp tall, built
 * once with a fixed key so each use shares the same instance rather than a new lambda.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAssessKt {

    val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(
            key = -284297523,
            tracked = false,
            block = @Composable fun LazyItemScope.() {
                Spacer(Modifier.height(90.dp))
            }
        ) as @Composable LazyItemScope.() -> Unit
}
