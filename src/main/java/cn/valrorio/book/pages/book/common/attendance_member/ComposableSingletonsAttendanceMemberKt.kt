/*
 * Defines two reusable list-item lambdas for a lazy list scope. One is a full-width 260 dp box
 * with a centred grey message for an empty search. The other is 100 dp of blank space. Because
 * they are stored as values, each can be passed straight to an item call without building a new
 * lambda on every composition.
 */
package cn.valrorio.book.pages.book.common.attendance_member

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// List item shown when the member search has no results
internal val emptySearchMemberItem: @Composable LazyItemScope.() -> Unit = {
  Box(
    modifier = Modifier.fillMaxWidth().height(260.dp),
    contentAlignment = Alignment.Center
  ) {
    // The font size is whatever displayService.getFontSize returns for 14, not a fixed 14 sp.
    Text(
      text = "无搜索成员",
      color = colorResource(id = R.color.color_8B8B8B),
      fontSize = displayService.getFontSize(14F).sp
    )
  }
}

// Blank space at the end of the member list
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
  Spacer(modifier = Modifier.height(100.dp))
}
