/*
 * Renders one bill row as a full-width column that shows one of four item layouts. The sold
 * layouts are used when the trimmed status equals "已售", and the stock layouts are used otherwise.
 * For each, bigPic picks the big or small form. One interaction source is shared by the click
 * handler and the pressed-state collector, so the background tint follows presses on this row. The
 * role and churu flags are passed to the chosen layout as they are.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill

@Composable
fun BillItem(
    item: Bill = Bill(),
    index: Int = -1,
    status: String = "库存",
    bigPic: Boolean = true,
    memberRole: String = "成员",
    showChuru: Boolean = true,
    showChuruStatus: Boolean = true,
    jumpToDetail: Boolean = true,
    modifier: Modifier = Modifier,
    onItemClick: ((bill: Bill) -> Unit)? = null
) {
    val myModifier: Modifier = modifier.fillMaxWidth()

    // remember keeps the same interaction source across recompositions; a fresh one each time
    // would lose the pressed state collected from it.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Highlight the row while it is pressed
    val myModifier4 = myModifier.background(
        color = if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent
    )

    // With jumpToDetail false no clickable is attached, so nothing feeds the interaction source
    // and the background stays transparent; with it true but onItemClick null, the row still
    // highlights yet a click does nothing.
    Column(
        modifier = if (jumpToDetail) myModifier4.then(
            other = Modifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    onItemClick?.invoke(item)
                }
            )
        ) else myModifier4.then(
            other = Modifier
        )
    ) {
        // Because of the trim, a status like " 已售 " still picks the sold layouts; the default
        // status and any other value fall to the stock branch.
        if (status.trim() == "已售") {
            if (bigPic) {
                SoldItemBig(
                    item = item,
                    memberRole = memberRole,
                    showChuruStatus = showChuruStatus,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Both small layouts get hidePrice = true, while the big layouts get no hidePrice
                // argument.
                SoldItemSm(
                    item = item,
                    hidePrice = true,
                    memberRole = memberRole,
                    showChuruStatus = showChuruStatus,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        } else {
            if (bigPic) {
                // Only the stock layouts take showChuru; the sold layouts receive showChuruStatus
                // alone.
                StockItemBig(
                    item = item,
                    memberRole = memberRole,
                    showChuru = showChuru,
                    showChuruStatus = showChuruStatus,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                StockItemSm(
                    item = item,
                    hidePrice = true,
                    memberRole = memberRole,
                    showChuru = showChuru,
                    showChuruStatus = showChuruStatus,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
