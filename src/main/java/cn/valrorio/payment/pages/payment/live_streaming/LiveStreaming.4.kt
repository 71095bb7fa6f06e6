package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.PaymentZhiboParam
import coil.compose.AsyncImage

/**
 * Shared by the selected tab's title and its underline so both stay the same red.
 */
private val LiveRed = Color(0xFFC40000)

@Composable
private fun LiveTabItem(
    title: String,
    selected: Boolean,
    primaryTextColor: Color,
    onClick: () -> Unit,
) {
    // The whole 125x50dp cell is the click target, not just the text.
    Column(
        modifier = Modifier
            .width(125.dp)
            .height(50.dp)
            .clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Single line with ellipsis keeps long titles inside the fixed 125dp tab instead of
        // wrapping past its 50dp height.
        Text(
            text = title,
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            color = if (selected) LiveRed else primaryTextColor,
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )

        // Underline indicator, only visible on the selected tab
        Box(
            modifier = Modifier
                .width(65.dp)
                .height(8.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) LiveRed else Color.Transparent)
        )
    }
}

@Composable
private fun LiveIntroContent(
    url: String,
    pageBackground: Color,
    scrollState: ScrollState
) {
    // The caller owns the scroll state, so the scroll position is kept outside this composable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // FillWidth scales the image to the column width and keeps its aspect ratio, so the height
        // follows the image. A null description marks it as decorative for accessibility.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )

        // Leaves room so the bottom overlay does not cover the end of the image
        Spacer(modifier = androidx.compose.ui.Modifier.height(120.dp))
    }
}

/**
 * Bottom card for the Douyin live option: a status-dependent top row above the action buttons.
 */
@Composable
private fun LiveDyBottomOverlay(
    param: PaymentZhiboParam,
    account: DyAccount,
    isAgree: Boolean,
    isVerified: Boolean,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    onAgreeToggle: () -> Unit,
    onProtocol: () -> Unit,
    onBuyClick: () -> Unit,

    onIdentityAuth: () -> Unit,
    onService: () -> Unit,
    onDyInfo: () -> Unit,
    modifier: Modifier = Modifier
) {
    LiveBottomOverlayContainer(
        cardBackground = cardBackground,
        dividerColor = dividerColor,
        modifier = modifier
    ) {

        // Exact string match on status: any other value, including an empty one, shows the
        // agreement row instead of the validity row, so the user must agree before buying.
        if (param.status == "已开通") {
            LiveValidityRow(
                text = "抖音直播微店有效期至 ${param.endTime}",
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor
            )
        } else {
            LiveAgreementRow(
                text = "《示例平台抖音小程序服务协议》",
                agreed = isAgree,
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor,
                onAgreeToggle = onAgreeToggle,
                onProtocol = onProtocol
            )
        }

        // The button row is shown for every status; only the row above it depends on it.
        LiveBottomButtonRow(
            cardBackground = cardBackground,
            dividerColor = dividerColor
        ) {
            LiveDyBottomButtons(
                param = param,

                onBuyClick = onBuyClick,
                isVerified = isVerified,
                onIdentityAuth = onIdentityAuth,

                account = account,

                onService = onService,
                onDyInfo = onDyInfo,
            )
        }
    }
}
