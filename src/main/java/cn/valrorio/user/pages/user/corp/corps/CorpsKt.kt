/*
 * Shows the signed-in user's companies as a tappable list and routes each tap according to the
 * company's status. The page owns one list state that is reset whenever `params` changes.
 * `loadCorps` fills that state from the `corp/getCorps` endpoint, and reading it during
 * composition redraws the list. The list is cleared without a request when no positive user id
 * exists. A successful but empty reply sends the user back through `onBack`. The nav bar's right
 * button opens the payment route so the user can add a company.
 */
package cn.valrorio.user.pages.user.corp.corps

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.asIntValue
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.jsonObjectString
import cn.valrorio.user.pages.user.userListValue
import cn.valrorio.user.pages.user.userResponseCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CorpsPage")

@Composable
internal fun UcenterCorpCorpsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Requests started here belong to the page's composition, not to the effect. They keep running
    // if the effect restarts and are cancelled only when the page leaves the screen.
    val scope = rememberCoroutineScope()
    // Keyed on `params`, so new params start again from an empty list until the next load
    // succeeds.
    val corps = remember(params) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }

    // Runs once on entry and again whenever `params` changes. `loadCorps` returns at once after
    // launching its own coroutine.
    LaunchedEffect(params) {
        loadCorps(scope, corps, onBack)
    }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryText = colorResource(R.color.color_000000)
    val mutedText = colorResource(R.color.color_A9A9A9)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(
            title = "企业列表",
            onBackClick = onBack,
            rightButton = {
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .pressEffectClickable(
                            position = PressPosition.Right,
                            tightSides = setOf(PressSide.Left)
                        ) {
                            // The add button always passes `level` = 3 to the payment screen,
                            // whatever the current list holds.
                            onNavigate(PAYMENT_CORP_ROUTE, mapOf("level" to 3))
                        }
                        .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 0.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "新增",
                        color = primaryText,
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(18f).sp,
                        maxLines = 1
                    )
                }
            }
        )

        // Reading `corps.value` here subscribes this composition, so every write in `loadCorps`
        // redraws the list.
        val corpList = corps.value
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBackground)
        ) {
            // The key joins id, status and name, e.g. id 5, status 2, name "A" gives "5_2_A". When
            // a company's status changes, its row gets a new key and is treated as a new item.
            itemsIndexed(
                items = corpList,
                key = { index, item ->
                    "${asIntValue(item["id"])}_${asIntValue(item["status"])}_${asTextValue(item["name"])}"
                }
            ) { _, item ->
                CorpListItem(
                    item = item,
                    cardBackground = cardBackground,
                    primaryText = primaryText,
                    mutedText = mutedText,
                    dividerColor = pageBackground,
                    onClick = {
                        // The corp's status decides whether to re-authenticate, open it, or wait for review
                        when (asIntValue(item["status"])) {
                            -1, 3 -> onNavigate(AUTH_ROUTE, mapOf("corp" to jsonObjectString(item)))
                            // Only status 1 opens the company itself. The company map is passed as
                            // a JSON string under `corp`.
                            1 -> onNavigate(CORP_ROUTE, mapOf("corp" to jsonObjectString(item)))
                            // Status 2 only shows a toast. Any status outside -1, 1, 2 and 3 makes
                            // the tap do nothing.
                            2 -> Uni.showToast("正在等待审核...")
                        }
                    }
                )
            }

            // Adds one empty item after the last company.
            item { }
        }
    }
}

/**
 * Fetches the user's companies and writes them into `corps`. It must be given a scope that
 * outlives the call, because the network work runs in a coroutine launched on that scope.
 */
private fun loadCorps(
    scope: CoroutineScope,
    corps: MutableState<List<Map<String, Any?>>>,
    onBack: () -> Unit
) {
    val userId = userService.getUser().userId
    // A user id of zero or less clears the list and skips the request, and `onBack` is not called
    // in that case.
    if (userId <= 0) {
        corps.value = emptyList()
        return
    }
    scope.launch {
        try {
            // The post runs on the IO dispatcher. Execution then returns to the scope's dispatcher
            // before the state is written.
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>("corp/getCorps", mapOf("userId" to userId))
            }
            // Any code other than 200 leaves the current list as it was, with no log and no
            // navigation.
            if (userResponseCode(response) == 200) {
                corps.value = userListValue(response, "data")
                // A successful empty result closes the page through `onBack`.
                if (corps.value.isEmpty()) {
                    onBack()
                }
            }
        } catch (error: Exception) {
            // On an exception only the message is logged. The list is cleared, but unlike the
            // empty-success case the page stays open.
            logger.error("[CorpsPage] loadCorps failed", error.message)
            corps.value = emptyList()
        }
    }
}

/**
 * Draws one company row: icon, name and register number, an optional status label, and a trailing
 * icon, followed by a 1 dp divider.
 */
@Composable
private fun CorpListItem(
    item: Map<String, Any?>,
    cardBackground: Color,
    primaryText: Color,
    mutedText: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    val status = asIntValue(item["status"])
    val statusText = corpStatusText(status)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground)
    ) {
        // The whole row, including its padding, is the press target for `onClick`.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardBackground)
                .pressEffectClickable(position = PressPosition.FullRow, onClick = onClick)
                .padding(start = 15.dp, top = 12.5.dp, end = 12.5.dp, bottom = 12.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.corp),
                contentDescription = null,
                modifier = Modifier.size(33.dp)
            )
            Spacer(modifier = Modifier.width(7.5.dp))
            // The weight lets the text column take the remaining width, so long names and numbers
            // are cut off with an ellipsis instead of pushing the status label off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = asTextValue(item["name"]),
                    color = primaryText,
                    fontSize = displayService.getFontSize(16f).sp,
                    lineHeight = displayService.getFontSize(18f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = asTextValue(item["registerNumber"]),
                    color = mutedText,
                    fontSize = displayService.getFontSize(13f).sp,
                    lineHeight = displayService.getFontSize(15f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
            // The label is shown only for statuses that `corpStatusText` maps to text. Status 1
            // and unknown statuses show no label.
            if (statusText.isNotBlank()) {
                Text(
                    text = statusText,
                    color = Color(0xFFC40000),
                    fontSize = displayService.getFontSize(13f).sp,
                    lineHeight = displayService.getFontSize(15f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                    modifier = Modifier.padding(start = 8.dp, end = 5.dp)
                )
            }
            Icon(
                symbol = "\ueac3",
                iconSize = 13f,
                iconColor = mutedText
            )
        }
        // The divider is drawn in the page background color, so adjacent cards appear separated by
        // a gap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(dividerColor)
        )
    }
}

/**
 * Returns the status label for -1, 2 and 3. Every other status, including 1, returns an empty
 * string, which the row treats as "no label".
 */
private fun corpStatusText(status: Int): String {
    return when (status) {
        -1 -> "认证失败"
        2 -> "审核中"
        3 -> "已付款 待认证"
        else -> ""
    }
}

/**
 * This route handles both failed authentication (-1) and the paid-but-unauthenticated state (3).
 */
private const val AUTH_ROUTE = "pages/user/corp/auth/auth"
private const val CORP_ROUTE = "pages/user/corp/corp/corp"
private const val PAYMENT_CORP_ROUTE = "pages/payment/corp/corp"
