/*
 * Lets a user offer one of their own cars against a customer's car request that was opened from a
 * shared token. The page reads the token from its params, loads the request from the bids-info
 * endpoint, and shows the request's criteria and its creator. The user picks a car on the bills
 * page, which sends the chosen bill back through an EventUtil event named per page instance, and
 * then fills in a floor price, a name and a phone number. onApplyClick checks these fields in
 * order, builds the payload from the chosen bill and posts it, guarded by a submitting flag. The
 * private helpers at the end turn loosely typed JSON or map values into strings, numbers, lists
 * and maps.
 */
package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.book.pages.book.customer.customer.components.shop_item.Item
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.material3.Divider
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.book.pages.book.customer.customer.components.shop_item.ShopItemData
import cn.valrorio.book.pages.book.customer.customer.components.shop_item.ShopItemImage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Relative paths given to httpManager.post; the apply path string is also written out inline in
 * onApplyClick.
 */
private const val API_APPLY_BIDS = "other/apply/bids"
/**
 * Returns the car request for a token; bootstrap unwraps its body from data, and then from data or
 * info inside that.
 */
private const val API_BIDS_INFO = "other/get/bids/info"
/**
 * Bills page route; it is opened with the event key, so the chosen bill comes back through
 * EventUtil and not as a return value.
 */
private const val ROUTE_CUSTOMER_BILLS = "pages/book/customer/bills/bills"
/**
 * Shop detail route, opened for the selected car with isBids set to true.
 */
private const val ROUTE_SHOP_DETAILS = "pages/shop/stores/details/details"

// Both entry points forward to the shared apply-cars page with its default modifier.
@Composable
fun ApplyCars(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) = CashbookCustomerApplyCarsApplyCarsPage(params, onBack = onBack, onNavigate = onNavigate)

@Composable
fun CustomerApplyCarsApplyCarsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) = CashbookCustomerApplyCarsApplyCarsPage(params, onBack = onBack, onNavigate = onNavigate)

// Page for submitting a car to a customer: keeps the form state, loads the customer
// and lays out the form with its submit actions.
@Composable
fun CashbookCustomerApplyCarsApplyCarsPage(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
	// Scope used by submit, so an in-flight submit coroutine is cancelled when the page leaves
	// composition.
	val scope = rememberCoroutineScope()
	val scrollState = rememberScrollState()
	// Wrapped in rememberUpdatedState so that the event listener, the launched submit coroutine
	// and the click lambdas call the newest callbacks, not the ones captured at first composition.
	val latestOnBack = rememberUpdatedState(onBack)
	val latestOnNavigate = rememberUpdatedState(onNavigate)
	// The timestamp makes the event name unique to this page instance; it is remembered once, so
	// the bills page and the listener see the same name.
	val billKey = remember { "customer.apply.bill.${System.currentTimeMillis()}" }

	// Share token resolved from params by bootstrap; onApplyClick later uses it as its manual
	// token, ahead of any token in the customer map.
	val token = remember { mutableStateOf("") }
	// Request loaded by bootstrap. It stays empty until a load succeeds, so the info card
	// meanwhile shows its fallback texts and the creator card shows the default name.
	val customer = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
	// The chosen bill, the target type name, the target id and the car id are filled only by the
	// bills event. A car id of 0 means no car is chosen; both the selected-car card and submit
	// check for a positive id.
	val selectedCar = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
	val bookName = remember { mutableStateOf("账本") }
	val targetId = remember { mutableLongStateOf(0L) }
	val selectedCarId = remember { mutableLongStateOf(0L) }
	// Floor price in 万元, kept as text so partial input such as "12." can be typed.
	val price = remember { mutableStateOf("") }
	// Keyed on params, so a new params map resets the contact fields to the profile values;
	// bootstrap also writes them again on each load.
	val contactName = remember(params) { mutableStateOf(userService.user.nickname.trim()) }
	val contactPhone = remember(params) { mutableStateOf(userService.user.phone.trim()) }
	// Both flags disable the submit button; submitting also makes onApplyClick return at once if
	// it is entered again.
	val pageLoading = remember { mutableStateOf(false) }
	val submitting = remember { mutableStateOf(false) }

	// Loads the car request (customer) that the share token names.
	suspend fun bootstrap() {
		// Contact fields are reset to the profile values on every load, so edits made before
		// params changed are dropped.
		contactName.value = userService.user.nickname.trim()
		contactPhone.value = userService.user.phone.trim()
		token.value = resolveToken(params)
		// Without a token the page can neither load nor submit, so it shows a toast and leaves
		// through the latest back callback.
		if (token.value.isBlank()) {
			Uni.showFailToast("页面参数异常")
			latestOnBack.value()
			return
		}
		pageLoading.value = true
		try {
			// The post runs on the IO dispatcher; the state writes below happen after withContext
			// has returned to the effect's dispatcher.
			val result = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(API_BIDS_INFO, mapOf("token" to token.value)) }
			if (result.responseCode() == 200) {
				// If data is a map holding data or info, that inner value is used, e.g. {code:200,
				// data:{info:{carAge:"3年"}}} gives a customer with carAge "3年"; a data value that
				// is not a map leaves the customer empty.
				customer.value = result["data"].resolvePayload().asMap() ?: emptyMap()
			} else {
				Uni.showFailToast(result.responseMsg("加载失败"))
			}
		} catch (_: Exception) {
			// Parse and network failures both end in this one generic toast; finally clears
			// pageLoading on every path.
			Uni.showFailToast("网络异常，请稍后再试")
		} finally {
			pageLoading.value = false
		}
	}

	fun submit() {
		// The submit button and the nav bar's save-unsaved-changes action both go through here, so
		// they share the same checks and the same submitting guard.
		scope.launch {
			onApplyClick(submitting, selectedCarId, price, contactName, contactPhone, token, customer, bookName, selectedCar, latestOnBack)
		}
	}

	// Receives the bill and target chosen on the bills page.
	DisposableEffect(billKey) {
		// EventUtil.on returns an id, and onDispose passes that id to off together with the key to
		// remove this listener.
		val subscriptionId = EventUtil.on(billKey) { value ->
			val map = value.asMap() ?: emptyMap()
			selectedCar.value = map["bill"].asMap() ?: emptyMap()
			val target = map["target"].asMap() ?: emptyMap()
			// A blank or missing targetType falls back to 账本, the same as the initial bookName.
			bookName.value = target["targetType"].asString("账本").trim().ifBlank { "账本" }
			targetId.longValue = target["targetId"].asLong()
			selectedCarId.longValue = target["targetCarId"].asLong()
			// Only an empty floor price is filled, so a value the user typed is never overwritten.
			if (price.value.isBlank()) price.value = selectedCar.value["floorPrice"].asString().trim()
		}
		onDispose { EventUtil.off(billKey, subscriptionId) }
	}

	// Runs bootstrap on first composition and again each time params changes to an unequal map.
	LaunchedEffect(params) {
		bootstrap()
	}

	// Only these five values count toward unsaved changes; the selected bill map and the loaded
	// customer are not part of the snapshot.
	val snapshot = ApplyCarsUnsavedSnapshot(
		bookName.value,
		selectedCarId.longValue,
		price.value,
		contactName.value,
		contactPhone.value,
	)
	val hasUnsavedChanges = rememberHasUnsavedChanges(
		snapshot,
		resetKey = resolveToken(params),
	)
	// hasUnsavedChanges drives both this prompt block and the nav bar's confirmation, and that
	// confirmation's save action runs the same submit as the button.
	PromptBlockEffect(
		owner = rememberPromptBlockOwner("customer-apply-cars"),
		blocked = hasUnsavedChanges,
		reason = "提交车辆编辑中",
	)

	Column(
		modifier = modifier
			.fillMaxSize()
			.customKeyboardPan()
			.background(colorResource(R.color.color_F0F0F0)),
	) {
		NavBar(
			title = "提交车辆",
			onBackClick = latestOnBack.value,
			confirmUnsavedChanges = hasUnsavedChanges,
			onSaveUnsavedChanges = { submit() },
		)
		// weight(1f) lets the form fill the space under the nav bar and scroll on its own, while
		// the nav bar stays in place.
		Column(
			modifier = Modifier
				.weight(1f)
				.fillMaxWidth()
				.verticalScroll(scrollState)
				.background(colorResource(R.color.color_F0F0F0))
				.padding(start = 12.dp, top = 12.dp, end = 12.dp),
		) {
			CustomerInfoCard(customer = customer.value)
			CreatorCard(
				name = creatorName(customer.value),
				portrait = creatorPortrait(customer.value),
				modifier = Modifier.padding(top = 10.dp),
			)
			Column(
				modifier = Modifier
					.padding(top = 10.dp)
					.fillMaxWidth()
					.clip(RoundedCornerShape(12.dp))
					.background(colorResource(R.color.color_FFFFFF)),
			) {
				// Tapping hides the keyboard and opens the bills page with the current target
				// type, target id and car id, and with billKey as both event and callbackId, the
				// name the listener above subscribes to.
				SelectCarRow(
					targetCarId = selectedCarId.longValue,
					bill = selectedCar.value,
					onClick = {
						Uni.hideKeyboard()
						latestOnNavigate.value(
							ROUTE_CUSTOMER_BILLS,
							mapOf("type" to "minishop", "event" to billKey, "callbackId" to billKey, "targetType" to bookName.value,
								"targetId" to targetId.longValue, "targetCarId" to selectedCarId.longValue),
						)
					},
				)
				// The card appears only after a car is chosen. Tapping it opens the shop details,
				// with the bill's uinfo wrapped under shop.
				if (selectedCarId.longValue > 0L) {
					SelectedCarCard(
						bill = selectedCar.value,
						onClick = {
							latestOnNavigate.value(
								ROUTE_SHOP_DETAILS,
								mapOf("shop" to mapOf("uinfo" to (selectedCar.value["uinfo"].asMap() ?: emptyMap<String, Any?>())),
									"bill" to selectedCar.value, "isBids" to true),
							)
						},
					)
				}
				PriceInputRow(
					title = "给操作底价",
					value = price.value,
					suffix = "万元",
					placeholder = "请填写",
					keyboardType = KeyboardType.Decimal,
					maxLength = 9,
					onValueChange = { next ->
						val filtered = sanitizeDecimalInput(next)
						val parts = filtered.split(".")
						price.value = when {
							// With no dot, up to six digits are kept, e.g. "1234567" becomes
							// "123456".
							parts.size <= 1 -> filtered.take(6)
							else -> "${parts[0].take(6)}.${parts.drop(1).joinToString("").take(2)}"
						}
					},
				)
				// The name is capped at six characters twice: by maxLength in ApplyBasicInput and
				// by take(6) in this callback.
				TextInputRow(
					title = "您的姓名",
					value = contactName.value,
					placeholder = "请填写",
					keyboardType = KeyboardType.Text,
					maxLength = 6,
					onValueChange = { next -> contactName.value = next.take(6) },
				)
				// Non-digits are dropped and at most 11 digits are kept; phoneValid checks the
				// format only on submit.
				TextInputRow(
					title = "您的手机号",
					value = contactPhone.value,
					placeholder = "请填写",
					keyboardType = KeyboardType.Number,
					maxLength = 11,
					onValueChange = { next -> contactPhone.value = next.filter { it.isDigit() }.take(11) },
				)
			}
			Box(
				modifier = Modifier
					.padding(top = 16.dp)
					.fillMaxWidth(),
				contentAlignment = Alignment.Center,
			) {
				// Clicks are ignored while the request is loading or a submit is in flight.
				Box(
					modifier = Modifier
						.fillMaxWidth(0.7f)
						.height(42.dp)
						.clip(RoundedCornerShape(21.dp))
						.background(colorResource(R.color.color_C40000))
						.clickable(enabled = !pageLoading.value && !submitting.value, onClick = { submit() }),
					contentAlignment = Alignment.Center,
				) {
					Text(
						text = "立即提交",
						color = colorResource(R.color.color_save_text),
						fontSize = displayService.getFontSize(16f).sp,
						fontWeight = FontWeight.Bold,
					)
				}
			}
			Text(
				text = "注：提交信息后，对方可在后台立即查看投递信息。",
				modifier = Modifier
					.fillMaxWidth()
					.padding(start = 4.dp, top = 10.dp, end = 4.dp),
				color = colorResource(R.color.color_8B8B8B),
				fontSize = displayService.getFontSize(12f).sp,
			)
			// Bottom gap plus the navigation bar inset, so the note text can scroll clear of the
			// system bar.
			Spacer(modifier = Modifier
				.height(40.dp)
				.navigationBarsPadding())
		}
	}
}

/**
 * Checks the form and submits the application by working on the page's state holders directly.
 * Checks run in order (in-flight submit, chosen car, price, name, phone, token), and each failure
 * shows a toast and returns before anything is sent. The normalized price is written back to
 * floorPrice, so the field shows the value that is posted. On success it waits a second after the
 * toast and then calls the latest onSuccess, which the page supplies as its back callback.
 */
internal suspend fun onApplyClick(
    submitting: MutableState<Boolean>,
    billId: MutableLongState,
    floorPrice: MutableState<String>,
    ownerName: MutableState<String>,
    phone: MutableState<String>,
    manualToken: MutableState<String>,
    authInfo: MutableState<Map<String, Any?>>,
    billType: MutableState<String>,
    billInfo: MutableState<Map<String, Any?>>,
    onSuccess: State<() -> Unit>
) {
    Uni.hideKeyboard()
    // Guard against a second tap: if a request is already in flight, nothing happens.
    if (submitting.value) return
    if (billId.longValue <= 0) {
        Uni.showToast("请选择车辆")
        return
    }

    // Example: " 12.345 " becomes "12.34", while "abc" becomes "" and triggers the price toast
    // below.
    val finalFloorPrice = normalizePriceInput(floorPrice.value)
    floorPrice.value = finalFloorPrice
    if (finalFloorPrice.isBlank()) {
        Uni.showToast("请填写给操作底价")
        return
    }
    val user = ownerName.value.trim()
    if (user.isBlank()) {
        Uni.showToast("请填写您的姓名")
        return
    }
    // Example: "13812345678" passes; "12812345678" fails because the second digit must be 3 to 9.
    val phoneVal = phone.value.trim()
    if (!phoneValid(phoneVal)) {
        Uni.showToast("请输入正确手机号")
        return
    }
    // A manually entered token wins; otherwise fall back to the one in the auth info.
    val token = manualToken.value.trim().ifBlank { authInfo.value["token"].asString().trim() }
    if (token.isBlank()) {
        Uni.showFailToast("找车凭证缺失，请重新打开链接")
        return
    }
    // Set only after every check has passed, and cleared in finally whatever the outcome.
    submitting.value = true
    Uni.showLoading("正在提交...")
    try {
        val post = buildApplyPayload(
            token = token,
            name = user,
            phone = phoneVal,
            billId = billId.longValue,
            billType = billType.value,
            floorPrice = finalFloorPrice,
            bill = billInfo.value
        )
        val res = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("other/apply/bids", post) }
        if (res.responseCode() == 200) {
            Uni.showSuccessToast("提交成功")
            // The delay lets the success toast show before the page leaves. The loading dialog
            // stays up through the delay and the back call, and is hidden after them.
            delay(1000)
            onSuccess.value.invoke()
            Uni.hideLoading()
            return
        }
        Uni.hideLoading()
        Uni.showFailToast(res.responseMsg("提交失败"))
    } catch (e: Exception) {
        // The loading dialog is hidden first. Cancellation is then rethrown, so leaving the page
        // mid-request shows no network-error toast, and finally still clears submitting.
        Uni.hideLoading()
        if (e is CancellationException) throw e
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        submitting.value = false
    }
}

@Composable
private fun CustomerInfoCard(customer: Map<String, Any?>) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 14.dp, end = 14.dp, top = 8.dp, bottom = 8.dp)
    ) {
        InfoRow("价格范围", customerPriceText(customer))
        InfoRow("车型要求", joinTextList(customer["carTypes"], "不限"))
        InfoRow("品牌要求", customerBrandText(customer))
        InfoRow("车龄要求", customer["carAge"].asString().trim().ifBlank { "不限" })
        InfoRow("外观颜色", joinTextList(customer["outColors"], "不限"))
        InfoRow("内饰颜色", joinTextList(customer["innerColors"], "不限"))
        InfoRow("其他备注", customer["remarks"].asString().trim().ifBlank { "无" })
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            Modifier.width(72.dp),
            colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(13f).sp
        )
        Text(
            value,
            Modifier.weight(1f),
            colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(14f).sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Composables that draw the creator card and the selectable car row of the apply-cars page.

@Composable
private fun SelectCarRow(
	targetCarId: Long,
	bill: Map<String, Any?>,
	onClick: () -> Unit
) {
	// The whole row is clickable through FormRowContainer; its content comes from
	// selectCarRowContent.
	FormRowContainer(onClick = onClick) { selectCarRowContent(targetCarId, bill) }
}

// ─── 发单人信息卡 ───────────────────────────────────────────────
@Composable
private fun CreatorCard(name: String, portrait: String, modifier: Modifier = Modifier) {
	Row(
		modifier = modifier.fillMaxWidth().height(66.dp).clip(RoundedCornerShape(12.dp))
			.background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 14.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
			Image(painterResource(R.drawable.portrait_bg), null,
				Modifier.size(44.dp), contentScale = ContentScale.Fit)
			AsyncImage(
				model = portrait.ifBlank { null },
				contentDescription = null,
				modifier = Modifier.size(40.dp).clip(CircleShape),
				placeholder = painterResource(R.drawable.portrait),
				error = painterResource(R.drawable.portrait),
				fallback = painterResource(R.drawable.portrait),
				contentScale = ContentScale.Crop
			)
		}
		Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
			Text(text = name,
				color = colorResource(R.color.color_272727),
				fontSize = displayService.getFontSize(15f).sp,
				fontWeight = FontWeight.Bold,
				overflow = TextOverflow.Ellipsis, maxLines = 1)
			Text(text = "期待与您合作共赢",
				color = colorResource(R.color.color_8B8B8B),
				fontSize = displayService.getFontSize(12f).sp)
		}
	}
}

// Content of the car selection row: required label, then the chosen car system
// (or a placeholder) right-aligned with a trailing arrow icon.
@Composable
private fun RowScope.selectCarRowContent(
    carId: Long,
    selectedCar: Map<String, Any?>
) {
    RequiredLabel("选择车辆")
    Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A chosen car with a blank carSystem shows 已选择车辆, not the placeholder; the grey colour is
        // used only while no car is chosen.
        val carName = if (carId > 0L) {
            selectedCar["carSystem"].asString().trim().ifBlank { "已选择车辆" }
        } else {
            "请选择"
        }
        // weight with fill = false lets a long name shrink and ellipsize without pushing the arrow
        // icon out of the row.
        Text(
            modifier = Modifier.weight(1f, fill = false),
            text = carName,
            color = colorResource(id = if (carId > 0L) R.color.color_272727 else R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            modifier = Modifier.padding(start = 8.dp),
            symbol = "\uEAC3",
            iconSize = 13f,
            iconColor = colorResource(id = R.color.color_A9A9A9)
        )
    }
}

@Composable
private fun SelectedCarCard(
    bill: Map<String, Any?>,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Draws the bill with the shared shop item, after toShopItemData converts it; status and
        // itemWidth are fixed values for this page.
        Item(
            data = bill.toShopItemData(),
            status = "库存",
            itemWidth = 700f,
            onClick = onClick
        )
    }
}

@Composable
private fun PriceInputRow(
    title: String,
    value: String,
    suffix: String,
    placeholder: String,
    keyboardType: KeyboardType,
    maxLength: Int,
    onValueChange: (String) -> Unit
) {
    // Same layout as TextInputRow, plus a unit suffix after the input inside a right-aligned row.
    FormRowContainer {
        RequiredLabel(title)
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ApplyBasicInput(
                value,
                placeholder,
                keyboardType,
                maxLength,
                Modifier.weight(1f),
                onValueChange
            )
            Text(
                modifier = Modifier.padding(start = 8.dp),
                text = suffix,
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}

// Form-row layout helpers: a labelled text input row, its row container, and the required-field label.
@Composable
private fun TextInputRow(
    title: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    maxLength: Int,
    onValueChange: (String) -> Unit,
    showDivider: Boolean = true,
) {
    FormRowContainer(showDivider = showDivider) {
        RequiredLabel(title)
        ApplyBasicInput(
            value,
            placeholder,
            keyboardType,
            maxLength,
            Modifier.weight(1f),
            onValueChange,
        )
    }
}

/**
 * Each form row is 45dp high with 15dp side padding. It is clickable only when onClick is given,
 * and an inset 0.5dp divider follows unless showDivider is false.
 */
@Composable
private fun FormRowContainer(
    showDivider: Boolean = true,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick))
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
        if (showDivider) {
            Divider(
                modifier = Modifier.padding(start = 15.dp),
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
        }
    }
}

@Composable
private fun RequiredLabel(title: String) {
    // The fixed 106dp width makes the inputs of all rows start at the same x position; the red
    // asterisk marks the field as required.
    Row(
        modifier = Modifier.width(106.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_272727),
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1,
        )
        Text(
            text = "*",
            modifier = Modifier.padding(start = 4.dp),
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(15f).sp,
        )
    }
}

@Composable
private fun ApplyBasicInput(
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    maxLength: Int,
    modifier: Modifier,
    onValueChange: (String) -> Unit,
) {
    // maxLength is applied before the caller's callback, so callers never see more than maxLength
    // characters. The wrapping lambda is remembered on maxLength and onValueChange, and since
    // callers pass new lambdas, it is rebuilt whenever a caller recomposes.
    BasicTextField(
        value = value,
        onValueChange = remember(maxLength, onValueChange) {
            { text: String -> onValueChange(text.take(maxLength)) }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = ImeAction.Done,
        ),
        textStyle = TextStyle(
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_272727),
            textAlign = TextAlign.End,
        ),
        modifier = modifier,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The placeholder is drawn behind the text field only while the value is blank,
                // and both are right-aligned.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        color = colorResource(R.color.color_A9A9A9),
                        textAlign = TextAlign.End,
                    )
                }
                innerTextField()
            }
        },
    )
}

/**
 * Combines the form fields with car details copied from the chosen bill. Missing bill keys are
 * sent as empty strings, and imgList is sent as an empty list. billType carries the target type
 * name from the bills event.
 */
private fun buildApplyPayload(
    token: String,
    name: String,
    phone: String,
    billId: Long,
    billType: String,
    floorPrice: String,
    bill: Map<String, Any?>,
): Map<String, Any?> {
    return mapOf(
        "token" to token,
        "name" to name,
        "phone" to phone,
        "billId" to billId,
        "billType" to billType,
        "floorPrice" to floorPrice,
        "licenseAttribution" to bill["licenseAttribution"].asString().trim(),
        "firstLicenceDate" to bill["firstLicenceDate"].asString().trim(),
        "carSystem" to bill["carSystem"].asString().trim(),
        "carMotor" to bill["carMotor"].asString().trim(),
        "carGearbox" to bill["carGearbox"].asString().trim(),
        "carBrandId" to bill["carBrandId"].asString().trim(),
        "carSeriesId" to bill["carSeriesId"].asString().trim(),
        "carId" to bill["carId"].asString().trim(),
        "carColor" to bill["carColor"].asString().trim(),
        "vehicleMileage" to bill["vehicleMileage"].asString().trim(),
        "remarks" to bill["remarks"].asString().trim(),
        "imgList" to bill["imgList"].asValueList(),
    )
}

/**
 * Looks for the token at params.token, then params.data.token, then params.params.token, and
 * returns the first non-blank one, or "" if none is found. The nested values may also be JSON
 * strings, because asMap parses them.
 */
private fun resolveToken(params: Map<String, Any?>): String {
    val direct = params["token"].asString().trim()
    if (direct.isNotBlank()) {
        return direct
    }
    val data = params["data"].asMap()
    val fromData = data?.get("token").asString().trim()
    if (fromData.isNotBlank()) {
        return fromData
    }
    val nested = params["params"].asMap()
    return nested?.get("token").asString().trim()
}

private fun normalizePriceInput(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) {
        return ""
    }
    // Non-numeric text, NaN, infinities and negative numbers all give "", which onApplyClick
    // treats as a missing price.
    val numeric = trimmed.toDoubleOrNull() ?: return ""
    if (!numeric.isFinite() || numeric < 0.0) {
        return ""
    }
    // Integers are returned as typed, leading zeros included, e.g. "007" stays "007".
    if (!trimmed.contains(".")) {
        return trimmed
    }
    val parts = trimmed.split(".")
    // Decimals are cut to two digits, not rounded: "8.999" becomes "8.99", and ".5" becomes ".5".
    val roundedDecimal = parts.getOrNull(1).orEmpty().take(2)
    return parts.getOrNull(0).orEmpty() + "." + roundedDecimal
}

private fun sanitizeDecimalInput(value: String): String {
    // Keeps only digits and dots, then drops every dot after the first, e.g. "1.2.3a" becomes
    // "1.2.3" and then "1.23".
    val sanitized = buildString {
        value.forEach { char ->
            if (char.isDigit() || char == '.') {
                append(char)
            }
        }
    }
    val firstDotIndex = sanitized.indexOf('.')
    if (firstDotIndex < 0) {
        return sanitized
    }
    val builder = StringBuilder()
    sanitized.forEachIndexed { index, char ->
        if (char != '.' || index == firstDotIndex) {
            builder.append(char)
        }
    }
    return builder.toString()
}

private fun phoneValid(phone: String): Boolean {
    // Accepts exactly eleven digits that start with 1, with a second digit from 3 to 9.
    val regex = Regex("^1[3-9][0-9]{9}$")
    return regex.matches(phone)
}

private fun customerPriceText(customer: Map<String, Any?>): String {
    val startPrice = customer["startPrice"].asString().trim()
    val endPrice = customer["endPrice"].asString().trim()
    // A range is shown only when both bounds are present, e.g. startPrice 10 and endPrice 20 give
    // "10-20万元"; with either bound missing the text is 不限.
    if (startPrice.isBlank() || endPrice.isBlank()) {
        return "不限"
    }
    return "$startPrice-${endPrice}万元"
}

private fun customerBrandText(customer: Map<String, Any?>): String {
    // Each carBrands entry is a map with brand and series. Entries are joined as "brand series"
    // with the 、 separator, and entries where both parts are blank are skipped.
    val values = customer["carBrands"].asValueList().mapNotNull { item ->
        val map = item.asMap() ?: emptyMap()
        val brand = map["brand"].asString().trim()
        val series = map["series"].asString().trim()
        "$brand $series".trim().takeIf { it.isNotBlank() }
    }
    return values.joinToString("、").ifBlank { "不限" }
}

private fun joinTextList(value: Any?, emptyText: String): String {
    // Accepts a list, an array, a JSONArray or a JSON array string; blank items are dropped, and
    // an empty result gives emptyText.
    val values = value.asValueList().mapNotNull { item ->
        item.asString().trim().takeIf { it.isNotBlank() }
    }
    return values.joinToString("、").ifBlank { emptyText }
}

private fun creatorName(customer: Map<String, Any?>): String {
    // The creator's name comes from createPerson.name and defaults to 客户发布人 when it is missing or
    // blank.
    val map = customer["createPerson"].asMap()
    return map?.get("name").asString().trim().ifBlank { "客户发布人" }
}

private fun creatorPortrait(customer: Map<String, Any?>): String {
    // Returns "" when createPerson or its portrait is missing, which CreatorCard turns into the
    // fallback avatar.
    val map = customer["createPerson"].asMap()
    return map?.get("portrait").asString().trim()
}

// JSON and map helpers used to read bill data for the apply-cars page.

private fun firstImage(bill: Map<String, Any?>): String {
    // Tries img, then image, then cover. If none is set, it takes the first imgList entry that is
    // a non-blank string, or a map with a non-blank url, src, path, image or img, checked in that
    // order. Returns "" when no image is found.
    val direct = listOf("img", "image", "cover").firstNotNullOfOrNull { key ->
        bill[key].asString().trim().ifBlank { null }
    }
    if (!direct.isNullOrBlank()) return direct
    return bill["imgList"].asValueList().firstNotNullOfOrNull { item ->
        item.asString().trim().ifBlank { null }
            ?: item.asMap()?.let { map ->
                map["url"].asString().trim()
                    .ifBlank { map["src"].asString().trim() }
                    .ifBlank { map["path"].asString().trim() }
                    .ifBlank { map["image"].asString().trim() }
                    .ifBlank { map["img"].asString().trim() }
                    .ifBlank { null }
            }
    }.orEmpty()
}

private fun Map<String, Any?>.toShopItemData(): ShopItemData {
    // Maps loosely typed bill fields onto ShopItemData with trimmed strings; externalBiddingPrice
    // falls back to price, and then to salePrice, when blank.
    return ShopItemData(
        carImg = ShopItemImage(firstImage(this)),
        billType = this["billType"].asString().trim(),
        isNew = this["isNew"].asBoolean(),
        isEarnestMoney = this["isEarnestMoney"].asBoolean(),
        carType = this["carType"].asString().trim(),
        truckType = this["truckType"].asString().trim(),
        carSystem = this["carSystem"].asString().trim(),
        firstLicenceDate = this["firstLicenceDate"].asString().trim(),
        vehicleMileage = this["vehicleMileage"].asString().trim(),
        truckActuator = this["truckActuator"].asString().trim(),
        trailerType = this["trailerType"].asString().trim(),
        suspendType = this["suspendType"].asString().trim(),
        axlesNumber = this["axlesNumber"].asString().trim(),
        truckSeating = this["truckSeating"].asString().trim(),
        carMotor = this["carMotor"].asString().trim(),
        location = this["location"].asString().trim(),
        carLocation = this["carLocation"].asString().trim(),
        externalBiddingPrice = this["externalBiddingPrice"].asString().trim()
            .ifBlank { this["price"].asString().trim() }
            .ifBlank { this["salePrice"].asString().trim() },
        floorPrice = this["floorPrice"].asString().trim()
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // Reads code, falling back to status and then to 0; since asInt parses strings, a code of
    // "200" also counts as success.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A missing or blank msg gives the default; a numeric msg is shown as its digits.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

private fun Any?.resolvePayload(): Any? {
    // A value that is not a map comes back unchanged; a map is replaced by its data entry, or else
    // its info entry, or else itself.
    val map = asMap() ?: return this
    return map["data"] ?: map["info"] ?: this
}

private fun Any?.asMap(): Map<String, Any?>? {
    // Handles a Map (keys turned into strings), a JSONObject, or a string holding a JSON object.
    // JSON null, other types and unparsable strings give null.
    if (this == null || this == JSONObject.NULL) return null
    if (this is Map<*, *>) {
        return this.mapKeys { it.key.toString() }
    }
    if (this is JSONObject) {
        return this.toMapValue()
    }
    if (this is String) {
        return runCatching { JSONObject(this).toMapValue() }.getOrNull()
    }
    return null
}

private fun Any?.asValueList(): List<Any?> {
    // Handles lists, arrays, JSONArrays and JSON array strings; anything else, including an
    // unparsable string, gives an empty list.
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> this
        is Array<*> -> this.toList()
        is JSONArray -> this.toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    // Only strings, numbers and booleans are converted. A number uses its toString, so 12.0
    // becomes "12.0"; maps, lists and JSON null give the default.
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    // Numbers are truncated, strings are parsed after trimming, and true counts as 1; the string
    // "12.5" fails to parse and gives the default.
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    // Numbers are true when toInt is non-zero, so 0.5 is false. Strings are true only for "1",
    // "true" in any case, or 是; every other string is false, not the default.
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            val text = this.trim()
            text == "1" || text.equals("true", ignoreCase = true) || text == "是"
        }
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    // Same rules as asLong but for Int; numbers outside the Int range wrap through toInt.
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // Copies keys in iteration order into a LinkedHashMap, converting nested objects and arrays
    // through normalizeJsonValue.
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    // Builds a list of the same length, with each element normalized.
    return List(length()) { index -> normalizeJsonValue(opt(index)) }
}

private fun normalizeJsonValue(value: Any?): Any? {
    // Shared recursion point for toMapValue and toListValue: JSONObject.NULL becomes null, and
    // plain values such as strings and numbers pass through unchanged.
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
