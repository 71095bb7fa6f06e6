package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

// Profile card: avatar, account and nickname rows, and the book membership row.
@Composable
private fun ProfileCard(
    info: ContactInfoModel,
    isRoleOwner: Boolean,
    isMarket: Boolean,
    inBooks: Int,
    cardBg: Color,
    onInfoClick: () -> Unit,
    onCallClick: () -> Unit,
    onBookClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .padding(top = 15.dp, bottom = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = isRoleOwner) { onInfoClick() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Avatar(info.portrait, Modifier.size(90.dp))
            }
            // The account and nickname rows share the same 55dp start inset so that their labels
            // line up.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 55.dp, top = 15.dp, end = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                InfoLabel("TA的账号")
                Text(
                    text = info.phone,
                    modifier = Modifier.padding(start = 7.5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The call button appears only when the parent block is not clickable, so its own
                // click handler never competes with onInfoClick.
                if (!isRoleOwner) Image(
                    painter = painterResource(R.drawable.call_phone),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(60.dp)
                        .height(18.dp)
                        .clickable { onCallClick() }
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 55.dp, top = 5.dp, end = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                InfoLabel("TA的昵称")
                Text(
                    text = info.nickname,
                    modifier = Modifier.padding(start = 7.5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // Market contacts get no book membership row, so onBookClick can never fire for them.
        if (!isMarket) Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp)
                .padding(start = 55.dp, top = 5.dp, end = 20.dp)
                .clickable { onBookClick() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            InfoLabel("把TA添加到账本成员里")
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Zero means the contact is in no book: grey, normal-weight "未添加". Any other value
                // shows the count in bold black, e.g. inBooks = 3 gives "已在3个账本里".
                val tip = if (inBooks == 0) "未添加" else "已在${inBooks}个账本里"
                val weight = if (inBooks == 0) FontWeight.Normal else FontWeight.Bold
                Text(
                    text = tip,
                    color = colorResource(if (inBooks == 0) R.color.color_8B8B8B else R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = weight,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    text = "\ueac3",
                    fontSize = 14f,
                    color = colorResource(R.color.color_000000),
                    modifier = Modifier.padding(start = 7.5.dp)
                )
            }
        }
    }
}
