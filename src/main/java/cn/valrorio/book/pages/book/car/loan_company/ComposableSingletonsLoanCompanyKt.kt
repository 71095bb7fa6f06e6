/*
 * Holds one composable lambda for lazy-list items in an object, so each read of bottomSpacer
 * returns the same stored lambda rather than building a new one.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope

internal object `ComposableSingletons$LoanCompanyKt` {

  // Trailing list item: bottom space that also clears the navigation bar
  private var bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(50.dp).navigationBarsPadding())
  }

  /**
   * Read-only getter over the private var, so callers can use the lambda but cannot replace it.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit
    get() = bottomSpacerItem
}
