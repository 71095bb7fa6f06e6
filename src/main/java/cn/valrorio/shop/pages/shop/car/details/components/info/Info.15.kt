package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

@Composable
private fun BottomContactBar(
    uinfo: InfoUinfo,
    showStoreEntry: Boolean,
    wxButtonText: String,
    phoneButtonText: String,
    onStoreClick: () -> Unit,
    onWxClick: () -> Unit,
    onPhoneClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Background precedes navigationBarsPadding, so white also fills the navigation-bar inset; the
    // 64dp height sits above that inset, leaving 64 - 6 - 10 = 48dp for the 42dp buttons.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding()
            .height(64.dp)
            .padding(top = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With the store entry the left edge takes 25 + 44 + 20 = 89dp; without it a 15dp gap
        // matches the trailing spacer.
        if (showStoreEntry) {
            Column(
                modifier = Modifier
                    .padding(start = 25.dp)
                    .width(44.dp)
                    .height(42.dp)
                    .clickable(onClick = onStoreClick),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.tabbar_minishop),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                Text(
                    text = "店铺",
                    modifier = Modifier.padding(top = 2.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = 10.sp,
                    lineHeight = 14.sp
                )
            }
            Spacer(modifier = Modifier.width(20.dp))
        } else {
            Spacer(modifier = Modifier.width(15.dp))
        }

        // Shown only when uinfo.wx is non-blank; otherwise the phone button takes all remaining
        // width.
        if (uinfo.wx.isNotBlank()) {
            ContactButton(
                text = wxButtonText,
                background = Brush.linearGradient(listOf(Color(0xFFF68B00), Color(0xFFF68B00))),
                onClick = onWxClick,
                modifier = Modifier.weight(1f)
            )
            Spacer(modifier = Modifier.width(10.dp))
        }

        // Always shown; beside the wx button, equal weights split the leftover width in half.
        ContactButton(
            text = phoneButtonText,
            background = Brush.horizontalGradient(
                colors = listOf(Color(0xFFA90000), Color(0xFFC40000))
            ),
            onClick = onPhoneClick,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(15.dp))
    }
}

@Composable
private fun ContactButton(
    text: String,
    background: Brush,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clip precedes background and clickable so the fill and press ripple stay inside the pill;
    // 21dp is half the 42dp height, giving fully round ends.
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
