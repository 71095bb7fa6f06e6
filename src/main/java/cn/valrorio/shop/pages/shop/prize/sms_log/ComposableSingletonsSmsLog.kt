/*
 * Provides a composable item lambda that renders SmsLogEmpty inside a lazy list item scope.
 */
package cn.valrorio.shop.pages.shop.prize.sms_log

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSmsLog {
  val `lambda-954058900`: @Composable LazyItemScope.() -> Unit = {
    SmsLogEmpty()
  }
}
