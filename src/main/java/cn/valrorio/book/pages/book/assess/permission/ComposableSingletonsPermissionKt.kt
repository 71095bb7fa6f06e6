/*
 * Keeps one composable lambda for a lazy list item that shows AssessPermissionEmpty, built once
 * under a fixed key so every use shares it instead of making a new lambda.
 */
package cn.valrorio.book.pages.book.assess.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsPermissionKt {

  val emptyState: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
      key = 906766662,
      tracked = false,
      block = @Composable fun LazyItemScope.() {
        AssessPermissionEmpty()
      }
  ) as @Composable LazyItemScope.() -> Unit
}
