/*
 * Renders an about screen: a header with the app logo, the installed version and a tagline, then
 * cards of tappable rows and an optional test entry. The version text starts as a fixed default
 * and is replaced once, after the first composition, with the name read from the package manager.
 * The test-entry flag is read from storage when the page first composes, turned on by repeated
 * logo taps and written back to storage. Rows do not navigate themselves; each passes a route and
 * a parameter map to the caller's onNavigate callback.
 */
package cn.valrorio.user.pages.user.about

import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.user.R

/**
 * Every agreement row targets this one route and picks the document with a string "index"
 * parameter.
 */
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"
private const val TEST_ROUTE = "pages/atest/test_page"
/**
 * Storage key for the test-entry flag; AboutPage reads it through asBooleanValue and only ever
 * writes true to it.
 */
private const val SHOW_TEST_ENTRY_KEY = "showTestEntry"
/**
 * Compared with the userId from the user service; logo taps only count when the two match.
 */
private const val TEST_USER_ID = 100004L
private val TestEntryColor = Color(0xFFFF0000)

@Composable
fun AboutPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // This placeholder shows until the LaunchedEffect finishes, and it equals the fallback in
    // resolveVersionName, so a failed lookup looks the same as no lookup.
    var version by remember { mutableStateOf("1.0.0") }
    // The tap count lives only in remember, so it restarts at zero whenever the page leaves
    // composition; only the resulting flag is persisted.
    var logoTapCount by remember { mutableIntStateOf(0) }
    var showTestEntry by remember {
        // The stored value may come back as a Boolean, a number or a string, so it is normalized
        // here. It is read once, when the state is first created; later storage changes do not
        // reach this state.
        mutableStateOf(asBooleanValue(StorageUtil.getInstance().getSync(SHOW_TEST_ENTRY_KEY, false), false))
    }

    // Keyed on Unit, so it runs once each time the page enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        version = resolveVersionName(context.packageManager, context.packageName)
    }

    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryText = colorResource(R.color.color_000000)
    val bodyText = colorResource(R.color.color_454545)
    val arrowColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    Column(
        modifier = Modifier.fillMaxSize().background(backgroundColor),
    ) {
        NavBar(
            title = "关于车商记",
            navBackgroundColor = cardBackground,
            titleColor = primaryText,
            backIconColor = primaryText,
            onBackClick = onBack,
        )

        // weight(1f) gives the scrolling column the height left under the NavBar, which
        // verticalScroll needs to be bounded. navigationBarsPadding keeps the last row clear of
        // the system navigation bar.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).background(backgroundColor).verticalScroll(scrollState)
                .navigationBarsPadding(),
        ) {
            AboutHeader(
                version = version,
                cardBackground = cardBackground,
                primaryText = primaryText,
                bodyText = bodyText,
                // Tapping the logo six times as the test account reveals the test entry.
                onLogoClick = {
                    if (getUserService().getUser().userId == TEST_USER_ID) {
                        // The counter keeps growing past six, so every tap from the sixth on sets
                        // the flag again and rewrites storage. For example, taps one to five
                        // change nothing visible, and the sixth shows the test section.
                        logoTapCount += 1
                        if (logoTapCount >= 6) {
                            showTestEntry = true
                            StorageUtil.getInstance().put(SHOW_TEST_ENTRY_KEY, true)
                        }
                    }
                },
            )

            // The last row in each section passes showDivider = false, so dividers appear only
            // between rows and never at a card's bottom edge.
            AboutSection(cardBackground = cardBackground) {
                AboutRow(
                    title = "用户使用协议",
                    textColor = bodyText,
                    arrowColor = arrowColor,
                    dividerColor = dividerColor,
                    cardBackground = cardBackground,
                    onClick = { onNavigate(PROTOCOL_ROUTE, mapOf("index" to "1")) },
                )
                AboutRow(
                    title = "隐私政策",
                    textColor = bodyText,
                    arrowColor = arrowColor,
                    dividerColor = dividerColor,
                    cardBackground = cardBackground,
                    showDivider = false,
                    onClick = { onNavigate(PROTOCOL_ROUTE, mapOf("index" to "2")) },
                )
            }

            AboutSection(cardBackground = cardBackground) {
                AboutRow(
                    title = "车商记抖音小程序服务协议",
                    textColor = bodyText,
                    arrowColor = arrowColor,
                    dividerColor = dividerColor,
                    cardBackground = cardBackground,
                    onClick = { onNavigate(PROTOCOL_ROUTE, mapOf("index" to "20")) },
                )
                AboutRow(
                    title = "车商记快手小程序服务协议",
                    textColor = bodyText,
                    arrowColor = arrowColor,
                    dividerColor = dividerColor,
                    cardBackground = cardBackground,
                    showDivider = false,
                    onClick = { onNavigate(PROTOCOL_ROUTE, mapOf("index" to "21")) },
                )
            }

            // The flag is persisted and nothing on this page clears it, so after it is revealed
            // the test section appears on every later visit.
            if (showTestEntry) {
                // Uses a 10.dp gap instead of the default 5.dp, which sets the test card further
                // apart from the agreement cards.
                AboutSection(cardBackground = cardBackground, topPadding = 10.dp) {
                    AboutRow(
                        title = "测试",
                        textColor = TestEntryColor,
                        arrowColor = arrowColor,
                        dividerColor = dividerColor,
                        cardBackground = cardBackground,
                        showDivider = false,
                        onClick = { onNavigate(TEST_ROUTE, emptyMap()) },
                    )
                }
            }

            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

/**
 * Builds the top card. Only the logo image takes clicks, and it forwards them to onLogoClick. Each
 * font size goes through the display service's getFontSize before it becomes sp.
 */
@Composable
private fun AboutHeader(
    version: String,
    cardBackground: Color,
    primaryText: Color,
    bodyText: Color,
    onLogoClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(cardBackground).padding(bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Padding comes before size, so the 40.dp top gap lies outside the clickable area. Clip
        // comes before clickable, so the press indication is bounded by the rounded corners.
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = "车商记",
            modifier = Modifier.padding(top = 40.dp).size(60.dp).clip(RoundedCornerShape(12.5.dp)).clickable(
                onClick = onLogoClick,
            ),
            contentScale = ContentScale.Crop,
        )

        Text(
            text = "v $version",
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            fontSize = getDisplayService().getFontSize(12f).sp,
            color = primaryText,
            textAlign = TextAlign.Center,
        )

        Text(
            text = "车商财务办公系统",
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = bodyText,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Padding is applied before background, so the top gap shows the page background through it, and
 * consecutive sections look like separate cards.
 */
@Composable
private fun AboutSection(
    cardBackground: Color,
    topPadding: Dp = 5.dp,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = topPadding).background(cardBackground),
    ) {
        content()
    }
}

/**
 * Draws one fixed-height row: the title takes the width the arrow icon leaves and is cut to one
 * line, so a long title cannot push the icon out of the row.
 */
@Composable
private fun AboutRow(
    title: String,
    textColor: Color,
    arrowColor: Color,
    dividerColor: Color,
    cardBackground: Color,
    showDivider: Boolean = true,
    onClick: () -> Unit,
) {
    // The click handler covers the whole column, divider included. showPressEffect is false, so
    // a press draws no tint over the row.
    Column(
        modifier = Modifier.fillMaxWidth().background(cardBackground).pressEffectClickable(
            position = PressPosition.FullRow,
            showPressEffect = false,
            onClick = onClick,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp).padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) together with maxLines = 1 and ellipsis makes the title give up space
            // first, leaving the 8.dp spacer and the icon at their full size.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = arrowColor,
            )
        }

        // The divider is inset by the same 15.dp as the row text, so it starts in line with the
        // title rather than at the card edge.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 15.dp),
                thickness = 0.5.dp,
                color = dividerColor,
            )
        }
    }
}

/**
 * Asks the package manager for this package's info with flags 0 and returns versionName.
 * runCatching turns any thrown error, such as the package not being found, into "1.0.0", and the
 * elvis operator does the same when versionName is null.
 */
internal fun resolveVersionName(packageManager: PackageManager, packageName: String): String {
    return runCatching {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
    }.getOrDefault("1.0.0")
}

/**
 * Converts a loosely typed stored value to a Boolean. Strings are trimmed first, so " TRUE " and
 * "1" give true, and "yes" gives false. Numbers are cut to Int first, so 2.7 gives true and 0.5
 * gives false. Null and any other type return defaultValue.
 */
private fun asBooleanValue(value: Any?, defaultValue: Boolean): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().equals("true", ignoreCase = true) || value.trim() == "1"
        else -> defaultValue
    }
}
