/*
 * Renders a quick-login screen: a top bar with a back control, the app logo, a masked phone
 * number, a primary login button, a secondary button that reuses onBack, and an agreement checkbox
 * row pinned below the weighted content column. Agreement, dialog and loading state live in
 * LoginQuicklyPage and flow down to the private composables as plain values plus callbacks, so the
 * children hold no state of their own. The primary button goes through submitMockLogin, which
 * either opens the consent mask or runs the timed loading sequence. Confirming in the mask calls
 * the same function with fromDialog set, which ticks agreement first. Both protocol links share
 * one opener that picks a terms URL from the current dark-mode flag.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.material3.Icon as MaterialIcon

/**
 * Differs from the light variant only by one extra trailing query parameter; the page picks one of
 * the two at click time from the dark-mode flag.
 */
private const val HUAWEI_AUTH_TERMS_URL_DARK =
    "https://privacy.consumer.huawei.com/legal/id/authentication-terms.htm" +
        "?code=CN&language=zh-CN&bgmode=black"
private const val HUAWEI_AUTH_TERMS_URL_LIGHT =
    "https://privacy.consumer.huawei.com/legal/id/authentication-terms.htm" +
        "?code=CN&language=zh-CN"

/**
 * 快捷登录
 */
@Composable
fun LoginQuicklyPage(
    onBack: () -> Unit,
    onOpenProtocol: (Map<String, Any?>) -> Unit,
) {
    // Collected as Compose state, so a theme change recomposes the page and the next protocol
    // click gets the matching URL.
    val isDarkMode by displayService.isDarkMode().collectAsState()
    // rememberSaveable keeps the checkbox across configuration changes, while the dialog and
    // loading flags below use remember and start again at false.
    var agreeProtocol by rememberSaveable { mutableStateOf(false) }
    var showProtocolDialog by remember { mutableStateOf(false) }
    // Drives the primary button's label and half-transparent background, and blocks a second login
    // sequence while one is pending.
    var isLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Converts the status-bar inset from pixels to dp with the current density, so the top bar can
    // be padded to sit below it.
    val statusBarTop = with(LocalDensity.current) {
        WindowInsets.statusBars.getTop(this).toDp()
    }

    val bgWhite = colorResource(R.color.color_FFFFFF)
    val textDark = colorResource(R.color.color_111111)
    val textTitle = colorResource(R.color.color_272727)
    val textSecondary = colorResource(R.color.color_8B8B8B)
    val btnGray = colorResource(R.color.color_F0F0F0)
    val dividerColor = colorResource(R.color.color_F0F0F0)

    // Reads isDarkMode when the link is tapped, so the URL matches the theme at that moment, not
    // the theme when the page first composed.
    fun openHuaweiAuthProtocol() {
        onOpenProtocol(
            mapOf(
                "url" to if (isDarkMode) HUAWEI_AUTH_TERMS_URL_DARK else HUAWEI_AUTH_TERMS_URL_LIGHT,
                "title" to "《华为账号用户认证协议》",
            ),
        )
    }

    // Has two entry points: fromDialog=false from the primary button and fromDialog=true from the
    // mask's confirm. Example: with the box unchecked, pressing the button only opens the mask.
    // Pressing confirm then sets agreement, closes the mask and starts the loading sequence in
    // that same call.
    fun submitMockLogin(fromDialog: Boolean) {
        if (fromDialog) {
            agreeProtocol = true
            showProtocolDialog = false
        }
        // Only the button path is gated on agreement. The dialog path has just set agreeProtocol
        // to true, so the check would pass for it anyway.
        if (!fromDialog && !agreeProtocol) {
            showProtocolDialog = true
            return
        }
        // Drops repeated taps while a sequence is pending; the flag is cleared again in the
        // finally block below.
        if (isLoading) return
        // The scope comes from rememberCoroutineScope, so it is cancelled when this page leaves
        // composition. If that happens during the 600 ms delay, hideLoading and the reset of
        // isLoading still run, but the failure toast is skipped.
        scope.launch {
            isLoading = true
            Uni.showLoading("正在登录中...")
            // try/finally pairs each showLoading with exactly one hideLoading.
            try {
                delay(600)
            } finally {
                Uni.hideLoading()
                isLoading = false
            }
            Uni.showFailToast("一键登录功能暂未接入")
        }
    }

    // The outer Box lets the consent mask be drawn over the whole column when showProtocolDialog
    // is true.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgWhite),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(bgWhite),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 8 dp added to the status-bar height places the 44 dp bar just below the system
            // bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = statusBarTop + 8.dp)
                    .height(44.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 56 x 44 dp box is larger than the icon it holds, which widens the back
                // control's tap area. PressPosition.Left is passed to the shared press effect.
                Box(
                    modifier = Modifier
                        .width(56.dp)
                        .height(44.dp)
                        .pressEffectClickable(
                            position = PressPosition.Left,
                            onClick = onBack,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon("\ueab4", 20f, textDark, FontWeight.Bold)
                }
            }

            // weight(1f) gives this column all the height left after the top bar, the agreement
            // row and the 28 dp spacer, which pushes the agreement row toward the bottom of the
            // screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_launcher_logo),
                    contentDescription = null,
                    modifier = Modifier
                        .size(82.dp)
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )

                Text(
                    text = "138****8888",
                    modifier = Modifier.padding(top = 45.dp),
                    color = textDark,
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold,
                )

                // The size goes through displayService.getFontSize, unlike the fixed 42 sp number
                // above, so this caption follows the service's scaling.
                Text(
                    text = "华为账号绑定号码",
                    modifier = Modifier.padding(top = 10.dp, bottom = 48.dp),
                    color = textSecondary,
                    fontSize = displayService.getFontSize(13f).sp,
                )

                // The button stays clickable while loading; repeated taps reach submitMockLogin
                // and stop at its isLoading check. The drop to 0.5 alpha is the only visual sign
                // of the disabled state.
                LoginQuicklyButton(
                    text = if (isLoading) "正在登录中..." else "一键登录",
                    backgroundColor = Color(0xFFC40000).copy(alpha = if (isLoading) 0.5f else 1f),
                    textColor = Color.White,
                    onClick = { submitMockLogin(false) },
                )

                // Reuses onBack, so choosing another login method simply leaves this page.
                LoginQuicklyButton(
                    text = "其他方式登录",
                    backgroundColor = btnGray,
                    textColor = colorResource(R.color.color_333333),
                    modifier = Modifier.padding(top = 12.dp),
                    onClick = onBack,
                )
            }

            // Toggling here never opens the mask; it only flips the saved flag that the primary
            // button checks.
            LoginQuicklyProtocolRow(
                agreeProtocol = agreeProtocol,
                textSecondaryColor = textSecondary,
                onToggle = { agreeProtocol = !agreeProtocol },
                onOpenProtocol = ::openHuaweiAuthProtocol,
            )

            Spacer(modifier = Modifier.height(28.dp))
        }

        // The mask is the later child of the Box, so it is drawn above the column.
        if (showProtocolDialog) {
            LoginQuicklyProtocolMask(
                onCancel = { showProtocolDialog = false },
                onConfirm = { submitMockLogin(fromDialog = true) },
                onOpenProtocol = ::openHuaweiAuthProtocol,
                textTitleColor = textTitle,
                dividerColor = dividerColor,
                dialogBackgroundColor = bgWhite,
            )
        }
    }
}

/**
 * Width is 88% of the parent's. The 25 dp corner radius is half the 50 dp height, which gives
 * fully rounded ends.
 */
@Composable
private fun LoginQuicklyButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxWidth(0.88f)
            .height(50.dp)
            .background(backgroundColor, RoundedCornerShape(25.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun LoginQuicklyProtocolRow(
    agreeProtocol: Boolean,
    textSecondaryColor: Color,
    onToggle: () -> Unit,
    onOpenProtocol: () -> Unit,
) {
    // Matches the buttons' 88% width. The parent column aligns Start, so this row sits at the left
    // edge, with its content centered inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.88f)
            .height(30.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the checkbox and its label toggle agreement; the link text beside them opens the
        // terms instead.
        Row(
            modifier = Modifier.clickable(onClick = onToggle),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color.Unspecified keeps the drawable's own colors instead of tinting them.
            MaterialIcon(
                painter = painterResource(
                    id = if (agreeProtocol) R.drawable.toggle_check else R.drawable.toggle_bg,
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(11.dp),
                tint = Color.Unspecified,
            )
            Text(
                text = "我已阅读并同意",
                color = textSecondaryColor,
                fontSize = displayService.getFontSize(11f).sp,
            )
        }

        Text(
            text = "《华为账号用户认证协议》",
            modifier = Modifier.clickable(onClick = onOpenProtocol),
            color = Color(0xFFC40000),
            fontSize = displayService.getFontSize(11f).sp,
        )
    }
}

@Composable
private fun LoginQuicklyProtocolMask(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onOpenProtocol: () -> Unit,
    textTitleColor: Color,
    dividerColor: Color,
    dialogBackgroundColor: Color,
) {
    // The empty clickable consumes taps on the dimmed backdrop, so controls underneath cannot be
    // pressed and tapping outside does not dismiss; only Cancel closes the mask. 0x4D000000 is
    // black at about 30% alpha.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4D000000))
            .clickable(onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        // The card is a fixed 330 x 152 dp; SpaceBetween pushes the text block to the top and the
        // button bar to the bottom.
        Column(
            modifier = Modifier
                .width(330.dp)
                .height(152.dp)
                .background(dialogBackgroundColor, RoundedCornerShape(4.dp)),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // FlowRow lets the protocol title wrap to a second line under the lead-in text when
            // 275 dp is too narrow, and keeps both lines centered.
            FlowRow(
                modifier = Modifier
                    .width(275.dp)
                    .padding(top = 30.dp),
                horizontalArrangement = Arrangement.Center,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = "我已阅读并同意",
                    color = textTitleColor,
                    fontSize = 14.sp,
                )
                Text(
                    text = "《华为账号用户认证协议》",
                    modifier = Modifier.clickable(onClick = onOpenProtocol),
                    color = Color(0xFFC40000),
                    fontSize = 14.sp,
                )
            }

            Column(
                modifier = Modifier.width(330.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = dividerColor,
                )
                // In this 55 dp bar, each button gets weight 1f around a 0.5 dp separator, so
                // Cancel and Confirm split the remaining width equally.
                Row(
                    modifier = Modifier.height(55.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable(onClick = onCancel),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "取消",
                            color = textTitleColor,
                            fontSize = 16.sp,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .width(0.5.dp)
                            .fillMaxSize()
                            .background(dividerColor),
                    )
                    // onConfirm leads to submitMockLogin(fromDialog = true), which ticks the
                    // agreement and starts the login in one step.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable(onClick = onConfirm),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "同意并继续",
                            color = Color(0xFFC40000),
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
    }
}
