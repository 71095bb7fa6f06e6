package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

private fun LazyListScope.contractFilterPersonContentItems(
    items: List<ContractFilterContact>,
    selectedUserId: Long,
    onContactSelected: (ContractFilterContact) -> Unit
) {
    if (items.isEmpty()) {
        item(key = "empty") {
            EmptyLayout()
        }
    } else {
        itemsIndexed(
            items = items,
            key = ::contentItemKey
        ) { _, contact ->
            ContractFilterContactItemSelectable(
                item = contact,
                selected = selectedUserId == contact.userId,
                onClick = {
                    onContactSelected(contact)
                }
            )
        }
    }

    // The spacer follows both the empty state and the contact rows.
    item(key = "person-space") {
        ContractFilterSpace()
    }
}

/**
 * Keys must be unique within the list; the index prefix keeps them distinct even when two contacts
 * share userId and name. For index 2, userId 15 and name "Li" the key is "2-15-Li". A contact that
 * moves position gets a new key, so its item state is not carried over.
 */
private fun contentItemKey(index: Int, item: ContractFilterContact): Any {
    return "$index-${item.userId}-${item.name}"
}

@Composable
private fun ContractFilterBrandRow(
    onClick: () -> Unit
) {
    // Read here because colorResource is composable and cannot be called inside the drawBehind
    // lambda.
    val lineColor = colorResource(R.color.color_DCDCDC)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .drawBehind {
                // Top and bottom divider lines
                val strokeWidth = 0.5.dp.toPx()
                drawLine(
                    color = lineColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = strokeWidth
                )
                drawLine(
                    color = lineColor,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = strokeWidth
                )
            }
            .clickable { onClick() },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "品牌车系",
            modifier = Modifier.padding(start = 25.dp),
            color = colorResource(R.color.color_454545),
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.arrow_black),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 15.dp)
                .width(11.dp)
                .height(8.dp)
                .rotate(-90f)
        )
    }
}
