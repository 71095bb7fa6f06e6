/*
 * Keeps two fixed composable lambdas as fields of one object, so each is created once and shared
 * wherever it is used. One is a 150dp spacer for a lazy list item. The other is a white
 * save-button label sized by displayService from a base of 17.
 */
package cn.valrorio.user.pages.user.setting.notice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService

/**
 * Being internal, these lambdas are reachable only inside this module.
 */
internal object ComposableSingletonsNoticeKt {
  // Bottom padding item for the notice list
  val spacerItemLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(height = 150.dp))
  }

  // Label of the save button
  val saveButtonLambda: @Composable RowScope.() -> Unit = {
    Text(color = Color.White, text = "保存", fontSize = displayService.getFontSize(17f).sp)
  }
}
