package cn.valrorio.user.pages.user.setting.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService
import cn.valrorio.user.pages.user.UserPrimaryColor

// Button labels for the language selection dialog.
internal object ComposableSingletonsLanguage {

  /**
   * Label size comes from displayService.getFontSize rather than a fixed 16.sp, so both labels
   * follow the user's font scale setting and stay equal in size.
   */
  internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
      Text(text = "取消", color = Color(0xFF272727), fontSize = displayService.getFontSize(16.0F).sp)
  }

  /**
   * Confirm is marked with UserPrimaryColor and bold weight to stand out from the grey cancel
   * label.
   */
  internal val confirmLabel: @Composable (RowScope.() -> Unit) = {
      Text(text = "确定", color = UserPrimaryColor, fontWeight = FontWeight.Bold, fontSize =
          displayService.getFontSize(16.0F).sp)
  }
}
