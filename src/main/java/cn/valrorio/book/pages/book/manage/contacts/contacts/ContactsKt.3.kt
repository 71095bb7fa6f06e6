package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

private val ContactWhite = Color(0xFFFFFFFF)

@Composable
private fun RoleIntroLine(
    title: String,
    content: String,
    titleTextColor: Color
) {
    // Only the "管理员" title gets no top gap; every other entry is pushed down 5dp.
    Column(
        modifier = Modifier.fillMaxWidth(0.9f).padding(top = if(title == "管理员") 0.dp else 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Font padding is off and line height equals font size, which keeps the title line tight
        // to its glyphs.
        Text(title, color = titleTextColor, fontSize = getDisplayService().getFontSize(13f).sp, fontWeight = FontWeight.Bold, lineHeight = getDisplayService().getFontSize(13f).sp, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)))
        // Line height is 15 against a font size of 13, which adds about 2 units of spacing between
        // wrapped lines.
        Text(content, modifier = Modifier.padding(top = 2.5.dp), color = titleTextColor, fontSize = getDisplayService().getFontSize(13f).sp, lineHeight = getDisplayService().getFontSize(15f).sp, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)))
    }
}

@Composable
private fun BottomAddButton(
    modifier: Modifier,
    redColor: Color,
    cardBg: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(redColor)
                    .clickable { onClick() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.add_member),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(17.dp)
                )
                Text("添加账本成员", color = ContactWhite, fontSize = getDisplayService().getFontSize(18f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
