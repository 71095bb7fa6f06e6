/*
 * Draws one bill row as a full-width pressable column, with the bill item on top and a thin
 * divider below it. The picture size and member role come from the panel state, while the status
 * text and line colour come from the caller.
 */
package cn.valrorio.book.pages.book.tips.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.Bill

@Composable
internal fun TipsCarsItemContent(
    onItemClick: (Bill) -> Unit,
    item: Bill,
    state: TipsCarsPanelState,
    showChuruStatus: Boolean,
    status: String,
    lineColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pressEffectClickable(
                position = PressPosition.FullRow,
                onClick = remember(onItemClick, item) {
                    // Remembered per handler and bill, so the click callback keeps the same
                    // identity across recompositions unless either of them changes.
                    ItemClickCallback(onItemClick, item)
                },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The plate flag is true only when status exactly equals the fixed label; any other
        // status, including an empty one, gives false.
        TipsBillItem(
            item = item,
            bigPic = state.bigPic,
            memberRole = state.memberRole,
            showChuruStatus = showChuruStatus,
            isAllPlate = status == "全部"
        )
        HorizontalDivider(
            thickness = 0.5.dp,
            color = lineColor
        )
    }
}
