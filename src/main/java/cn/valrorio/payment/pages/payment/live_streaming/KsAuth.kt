/*
 * Builds a Compose screen that shows the user's bound Ks accounts, status tips and three action
 * rows. KsAuthPage takes its accounts, param and config from explicit arguments or, failing those,
 * from route params through the private converters at the end of the file. Exactly one account
 * gets a detail card; any other count gets one clickable row per account. Status codes drive the
 * label from ksStatusText, the red colouring and the tips under a single card. The screen leaves
 * only through onNavigate with a route string and an argument map, or through onPay once the
 * renewal checks pass.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsConfig
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList

/**
 * Route paths are handed as plain strings to onNavigate, which decides how to open them.
 */
private const val USER_SERVICES_ROUTE = "pages/user/services/services"
private const val KS_DETAIL_ROUTE = "pages/payment/live-streaming/ksDetail"
private const val LIVE_FLOW_ROUTE = "pages/payment/live-streaming/flow"
/**
 * Shown only under a single-account card whose status is 0.
 */
private const val KsPendingTip = "温馨提示：以上提交的快手账号正在审核中（一般工作日24小时内审核好），审核通过后即可挂载；如有其他疑问请咨询示例应用客服。"
/**
 * Used for every status label other than bound (status 1) and for all tip texts.
 */
private val KsStatusRed = Color(0xFFC40000)

/**
 * Every parameter has a default, so the page can be built from route params alone or driven
 * directly by a caller that passes ready objects.
 */
@Composable
fun KsAuthPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    ksList: List<KsAccount>? = null,
    ksParam: KsParam? = null,
    config: KsConfig? = null,
    onPay: () -> Unit = {}
) {
    val scrollState = rememberScrollState()
    // Explicit arguments win; otherwise the values are read from the route params.
    val accounts = remember(params, ksList) { ksList ?: params["ksList"].toKsAccountList().ifEmpty { params["list"].toKsAccountList() } }
    // The remember keys mean the value is rebuilt only when params or the explicit argument
    // changes, not on every recomposition.
    val currentParam = remember(params, ksParam) { ksParam ?: params["ksParam"].toKsParam() }
    val currentConfig = remember(config, params) { config ?: params["config"].toKsConfig() }

    // Null for an empty list. In the single-account branches it is the only element.
    val latestKs = accounts.lastOrNull()

    // Colours are read once here and passed down, so all child composables share one palette.
    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val textPrimary = colorResource(R.color.color_000000)
    val textSecondary = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // Only the confirm button navigates. Cancel closes the modal and does nothing else.
    fun onAdd() {
        Uni.showModal(
            title = "提示",
            content = "由于快手微店开通流程的特殊性：每个快手账号都需要重新付费开通；请联系示例应用客服付费新增！",
            showCancel = true,
            cancelText = "取消",
            confirmText = "联系客服",
            success = { result ->
                if (result.confirm) {
                    onNavigate(USER_SERVICES_ROUTE, emptyMap())
                }
            }
        )
    }

    // The config gate runs first, so when renewals are closed the toast shows even for an opened
    // account. For example, ksBuy false with status "已开通" still returns before onPay.
    fun onBuy() {
        if (!currentConfig.ksBuy) {
            Uni.showToast("快手微店暂时不接收续费")
            return
        }
        // This is an exact string match. Any other status value shows the not-opened toast.
        if (currentParam.status == "已开通") {
            onPay()
        } else {
            Uni.showToast("您暂未开通快手微店")
        }
    }

    // The whole page scrolls as one column, with cards, tips and actions stacked top to bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Exactly one account uses the card. Zero or two or more accounts use the list. With zero,
        // forEachIndexed draws nothing and only the action rows remain. The null check lets the
        // compiler smart-cast latestKs.
        if (accounts.size == 1 && latestKs != null) {
            KsSingleAccountCard(latestKs, cardBg, textPrimary, textSecondary, dividerColor)
        } else {
            accounts.forEachIndexed { index, item ->
                key(item.id, index) {
                    // Tapping a row opens the detail route with the account, converted by
                    // toRouteMap, under "info".
                    KsAccountListRow(
                        item,
                        cardBg,
                        textPrimary,
                        textSecondary,
                        dividerColor,
                        onClick = { onNavigate(KS_DETAIL_ROUTE, mapOf("info" to item.toRouteMap())) }
                    )
                }
            }
        }

        // Tips appear only in the single-card layout. The list layout shows status only as a red
        // label per row.
        if (accounts.size == 1 && latestKs != null && latestKs.status == 0) {
            KsTipText(KsPendingTip)
        }

        // Status 2 shows the account's reason text after a fixed prefix.
        if (accounts.size == 1 && latestKs != null && latestKs.status == 2) {
            KsTipText("失败原因：${latestKs.reason}")
        }

        // The action rows are always drawn, whatever the number of accounts.
        KsActionRow("新增绑定快手账号", cardBg, textPrimary) { onAdd() }
        KsActionRow("快手挂载流程", cardBg, textPrimary) { onNavigate(LIVE_FLOW_ROUTE, mapOf("index" to 1)) }
        KsActionRow("续费", cardBg, textPrimary) { onBuy() }

        // Adds 100dp of blank space inside the scroll area below the last action row.
        Spacer(modifier = Modifier.height(100.dp))
    }
}

/**
 * Detail card for the single-account case: icon, status, then label/value rows.
 */
@Composable
private fun KsSingleAccountCard(
    item: KsAccount,
    cardBackground: Color,
    primaryTextColor: Color,
    subTextColor: Color,
    dividerColor: Color
) {
    // Modifier order matters here. The first padding acts as an outer margin, widthIn caps the
    // card at 420dp, clip comes before background so the fill is rounded, and the last padding
    // sits inside the card.
    Column(
        modifier = Modifier
            .padding(start = 15.dp, top = 20.dp, end = 15.dp)
            .fillMaxWidth()
            .widthIn(max = 420.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(cardBackground)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.ks_link),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 35.dp, bottom = 10.dp)
                .size(60.dp)
        )

        // Any status other than 1 is drawn red. An unknown code gives an empty label.
        Text(
            text = ksStatusText(item),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            color = if (item.status != 1) KsStatusRed else primaryTextColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(bottom = 25.dp)
        )

        KsSingleInfoRow(label = "绑定快手账号", value = item.ksAccount, primaryTextColor, subTextColor, dividerColor)
        KsSingleInfoRow(label = "绑定快手账号名称", value = item.ksName, primaryTextColor, subTextColor, dividerColor)
        // The validity row appears only for a bound account.
        if (item.status == 1) {
            KsSingleInfoRow(label = "绑定有效期", value = item.endTime, primaryTextColor, subTextColor, dividerColor)
        }
    }
}

/**
 * One label/value line followed by a hairline divider.
 */
@Composable
private fun KsSingleInfoRow(
    label: String,
    value: String,
    primaryTextColor: Color,
    subTextColor: Color,
    dividerColor: Color
) {
    // Takes 85.5% of the card width and is centred by the card's horizontal alignment.
    Column(
        modifier = Modifier.fillMaxWidth(0.855f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                fontSize = displayService.getFontSize(13f).sp,
                color = primaryTextColor,
                maxLines = 1
            )
            // The value's weight gives it all the width left after the label. It is right-aligned
            // and cut to two lines with an ellipsis.
            Text(
                text = value,
                fontSize = displayService.getFontSize(12f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                color = subTextColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * Full-width list row with no rounding or margin, unlike the single card.
 */
@Composable
private fun KsAccountListRow(
    item: KsAccount,
    cardBackground: Color,
    primaryTextColor: Color,
    subTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // clickable sits on the outer column, so the divider area also triggers onClick.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.ks_link),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(37.5.dp)
            )
            // Weight 1 gives this inner row everything after the leading image.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 makes the name and account column shrink and ellipsize first, leaving
                // room for the status label and trailing icon.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.ksName,
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold,
                        color = primaryTextColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = item.ksAccount,
                        fontSize = displayService.getFontSize(12f).sp,
                        lineHeight = displayService.getFontSize(16f).sp,
                        color = subTextColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.5.dp)
                    )
                }

                // Bound accounts show no label. Every other status, including unknown codes,
                // reserves the padded red text slot, even when it is empty.
                if (item.status != 1) {
                    Text(
                        text = ksStatusText(item),
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        color = KsStatusRed,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 10.dp, end = 7.5.dp)
                    )
                }

                // Uses the same trailing icon symbol and size as KsActionRow.
                Icon(
                    symbol = "\ueac3",
                    iconColor = primaryTextColor,
                    iconSize = 14f
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * Red wrapping text with no line limit, so long reasons show in full. The start padding is wider
 * than the end padding.
 */
@Composable
private fun KsTipText(text: String) {
    Text(
        text = text,
        fontSize = displayService.getFontSize(13f).sp,
        lineHeight = displayService.getFontSize(16f).sp,
        color = KsStatusRed,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 39.dp, top = 20.dp, end = 21.dp)
    )
}

/**
 * Rounded, tappable row with a text and a trailing icon. It is used for all three actions.
 */
@Composable
private fun KsActionRow(
    text: String,
    cardBackground: Color,
    primaryTextColor: Color,
    onClick: () -> Unit
) {
    // The outer padding comes before size and clip so it works as a margin. The last padding is
    // inside the click and background area and indents the text.
    Row(
        modifier = Modifier
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .fillMaxWidth()
            .widthIn(max = 420.dp)
            .height(45.dp)
            .clip(RoundedCornerShape(7.5.dp))
            .background(cardBackground)
            .clickable(onClick = onClick)
            .padding(start = 17.5.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            fontSize = displayService.getFontSize(13f).sp,
            color = primaryTextColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Icon(
            symbol = "\ueac3",
            iconColor = primaryTextColor,
            iconSize = 14f
        )
    }
}

/**
 * A null item or an unmapped code gives an empty string. For example, status 3 gives the unbinding
 * label, and the callers colour it red because it is not 1.
 */
private fun ksStatusText(item: KsAccount?): String = when (item?.status) {
    1 -> "已绑定"
    -1 -> "已过期"
    0 -> "快手官方审核中"
    2 -> "审核失败"
    3 -> "申请解绑中"
    else -> ""
}

// A plain list may hold ready KsAccount objects or raw maps; anything else goes through asMapList.
private fun Any?.toKsAccountList(): List<KsAccount> {
    if (this is List<*>) {
        // mapNotNull drops any element that is neither a KsAccount nor convertible by asMap.
        return mapNotNull { element ->
            if (element is KsAccount) element else element.asMap()?.let { KsAccount(it) }
        }
    }
    // Any non-list value, null included, goes to asMapList, and each resulting map is wrapped in
    // KsAccount.
    return asMapList().map { KsAccount(it) }
}

/**
 * An existing KsParam passes through unchanged. Otherwise one is built from the map, or from an
 * empty map when asMap gives null, so the result is never null.
 */
private fun Any?.toKsParam(): KsParam {
    if (this is KsParam) {
        return this
    }
    return KsParam(asMap() ?: emptyMap())
}

/**
 * This has the same fallback as toKsParam, so onBuy can always read ksBuy without a null check.
 */
private fun Any?.toKsConfig(): KsConfig {
    if (this is KsConfig) {
        return this
    }
    return KsConfig(asMap() ?: emptyMap())
}
