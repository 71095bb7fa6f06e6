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
 * Endpoint and route paths carry no leading slash.
 */
private const val API_APPLY_BIDS = "other/apply/bids"
private const val API_BIDS_INFO = "other/get/bids/info"
private const val ROUTE_CUSTOMER_BILLS = "pages/book/customer/bills/bills"
private const val ROUTE_SHOP_DETAILS = "pages/shop/stores/details/details"

// Both entry points forward to the shared apply-cars page with its default modifier.
@Composable
fun ApplyCars(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) = CashbookCustomerApplyCarsApplyCarsPage(params, onBack = onBack, onNavigate = onNavigate)

/**
 * With the default callbacks, back and navigation requests do nothing, so a host must pass both to
 * let the user leave this page.
 */
@Composable
fun CustomerApplyCarsApplyCarsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) = CashbookCustomerApplyCarsApplyCarsPage(params, onBack = onBack, onNavigate = onNavigate)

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
			confirmUnsavedChanges = hasUnsavedChanges,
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

@Composable
fun CashbookCustomerApplyCarsApplyCarsPage(
    params: Map<String, Any?> = emptyMap(),
    onNext: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBack: () -> Unit = {}
) {
    // The effect and the handlers read these, so they always call the latest lambdas without
    // restarting the LaunchedEffect.
    val onNextState = rememberUpdatedState(onNext)
    val onBackState = rememberUpdatedState(onBack)
    var token by remember { mutableStateOf("") }
    var bookInfo by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var bill by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var targetType by remember { mutableStateOf("账本") }
    var targetId by remember { mutableLongStateOf(0L) }
    var targetCarId by remember { mutableLongStateOf(0L) }
    var floorPrice by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }
    // Remembered once, so the bills page is always given the same event name while this page stays
    // in composition. Uni.now() keeps it distinct from other instances of the page.
    val callbackId = remember { "apply_cars_${Uni.now()}" }
    val scope = rememberCoroutineScope()

    // Receives the bill and target chosen on the bills page.
    DisposableEffect(callbackId) {
        // Kept in a val so that off() removes the same listener instance that on() added. Missing
        // target fields fall back to "账本" and 0.
        val callback: (Any?) -> Unit = { value ->
            val map = asMap(value) ?: emptyMap()
            bill = asMap(map["bill"]) ?: emptyMap()
            val target = asMap(map["target"]) ?: emptyMap()
            targetType = asString(target["targetType"], "账本").trim().ifBlank { "账本" }
            targetId = asLong(target["targetId"])
            targetCarId = asLong(target["targetCarId"])
            if (floorPrice.isBlank()) {
                // This only fills an empty floor price, so a value the user has typed is never
                // overwritten by the chosen bill.
                floorPrice = asString(bill["floorPrice"]).trim()
            }
        }
        Uni.on(callbackId, callback)
        // Without this the listener would outlive the page and write into state that is no longer
        // shown.
        onDispose { Uni.off(callbackId, callback) }
    }

    // Runs once on entry. Nickname and phone are filled from the signed-in user only if they are
    // still blank.
    LaunchedEffect(Unit) {
        nickname = nickname.ifBlank { userService.user.nickname.trim() }
        phone = phone.ifBlank { userService.user.phone.trim() }

        val resolvedToken = resolveToken(params)
        // Without a token the page leaves at once and no request is made.
        if (resolvedToken.isBlank()) {
            Uni.showFailToast("页面参数异常")
            onBackState.value.invoke()
            return@LaunchedEffect
        }

        token = resolvedToken
        isLoading = true
        Uni.showLoading("加载中...")
        try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "other/get/bids/info", mapOf(
                        "token" to resolvedToken
                    )
                )
            }
            if (responseCode(response) == 200) {
                val info = asMap(resolvePayload(response["data"])) ?: emptyMap()
                bookInfo = info
                // A non-blank token from the server replaces the one taken from params, and submit
                // uses it.
                val serverToken = asString(info["token"]).trim()
                if (serverToken.isNotBlank()) {
                    token = serverToken
                }
                // A targetId already set by the bills-page callback wins over the book's own id.
                if (targetId <= 0L) {
                    targetId = asLong(info["bookId"])
                }
                Uni.hideLoading()
            } else {
                Uni.showFailToast(responseMsg(response, "加载失败"))
            }
        } catch (_: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Clearing this switches the content from the loading layout to the full form,
            // whatever the outcome.
            isLoading = false
        }
    }

    // The car card does nothing until a car has been chosen (targetCarId > 0).
    ApplyCarsContent(
        viewModel = ApplyCarsUiModel(
            token = token,
            bookUserName = asString(bookInfo["bookUserName"], "老板").trim().ifBlank { "老板" },
            bookName = asString(bookInfo["bookName"]).trim(),
            bookAddress = asString(bookInfo["bookAddress"]).trim(),
            bookPhone = asString(bookInfo["bookPhone"]).trim(),
            usedPhone = phone.trim().ifBlank { asString(bookInfo["usedPhone"]).trim() },
            selectedBill = bill,
            targetType = targetType,
            targetId = targetId,
            targetCarId = targetCarId,
            shopId = asLong(bookInfo["shopId"]),
            shopUid = asLong(bookInfo["uid"]),
            shopUuid = asString(bookInfo["uuid"]).trim(),
            isLoading = isLoading,
            isSubmitting = isSubmitting,
            floorPrice = floorPrice,
            nickname = nickname,
            phone = phone
        ),
        onSelectCar = {
            Uni.hideKeyboard()
            onNextState.value.invoke(
                "pages/book/customer/bills/bills",
                mapOf(
                    "type" to "minishop",
                    "event" to callbackId,
                    "callbackId" to callbackId,
                    "targetType" to targetType,
                    "targetId" to targetId,
                    "targetCarId" to targetCarId
                )
            )
        },
        onCarClick = {
            Uni.hideKeyboard()
            if (targetCarId <= 0L) return@ApplyCarsContent
            onNextState.value.invoke(
                "pages/shop/stores/details/details", mapOf(
                    "shop" to mapOf(
                        "uinfo" to (asMap(bill["uinfo"]) ?: emptyMap<String, Any?>())
                    ),
                    "bill" to bill,
                    "isBids" to true
                )
            )
        },
        onPhoneChange = { phone = it },
        onNicknameChange = { nickname = it },
        onSubmit = {
            Uni.hideKeyboard()
            val normalizedToken = token.trim()
            val normalizedUsedPhone = phone.trim().ifBlank { asString(bookInfo["usedPhone"]).trim() }
            val floor = floorPrice.toIntOrNull() ?: -1
            val resolvedTargetId = targetId.takeIf { it > 0L } ?: asLong(bookInfo["bookId"])
            val resolvedTargetCarId = targetCarId.takeIf { it > 0L } ?: asLong(bookInfo["carId"])

            if (normalizedToken.isBlank()) {
                // The checks run in order (token, phone, car), and the first failure stops the
                // submit. floor is -1 when floorPrice is not a whole number, for example "" or
                // "12.5", and is sent as -1.
                Uni.showFailToast("页面参数异常")
                return@ApplyCarsContent
            }
            if (normalizedUsedPhone.isBlank()) {
                Uni.showFailToast("请输入手机号")
                return@ApplyCarsContent
            }
            if (resolvedTargetCarId <= 0L) {
                // targetCarId falls back to the book's carId, so this only fails when neither is
                // positive.
                Uni.showFailToast("请选择尾货车辆")
                return@ApplyCarsContent
            }

            isSubmitting = true
            Uni.showLoading("提交中...")
            scope.launch {
                // After a success isSubmitting stays true. Only the failure and exception paths
                // reset it.
                try {
                    val response = withContext(Dispatchers.IO) {
                        httpManager.post<Map<String, Any?>>(
                            "customer/offer_car/save", mapOf(
                                "phone" to normalizedUsedPhone,
                                "token" to normalizedToken,
                                "floorPrice" to floor,
                                "targetType" to targetType,
                                "targetId" to resolvedTargetId,
                                "targetCarId" to resolvedTargetCarId
                            )
                        )
                    }
                    if (responseCode(response) == 200) {
                        Uni.hideLoading()
                        val payload = asMap(resolvePayload(response["data"]))
                        Uni.showSuccessToast(
                            asString(payload?.get("text"), responseMsg(response, "留在状态（vip用户才可见哦"))
                        ) {
                            scope.launch {
                                // Clearing floorPrice after 1 s also lets the next bill chosen on
                                // the bills page fill it again.
                                delay(1000); floorPrice = ""
                            }
                        }
                    } else {
                        isSubmitting = false
                        Uni.showFailToast(responseMsg(response, "提底价失败"))
                    }
                } catch (_: Exception) {
                    isSubmitting = false
                    Uni.showFailToast("网络异常，请稍后再试")
                } finally {
                    // Hides the loading dialog on every outcome, including after the success
                    // branch has already hidden it.
                    Uni.hideLoading()
                }
            }
        },
        onBack = {
            Uni.hideKeyboard()
            onBackState.value.invoke()
        },
        onFloorPriceChange = { floorPrice = it }
    )
}

@Composable
private fun ApplyCarsContent(
    viewModel: ApplyCarsUiModel,
    onSelectCar: () -> Unit,
    onCarClick: () -> Unit,
    onPhoneChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onFloorPriceChange: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF0F0F0))) {
        Uni.PageHeader(title = "提底价", onBack = onBack) {
            // While loading, only an empty selection card and the submit card are drawn. The
            // header, contact and tips are skipped.
            if (viewModel.isLoading) {
                ApplyCarsSelectionCard(selectedBill = emptyMap(), onSelect = onSelectCar)
                Spacer(modifier = Modifier.height(44.dp))
                ApplyCarsSubmitCard(viewModel = viewModel, onSubmit = onSubmit)
                return@PageHeader
            }
            ApplyCarsHeaderCard(viewModel = viewModel, onCarClick = onCarClick)
            ApplyCarsSelectionCard(selectedBill = viewModel.selectedBill, onSelect = onSelectCar)
            Spacer(modifier = Modifier.height(24.dp))
            ApplyCarsContactCard(
                viewModel = viewModel,
                onNicknameChange = onNicknameChange,
                onPhoneChange = onPhoneChange
            )
            Spacer(modifier = Modifier.height(24.dp))
            ApplyCarsSubmitCard(viewModel = viewModel, onSubmit = onSubmit)
            Spacer(modifier = Modifier.height(12.dp))
            ApplyCarsTips(tips = viewModel.tips)
        }
    }
}

internal suspend fun onApplyClick(
    submitting: MutableState<Boolean>,
    billId: MutableLongState,
    floorPrice: MutableState<String>,
    ownerName: MutableState<String>,
    phone: MutableState<String>,
    manualToken: MutableState<String>,
    authInfo: MutableState<Map<String, Any>>,
    billType: MutableState<String>,
    billInfo: MutableState<Map<String, Any>>,
    onSuccess: State<() -> Unit>
) {
    Uni.hideKeyboard()
    // Blocks a second submit while a request is still in flight.
    if (readSubmitting(submitting)) return
    if (readBillId(billId) <= 0) {
        Uni.showToast("请选择车辆")
        return
    }

    val finalFloorPrice = normalizePriceInput(readFloorPrice(floorPrice))
    // Writes the normalized price back so the field shows exactly what gets sent.
    floorPrice.value = finalFloorPrice
    if (finalFloorPrice.isBlank()) {
        Uni.showToast("请填写给操作底价")
        return
    }
    val user = readOwnerName(ownerName).trim()
    if (user.isBlank()) {
        Uni.showToast("请填写您的姓名")
        return
    }
    val phoneVal = readPhone(phone).trim()
    if (!phoneValid(phoneVal)) {
        Uni.showToast("请输入正确手机号")
        return
    }
    // A manually entered token wins; otherwise fall back to the one in the auth info.
    val token = readManualToken(manualToken).trim().ifBlank { asString(readAuthInfo(authInfo)["token"]).trim() }
    if (token.isBlank()) {
        Uni.showFailToast("找车凭证缺失，请重新打开链接")
        return
    }
    // Set before the request. The finally block clears it on every exit, including the early
    // return after success.
    writeSubmitting(submitting, true)
    Uni.showLoading("正在提交...")
    try {
        val post = buildApplyPayload(
            token = token,
            name = user,
            phone = phoneVal,
            billId = readBillId(billId),
            billType = readBillType(billType),
            floorPrice = finalFloorPrice,
            bill = readBillInfo(billInfo)
        )
        // The network call runs on the IO dispatcher so the UI thread is not blocked.
        val res = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("other/apply/bids", post) }
        if (responseCode(res) == 200) {
            Uni.showSuccessToast("提交成功")
            // Keeps the success toast on screen for a second before onSuccess runs.
            delay(1000)
            readOnSuccess(onSuccess).invoke()
            Uni.hideLoading()
            return
        }
        Uni.showFailToast(responseMsg(res, "提交失败"))
    } catch (_: Exception) {
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        writeSubmitting(submitting, false)
    }
}

private fun DisposableEffectScope.bindBillCallback(
    key: String,
    authInfo: MutableState<Map<String, Any>>,
    billType: MutableState<String>,
    selectedCarId: MutableLongState,
    draftCarId: MutableLongState,
    floorPrice: MutableState<String>
): DisposableEffectResult {
    // Subscribes before taking the sticky value, so an event posted before this effect ran is
    // still handled once.
    val subscriptionId = EventUtil.on(key) { payload ->
        handleBillCallback(authInfo, billType, selectedCarId, draftCarId, floorPrice, payload)
    }
    val initialData = EventUtil.consumeSticky(key)
    if (initialData != null) {
        handleBillCallback(authInfo, billType, selectedCarId, draftCarId, floorPrice, initialData)
    }
    // Unsubscribes by id, so only this listener is removed from the key.
    return onDispose {
        EventUtil.off(key, subscriptionId)
    }
}

private fun launchApplyClick(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    billId: MutableLongState,
    floorPrice: MutableState<String>,
    ownerName: MutableState<String>,
    phone: MutableState<String>,
    manualToken: MutableState<String>,
    authInfo: MutableState<Map<String, Any>>,
    billType: MutableState<String>,
    billInfo: MutableState<Map<String, Any>>,
    onSuccess: State<() -> Unit>
) {
    // Runs in the caller's scope, so cancelling that scope also ends the request.
    scope.launch {
        onApplyClick(
            submitting,
            billId,
            floorPrice,
            ownerName,
            phone,
            manualToken,
            authInfo,
            billType,
            billInfo,
            onSuccess
        )
    }
}

private fun selectCarItem(
    value: String,
    onCarClick: State<(String, Map<String, Any>) -> Unit>,
    detail: MutableState<Map<String, Any>>,
    selectedCarId: MutableLongState,
    draftCarId: MutableLongState
) {
    onSelectCarClick(value, onCarClick, detail, selectedCarId, draftCarId)
}

private fun onCarItemClick(
    draftCarId: MutableLongState,
    carCallback: State<(String, Map<String, Any>) -> Unit>,
    detail: MutableState<Map<String, Any>>
) {
    onCarClick(draftCarId, carCallback, detail)
}

private fun onPriceInput(floorPrice: MutableState<String>, it: String) {
    // The 6-character cap is applied after sanitizing, so the decimal point counts toward it. A
    // sanitized "1234.56" becomes "1234.5".
    floorPrice.value = sanitizeDecimalInput(it).take(6)
}

private fun onCodeChanged(codeState: MutableState<String>, value: String) {
    // Pasted or over-long input keeps only its first six characters. Unlike the phone field,
    // non-digit characters are kept.
    setCode(codeState, value.take(6))
}

// Keeps only the digits of the input, at most 11 of them.
private fun onPhoneChanged(phoneState: MutableState<String>, value: String) {
    setPhone(phoneState, value.filter { it.isDigit() }.take(11))
}

private fun launchLoad(
    scope: CoroutineScope,
    requestIdState: MutableState<Int>,
    initBusyState: MutableLongState,
    submitBusyState: MutableState<Boolean>,
    customerState: MutableState<Map<String, Any?>>,
    qualificationState: MutableState<List<Map<String, Any?>>>,
    operatorState: MutableState<List<Map<String, Any?>>>,
    bookingOperatorState: MutableState<String>,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    errorState: State<String>
) {
    // The load runs in the caller's scope, so this returns at once and the load stops when that
    // scope is cancelled.
    scope.launch {
        loadApplyCarsData(
            requestIdState = requestIdState,
            initBusyState = initBusyState,
            submitBusyState = submitBusyState,
            customerState = customerState,
            qualificationState = qualificationState,
            operatorState = operatorState,
            bookingOperatorState = bookingOperatorState,
            phoneState = phoneState,
            codeState = codeState,
            errorState = errorState
        )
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
        // Whitespace-only text counts as empty and shows "不限".
        InfoRow("车龄要求", customer["carAge"].asString().trim().ifBlank { "不限" })
        InfoRow("外观颜色", joinTextList(customer["outColors"], "不限"))
        InfoRow("内饰颜色", joinTextList(customer["innerColors"], "不限"))
        // Blank remarks show "无" rather than "不限", since there is no limit to describe.
        InfoRow("其他备注", customer["remarks"].asString().trim().ifBlank { "无" })
    }
}

/**
 * One label/value line of the customer card. The fixed 72.dp label width keeps all values starting
 * at the same x.
 */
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
        // The value takes the rest of the row. Long text is cut to two lines ending in an ellipsis
        // rather than growing the row.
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
	bill: Map<String, Any>,
	onClick: () -> Unit
) {
	// The container's receiver is passed through so the row content is laid out in that scope.
	FormRowContainer(onClick = onClick) { selectCarRowContent(targetCarId, bill, this) }
}

// ─── 发单人信息卡 ───────────────────────────────────────────────
@Composable
private fun CreatorCard(name: String, portrait: String, modifier: Modifier = Modifier) {
	Row(
		modifier = modifier.fillMaxWidth().height(66.dp).clip(RoundedCornerShape(12.dp))
			.background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 14.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		// The 44dp backdrop is drawn first and the 40dp circular avatar over it, leaving a 2dp
		// ring of portrait_bg visible on each side.
		Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
			Image(painterResource(R.drawable.portrait_bg), null,
				Modifier.size(44.dp), contentScale = ContentScale.Fit)
			// Blank portrait strings become null so Coil shows the fallback painter instead of
			// attempting a load that can only fail; placeholder, error and fallback all use the
			// same default portrait.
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
			// One line with ellipsis keeps long names from growing the card, whose height is fixed
			// at 66dp.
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
        // Any carId of zero or below counts as "no car chosen" and shows the grey placeholder.
        val carName = if (carId > 0L) {
            // A chosen car with a blank carSystem falls back to a generic label, so the selected
            // state never renders empty text.
            selectedCar["carSystem"].asString().trim().ifBlank { "已选择车辆" }
        } else {
            "请选择"
        }
        // fill = false lets a long name shrink and ellipsize so the arrow stays visible, while a
        // short name keeps its own width and stays right-aligned next to the arrow.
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

/**
 * Shows the bill as a shop item card, centered on a white strip and capped at 700f wide.
 */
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
        Item(
            data = bill.toShopItemData(),
            stockLabel = "库存",
            maxWidth = 700f,
            onCardClick = onClick
        )
    }
}

/**
 * Required price field: label, right-aligned input, then a unit suffix.
 */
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
    FormRowContainer {
        RequiredLabel(title)
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The input takes the remaining width so the suffix keeps its natural size at the
            // row's end.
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
        // weight(1f) gives the input all the width left after the fixed 106dp label. It is only
        // available because this lambda runs in RowScope.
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
            // The 15dp start inset lines the divider up with the row content.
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
    // A fixed label width keeps inputs aligned across stacked rows. Long titles are cut to one
    // line rather than pushing the input aside.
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
        // The asterisk is unconditional, so use this label only for required fields.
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
                // The placeholder sits under the inner field in the same box and shows only while
                // the value is blank. innerTextField is always called so the field stays editable.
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
 * The token is looked up in order: top-level "token", then data.token, then params.token. The
 * first non-blank trimmed value wins, and the last lookup is returned even when blank.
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

/**
 * Blank, non-numeric, infinite or negative input gives "". Extra decimals are cut, not rounded:
 * "12.345" gives "12.34", and "12." stays "12.".
 */
private fun normalizePriceInput(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) {
        return ""
    }
    val numeric = trimmed.toDoubleOrNull() ?: return ""
    if (!numeric.isFinite() || numeric < 0.0) {
        return ""
    }
    if (!trimmed.contains(".")) {
        return trimmed
    }
    val parts = trimmed.split(".")
    val roundedDecimal = parts.getOrNull(1).orEmpty().take(2)
    return parts.getOrNull(0).orEmpty() + "." + roundedDecimal
}

/**
 * Keeps only digits and the first dot, so "1a.2.3" becomes "1.23".
 */
private fun sanitizeDecimalInput(value: String): String {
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
    // Exactly 11 digits, starting with 1 and then 3 to 9.
    val regex = Regex("^1[3-9][0-9]{9}$")
    return regex.matches(phone)
}

private fun customerPriceText(customer: Map<String, Any?>): String {
    val startPrice = customer["startPrice"].asString().trim()
    val endPrice = customer["endPrice"].asString().trim()
    // The range text needs both bounds, for example "10-20万元". With either bound blank, the
    // fallback text is used.
    if (startPrice.isBlank() || endPrice.isBlank()) {
        return "不限"
    }
    return "$startPrice-$endPrice万元"
}

private fun customerBrandText(customer: Map<String, Any?>): String {
    val values = customer["carBrands"].asValueList().mapNotNull { item ->
        val map = item.asMap() ?: emptyMap()
        val brand = map["brand"].asString().trim()
        val series = map["series"].asString().trim()
        "$brand $series".trim().takeIf { it.isNotBlank() }
    }
    return values.joinToString("、").ifBlank { "不限" }
}

private fun joinTextList(value: Any?, emptyText: String): String {
    val values = value.asValueList().mapNotNull { item ->
        item.asString().trim().takeIf { it.isNotBlank() }
    }
    return values.joinToString("、").ifBlank { emptyText }
}

private fun creatorName(customer: Map<String, Any?>): String {
    val map = customer["createPerson"].asMap()
    return map?.get("name").asString().trim().ifBlank { "客户发布人" }
}

private fun creatorPortrait(customer: Map<String, Any?>): String {
    val map = customer["createPerson"].asMap()
    return map?.get("portrait").asString().trim()
}

// JSON and map helpers used to read bill data for the apply-cars page.

private fun firstImage(bill: Map<String, Any?>): String {
    val direct = listOf("img", "image", "cover").firstNotNullOfOrNull { key ->
        bill[key].asString().trim().ifBlank { null }
    }
    if (!direct.isNullOrBlank()) return direct
    // Items in imgList may be plain strings or objects. For objects the keys url, src, path,
    // image, img are tried in that order, and "" is returned when nothing matches.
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
    return ShopItemData(
        img = ShopItemImage(firstImage(this)),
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
        price = this["externalBiddingPrice"].asString().trim()
            .ifBlank { this["price"].asString().trim() }
            .ifBlank { this["salePrice"].asString().trim() },
        floorPrice = this["floorPrice"].asString().trim()
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // When "code" is missing or unparsable, "status" is used, and 0 when neither parses.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A blank "msg" also falls back to the default, not only a missing one.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

private fun Any?.resolvePayload(): Any? {
    val map = asMap() ?: return this
    // Fallback order is "data", then "info", then the whole object. A JSON null is already mapped
    // to null, so it also falls through.
    return map["data"] ?: map["info"] ?: this
}

private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    if (this is Map<*, *>) {
        return this.mapKeys { it.key.toString() }
    }
    if (this is JSONObject) {
        return this.toMapValue()
    }
    if (this is String) {
        // Text that is not a JSON object gives null instead of throwing.
        return runCatching { JSONObject(this).toMapValue() }.getOrNull()
    }
    return null
}

private fun Any?.asValueList(): List<Any?> {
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
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            val text = this.trim()
            // Only "1", "true" in any letter case, or "是" count as true; any other text, including
            // "yes" or "2", is false.
            text == "1" || text.equals("true", ignoreCase = true) || text == "是"
        }
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> normalizeJsonValue(opt(index)) }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // Nested JSON is converted recursively, so callers only ever see maps, lists, null or
        // primitives.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
