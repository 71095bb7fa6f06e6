/*
 * Keeps two composable lambdas as stored single instances so callers reuse the same objects. One
 * shows a fixed Text; the other puts a 110 dp blank Spacer into a lazy list item. Each public
 * getter only returns its backing lambda.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the store screens. */
@Suppress(
    "detekt:ALL",
    "LocalVariableName",
    "ClassName",
    "ktlint",
    "UNUSED_ANONYMOUS_PARAMETER",
    "FunctionName",
    "EXPERIMENTAL_IS_NOT_ENABLED",
)
private object ComposableSingletonsStoresKt {

    internal val `lambda_0`: @Composable () -> Unit = {
        Text(text = "\u63D0\u793A")
    }

    val lambda878985004: @Composable () -> Unit
        /**
         * Returns the stored lambda, so every read yields the same instance.
         */
        @Composable get() = `lambda_0`

    /**
     * The LazyItemScope receiver means this runs only as lazy list item content.
     */
    internal val `lambda_1`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(110.dp))
    }

    val lambda2077280209: @Composable LazyItemScope.() -> Unit
        @Composable get() = `lambda_1`
}
