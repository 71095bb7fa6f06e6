package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

/**
 * Shows the given contacts in one card, each with the same fixed label, the register option
 * enabled and a default ContactBookState instead of per-contact book data.
 */
@Composable
private fun NotActiveSection(
    contacts: List<ContactItemState>,
    isRoot: Boolean,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onClick: (ContactItemState) -> Unit,
) {
    // An empty list draws nothing at all, not even the card background or the 5dp top strip.
    if (contacts.isEmpty()) return

    // 卡片容器
    Column(modifier = Modifier.fillMaxWidth().background(cardBg)) {
        // 顶部分割条
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )

        // 联系人列表
        contacts.forEachIndexed { index, item ->
            // 未注册联系人不需要账本状态，使用默认值
            val defaultBookState = ContactBookState()
            // Only the final row is flagged; with one contact, index 0 equals lastIndex 0.
            val isLastItem = index == contacts.lastIndex

            // The click lambda is remembered per item and callback, so a new lambda is built only
            // when one of them changes.
            ContactRow(
                contact = item,
                label = "未注册",
                isRoot = isRoot,
                bookState = defaultBookState,
                isLastItem = isLastItem,
                cardBg = cardBg,
                dividerColor = dividerColor,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                redColor = redColor,
                onClick = remember(item, onClick) { { onClick(item) } },
                showRegister = true,
            )
        }
    }
}
