/*
 * Shows one DyAccount taken from the route's "info" parameter, refreshes it from loadDyAccounts
 * when the page starts and on every resume, and offers unbind, modify and delete actions in the
 * navigation bar according to the account's status. toDyAccountOrNull turns the route value into
 * the initial accountState, which every handler and child composable reads at call time. If "info"
 * is present but cannot be converted, the page shows an error toast and calls onBack after 300 ms.
 * Refresh, unbind and delete only act on a positive id. The card, tip texts and actions are
 * stateless and are driven by the account's status and type.
 */
package cn.valrorio.payment.pages.payment.live_streaming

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.DyInfoForm
import cn.valrorio.payment.models.asMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route for the modify page, which receives the current account as an "info" map built by
 * toRouteMap.
 */
private const val DY_INFO_ROUTE = "pages/payment/live-streaming/dyInfo"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
/**
 * Pending-review notice, shown only while the account's status is 0.
 */
private const val DyPendingTip = "温馨提示：以上提交的抖音账号正在等待抖音官方审核中，抖音官方审核一般需要3个工作日左右（期间无法催审），请持续关注您抖音账号的“消息”里“服务通知”，如果收到“服务通知”了，请及时点进去再点击“同意”就绑定成功了；绑定成功之后即可按抖音挂载流程挂载车辆；如果还有其他疑问请咨询车商记客服。"

/**
 * Used for the status title of any account that is not bound (status other than 1) and for both
 * tip texts.
 */
private val DyDetailRed = Color(0xFFC40000)

private val logger = Logger("PaymentLiveStreamingDyDetailPage")

@Composable
fun PaymentLiveStreamingDyDetailPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on params, so a new params map recomputes the raw value, the converted account and the
    // invalid flag together.
    val info = remember(params) { params["info"] }
    val routeInfo = remember(params) { toDyAccountOrNull(info) }
    // An "info" entry was passed but could not be read as an account
    val routeInfoInvalid = remember(params) { params.containsKey("info") && routeInfo == null }
    // Also keyed on params: new params replace any refreshed data with the route value again, or
    // with DyAccount() when conversion returned null.
    val accountState = remember(params) {
        mutableStateOf(routeInfo ?: DyAccount())
    }
    val colorBg = colorResource(R.color.color_F0F0F0)
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorBlack = colorResource(R.color.color_000000)
    val colorTitle = colorResource(R.color.color_333333)
    val colorSub = colorResource(R.color.color_8B8B8B)
    val colorDivider = colorResource(R.color.color_DCDCDC)

    // Reads the id when called, so a refresh fetches the account currently shown. When
    // loadDyAccounts fails, the error is logged and the old data stays on screen. When the list
    // has no entry with that id, nothing changes. The replacement always has the same id, so it
    // does not change the LaunchedEffect key and cannot start another load.
    val load: () -> Unit = {
        val currentId = accountState.value.id
        if (currentId > 0L) {
            // Uses the composition scope rather than an effect scope, so a running fetch is not
            // cancelled when the LaunchedEffect or observer restarts.
            scope.launch {
                try {
                    val list = withContext(Dispatchers.IO) { loadDyAccounts() }
                    list.firstOrNull { it.id == currentId }?.let { accountState.value = it }
                } catch (e: Exception) {
                    logger.error("[DyDetail] get error", e.message)
                }
            }
        }
    }

    // Sends the latest state, so the modify page sees values refreshed after the page opened, not
    // the original route data.
    val openModify = {
        onNavigate(DY_INFO_ROUTE, mapOf("info" to accountState.value.toRouteMap()))
    }

    fun showMessage(message: String, fallback: String) {
        val toastMessage = if (message.isBlank()) fallback else message
        if (toastMessage == "用户信息异常，请重新登录") {
            Uni.showToast(toastMessage)
        } else {
            Uni.showFailToast(toastMessage)
        }
    }

    // Guarded twice: a non-positive id gets a plain toast and no dialog, and confirmUnbind only
    // runs when the user confirms the modal. Cancelling does nothing.
    val unbind = {
        if (accountState.value.id <= 0L) {
            Uni.showToast("账号信息异常")
        } else {
            Uni.showModal(
                title = "提示",
                content = "确定解绑吗？",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定"
            ) { result ->
                if (result.confirm) {
                    // Gets the state holder and onBack rather than a snapshot, so it can read and
                    // update the account and leave the page.
                    scope.launch { confirmUnbind(accountState, onBack) }
                }
            }
        }
    }

    // Follows the same guard and confirmation order as unbind, but runs confirmDelete.
    val delete = {
        if (accountState.value.id <= 0L) {
            Uni.showToast("账号信息异常")
        } else {
            Uni.showModal(
                title = "提示",
                content = "确定删除吗？",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定"
            ) { result ->
                if (result.confirm) {
                    scope.launch { confirmDelete(accountState, onBack) }
                }
            }
        }
    }

    // Restarts when the invalid flag or the account id changes. For an invalid route it waits 300
    // ms after the toast before calling onBack. Otherwise it triggers a refresh.
    LaunchedEffect(routeInfoInvalid, accountState.value.id) {
        if (routeInfoInvalid) {
            Uni.showFailToast("页面参数错误")
            delay(300)
            onBack()
        } else {
            load()
        }
    }

    // The observer is re-registered when its keys change, so its closure always sees the current
    // invalid flag. addObserver replays lifecycle events up to the current state, so registering
    // while the screen is resumed also delivers ON_RESUME at once.
    DisposableEffect(lifecycleOwner, routeInfoInvalid, accountState.value.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !routeInfoInvalid) {
                load()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps an old observer from calling load after the page
        // leaves composition or its keys change.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorBg)
    ) {
        // The right-hand buttons are recomposed from the current status, so a status change from a
        // refresh changes which actions appear.
        NavBar(
            title = "抖音账号详情",
            backIconColor = colorTitle,
            navBackgroundColor = colorWhite,
            onBackClick = onBack,
            rightButton = {
                DyDetailRightActions(
                    status = accountState.value.status,
                    textColor = colorTitle,
                    onUnbind = unbind,
                    onModify = openModify,
                    onDelete = delete
                )
            },
            titleColor = colorTitle
        )

        // weight(1f) gives the scrollable area all the height left below the NavBar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .background(colorBg),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The click lambda reads accountState when tapped, so the preview opens the image
            // currently shown.
            DyDetailCard(
                account = accountState.value,
                cardBackground = colorWhite,
                primaryTextColor = colorBlack,
                subTextColor = colorSub,
                dividerColor = colorDivider,
                onImageClick = { openImagePreview(onNavigate, accountState.value.img) }
            )
            // Status 0 shows the pending notice. Status 2 shows the failure reason from the
            // account. Other statuses show no tip.
            if (accountState.value.status == 0) {
                DyDetailTipText(DyPendingTip)
            }
            if (accountState.value.status == 2) {
                DyDetailTipText("失败原因：${accountState.value.reason}")
            }
            // Leaves 100 dp of empty space after the last item at the bottom of the scroll.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * Trims the URL and returns without navigating when it is blank. Otherwise it opens the preview
 * with a one-item list at index 0, deletion turned off and an empty callbackId.
 */
private fun openImagePreview(onNavigate: (String, Map<String, Any?>) -> Unit, imageValue: String) {
    val image = imageValue.trim()
    if (image.isBlank()) return
    onNavigate(
        IMAGE_PREVIEW_ROUTE,
        mapOf(
            "data" to mapOf(
                "urls" to listOf(image),
                "index" to 0,
                "callbackId" to "",
                "delAuth" to false,
                "showDelete" to false
            )
        )
    )
}

@Composable
private fun DyDetailRightActions(
    status: Int,
    textColor: Color,
    onUnbind: () -> Unit,
    onModify: () -> Unit,
    onDelete: () -> Unit
) {
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Status 1 offers unbind and modify, status 2 offers modify and delete, and status 3
        // offers delete only. Any other status, such as -1 or 0, shows no actions. The second
        // button gets a 12 dp start gap.
        when (status) {
            1 -> {
                DyDetailNavAction(text = "解绑", textColor = textColor, onClick = onUnbind)
                DyDetailNavAction(
                    text = "修改",
                    textColor = textColor,
                    onClick = onModify,
                    modifier = Modifier.padding(start = 12.dp)
                )
            }
            2 -> {
                DyDetailNavAction(text = "修改", textColor = textColor, onClick = onModify)
                DyDetailNavAction(
                    text = "删除",
                    textColor = textColor,
                    onClick = onDelete,
                    modifier = Modifier.padding(start = 12.dp)
                )
            }
            3 -> {
                DyDetailNavAction(text = "删除", textColor = textColor, onClick = onDelete)
            }
        }
    }
}

@Composable
private fun DyDetailNavAction(
    text: String,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Text size goes through displayService.getFontSize, and the label stays on one line with an
    // ellipsis.
    Text(
        text = text,
        modifier = modifier.clickable(onClick = onClick),
        color = textColor,
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

@Composable
private fun DyDetailCard(
    account: DyAccount,
    cardBackground: Color,
    primaryTextColor: Color,
    subTextColor: Color,
    dividerColor: Color,
    onImageClick: () -> Unit
) {
    // Order matters here. The first padding is an outer margin because it comes before clip and
    // background. widthIn after fillMaxWidth caps the card at 420 dp. The final bottom padding
    // falls inside the white background.
    val cardModifier = Modifier
        .padding(start = 15.dp, top = 20.dp, end = 15.dp)
        .fillMaxWidth()
        .widthIn(max = 420.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(cardBackground)
        .padding(bottom = 20.dp)

    Column(
        modifier = cardModifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.dy_link),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 35.dp, bottom = 10.dp)
                .size(60.dp)
        )
        // Black only when the status is 1. Every other status, including unknown ones, is drawn in
        // red.
        Text(
            text = statusText(account),
            modifier = Modifier.padding(bottom = 25.dp),
            color = if (account.status == 1) primaryTextColor else DyDetailRed,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        DyDetailInfoRow("绑定抖音账号", account.account, primaryTextColor, subTextColor, dividerColor)
        DyDetailInfoRow("抖音账号认证类型", typeText(account), primaryTextColor, subTextColor, dividerColor)
        // Type 0 shows the personal identity rows and type 1 shows the company rows. typeText
        // labels every non-zero type as the second kind, but only type 1 gets company rows.
        if (account.type == 0) {
            DyDetailInfoRow("姓名", account.name, primaryTextColor, subTextColor, dividerColor)
            DyDetailInfoRow("身份证号", account.idcard, primaryTextColor, subTextColor, dividerColor)
        }
        if (account.type == 1) {
            DyDetailInfoRow("营业执照", account.company, primaryTextColor, subTextColor, dividerColor)
            DyDetailInfoRow("统一社会信用代码", account.companyNo, primaryTextColor, subTextColor, dividerColor)
        }
        // The validity end time appears only for bound accounts.
        if (account.status == 1) {
            DyDetailInfoRow("绑定有效期", account.endTime, primaryTextColor, subTextColor, dividerColor)
        }
        // Uses the same trim test as openImagePreview, so the row only appears when tapping it
        // will navigate.
        if (account.img.trim().isNotEmpty()) {
            DyDetailImageRow(account.img, primaryTextColor, dividerColor, onImageClick)
        }
    }
}

@Composable
private fun DyDetailInfoRow(
    label: String,
    value: String,
    primaryTextColor: Color,
    subTextColor: Color,
    dividerColor: Color
) {
    // Both row kinds use 78.7% of the card width. Here the value column is fixed at 175 dp, the
    // label takes the rest, and a long value is ellipsized after two lines.
    Column(modifier = Modifier.fillMaxWidth(0.787f)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = primaryTextColor,
                fontSize = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = value,
                modifier = Modifier.width(175.dp),
                color = subTextColor,
                fontSize = displayService.getFontSize(12f).sp,
                textAlign = TextAlign.End,
                lineHeight = displayService.getFontSize(16f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

@Composable
private fun DyDetailImageRow(
    img: String,
    primaryTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // The whole row, label included, is the tap target for the preview.
    Column(modifier = Modifier.fillMaxWidth(0.787f).clickable(onClick = onClick)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "《二手车鉴定评估师》职业资格证书",
                modifier = Modifier.weight(1f),
                color = primaryTextColor,
                fontSize = displayService.getFontSize(13f).sp,
                lineHeight = displayService.getFontSize(16f).sp
            )
            // The container and the image are both 37.5 dp square, and Crop fills it without
            // distortion.
            ImageThumb(
                src = img,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(37.5.dp),
                imageWidth = 37.5.dp,
                imageHeight = 37.5.dp,
                imageBorderRadius = 4.dp,
                objectFit = ContentScale.Crop
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

@Composable
private fun DyDetailTipText(text: String) {
    // Uses asymmetric side padding of 39 dp start and 21 dp end, below the card.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 39.dp, top = 20.dp, end = 21.dp),
        color = DyDetailRed,
        fontSize = displayService.getFontSize(13f).sp,
        lineHeight = displayService.getFontSize(16f).sp
    )
}

/**
 * A non-blank statusName from the account wins. Otherwise the numeric status picks a label: for
 * example, status 3 with a blank statusName gives the unbind-pending text. Unknown statuses give
 * an empty title.
 */
private fun statusText(info: DyAccount): String {
    val text = info.statusName.trim()
    if (text.isNotEmpty()) return text
    return when (info.status) {
        -1 -> "已过期"
        0 -> "抖音官方审核中"
        1 -> "已绑定"
        2 -> "审核失败"
        3 -> "申请解绑中"
        else -> ""
    }
}

/**
 * Only type 0 counts as personal. Any other value, including unexpected ones, is shown as
 * enterprise.
 */
private fun typeText(info: DyAccount): String {
    return if (info.type == 0) "个人号" else "企业号"
}

/**
 * Accepts a DyAccount as is. A DyInfoForm is copied field by field, so fields it lacks, such as
 * status and reason, keep DyAccount defaults. Anything else goes through asMap. A null, a value
 * asMap cannot read, or an empty map all return null. For example, info = emptyMap() gives null,
 * marks the route invalid and closes the page.
 */
private fun toDyAccountOrNull(value: Any?): DyAccount? {
    if (value == null) return null
    if (value is DyAccount) return value
    if (value is DyInfoForm) {
        return DyAccount(
            id = value.id,
            type = value.type,
            name = value.name,
            idcard = value.idcard,
            company = value.company,
            companyNo = value.companyNo,
            account = value.account,
            img = value.img
        )
    }
    val map = value.asMap() ?: return null
    if (map.isEmpty()) return null
    return DyAccount(map)
}
