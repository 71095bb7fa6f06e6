/*
 * Builds a scrollable demo screen of share and app-launch actions, grouped into four cards titled
 * SystemShareService, WeChatService, DouyinService and KuaishouService. Each card is a
 * ShareDemoCard holding a title and a stack of ShareDemoButtons. The share buttons launch their
 * action in a coroutine scope owned by the page, while the open-app buttons call the service
 * directly inside the click handler. Colours are resolved from resources at the top of
 * ShareDemoPage and passed down to the cards, so the cards hold no theme lookups of their own.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.douyinService
import cn.valrorio.common.services.kuaishouService
import cn.valrorio.common.services.weChatService
import kotlinx.coroutines.launch

@Composable
fun ShareDemoPage(onBack: () -> Unit) {
    // The scope is tied to this composition, so any share coroutine still running is cancelled
    // when the page leaves the screen; clicks only launch into it and never block the click
    // handler.
    val scope = rememberCoroutineScope()
    // Colours are read once per recomposition here and reused by all four cards and titles, so
    // changing one resource restyles every card consistently.
    val backgroundColor = colorResource(id = R.color.color_F0F0F0)
    val cardBackgroundColor = colorResource(id = R.color.color_FFFFFF)
    val cardBorderColor = colorResource(id = R.color.color_DCDCDC)
    val titleColor = colorResource(id = R.color.color_333333)
    Column(
        modifier = Modifier.fillMaxSize().background(backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // NavBar sits outside the scrolling column, so it stays pinned while the cards below
        // scroll.
        NavBar("三方分享", onBackClick = onBack)
        // Only this inner column scrolls; fillMaxSize together with verticalScroll lets the
        // content grow past the screen height, and the Column above contributes no scrolling of
        // its own.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ShareDemoCard(
                backgroundColor = cardBackgroundColor,
                borderColor = cardBorderColor
            ) {
                Text(
                    text = "SystemShareService",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = titleColor,
                    fontSize = displayService.getFontSize(15f).sp
                )
                // Share actions are wrapped in scope.launch so they run as coroutines off the
                // click callback; the Spacer between buttons gives a fixed 10dp gap.
                ShareDemoButton("系统分享文本") { scope.launch { shareSystemText() } }
                Spacer(Modifier.height(10.dp))
                ShareDemoButton("系统分享链接") { scope.launch { shareSystemLink() } }
                Spacer(Modifier.height(10.dp))
                ShareDemoButton("系统分享图片") { scope.launch { shareSystemImage() } }
            }

            ShareDemoCard(
                backgroundColor = cardBackgroundColor,
                borderColor = cardBorderColor
            ) {
                Text(
                    text = "WeChatService",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = titleColor,
                    fontSize = displayService.getFontSize(15f).sp
                )
                ShareDemoButton("微信好友分享文本") { scope.launch { shareWeChatText() } }
                Spacer(Modifier.height(10.dp))
                ShareDemoButton("微信好友分享链接") { scope.launch { shareWeChatWebFriend() } }
                Spacer(Modifier.height(10.dp))
                ShareDemoButton("微信朋友圈分享链接") { scope.launch { shareWeChatWebMoments() } }
                Spacer(Modifier.height(10.dp))
                // Unlike the share buttons above, opening the app is called straight from the
                // click with no coroutine.
                ShareDemoButton("打开微信") { weChatService.openWeChatApp() }
            }

            ShareDemoCard(
                backgroundColor = cardBackgroundColor,
                borderColor = cardBorderColor
            ) {
                Text(
                    text = "DouyinService",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = titleColor,
                    fontSize = displayService.getFontSize(15f).sp
                )
                ShareDemoButton("抖音分享链接") { scope.launch { shareDouyinLink() } }
                Spacer(Modifier.height(10.dp))
                ShareDemoButton("抖音分享图片") { scope.launch { shareDouyinImage() } }
                Spacer(Modifier.height(10.dp))
                ShareDemoButton("打开抖音") { douyinService.openApp() }
            }

            ShareDemoCard(
                backgroundColor = cardBackgroundColor,
                borderColor = cardBorderColor
            ) {
                Text(
                    text = "KuaishouService",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = titleColor,
                    fontSize = displayService.getFontSize(15f).sp
                )
                ShareDemoButton("快手分享链接") { scope.launch { shareLink() } }
                Spacer(Modifier.height(10.dp))
                ShareDemoButton("快手分享图片") { scope.launch { shareImage() } }
                Spacer(Modifier.height(10.dp))
                ShareDemoButton("打开快手") { kuaishouService.openApp() }
            }

            // The 200dp trailing spacer lets the last card scroll well clear of the bottom edge.
            Spacer(Modifier.height(200.dp))
        }
    }
}

@Composable
private fun ShareDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit
) {
    // Modifier order matters here: the outer padding comes first, so it acts as a margin outside
    // the shadow. The shadow comes before the background, so it draws beneath the card. The border
    // is applied after the background, so it paints over the card's edge, and the final padding
    // insets the content by 15dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, top = 15.dp)
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(12.dp)
            )
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(12.dp)
            )
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(all = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The caller's content is placed in a left-aligned, top-arranged column, which is why each
        // title sits above its buttons.
        content()
    }
}

@Composable
private fun ShareDemoButton(title: String, onClick: () -> Unit) {
    // Every button has the same full width, a fixed 44dp height and the same fixed container
    // colour, whatever its label.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1677FF))
    ) {
        // The Box fills the button's content area and centres the label both ways within the 44dp
        // height.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = displayService.getFontSize(15f).sp
            )
        }
    }
}
