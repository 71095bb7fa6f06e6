package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

class AskoffKt {

    // Approver section of the leave-request page: a heading, then one row per approver
    // with its portrait and name, and a note when there is more than one approver.
    @Composable
    private fun AskoffApproverSection(managers: List<AskoffManager>) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AskoffSectionHeader("请假审批人")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(horizontal = 15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An empty list shows just the header over an empty white block. Labels are
                // 1-based, so index 0 reads "审批人1".
                managers.forEachIndexed { index, manager ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.92F)
                            .height(45.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Font sizes are base values passed through the display service's
                            // scaling, not raw sp.
                            Text(
                                text = "审批人${index + 1}",
                                color = colorResource(R.color.color_333333),
                                fontSize = getDisplayService().getFontSize(13f).sp
                            )
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // isNotBlank also skips whitespace-only values, so a blank
                                // portrait shows the name alone instead of an empty image slot.
                                if (manager.portrait.isNotBlank()) {
                                    ApproverPortrait(manager.portrait)
                                }
                                // The name is kept to one line and cut with an ellipsis, so a long
                                // name cannot make the fixed 45dp row taller.
                                Text(
                                    text = manager.name,
                                    color = colorResource(R.color.color_333333),
                                    fontSize = getDisplayService().getFontSize(15f).sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.End,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        // Aligned to the bottom of the same 45dp box rather than placed after it,
                        // so the divider does not add height. Every row gets one, including the
                        // last.
                        HorizontalDivider(
                            modifier = Modifier.align(Alignment.BottomCenter),
                            thickness = 0.5.dp,
                            color = colorResource(R.color.color_F0F0F0)
                        )
                    }
                }
                // The note that any listed approver may approve shows only for two or more
                // approvers. With one approver, or an empty list, it is left out.
                if (managers.size > 1) {
                    Text(
                        text = "*提示：以上审批人均可审批。",
                        modifier = Modifier
                            .fillMaxWidth(0.907f)
                            .padding(top = 5.dp, bottom = 5.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(10f).sp
                    )
                }
            }
        }
    }



}
