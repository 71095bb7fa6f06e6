/*
 * Shows a full-screen dialog for choosing which account, and optionally which book or shop, a
 * payment is made for. When the options change, PayFor loads the accounts on the IO dispatcher.
 * With zero or one account it confirms at once without showing anything; otherwise it builds rows
 * with buildPayForChoices and opens the dialog. Row taps go through selectUser, which checks the
 * account's VIP items first for VIP payments, or set the two selection states directly, and the
 * confirm button hands them to options.onConfirm through confirm. Every way the dialog closes
 * itself goes through dismiss, which hides it and reports false to the caller.
 */
package cn.valrorio.payment.components.payfor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.PayForBook
import cn.valrorio.payment.models.PayForShop
import cn.valrorio.payment.models.PayForType
import cn.valrorio.payment.models.PayForUser

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accent colour shared by the confirm button text and the red "need" line under VIP rows.
 */
private val PayForRed = Color(0xFFC40000)

/**
 * PayFor
 *
 * @param isShow 是否显示
 * @param options 付款信息
 * @param onVisibleChange 弹窗可见性变化回调
 * @param modifier 自定义样式
 */
@Composable
fun PayFor(
    isShow: Boolean,
    options: PayForOptions?,
    onVisibleChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {

    // Nothing is remembered or loaded until the caller both shows the dialog and supplies options.
    if (!isShow || options == null) return

    val scope = rememberCoroutineScope()
    // Read once, with no key, so it stays fixed while this composable remains in the composition
    // even if the options change.
    val currentUserId = remember { userService.getRuntimeUserId() }
    // These states are keyed on options, so passing new options resets the account list, the
    // preselection and visibility before the effect below reloads.
    val users = remember(options) { mutableStateOf(emptyList<PayForUser>()) }
    // Preselects the account given by options.target; the effect below clears it to 0 if that
    // account is not among the loaded ones.
    val selectedUserId = remember(options) { mutableLongStateOf(options.target) }
    val selectedTargetId = remember(options) { mutableLongStateOf(options.targetId) }
    val dialogVisible = remember(options) { mutableStateOf(false) }
    // Kept outside the options key: it only blocks a second VIP check while one is still running.
    val validatingVip = remember { mutableStateOf(false) }

    // Runs once per options value. Because the returns below sit inside try, the finally block
    // still hides the loading indicator on every exit.
    LaunchedEffect(options) {
        Uni.showLoading()
        try {
            val accountsResult = withContext(Dispatchers.IO) { fetchAccountsResult(options) }
            // On failure the dialog is never shown, and the caller is told it is hidden.
            if (!accountsResult.success) {
                Uni.showFailToast(accountsResult.message.ifBlank { "获取付款账号失败" })
                dismiss(onVisibleChange, dialogVisible)
                return@LaunchedEffect
            }
            users.value = accountsResult.users
            // Zero or one account leaves nothing to choose, so the payment is confirmed without a
            // dialog. For example, an empty list with a runtime user id of 42 confirms for 42 with
            // the preset targetId. An empty list with an id of 0 shows an error instead.
            if (users.value.size <= 1) {
                val userId = users.value.firstOrNull()?.userId ?: currentUserId
                if (userId <= 0) {
                    Uni.showFailToast("账号信息异常，请重新登录后重试")
                    dismiss(onVisibleChange, dialogVisible)
                    return@LaunchedEffect
                }
                options.onConfirm(PayForSelection(userId, options.targetId))
                dismiss(onVisibleChange, dialogVisible)
                return@LaunchedEffect
            }
            // A preselected id that matches no loaded account would leave a title and selection
            // that no row can show, so it is reset to "none chosen".
            if (users.value.none { it.userId == selectedUserId.longValue }) {
                selectedUserId.longValue = 0L
            }
            dialogVisible.value = true
        } finally {
            Uni.hideLoading()
        }
    }

    // While the accounts are loading, or after an automatic confirm or a failure, nothing but the
    // loading indicator is on screen.
    if (!dialogVisible.value) return

    // Rebuilt only when the account list, payment type or preset target changes, not on every
    // selection change.
    val choices = remember(users.value, options.type, options.targetId) {
        buildPayForChoices(users.value, options.type, options.targetId, currentUserId)
    }
    // A selection of 0 or less means nothing is chosen yet; otherwise the title tells apart paying
    // for the signed-in account and paying for someone else.
    val title = when {
        selectedUserId.longValue <= 0L -> "选择为谁付款？"
        selectedUserId.longValue == currentUserId -> "为自己的账号单独购买？"
        else -> "帮他付款？"
    }

    // Closing by an outside click is turned off at the dialog level. With usePlatformDefaultWidth
    // off, the Box below covers the whole window and handles outside taps itself through its own
    // clickable.
    Dialog(
        onDismissRequest = { dismiss(onVisibleChange, dialogVisible) },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color(0x99000000))
                .clickable { dismiss(onVisibleChange, dialogVisible) },
            contentAlignment = Alignment.Center
        ) {
            // This empty, indication-free clickable takes taps on the card so they do not fall
            // through to the dimmed backdrop and close the dialog.
            val contentInteractionSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(400.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable(
                        interactionSource = contentInteractionSource,
                        indication = null
                    ) {},
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    modifier = Modifier.padding(vertical = 15.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Medium
                )
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .weight(1f)
                ) {
                    // The key adds the index, so two rows with the same type, user and target
                    // still get unique keys.
                    itemsIndexed(
                        items = choices,
                        key = { index, choice -> "${choice.type}_${choice.user.userId}_${choice.targetId}_$index" }
                    ) { index, choice ->
                        PayForChoiceRow(
                            choice = choice,
                            selected = when (choice.type) {
                                // A plain account row counts as chosen only while no book or shop
                                // target is selected for that user.
                                PayForChoiceType.USER -> {
                                    selectedUserId.longValue == choice.user.userId &&
                                            selectedTargetId.longValue == 0L
                                }

                                // A book or shop row needs both its owner and its own target id to
                                // match, so two rows of the same user cannot both look chosen.
                                PayForChoiceType.BOOK,
                                PayForChoiceType.SHOP -> {
                                    selectedUserId.longValue == choice.user.userId &&
                                            selectedTargetId.longValue == choice.targetId
                                }
                            },
                            currentUserId = currentUserId,
                            type = options.type,
                            showDivider = index != choices.lastIndex,
                            onClick = {
                                if (choice.type == PayForChoiceType.USER) {
                                    // Account rows go through selectUser because they can toggle
                                    // off and may need a VIP check before the selection changes.
                                    selectUser(options, scope, validatingVip, selectedUserId, selectedTargetId, choice.user)
                                } else {
                                    // Book and shop rows set the selection right away, with no
                                    // toggle and no check.
                                    selectedUserId.longValue = choice.user.userId
                                    selectedTargetId.longValue = choice.targetId
                                }
                            }
                        )
                    }
                }
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(0.92f),
                    thickness = 0.5.dp,
                    color = colorResource(R.color.color_DCDCDC)
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(50.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    PayForActionButton(
                        text = "取消",
                        color = colorResource(R.color.color_000000),
                        modifier = Modifier.weight(1f),
                        onClick = { dismiss(onVisibleChange, dialogVisible) }
                    )
                    // A 0.5 dp vertical rule between the two buttons.
                    Box(
                        modifier = Modifier
                            .width(0.5.dp)
                            .height(49.dp)
                            .background(colorResource(R.color.color_DCDCDC))
                    )
                    PayForActionButton(
                        text = "确定",
                        color = PayForRed,
                        modifier = Modifier.weight(1f),
                        onClick = { confirm(options, selectedUserId, selectedTargetId, onVisibleChange, dialogVisible) }
                    )
                }
            }
        }
    }
}

/**
 * Clears the local visibility first so the dialog leaves the next composition, then tells the
 * caller that the dialog is hidden.
 */
internal fun dismiss(onVisibleChange: (Boolean) -> Unit, dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
    onVisibleChange(false)
}

/**
 * Runs when the confirm button is pressed. A target id of 0 is passed through as is, but an
 * account must be chosen first. Otherwise a toast is shown and the dialog stays open.
 */
internal fun confirm(
    options: PayForOptions,
    selectedUserId: MutableLongState,
    selectedTargetId: MutableLongState,
    onVisibleChange: (Boolean) -> Unit,
    dialogVisible: MutableState<Boolean>
) {
    if (selectedUserId.longValue <= 0L) {
        Uni.showToast("请选择为哪个账号付款？")
        return
    }
    options.onConfirm(PayForSelection(selectedUserId.longValue, selectedTargetId.longValue))
    dismiss(onVisibleChange, dialogVisible)
}

/**
 * Handles a tap on an account row. Tapping the account that is already chosen with no target
 * clears the selection. For VIP payments the selection changes only after an asynchronous check,
 * so it has not changed yet when this method returns.
 */
internal fun selectUser(
    options: PayForOptions,
    scope: CoroutineScope,
    validatingVip: MutableState<Boolean>,
    selectedUserId: MutableLongState,
    selectedTargetId: MutableLongState,
    user: PayForUser
) {
    // Ignores taps while a VIP check is still running, so two checks cannot race to set the
    // selection.
    if (validatingVip.value) return
    if (selectedUserId.longValue == user.userId && selectedTargetId.longValue == 0L) {
        selectedUserId.longValue = 0L
        selectedTargetId.longValue = 0L
        return
    }
    // For VIP payments the tapped account's VIP items are fetched first, to rule out renewing at a
    // level below the one the account already holds.
    if (options.type == PayForType.VIP) {
        validatingVip.value = true
        scope.launch {
            Uni.showLoading()
            try {
                val result = withContext(Dispatchers.IO) { fetchVipItemsResult(user) }
                if (!result.success) {
                    Uni.showFailToast(result.message.ifBlank { "获取VIP信息失败" })
                    return@launch
                }
                // The item marked isBuy is taken as the account's current VIP, and the item whose
                // vid equals options.productId is the one being paid for.
                val currentVip = result.items.firstOrNull { it.isBuy }
                val targetVip = result.items.firstOrNull { it.vid == options.productId }
                // The account is refused only when both items are found and the target cannot be
                // bought. A missing current or target item lets the selection go through.
                if (currentVip != null && targetVip != null && !targetVip.canBuy) {
                    Uni.showModal(
                        title = "提示",
                        content = "该账号当前是${currentVip.name}VIP，请至少选择${currentVip.name}续费；如需降级续费请先删除该账号下账本成员后再操作。",
                        showCancel = false,
                        confirmText = "知道了"
                    )
                    return@launch
                }
                // VIP selection is tied to the account alone, so the target id is cleared.
                selectedUserId.longValue = user.userId
                selectedTargetId.longValue = 0L
            } finally {
                // Reset in finally so that a failed fetch or a refused account also unlocks
                // further taps.
                validatingVip.value = false
                Uni.hideLoading()
            }
        }
        return
    }
    selectedUserId.longValue = user.userId
    // Outside VIP, a user row stands for the preset target (0 when the dialog was opened without
    // one), so a book or shop picked before on another row is not kept with this user.
    selectedTargetId.longValue = options.targetId
}

/**
 * Draws one choice as a tappable row: an avatar, a title and subtitle, an optional VIP badge, and
 * a check mark. Below it, the names held by the account can be listed, followed by a divider.
 */
@Composable
private fun PayForChoiceRow(
    choice: PayForChoice,
    selected: Boolean,
    currentUserId: Long,
    type: PayForType,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Account rows get a round avatar, while book and shop rows get a rounded square.
                // The same empty drawable is shown while loading and on error.
                AsyncImage(
                    model = choice.portrait,
                    contentDescription = null,
                    modifier = Modifier
                        .size(35.dp)
                        .clip(if (choice.type == PayForChoiceType.USER) CircleShape else RoundedCornerShape(5.dp)),
                    placeholder = painterResource(cn.valrorio.common.R.drawable.empty),
                    error = painterResource(cn.valrorio.common.R.drawable.empty),
                    contentScale = ContentScale.Crop
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = choice.title,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = choice.subtitle,
                        modifier = Modifier.padding(top = 2.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // The VIP badge appears only for VIP payments and only when the account has an icon
            // URL.
            if (type == PayForType.VIP && choice.user.vipIcon.isNotBlank()) {
                AsyncImage(
                    model = choice.user.vipIcon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(32.dp)
                )
            }
            Image(
                painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(20.dp)
            )
        }

        // Only the plain account rows built with a target id of 0 fill in details. The 60 dp start
        // padding is 15 dp row padding plus the 35 dp avatar plus the 10 dp gap, which lines this
        // block up with the title text.
        if (choice.details.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 60.dp, end = 15.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The label says "my account" or "his account", depending on whether the row's
                // user is the signed-in user.
                Text(
                    text = if (choice.user.userId == currentUserId) "我账号下有：" else "他账号下有：",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp
                )
                Column(
                    modifier = Modifier.padding(start = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    choice.details.forEach { detail ->
                        Text(
                            text = detail,
                            modifier = Modifier.padding(bottom = 3.dp),
                            color = colorResource(R.color.color_000000),
                            fontSize = displayService.getFontSize(12f).sp
                        )
                    }
                    // For VIP payments, the account's need text is added in red under the listed
                    // names.
                    if (type == PayForType.VIP && choice.user.need.isNotBlank()) {
                        Text(
                            text = choice.user.need,
                            color = PayForRed,
                            fontSize = displayService.getFontSize(12f).sp
                        )
                    }
                }
            }
        }

        // The caller turns this off for the last row, so the list does not end with a divider
        // above the bottom rule.
        if (showDivider) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
        }
    }
}

@Composable
private fun PayForActionButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // fillMaxSize fills the button's weighted share of the 50 dp button row, so the whole half is
    // tappable and not just the text.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = color,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Turns the loaded accounts into dialog rows. With no preset target, there is one account row per
 * account. With a target, there is an account row for the first account, plus at most one book row
 * or one shop row per account, depending on the payment type.
 */
private fun buildPayForChoices(
    users: List<PayForUser>,
    type: PayForType,
    targetId: Long,
    currentUserId: Long
): List<PayForChoice> {
    // With no preset target, each row lists what the account holds: books for CONTRACT, shops for
    // SMS, and both for VIP. The when has no else branch, so every PayForType must be covered
    // here.
    if (targetId == 0L) {
        return users.map { user ->
            PayForChoice(
                type = PayForChoiceType.USER,
                user = user,
                title = user.name.ifBlank { "未命名账号" },
                subtitle = "${if (user.userId == currentUserId) "我的账号：" else ""}${user.phone}",
                portrait = user.portrait,
                details = when (type) {
                    PayForType.CONTRACT -> user.books.map { it.bookName }
                    PayForType.SMS -> user.shops.map { it.storeName }
                    PayForType.VIP -> user.books.map { it.bookName } + user.shops.map { it.storeName }
                }
            )
        }
    }

    val list = mutableListOf<PayForChoice>()
    // The first account is labelled "my account" whatever its id, and its row carries the preset
    // target id.
    users.firstOrNull()?.let { current ->
        list.add(
            PayForChoice(
                type = PayForChoiceType.USER,
                user = current,
                targetId = targetId,
                title = current.name.ifBlank { "未命名账号" },
                subtitle = "我的账号：${current.phone}",
                portrait = current.portrait
            )
        )
    }
    // The sort puts the book whose id equals the target first and keeps the rest in their order,
    // so each account shows that book if it has it, or else its first book. For example, books A,
    // B and C with target B give the title "B 等3个账本". Accounts with no books add no row.
    if (type == PayForType.CONTRACT) {
        users.forEach { user ->
            user.books.sortedWith(
                compareBy<PayForBook> { if (it.bookId == targetId) 0 else 1 }
            ).firstOrNull()?.let { book ->
                list.add(
                    PayForChoice(
                        type = PayForChoiceType.BOOK,
                        user = user,
                        targetId = book.bookId,
                        title = if (user.books.size == 1) book.bookName else "${book.bookName} 等${user.books.size}个账本",
                        subtitle = "该账本创建人账号：${user.phone}",
                        portrait = user.portrait
                    )
                )
            }
        }
    }
    // Works like the book rows, but uses shops for SMS payments and falls back to the account
    // portrait when the shop has none. A VIP payment with a preset target gets only the first
    // account's row.
    if (type == PayForType.SMS) {
        users.forEach { user ->
            user.shops.sortedWith(
                compareBy<PayForShop> { if (it.storeId == targetId) 0 else 1 }
            ).firstOrNull()?.let { shop ->
                list.add(
                    PayForChoice(
                        type = PayForChoiceType.SHOP,
                        user = user,
                        targetId = shop.storeId,
                        title = if (user.shops.size == 1) shop.storeName else "${shop.storeName} 等${user.shops.size}个店铺",
                        subtitle = "该店铺创建人账号：${user.phone}",
                        portrait = shop.storePortrait.ifBlank { user.portrait }
                    )
                )
            }
        }
    }
    return list
}
