/*
 * Holds four composable item lambdas, each adding a vertical Spacer inside a LazyItemScope: three
 * of 5 dp and one of 100 dp. Because they are fields of a singleton object, each is built once and
 * the same instance is reused.
 */
package cn.valrorio.discover.pages.discover.books.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {


    internal val lambda1245048950: @Composable (LazyItemScope.() -> Unit) =
        {
            Spacer(Modifier.height(5.dp))
        }

    internal val lambda1631708545: @Composable (LazyItemScope.() -> Unit) =
        {
            Spacer(Modifier.height(5.dp))
        }

    internal val lambda240264529: @Composable (LazyItemScope.() -> Unit) =
        {
            Spacer(Modifier.height(5.dp))
        }

    /**
     * Unlike the three 5 dp lambdas above, this one leaves a 100 dp gap.
     */
    internal val lambda861895526: @Composable (LazyItemScope.() -> Unit) =
        {
            Spacer(Modifier.height(100.dp))
        }
}
