package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.valrorio.book.R

internal data class ContactListItem(
    val key: Char,
    val orderId: Int,
    val contactId: Int,
    val name: String,
    val phone: String,
    val portraitUrl: String,
    val bookId: Int,
    val bookName: String,
    val bookLogo: String,
)

internal data class ContactsLogicState(
    val contacts: List<ContactListItem> = emptyList(),
    val groupedIndex: List<Char> = emptyList(),
    val groupedMap: Map<Char, List<ContactListItem>> = emptyMap(),
    val apply: ContactApplyState = ContactApplyState(),
)

internal data class ContactApplyState(
    val items: List<ContactApplyItemState> = emptyList(),
    val showAcceptDialog: Boolean = false,
    val pendingAcceptToken: String = "",
)

internal data class ContactApplyItemState(
    val token: String,
    val name: String,
    val phone: String,
    val portraitUrl: String,
    val date: String,
    val bookName: String,
)

/**
 * Each entry in log_arr maps to one item, in the same order. An empty log_arr gives an empty list.
 */
internal fun mapContactApplyData(data: AccpetedListData): List<ContactApplyItemState> {
    return data.log_arr.map { item ->
        val applyUser = item.apply_user
        ContactApplyItemState(
            token = item.apply_token,
            name = applyUser?.name?.ifBlank { applyUser.wx_name } ?: "",
            phone = applyUser?.phone ?: "0",
            portraitUrl = applyUser?.img_path ?: "",
            date = item.create_date,
            bookName = item.book_name,
        )
    }
}

@Composable
private fun ApplyCard(
    item: ContactApplyItemState,
    cardBg: Color,
    dividerColor: Color,
    titleTextColor: Color,
    redColor: Color,
    enabled: Boolean,
    onRefuse: () -> Unit,
    onAgree: () -> Unit,
) {
    // Modifier order matters here. The first padding sits outside the clip and background and acts
    // as the card's outer margin. The second padding sits inside the rounded background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 15.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(cardBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "申请日期 ${item.date}",
            modifier = Modifier.fillMaxWidth(),
            color = titleTextColor,
            fontSize = displayFontSize(9f),
            textAlign = TextAlign.End,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Avatar(item.portraitUrl, Modifier.size(40.dp))
            Column(
                modifier = Modifier.padding(start = 15.dp).weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.name,
                    color = redColor,
                    fontSize = displayFontSize(14f),
                    lineHeight = displayFontSize(14f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(false)),
                )
                Text(
                    text = item.phone,
                    color = redColor,
                    fontSize = displayFontSize(12f),
                    lineHeight = displayFontSize(12f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(false)),
                )
                HorizontalDivider(modifier = Modifier.padding(top = 5.dp), thickness = 0.5.dp, color = dividerColor)
                Text(
                    text = "申请加入 > ${item.bookName}",
                    modifier = Modifier.padding(top = 5.dp),
                    color = titleTextColor,
                    fontSize = displayFontSize(13f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // Both buttons share one enabled flag, so refuse and agree are always enabled or
            // disabled together. Each takes weight 1f, so they split the row evenly.
            ApplyButton(text = "拒 绝", bg = colorResource(R.color.color_606060), enabled = enabled, modifier = Modifier.weight(1f), onClick = onRefuse)
            ApplyButton(text = "同意加入", bg = redColor, enabled = enabled, modifier = Modifier.weight(1f), onClick = onAgree)
        }
    }
}

@Composable
private fun AcceptConfirmDialog(
    onDismiss: () -> Unit,
    onAgree: () -> Unit,
) {
    // A tap outside the dialog or a back press calls onDismiss, the same callback as the cancel
    // button.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = true, dismissOnBackPress = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_f6f6f6), RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 20.dp),
        ) {
            Text(
                text = "同意加入该成员吗",
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_d90924),
                fontSize = displayFontSize(13f),
                textAlign = TextAlign.Center,
            )
            Text(
                text = "确定将此用户添加到通讯录吗？",
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                color = colorResource(R.color.color_3f3f3f),
                fontSize = displayFontSize(13f),
                textAlign = TextAlign.Center,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 45.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                DialogButton("取 消", colorResource(R.color.color_3f3f3f), Modifier.weight(1f), onDismiss)
                DialogButton("同 意", colorResource(R.color.color_ff0024), Modifier.weight(1f), onAgree)
            }
        }
    }
}

@Composable
private fun ApplyButton(
    text: String,
    bg: Color,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the rounded 6.dp shape.
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        fitText(
            text = text,
            color = Color.White,
            fontSize = displayFontSize(13f),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        )
    }
}

@Composable
private fun DialogButton(
    text: String,
    bg: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier.height(40.dp).clip(RoundedCornerShape(4.dp)).background(bg).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayFontSize(13f),
        )
    }
}

/**
 * This builds a new edit state from editState.data. The name comes from selectName, not from the
 * data, and the token is replaced by the one passed in. The group is always reset to id 0 with an
 * empty name, whatever editState held.
 */
private fun mapContactState(
    token: String,
    selectName: String,
    editState: ContactEditState,
): ContactEditState {
    return ContactEditState(
        type = editState.type,
        logo = editState.data.contactPortraitFullPath(),
        name = selectName,
        remark = editState.data.remark,
        contact = editState.data.phone,
        birth = editState.data.birth,
        ownerMessage = editState.data.remind_txt,
        enterpriseCard = editState.data.getFieldValue("企业名片"),
        groupId = 0,
        groupName = "",
        token = token,
    )
}
