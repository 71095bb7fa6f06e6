/*
 * Shows the user's corporations so one can be chosen as the bound corp, and reports that choice
 * through a named event. UcenterCorpBindPage reads the event name and current corp name from
 * params, then posts to "corp/getCorps" and keeps the active rows in the corps state, marking the
 * current corp as selected. Each row is drawn by BindCorpRow, and tapping it opens a modal. The
 * outcome updates the selection locally and fires the event with a corp id and name plus a success
 * callback that pops pages through onBack. The nav bar's right action opens the payment corp route
 * to add a corp.
 */
package cn.valrorio.user.pages.user.corp.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.asIntValue
import cn.valrorio.user.pages.user.asLongValue
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.userListValue
import cn.valrorio.user.pages.user.userResponseCode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CorpBind")

/**
 * Event name used when params has no "event" entry or only a blank one.
 */
private const val DEFAULT_CALLBACK_EVENT = "bind-corp"
private const val PAYMENT_CORP_ROUTE = "pages/payment/corp/corp"

@Composable
fun UcenterCorpBindPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val listState = rememberScrollState()
    // For example, an "event" of "  " trims to "" and falls back to "bind-corp". The value is
    // recomputed only when the params map itself changes.
    val event = remember(params) { params["event"].asTextValue(DEFAULT_CALLBACK_EVENT).trim().ifBlank { DEFAULT_CALLBACK_EVENT } }
    // Trimmed so it can be compared with the trimmed row names built in loadCorps.
    val currentCorpName = remember(params) { params["corpName"].asTextValue().trim() }
    // Keyed on event and currentCorpName so a change to either starts from an empty list until the next load finishes.
    var corps by remember(event, currentCorpName) { mutableStateOf<List<BindCorpUiItem>>(emptyList()) }

    val bg = colorResource(id = R.color.color_F0F0F0)
    val white = colorResource(id = R.color.color_FFFFFF)
    val black = colorResource(id = R.color.color_000000)
    val gray = colorResource(id = R.color.color_A9A9A9)
    val grayText = colorResource(id = R.color.color_8B8B8B)
    val line = colorResource(id = R.color.color_DCDCDC)

    fun loadCorps() {
        // Uses the stored user's id when it is positive, otherwise the runtime id. If neither is
        // positive, the list is emptied and no request is sent.
        val userId = getUserService().user.userId.takeIf { it > 0 } ?: getUserService().runtimeUserId
        if (userId <= 0) {
            corps = emptyList()
            return
        }
        // The request runs on the IO dispatcher, while the corps assignments happen after
        // withContext returns to the scope's own dispatcher.
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    getHttpManager().post<Map<String, Any?>>(
                        "corp/getCorps",
                        mapOf("userId" to userId)
                    )
                }
                // Any response code other than 200 clears the list instead of keeping stale rows.
                if (userResponseCode(response) == 200) {
                    // Rows whose status is not 1 are dropped before mapping, so they are never
                    // shown or selectable.
                    val rows = userListValue(response, "data")
                        .filter { it["status"].asIntValue() == 1 }
                    // Only the first row matching the current corp name is marked as selected
                    var selectedAssigned = false
                    corps = rows.map { row ->
                        val name = row["name"].asTextValue().trim()
                        // For example, with currentCorpName "A" and rows named "A", "B", "A", only
                        // the first row is selected. A blank name is never selected, even when
                        // currentCorpName is also blank.
                        val selected = name.isNotBlank() && name == currentCorpName && !selectedAssigned
                        if (selected) selectedAssigned = true
                        BindCorpUiItem(
                            id = row["id"].asLongValue(),
                            name = name,
                            registerNumber = row["registerNumber"].asTextValue(),
                            selected = selected
                        )
                    }
                } else {
                    corps = emptyList()
                }
            } catch (e: Exception) {
                // Only the exception message is logged, and the page falls back to the empty-list
                // view.
                logger.error("[CorpBind] loadCorps failed", e.message)
                corps = emptyList()
            }
        }
    }

    // Runs on first composition and again whenever the event name or current corp name changes.
    // loadCorps launches its own coroutine, so this effect returns right away.
    LaunchedEffect(event, currentCorpName) {
        loadCorps()
    }

    // Changes only local state. The server is not told about the unbind.
    fun clearSelected() {
        corps = corps.map { it.copy(selected = false) }
    }

    // A count of 0 or less still pops one page, and a count of 2 calls onBack twice.
    fun navigateBack(count: Int) {
        repeat(count.coerceAtLeast(1)) { onBack() }
    }

    // The page pops only when whoever handles the event invokes the "success" lambda. Firing alone
    // leaves the page in place.
    fun emitBindEvent(corpId: Long, corpName: String, backCount: Int) {
        EventUtil.fire(
            event,
            mapOf(
                "corpId" to corpId,
                "corpName" to corpName,
                "success" to {
                    navigateBack(backCount)
                }
            )
        )
    }

    // For the row that is already bound, the cancel button is the unbind action. It clears the
    // selection and fires id 0 with an empty name, then backs out two pages. Confirming does
    // nothing.
    fun onSelectedItemClick() {
        Uni.showModal(
            content = "是否绑定此企业认证？",
            cancelText = "不绑定",
            confirmText = "绑定",
            success = { result ->
                if (result.cancel) {
                    clearSelected()
                    emitBindEvent(0L, "", backCount = 2)
                }
            }
        )
    }

    // Confirming moves the check mark to the tapped row and fires its id and name, backing out one
    // page. Cancelling leaves everything unchanged.
    fun onUnselectedItemClick(item: BindCorpUiItem) {
        Uni.showModal(
            content = "确定绑定此企业吗？",
            cancelText = "取消",
            confirmText = "确定",
            success = { result ->
                if (result.confirm) {
                    // The id > 0 guard means a row whose id parsed as 0 leaves no row selected,
                    // though the event still fires with that id.
                    corps = corps.map { corp -> corp.copy(selected = corp.id == item.id && item.id > 0) }
                    emitBindEvent(item.id, item.name, backCount = 1)
                }
            }
        )
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        // The right text action opens the payment corp page with level 2 instead of acting on this
        // list.
        NavBar(
            title = "切换绑定企业",
            titleColor = black,
            backIconColor = black,
            navBackgroundColor = white,
            rightText = "新增",
            rightTextColor = black,
            rightTextFontSize = 16,
            onRightClick = {
                onNavigate(PAYMENT_CORP_ROUTE, mapOf("level" to 2))
            },
            onBackClick = onBack
        )

        // weight(1f) gives the list all the height left below the nav bar. The remembered scroll
        // state keeps the scroll position across recompositions.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(bg)
                .verticalScroll(listState)
                .navigationBarsPadding()
        ) {
            // The empty message also shows while the first load is pending and after any failed
            // load, because each of those leaves corps empty.
            if (corps.isEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 125.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "暂无企业",
                        color = grayText,
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
            } else {
                // The row's selected flag decides which modal a tap opens: unbind for the bound
                // corp, bind for any other.
                corps.forEach { item ->
                    BindCorpRow(
                        item = item,
                        cardBg = white,
                        black = black,
                        gray = gray,
                        line = line,
                        onClick = {
                            if (item.selected) {
                                onSelectedItemClick()
                            } else {
                                onUnselectedItemClick(item)
                            }
                        }
                    )
                }
                // Leaves space below the last row.
                Spacer(Modifier.height(50.dp))
            }
        }
    }
}

/**
 * Draws one full-width clickable card row. The colors come from the page so both share one
 * resolved palette.
 */
@Composable
private fun BindCorpRow(
    item: BindCorpUiItem,
    cardBg: Color,
    black: Color,
    gray: Color,
    line: Color,
    onClick: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(cardBg)
            .clickable { onClick() }
    ) {
        // The top divider on every row doubles as the separator between adjacent rows.
        HorizontalDivider(thickness = 0.5.dp, color = line)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.5.dp, bottom = 12.5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.corp),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(33.dp),
                contentScale = ContentScale.Fit
            )
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 7.5.dp, end = 12.dp)
            ) {
                // A blank name shows a placeholder instead of an empty line. Long names are cut to
                // one line with an ellipsis.
                Text(
                    item.name.ifBlank { "未命名企业" },
                    color = black,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(19f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    item.registerNumber,
                    color = gray,
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    lineHeight = getDisplayService().getFontSize(14f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
            // Only the selected row gets the check icon.
            if (item.selected) {
                Image(
                    painter = painterResource(id = R.drawable.check),
                    contentDescription = "已绑定",
                    modifier = Modifier
                        .padding(end = 25.dp)
                        .size(20.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                // 45.dp equals the icon's 20.dp plus its 25.dp end padding, so the text column
                // keeps the same width whether or not a row is checked.
                Spacer(Modifier.width(45.dp))
            }
        }
    }
}
