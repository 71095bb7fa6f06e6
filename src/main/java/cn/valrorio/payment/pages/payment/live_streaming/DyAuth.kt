/*
 * Renders the Dy account authorization page and runs its add, unbind, delete and renew actions.
 * DyAuth first resolves the account list, live-streaming param and config from its direct
 * arguments, or else from the params map through the Any? converters at the end of the file. It
 * then picks either a single-account card or a list of clickable rows, and appends tips and action
 * rows based on the list size and the status of the last account. Each action row hands its work
 * to a CoroutineScope extension or to onBuy, and these report results through Uni toasts and
 * modals.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.DyAuthConfig
import cn.valrorio.payment.models.PaymentZhiboParam
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val DY_DETAIL_ROUTE = "pages/payment/live-streaming/dyDetail"

private const val DY_INFO_ROUTE = "pages/payment/live-streaming/dyInfo"

private const val VIP_ROUTE = "pages/payment/vip/vip"

private const val DyPendingTip =
	"温馨提示：以上提交的抖音账号正在等待抖音官方审核中，抖音官方审核一般需要3个工作日左右（期间无法催审），请持续关注您抖音账号的“消息”里“服务通知”，如果收到“服务通知”了，请及时点进去再点击“同意”就绑定成功了；绑定成功之后即可按抖音挂载流程挂载车辆；如果还有其他疑问请咨询示例平台客服。"

/** 非“已绑定”状态及提示文字使用的红色。 */
private val DyStatusRed = Color(0xFFC40000)

/**
 * 抖音授权页。
 *
 * 账号列表 / 直播参数 / 配置优先取直接传入的参数，为空时从 [params] 中解析。
 */
@Composable
fun DyAuth(
	params: Map<String, Any?> = emptyMap(),
	onBack: () -> Unit = {},
	onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
	dyList: List<DyAccount>? = null,
	dyParam: PaymentZhiboParam? = null,
	config: DyAuthConfig? = null,
	onPay: () -> Unit = {}
) {
	// dyList 为空时兼容旧的 "list" 键
	val list = remember(params, dyList) {
		// The "list" key is read only when "dyList" parses to an empty list; a non-null but empty
		// dyList argument is kept as is and gets no fallback.
		dyList ?: params["dyList"].toDyAccountList().ifEmpty { params["list"].toDyAccountList() }
	}
	// Each resolved value is re-derived only when params or the matching direct argument changes
	// between recompositions.
	val param = remember(params, dyParam) { dyParam ?: params["dyParam"].toPaymentZhiboParam() }
	val config2 = remember(config, params) { config ?: params["config"].toDyAuthConfig() }

	// When the list has one element this is that element; the other branches below check it only
	// together with list.size == 1.
	val account = list.lastOrNull()

	// Coroutines launched from this scope by the action rows are cancelled when DyAuth leaves
	// composition.
	val scope = rememberCoroutineScope()
	val scroll = rememberScrollState()

	val pageBackground = colorResource(R.color.color_F0F0F0)
	val cardBackground = colorResource(R.color.color_FFFFFF)
	val primaryTextColor = colorResource(R.color.color_000000)
	val subTextColor = colorResource(R.color.color_8B8B8B)
	val dividerColor = colorResource(R.color.color_DCDCDC)

	Column(
		modifier = Modifier
			.fillMaxSize()
			.background(pageBackground)
			.verticalScroll(scroll),
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		// Any size other than one, including zero, takes the list branch, so an empty list draws
		// no rows and leaves only the add and renew rows.
		if (list.size == 1 && account != null) {
			// 单账号 → 卡片视图（图标 + 状态名 + 绑定账号）
			DySingleAccountCard(account, cardBackground, primaryTextColor)
		} else {
			// 其余情况 → 列表目录（图标 + 名称/证件号 + 状态 + Icon）
			list.forEachIndexed { index, item ->
				key(item.id, index) {
					// Tapping a row navigates to the detail route with the row's account converted
					// by toRouteMap under the "info" key.
					DyAccountListRow(
						item,
						primaryTextColor,
						subTextColor,
						cardBackground,
						dividerColor,
						onClick = { onNavigate(DY_DETAIL_ROUTE, mapOf("info" to item.toRouteMap())) }
					)
				}
			}
		}

		// 待审核温馨提示（仅单账号 && status == 0）
		if (list.size == 1 && account != null && account.status == 0) {
			// Status 0 with a single account shows the pending tip, status 2 shows the failure
			// reason, and status 1 enables unbinding, so at most one of these three appears.
			DyTipText(DyPendingTip)
		}

		// 失败原因提示（仅单账号 && status == 2）
		if (list.size == 1 && account != null && account.status == 2) {
			DyTipText("失败原因：${account.reason}")
		}

		// The add row depends only on the config flag, so it can appear whatever the list holds.
		if (config2.dyAdd) {
			DyActionRow("新增账号", cardBackground, primaryTextColor, onClick = { scope.doAdd(onNavigate) })
		}
		if (list.size == 1 && account != null && account.status == 1) {
			DyActionRow("解绑此账号", cardBackground, primaryTextColor, onClick = { scope.confirmUnbind(onBack, account) })
		}

		// ------- 按钮行：删除 -------
		if (list.size == 1 && account != null) {
			// Delete is offered for a single account of any status, unlike unbind.
			DyActionRow("删除此账号", cardBackground, primaryTextColor, onClick = { scope.confirmDelete(onBack, account) })
		}

		// ------- 按钮行：续费 -------
		DyActionRow("续费", cardBackground, primaryTextColor, onClick = { onBuy(config2, param, onPay) })

		// 底部留白
		Spacer(modifier = Modifier.height(100.dp))
	}
}

/** message 为空白时改用 fallback；登录失效提示走普通 toast，其余走失败 toast。 */
internal fun showMessage(message: String, fallback: String) {
	// For example, a message of "  " with fallback "X" shows "X" through showFailToast, because
	// ifBlank also treats whitespace-only text as blank.
	val text = message.ifBlank { fallback }
	// Only an exact match of the login-invalid text gets the plain toast; any other text,
	// including the fallback, uses the fail toast.
	if (text == "用户信息异常，请重新登录") {
		Uni.showToast(text)
	} else {
		Uni.showFailToast(text)
	}
}

/** 续费：需配置允许续费且抖音微店已开通，才触发 [onPay]。 */
private fun onBuy(config: DyAuthConfig, param: PaymentZhiboParam, onPay: () -> Unit) {
	// The branches are checked in order, so when dyBuy is false the "not accepting renewals" toast
	// wins even if status is "已开通", and onPay runs only when both conditions hold.
	when {
		!config.dyBuy -> Uni.showToast("抖音微店暂时不接收续费")
		param.status == "已开通" -> onPay()
		else -> Uni.showToast("您暂未开通抖音微店")
	}
}

/**
 * 新增账号：成功后跳转抖音信息页；登录失效只提示，其余失败弹窗引导去升级 VIP。
 */
private fun CoroutineScope.doAdd(onNavigate: (String, Map<String, Any?>) -> Unit) {
	launch {
		// The loading indicator is shown on the scope's own dispatcher before the check moves to
		// the IO dispatcher.
		Uni.showLoading()
		// Loading is hidden once withContext returns or ends with an exception.
		val result = try {
			withContext(Dispatchers.IO) { checkDyAddAuth() }
		} finally {
			// Because this sits in finally, an exception from checkDyAddAuth still hides the
			// loading indicator before it propagates out of the launched coroutine.
			Uni.hideLoading()
		}
		if (result.success) {
			onNavigate(DY_INFO_ROUTE, emptyMap())
		} else {
			// This case matches showMessage's special case but is handled inline, because every
			// other failure opens a modal here instead of a toast.
			if (result.message == "用户信息异常，请重新登录") {
				Uni.showToast(result.message)
			} else {
				// A blank failure message becomes "操作失败", so the modal is never shown with empty
				// content.
				val alertText = result.message.ifBlank { "操作失败" }
				Uni.showModal(
					title = "提示",
					content = alertText,
					showCancel = true,
					cancelText = "取消",
					confirmText = "去升级"
				) { res ->
					if (res.confirm) {
						// The VIP page is opened only when the user taps the confirm button;
						// cancelling just closes the modal.
						onNavigate(VIP_ROUTE, mapOf("up" to 1))
					}
				}
			}
		}
	}
}

/** 解绑：用户确认后再提交。 */
private fun CoroutineScope.confirmUnbind(onBack: () -> Unit, account: DyAccount) {
	Uni.showModal(
		title = "提示",
		content = "确定解绑吗？",
		showCancel = true,
		cancelText = "取消",
		confirmText = "确定"
	) { modalResult ->
		if (modalResult.confirm) {
			// The launch runs inside the modal callback, so nothing is submitted unless the user
			// confirms; orEmpty turns a null message into "" so showMessage falls back to the
			// given text.
			launch { confirmUnbindAction(account, onBack) { message, fallback -> showMessage(message.orEmpty(), fallback) } }
		}
	}
}

/** 删除：用户确认后再提交。 */
private fun CoroutineScope.confirmDelete(onBack: () -> Unit, account: DyAccount) {
	Uni.showModal(
		title = "提示",
		content = "确定删除吗？",
		showCancel = true,
		cancelText = "取消",
		confirmText = "确定"
	) { modalResult ->
		if (modalResult.confirm) {
			// This mirrors the unbind flow, with confirmDeleteAction in place of
			// confirmUnbindAction.
			launch { confirmDeleteAction(account, onBack) { message, fallback -> showMessage(message.orEmpty(), fallback) } }
		}
	}
}

@Composable
private fun DySingleAccountCard(item: DyAccount, cardBackground: Color, primaryTextColor: Color) {
	// The first padding acts as an outer margin, widthIn caps the card at 420dp, and clip comes
	// before background so the fill follows the rounded corners.
	Column(
		modifier = Modifier
			.padding(start = 15.dp, top = 20.dp, end = 15.dp)
			.fillMaxWidth()
			.widthIn(max = 420.dp)
			.clip(RoundedCornerShape(10.dp))
			.background(cardBackground)
			.padding(bottom = 20.dp),
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		Image(
			painter = painterResource(R.drawable.dy_link),
			contentDescription = null,
			modifier = Modifier
				.padding(top = 35.dp, bottom = 10.dp)
				.size(60.dp)
		)
		// The status name is red for any status other than 1 and uses the primary color otherwise.
		Text(
			modifier = Modifier.padding(bottom = 25.dp),
			text = item.statusName,
			color = if (item.status != 1) DyStatusRed else primaryTextColor,
			fontSize = getDisplayService().getFontSize(15f).sp,
			fontWeight = FontWeight.Bold,
			maxLines = 1,
			overflow = TextOverflow.Ellipsis
		)
		// The row takes a fraction of the card width, and the account text ellipsizes rather than
		// wrapping.
		Row(
			modifier = Modifier
				.fillMaxWidth(0.787f)
				.padding(top = 10f.dp, bottom = 10f.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			Text(
				text = "绑定账号：",
				color = primaryTextColor,
				fontSize = getDisplayService().getFontSize(14f).sp,
				maxLines = 1
			)
			Text(
				text = item.account,
				color = primaryTextColor,
				fontSize = getDisplayService().getFontSize(14f).sp,
				maxLines = 1,
				overflow = TextOverflow.Ellipsis
			)
		}
	}
}

@Composable
private fun DyAccountListRow(
	item: DyAccount,
	primaryTextColor: Color,
	subTextColor: Color,
	cardBackground: Color,
	dividerColor: Color,
	onClick: () -> Unit
) {
	// The whole column, including the divider, is the click target for navigating to the detail
	// page.
	Column(
		modifier = Modifier
			.fillMaxWidth()
			.background(cardBackground)
			.clickable(onClick = onClick)
	) {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.padding(top = 10f.dp, bottom = 10f.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			Image(
				painter = painterResource(R.drawable.dy_link),
				contentDescription = null,
				modifier = Modifier
					.padding(start = 15f.dp)
					.size(37.5f.dp)
			)
			Row(
				modifier = Modifier
					.weight(1f)
					.padding(start = 15f.dp, end = 15f.dp),
				verticalAlignment = Alignment.CenterVertically
			) {
				Column(
					modifier = Modifier.weight(1f),
					horizontalAlignment = Alignment.Start
				) {
					Text(
						text = getDisplayName(item),
						color = primaryTextColor,
						fontSize = getDisplayService().getFontSize(14f).sp,
						fontWeight = FontWeight.Bold,
						maxLines = 1,
						overflow = TextOverflow.Ellipsis
					)
					Text(
						modifier = Modifier.padding(top = 2.5f.dp),
						text = getDisplayCard(item),
						color = subTextColor,
						fontSize = getDisplayService().getFontSize(12f).sp,
						lineHeight = getDisplayService().getFontSize(16f).sp,
						maxLines = 1,
						overflow = TextOverflow.Ellipsis
					)
				}
				// For status 1 the status label is left out, so only accounts that are not bound
				// show a red label beside the trailing icon.
				if (item.status != 1) {
					Text(
						modifier = Modifier.padding(start = 10f.dp, end = 7.5f.dp),
						text = item.statusName,
						color = DyStatusRed,
						fontSize = getDisplayService().getFontSize(13f).sp,
						fontWeight = FontWeight.Bold,
						maxLines = 1,
						overflow = TextOverflow.Ellipsis
					)
				}
				Icon(
					symbol = "\ueac3",
					iconSize = 14f,
					iconColor = primaryTextColor
				)
			}
		}
		// A divider is drawn under every row, including the last one.
		HorizontalDivider(
			thickness = 0.5.dp,
			color = dividerColor
		)
	}
}

@Composable
private fun DyTipText(text: String) {
	Text(
		text = text,
		modifier = Modifier
			.fillMaxWidth()
			.padding(start = 39f.dp, top = 20f.dp, end = 21f.dp),
		color = DyStatusRed,
		fontSize = getDisplayService().getFontSize(13f).sp,
		lineHeight = getDisplayService().getFontSize(16f).sp
	)
}

@Composable
private fun DyActionRow(text: String, cardBackground: Color, primaryTextColor: Color, onClick: () -> Unit) {
	// clip comes before clickable in the modifier chain below, so the click ripple stays inside
	// the rounded shape; the inner padding comes after clickable, so the padded area still
	// responds to taps.
	val shape = RoundedCornerShape(7.5f.dp)
	Row(
		modifier = Modifier
			.padding(start = 15f.dp, top = 15f.dp, end = 15f.dp)
			.fillMaxWidth()
			.widthIn(max = 420.dp)
			.height(45f.dp)
			.clip(shape)
			.background(cardBackground)
			.clickable(onClick = onClick)
			.padding(start = 17.5f.dp, end = 15f.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		Text(
			text = text,
			modifier = Modifier.weight(1f),
			color = primaryTextColor,
			fontSize = getDisplayService().getFontSize(13f).sp,
			maxLines = 1,
			overflow = TextOverflow.Ellipsis
		)
		Icon(
			symbol = "\ueac3",
			iconSize = 14f,
			iconColor = primaryTextColor
		)
	}
}

/** 个人账号显示姓名，企业账号显示公司名。 */
private fun getDisplayName(item: DyAccount): String {
	// Any type other than 0 is treated as a company account.
	if (item.type == 0) {
		return item.name
	}
	return item.company
}

/** 个人账号显示身份证号，企业账号显示企业编号，均打码。 */
private fun getDisplayCard(item: DyAccount): String {
	// The type check matches getDisplayName, so the name line and the number line always describe
	// the same kind of account.
	return maskCardText(if (item.type == 0) item.idcard else item.companyNo)
}

/** 保留首尾各 3 位，中间用 * 代替；不足 6 位原样返回。 */
private fun maskCardText(text: String): String {
	// Text shorter than 6 characters is returned unmasked; text of exactly 6 characters ends up
	// unchanged too, because the star count is zero.
	if (text.length < 6) {
		return text
	}
	// For example, "110101199001011234" has length 18 and becomes "110" + 12 stars + "234".
	return text.take(3) + "*".repeat(text.length - 6) + text.takeLast(3)
}

private fun Any?.toDyAccountList(): List<DyAccount> {
	// In a list, DyAccount instances are kept as they are, items that asMap converts are wrapped
	// in DyAccount, and items for which asMap yields null are dropped.
	if (this is List<*>) {
		return mapNotNull { item ->
			if (item is DyAccount) item else item.asMap()?.let { DyAccount(it) }
		}
	}
	// Input that is not a List is handed to asMapList, and every map it returns becomes one
	// DyAccount.
	return asMapList().map { DyAccount(it) }
}

private fun Any?.toPaymentZhiboParam(): PaymentZhiboParam {
	// An instance that is already typed is returned as is; any other value is read through asMap,
	// and an empty map is used when that yields null.
	if (this is PaymentZhiboParam) {
		return this
	}
	return PaymentZhiboParam(asMap() ?: emptyMap())
}

private fun Any?.toDyAuthConfig(): DyAuthConfig {
	// This follows the same pattern as toPaymentZhiboParam, so a missing "config" entry still
	// produces a DyAuthConfig built from an empty map.
	if (this is DyAuthConfig) {
		return this
	}
	return DyAuthConfig(asMap() ?: emptyMap())
}
