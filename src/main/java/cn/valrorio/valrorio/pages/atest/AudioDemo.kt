/*
 * Renders a demo page whose buttons each trigger one audio action and record the outcome in a
 * status line. Taps go either through a coroutine scope or straight to the audio service or the
 * event bus. A single remembered status string, shared by every button handler, drives the status
 * text. The three private helpers only lay things out: a card surface, a row with even gaps, and a
 * fixed-height blue button.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.audioService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch
import kotlin.collections.mapOf
import kotlin.to

@Composable
fun AudioDemoPage(onBack: () -> Unit) {
    // The scope follows this composable's lifetime, so coroutines launched from the handlers are
    // cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    // Lives in remember, so it survives recomposition but resets to its initial text each time the
    // page re-enters composition.
    var status by remember { mutableStateOf("未播放") }
    // Colours are read once per composition here and passed down, so the card helper needs no
    // resource access of its own.
    val pageColor = colorResource(R.color.color_F0F0F0)
    val cardColor = colorResource(R.color.color_FFFFFF)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val titleColor = colorResource(R.color.color_333333)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(title = "音频播放", onBackClick = onBack)

        // Gets its scroll state only from this inner column, so the nav bar above stays fixed
        // while the card and the trailing spacer scroll.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageColor)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Everything in this lambda stacks vertically inside the card's Column, in the order
            // written.
            AudioDemoCard(cardColor = cardColor, borderColor = borderColor) {
                Text(
                    text = "AudioService",
                    color = titleColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                Text(
                    text = status,
                    color = Color(0xFF666666),
                    fontSize = displayService.getFontSize(13f).sp,
                    modifier = Modifier.padding(bottom = 12.dp),
                )

                // weight comes from the enclosing scrolling Column's scope
                AudioButtonRow {
                    AudioDemoButton("消息音", modifier = Modifier.weight(1f)) {
                        // The status is assigned only after the play call returns inside the
                        // coroutine, so a slow or throwing call delays the message or leaves it
                        // unchanged.
                        scope.launch {
                            audioService.playMessageSound("test")
                            status = "已播放消息音"
                        }
                    }
                    AudioDemoButton("推送音", modifier = Modifier.weight(1f)) {
                        scope.launch {
                            audioService.playPushSound("didi")
                            status = "已播放推送音 didi"
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))

                AudioButtonRow {
                    AudioDemoButton("点击音", modifier = Modifier.weight(1f)) {
                        scope.launch {
                            audioService.playClick()
                            status = "已播放点击音"
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))

                AudioButtonRow {
                    AudioDemoButton("短点击音", modifier = Modifier.weight(1f)) {
                        // Unlike the buttons above, this runs on the click callback with no
                        // coroutine, and the status updates at once.
                        audioService.playShortClickFast()
                        status = "已播放短点击音"
                    }
                    AudioDemoButton("事件播放", modifier = Modifier.weight(1f)) {
                        // Sends the event with a fresh millisecond timestamp as "token", so each
                        // tap carries a different value even when "type" repeats. Whatever listens
                        // to the event decides what plays. The status only records that the event
                        // was fired.
                        EventUtil.fire(
                            "message.playSound",
                            mapOf("token" to System.currentTimeMillis(), "type" to "test"),
                        )
                        status = "已触发音频事件"
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Has no weight modifier, so the button's own fillMaxWidth makes it span the
                // card's full inner width.
                AudioDemoButton("停止播放") {
                    scope.launch {
                        audioService.stopSound()
                        status = "已停止播放"
                        // Comes after the stop call and the status change in the same coroutine,
                        // so it only shows if stopSound returns normally.
                        Uni.showToast("已停止")
                    }
                }
            }

            // Adds empty scroll room below the card.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

/**
 * Fills the width and spaces children 10dp apart, so two weighted buttons split what remains after
 * the gap.
 */
@Composable
private fun AudioButtonRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        content()
    }
}

@Composable
private fun AudioDemoCard(
    cardColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here. The outer padding comes before the shadow, so the 15dp margin
    // sits outside the shadow. The background and border share the 12dp shape, and the final
    // padding insets the content within the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 0.dp)
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(12.dp),
            )
            .background(cardColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
private fun AudioDemoButton(
    title: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied first, so a weight it carries sets the width inside a row.
    // The height is always 44dp.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1677FF)),
    ) {
        // Fills the button's content area so the title stays centred whatever width the button
        // ends up with.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            Text(title, color = Color.White, fontSize = displayService.getFontSize(15f).sp)
        }
    }
}
