package cn.valrorio.book.pages.book.customer.apply_cars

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
import androidx.compose.runtime.Composable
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

// Page for submitting a car to a customer: keeps the form state, loads the customer
// and lays out the form with its submit actions.
@Composable
fun CashbookCustomerApplyCarsApplyCarsPage(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
	val scope = rememberCoroutineScope()
	val scrollState = rememberScrollState()
	val latestOnBack = rememberUpdatedState(onBack)
	val latestOnNavigate = rememberUpdatedState(onNavigate)
	// The timestamp makes the storage key unique to this page instance; it is remembered once, so
	// the picker route and the dispose handler see the same key.
	val billKey = remember { "customer.apply.bill.${System.currentTimeMillis()}" }

	val token = remember { mutableStateOf("") }
	val customer = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
	val selectedCar = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
	val bookName = remember { mutableStateOf("账本") }
	val targetId = remember { mutableLongStateOf(0L) }
	val selectedCarId = remember { mutableLongStateOf(0L) }
	val price = remember { mutableStateOf("") }
	// Keyed on params so new params reset the contact fields; bootstrap also resets them from the
	// current user.
	val contactName = remember(params) { mutableStateOf(userService.user.nickname.trim()) }
	val contactPhone = remember(params) { mutableStateOf(userService.user.phone.trim()) }
	val pageLoading = remember { mutableStateOf(false) }
	val submitting = remember { mutableStateOf(false) }

	// Loads the token and, when a target user is given, the customer shown on the page.
	suspend fun bootstrap() {
		contactName.value = userService.user.nickname.trim()
		contactPhone.value = userService.user.phone.trim()
		pageLoading.value = true
		try {
			// A token is read only when params are empty or carry "auth"; otherwise it stays
			// empty, and the blank check below forces a login.
			token.value = if (params.isEmpty() || params.containsKey("auth")) {
				authService.getLocalTokenSilently().ifBlank { authService.refreshToken() }
			} else {
				""
			}
			if (token.value.isBlank()) {
				authService.login()
				token.value = authService.getLocalTokenSilently().ifBlank { authService.refreshToken() }
			}
			// Only a positive id loads the customer; otherwise customer stays empty and no
			// targetUserId is sent on submit.
			val targetUserId = params["targetUserId"].toString().toLongOrZero()
			if (targetUserId > 0L) {
				targetId.longValue = targetUserId
				val result = sellerState.get(targetUserId, true)
				if (!hasEnvelopeError(result, "提交车辆信息", latestOnBack.value)) {
					customer.value = responseData(result)
				}
			}
		} finally {
			// Cleared in finally so a failed load still re-enables the submit button.
			pageLoading.value = false
		}
	}

	DisposableEffect(billKey) {
		onDispose {
			// The old entry is removed first so the save below replaces it rather than mixing with
			// values the picker stored.
			storageService.remove(billKey)
			// bookName starts as "账本", so this save runs unless bookName has been made blank.
			if (selectedCar.value.isNotEmpty() || bookName.value.isNotBlank()) {
				storageService.save(
					billKey,
					mutableMapOf<String, Any?>("selectedCarId" to selectedCarId.longValue,
						"selectedCar" to selectedCar.value, "bookName" to bookName.value,
						"targetId" to targetId.longValue, "price" to price.value),
				)
			}
		}
	}

	LaunchedEffect(params) {
		bootstrap()
	}

	// The selected car map is left out; only its id marks the car choice as changed.
	val snapshot = ApplyCarsUnsavedSnapshot(
		bookName.value,
		selectedCarId.longValue,
		price.value,
		contactName.value,
		contactPhone.value,
	)
	val hasUnsavedChanges = rememberHasUnsavedChanges(
		snapshot,
		key = resolveToken(params),
	)
	// Leaving the page is blocked while the snapshot differs from its remembered state.
	PromptBlockEffect(
		owner = rememberPromptBlockOwner("customer-apply-cars"),
		blocked = hasUnsavedChanges,
		message = "提交车辆编辑中",
	)

	Column(
		modifier = modifier
			.fillMaxSize()
			.customKeyboardPan()
			.background(colorResource(R.color.color_F0F0F0)),
	) {
		NavBar(
			title = "提交车辆",
			onClick = latestOnBack.value,
			hasUnsavedChanges = hasUnsavedChanges,
			onSubmit = {
				scope.launch {
					// The flag stops a second tap from sending a duplicate apply while one is in
					// flight.
					if (submitting.value) return@launch
					submitting.value = true
					val body = mutableMapOf<String, Any?>(
						"bookId" to selectedCarId.longValue,
						"bookName" to bookName.value,
						"selectedCar" to selectedCar.value,
						"price" to price.value.toDoubleOrZero(),
						"nickname" to contactName.value.ifBlank { userService.user.nickname.trim() },
						"phone" to contactPhone.value.ifBlank { userService.user.phone.trim() },
						"authId" to token.value,
					)
					// The target comes from the loaded customer's id, not from params, and is sent
					// only when positive.
					val targetUserId = customer.value["id"].toString().toLongOrZero()
					if (targetUserId > 0L) {
						body["targetUserId"] = targetUserId
					}
					val result = bookReal.createApply(body, true)
					if (!hasEnvelopeError(result, "提交车辆信息", latestOnBack.value)) {
						toastSuccess("提交成功")
						latestOnBack.value()
					}
					submitting.value = false
				}
			},
		)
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
				name = customer.value.creatorName(),
				portrait = customer.value.creatorPortrait(),
				modifier = Modifier.padding(top = 10.dp),
			)
			Column(
				modifier = Modifier
					.padding(top = 10.dp)
					.fillMaxWidth()
					.clip(RoundedCornerShape(12.dp))
					.background(colorResource(R.color.color_FFFFFF)),
			) {
				// The current selection is stored under billKey before navigating so the picker
				// can read it and write its choice back under the same key.
				SelectCarRow(
					selectedCarId = selectedCarId.longValue,
					selectedCar = selectedCar.value,
					onClick = {
						storageService.save(
							billKey,
							mutableMapOf<String, Any?>("selectedCarId" to selectedCarId.longValue,
								"bookName" to bookName.value),
						)
						latestOnNavigate.value("/customer/apply/book-items",
							mutableMapOf<String, Any?>("openMode" to "mall_select_front",
								"billKey" to billKey, "srcUserId" to targetId.longValue, "source" to "apply"))
					},
				)
				if (selectedCarId.longValue > 0L) {
					SelectedCarCard(
						selectedCar = selectedCar.value,
						onClear = {
							selectedCarId.longValue = 0L
							latestOnNavigate.value("/customer/apply/book-items",
								mutableMapOf<String, Any?>("openMode" to "clear_mall_flags",
									"selectBillKey" to "", "srcUserId" to 0L, "source" to ""))
							selectedCar.value = emptyMap()
						},
					)
				}
				PriceInputRow(
					label = "给操作底价",
					value = price.value,
					unit = "万元",
					placeholder = "请填写",
					keyboardType = KeyboardType.Decimal,
					maxLength = 6,
					onValueChange = { next ->
						val filtered = next.removeInvalidDecimal()
						val parts = filtered.split(".")
						price.value = when {
							// The whole part keeps at most 6 characters and everything after the
							// first dot is merged and cut to 2 places, e.g. "1234567.891" becomes
							// "123456.89" and "1.2.3" becomes "1.23".
							parts.size <= 1 -> filtered.take(6)
							else -> "${parts[0].take(6)}.${parts.drop(1).joinToString("").take(2)}"
						}
					},
				)
				TextInputRow(
					label = "您的姓名",
					value = contactName.value,
					placeholder = "请填写",
					keyboardType = KeyboardType.Text,
					maxLength = 6,
					onValueChange = { next -> contactName.value = next.take(6) },
				)
				TextInputRow(
					label = "您的手机号",
					value = contactPhone.value,
					placeholder = "请填写",
					keyboardType = KeyboardType.Number,
					maxLength = 11,
					onValueChange = { next -> contactPhone.value = next.filter { it.isDigit() }.take(11) },
					readOnly = false,
				)
			}
			Box(
				modifier = Modifier
					.padding(top = 16.dp)
					.fillMaxWidth(),
				contentAlignment = Alignment.Center,
			) {
				Box(
					modifier = Modifier
						.fillMaxWidth(0.7f)
						.height(42.dp)
						.clip(RoundedCornerShape(21.dp))
						.background(colorResource(R.color.color_C40000))
						.clickable(enabled = !pageLoading.value && !submitting.value, onClick = {
							scope.launch {
								if (submitting.value) return@launch
								submitting.value = true
								val body = mutableMapOf<String, Any?>(
									"bookId" to selectedCarId.longValue,
									"bookName" to bookName.value,
									"selectedCar" to selectedCar.value,
									"price" to price.value.toDoubleOrZero(),
									"nickname" to contactName.value.ifBlank { userService.user.nickname.trim() },
									"phone" to contactPhone.value.ifBlank { userService.user.phone.trim() },
									"authId" to token.value,
								)
								val targetUserId = customer.value["id"].toString().toLongOrZero()
								if (targetUserId > 0L) {
									body["targetUserId"] = targetUserId
								}
								val result = bookReal.createApply(body, true)
								// On an envelope error the back handler is passed as the trailing
								// lambda; on success the page shows a toast and goes back.
								val ok = !hasEnvelopeError(result, "提交车辆信息") { latestOnBack.value() }
								if (ok) {
									toastSuccess("提交成功")
									latestOnBack.value()
								}
								submitting.value = false
							}
						}),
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
			Spacer(modifier = Modifier
				.height(40.dp)
				.navigationBarsPadding())
		}
	}
}
