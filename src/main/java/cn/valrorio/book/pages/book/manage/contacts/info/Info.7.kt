package cn.valrorio.book.pages.book.manage.contacts.info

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// Profile card of a contact: avatar, account and nickname lines, and the row showing
// in how many shops the contact is a member.
@Composable
private fun ContactInfoProfileCard(
    info: ContactInfoData,
    inShops: Int,
    isRoleOwner: Boolean,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    cardBg: Color,
    onUinfo: () -> Unit,
    onCall: () -> Unit,
    onShop: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(cardBg),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A Box is used so the chevron can overlay the centred column at its top end.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = isRoleOwner, onClick = remember(onUinfo) { { onUinfo() } })
                .padding(top = 15.dp, bottom = 2.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ContactInfoAvatar(info.portrait, Modifier.size(90.dp))
                ContactInfoTextLine(
                    "TA的账号",
                    info.phone,
                    primaryTextColor,
                    secondaryTextColor,
                    Modifier.padding(start = 55.dp, top = 15.dp, end = 20.dp)
                ) {
                    Box(modifier = Modifier.clickable(enabled = isRoleOwner, onClick = onCall))
                }
                ContactInfoTextLine(
                    "TA的昵称",
                    info.nickname,
                    primaryTextColor,
                    secondaryTextColor,
                    Modifier
                        .padding(start = 55.dp, top = 5.dp, end = 20.dp)
                        .clickable(enabled = isRoleOwner, onClick = remember(onUinfo) { { onUinfo() } })
                )
            }
            // The chevron is drawn only for owners, matching the enabled state of the clickables
            // above.
            if (isRoleOwner) {
                Icon(
                    "\ueac3",
                    14f,
                    secondaryTextColor,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 88.dp, end = 20.dp)
                )
            }
        }
        // Unlike the profile area, this row is clickable for every role. Padding comes before
        // clickable, so the padded margins do not respond to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .padding(start = 55.dp, end = 20.dp, bottom = 10.dp)
                .clickable(onClick = remember(onShop) { { onShop() } }),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "把TA添加到店铺成员里",
                modifier = Modifier.weight(1f),
                color = secondaryTextColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier.padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (inShops == 0) "未添加" else "已在" + inShops + "个店铺里",
                    color = if (inShops == 0) secondaryTextColor else primaryTextColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = if (inShops == 0) FontWeight.Normal else FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    "\ueac3",
                    14f,
                    secondaryTextColor,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
        }
    }
}
