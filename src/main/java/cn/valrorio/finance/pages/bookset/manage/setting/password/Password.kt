/*
 * Shows a settings page that turns a bookset's standalone password on or off and sends the new
 * value to the server. At launch, loadBookset picks the bookset from the navigation params, then
 * from the local database row for the current user and bookset, then from the manager service's
 * in-memory bookset, and fills the toggle and both fields from its pwd. A save runs onSaveAction
 * (checks and a confirm dialog), then handleSave (HTTP post), then syncLocalBookset (database,
 * storage and service memory), then the events, then goes back. The lenient converters at the
 * bottom turn maps, JSON objects and JSON strings into Bookset models and back, using defaults for
 * missing fields.
 */
package cn.valrorio.finance.pages.bookset.manage.setting.password

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Both inputs are cut to this many characters as they change, so pasting a 25-character string
 * keeps only its first 20.
 */
private const val MAX_PASSWORD_LENGTH = 20

/**
 * Params may hold the bookset directly or under a "param" key. A new params map reloads the
 * bookset and is also passed as the reset key for unsaved-change tracking.
 */
@Composable
fun SettingPasswordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BooksetSettingPasswordPage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // 账套快照：loadBookset 将目标账套写入此状态
    val bookset = remember { mutableStateOf(Bookset()) }
    // 是否启用独立密码
    val isPasswordEnabled = remember { mutableStateOf(false) }
    // 设置密码输入值
    val password = remember { mutableStateOf("") }
    // 确认密码输入值
    val confirmPassword = remember { mutableStateOf("") }
    // 保存进行中标志：true 时禁用保存按钮
    val isSaving = remember { mutableStateOf(false) }
    // 初始化完成标志：账套加载完成后置为 true
    val isInitialized = remember { mutableStateOf(false) }

    // This is keyed on params, so new params rerun the load and overwrite anything typed with the
    // loaded pwd.
    LaunchedEffect(params) {
        loadBookset(bookset, isPasswordEnabled, password, confirmPassword, isInitialized, params)
    }

    DisposableEffect(Unit) {
        onDispose {}
    }

    // The lambda is remembered only against scope, onBack and logger. It reads the MutableState
    // objects when it runs, so it always sees the current toggle and field values even though it
    // is not rebuilt on each keystroke.
    val handleSave = remember(scope, onBack, logger) {
        {
            // This guard makes a second tap during a running request do nothing. The flag is
            // cleared only in the finally block below.
            if (!isSaving.value) {
                isSaving.value = true
                // With the toggle off, an empty pwd is sent and whatever is still typed in the
                // fields is ignored.
                val pwd = if (isPasswordEnabled.value) password.value else ""
                // The change is made on a separate copy, so the page's bookset keeps its old pwd
                // unless the server accepts the save.
                val nextBookset = bookset.value.snapshot()
                nextBookset.pwd = pwd
                Uni.showLoading()
                scope.launch {
                    try {
                    // runCatching handles the request and the success branch. The outer
                    // try/finally hides the loading indicator and clears isSaving on every path,
                    // including cancellation when the page leaves composition.
                    runCatching {
                        // A positive runtime user id wins, otherwise the bookset's uid is used.
                        // For example, runtimeUserId 0 and uid 42 sends uid 42.
                        val currentUserId = userService.runtimeUserId.takeIf { it > 0L } ?: nextBookset.uid
                        httpManager.post<Map<String, Any?>>(
                            "finance/bookset/pwd/upt",
                            mapOf(
                                "uid" to currentUserId,
                                "bsId" to nextBookset.bsId,
                                "pwd" to nextBookset.pwd
                            )
                        )
                    }.onSuccess { response ->
                        val status = response.responseCode()
                        // responseCode reads "code" first, then "status". A response with neither
                        // gives 0, so it counts as a failure and shows the server msg or the
                        // default text.
                        if (status != 200) {
                            Uni.showToast(response.responseMsg("保存失败"))
                        } else {
                            // 请求成功后先同步本地账套，再更新页面状态并发送事件
                            syncLocalBookset(nextBookset)
                            bookset.value = nextBookset
                            // The sticky event carries the full updated bookset map, so a
                            // subscriber that registers later can still get it. The reload event's
                            // timestamp token makes each reload payload differ.
                            EventUtil.fireSticky(
                                "bookset.uptPwd",
                                nextBookset.toMapValue()
                            )
                            EventUtil.fire(
                                "bookset.reload",
                                mapOf("token" to System.currentTimeMillis())
                            )
                            Uni.showToast("保存成功")
                            // The pause lets the success toast show before leaving. Because it
                            // sits inside runCatching, leaving the page first cancels it here, and
                            // the exception is rethrown below.
                            delay(1000)
                            onBack()
                        }
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                        logger.error("[BooksetPassword] save error", error.message.orEmpty())
                        Uni.showToast("网络异常，请稍后再试")
                    }
                    } finally {
                    Uni.hideLoading()
                    isSaving.value = false
                    }
                }
            }
        }
    }
    // This is read once per composition, and SaveFooter greys the button out from this value.
    val saving = isSaving.value

    // Checks run in this order: blank, mismatch, shorter than 6. For example, "12345" typed twice
    // passes the first two checks and fails the length check. "abcdef" against "abcdeg" fails the
    // mismatch check. With the toggle off, no field checks run and only the confirm dialog is
    // shown.
    val onSaveAction = remember(saving, isPasswordEnabled.value, password.value, confirmPassword.value, handleSave) {
        {
            if (!isSaving.value) {
                if (isPasswordEnabled.value) {
                    // isBlank means a password made only of spaces is rejected here as empty.
                    if (password.value.isBlank()) {
                        Uni.showToast("请填写密码")
                    } else if (password.value != confirmPassword.value) {
                        Uni.showToast("密码验证失败")
                    } else if (password.value.length < 6) {
                        Uni.showToast("密码长度最少6位数")
                    } else {
                        // handleSave runs only when the dialog is confirmed. Cancelling leaves
                        // every field and the toggle as they were.
                        Uni.showModal(
                            title = "提示",
                            content = "确定保存吗？",
                            showCancel = true,
                            cancelText = "取消",
                            confirmText = "确定"
                        ) { result ->
                            if (result.confirm) {
                                handleSave()
                            }
                        }
                    }
                } else {
                    Uni.showModal(
                        title = "提示",
                        content = "确定保存吗？",
                        showCancel = true,
                        cancelText = "取消",
                        confirmText = "确定"
                    ) { result ->
                        if (result.confirm) {
                            handleSave()
                        }
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // The snapshot lists the toggle and both field values. isReady stays false until
        // loadBookset finishes, and the result decides whether NavBar asks before leaving, using
        // onSaveAction as its save handler.
        val isModified = rememberHasUnsavedChanges(
            snapshot = listOf(isPasswordEnabled.value, password.value, confirmPassword.value),
            isReady = isInitialized.value,
            resetKey = params
        )

        NavBar(
            title = "账套独立密码",
            confirmUnsavedChanges = isModified,
            onSaveUnsavedChanges = onSaveAction,
            onBackClick = onBack
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
                .verticalScroll(scrollState)
        ) {
            // Switching off keeps the typed text in state. Switching back on shows it again, and
            // the save path ignores it while the toggle is off.
            TogglePasswordRow(
                enabled = isPasswordEnabled.value,
                onToggle = {
                    isPasswordEnabled.value = !isPasswordEnabled.value
                }
            )

            // The spacer and both input rows exist only while the toggle is on.
            if (isPasswordEnabled.value) {
                Spacer(modifier = Modifier.height(5.dp))
                PasswordInputRow(
                    title = "设置密码",
                    value = password.value,
                    placeholder = "填写密码",
                    onValueChange = { password.value = it.take(MAX_PASSWORD_LENGTH) }
                )
                PasswordInputRow(
                    title = "确认密码",
                    value = confirmPassword.value,
                    placeholder = "填写密码",
                    onValueChange = { confirmPassword.value = it.take(MAX_PASSWORD_LENGTH) }
                )
            }
        }

        SaveFooter(
            safeAreaBottom = safeAreaBottom,
            isSaving = saving,
            onSave = onSaveAction
        )
    }
}


/**
 * The params bookset is used only if its bsId is positive. The database lookup runs on the IO
 * dispatcher, and if it returns null, a copy of the service's current bookset is used. The toggle
 * starts on when the loaded pwd is not blank. Both fields get that pwd, so saving without edits
 * passes the mismatch check.
 */
private suspend fun loadBookset(
    bookset: MutableState<Bookset>,
    isPasswordEnabled: MutableState<Boolean>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    isInitialized: MutableState<Boolean>,
    params: Map<String, Any?>
) {
    // 优先使用导航参数中的账套数据，无效时降级到本地数据库和 BooksetManagerService
    val loaded = parseBooksetFromParams(params).takeIf { it.bsId > 0L }
        ?: withContext(Dispatchers.IO) {
            loadCurrentBooksetFromLocalDb()
        }
        ?: booksetManagerService.bookset.snapshot()
    bookset.value = loaded
    isPasswordEnabled.value = loaded.pwd.isNotBlank()
    password.value = loaded.pwd
    confirmPassword.value = loaded.pwd
    // This is set last, so change tracking sees the loaded values already in place.
    isInitialized.value = true
}

/**
 * 保存成功后同步本地账套缓存：更新数据库实体、最后选中状态以及 BooksetManagerService 内存状态。
 */
private suspend fun syncLocalBookset(bookset: Bookset) {
    // A positive runtime user id wins over the bookset's own uid. If either the resolved user id
    // or the bsId is not positive, nothing is written locally.
    val userId = userService.runtimeUserId.takeIf { it > 0L } ?: bookset.uid
    if (userId <= 0L || bookset.bsId <= 0L) {
        return
    }
    // Only a missing uid (zero or below) is filled with the resolved user id. An existing uid is
    // kept as it is.
    val nextBookset = bookset.snapshot().also { item ->
        if (item.uid <= 0L) {
            item.uid = userId
        }
    }
    // The database write and the lastBooksetId storage entry run on the IO dispatcher, before the
    // in-memory merge.
    withContext(Dispatchers.IO) {
        // 写入数据库时带上当前用户 ID
        dbManager.saveBooksetEntities(listOf(nextBookset.toBooksetEntity(userId)))
        // 记录最后选中的账套
        StorageUtil.getInstance().put("lastBooksetId", nextBookset.bsId)
    }
    // 将新账套合并回 BooksetManagerService 内存状态
    val nextBooksets = booksetManagerService.booksets.let { existing ->
        if (existing.any { item -> item.bsId == nextBookset.bsId }) {
            // Every entry with a matching bsId is replaced. For example, [1, 2] saved with bookset
            // 2 becomes [1, new 2], while [1] becomes [1, new 2] through the append below.
            existing.map { item ->
                if (item.bsId == nextBookset.bsId) {
                    nextBookset
                } else {
                    item
                }
            }
        } else {
            existing + nextBookset
        }
    }
    // The merged list is handed back with the saved bookset's bsId as the selection.
    booksetManagerService.initializeBooksetsFromModels(nextBooksets, nextBookset.bsId)
}

/**
 * 账套独立密码开关行，开启显示 toggle2，关闭显示 toggle1（37.5×22.5dp）。
 */
@Composable
private fun TogglePasswordRow(
    enabled: Boolean,
    onToggle: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // indication is null, so this colour swap is the only feedback while the row is pressed.
    val bgColor = colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(bgColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onToggle
            )
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "设置账套独立密码",
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold
        )
        // toggle2 为开启态，toggle1 为关闭态
        Image(
            painter = painterResource(if (enabled) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp)
        )
    }
}

/**
 * 密码输入行：标题、密文输入框与占位提示。
 */
@Composable
private fun PasswordInputRow(
    title: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold
        )
        // The field is single-line, masked by PasswordVisualTransformation, right-aligned, and
        // uses the password keyboard with a Done action.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .padding(start = 15.dp, end = 15.dp)
                .weight(1f)
                .height(50.dp),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder shows only while the value is empty. It is drawn in the same
                    // end-aligned box, under the inner text field.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(14f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * When safeAreaBottom is 0, the bottom padding is 10dp and the height is 54 + 20 = 74dp. With a
 * 34dp safe area, the padding is 34dp and the height is 88dp. Either way, at least 42dp stays for
 * the button after the 6dp top padding.
 */
@Composable
private fun SaveFooter(
    safeAreaBottom: Dp,
    isSaving: Boolean,
    onSave: () -> Unit
) {
    val bottomPadding = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val footerHeight = 54.dp + (if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(footerHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(top = 6.dp, bottom = bottomPadding),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SaveButton(enabled = !isSaving, onSave = onSave)
    }
}

/**
 * The disabled colour takes priority over the pressed colour. The clickable is also disabled, so
 * taps do nothing while a save is running.
 */
@Composable
private fun SaveButton(
    enabled: Boolean,
    onSave: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val bgColor = colorResource(
        when {
            !enabled -> R.color.color_A9A9A9
            pressed -> R.color.color_pressed
            else -> R.color.color_C40000
        }
    )
    Row(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(bgColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onSave
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "保存",
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(18f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Returns null unless both the runtime user id and the current bsId are positive and a stored row
 * matches both.
 */
private suspend fun loadCurrentBooksetFromLocalDb(): Bookset? {
    val userId = userService.runtimeUserId
    val bsId = booksetManagerService.currentBsId
    if (userId <= 0L || bsId <= 0L) {
        return null
    }
    // All entities are loaded and filtered in memory. The first match wins.
    val entity = dbManager.listBooksetEntities().firstOrNull {
        it.userId == userId && it.bsId == bsId
    } ?: return null
    // The full jsonData is preferred. If it does not parse or has no positive bsId, a partial
    // Bookset is built from the entity's own columns, and every other field keeps its constructor
    // default.
    val fromJson = entity.jsonData.asMap()?.toBookset()
    if (fromJson != null && fromJson.bsId > 0L) {
        return fromJson
    }
    return Bookset(
        uid = entity.uid,
        bsId = entity.bsId,
        name = entity.name,
        date = entity.date,
        role = entity.role,
        members = entity.members
    )
}

// 从导航参数解析 bookset：先取 param，再取 bookset 字段，无法解析时返回空 Bookset。
private fun parseBooksetFromParams(params: Map<String, Any?>): Bookset {
    // If "param" is missing or not map-like, the top-level params are searched instead. For
    // example, {"param": {"bookset": {...}}} and {"bookset": "{json}"} both resolve. If params
    // have no "bookset" key, the params map itself is parsed as the bookset.
    val param = params["param"].asMap() ?: params
    val raw = param["bookset"] ?: param
    return asBookset(raw)
}

/**
 * A Bookset instance is copied. Anything that cannot be parsed gives a default Bookset, which
 * loadBookset accepts only if its bsId is positive.
 */
private fun asBookset(value: Any?): Bookset {
    return when (value) {
        is Bookset -> value.snapshot()
        else -> value.asMap()?.toBookset() ?: Bookset()
    }
}

// 复制账套：集合与嵌套对象字段单独复制，避免与原实例共享引用。
private fun Bookset.snapshot(): Bookset {
    // The lists are rebuilt and the nested objects are copied one level down, so edits to the
    // copy's lists do not show in the source.
    return copy(
        bookIds = bookIds.toList(),
        encoder = encoder.toList(),
        account = account.copy(),
        corp = corp.copy(),
        books = books.map { it.copy() },
        memberList = memberList.map { it.copy() },
        creator = creator.copy()
    )
}

/**
 * userId fills the owner column and can differ from the bookset's own uid. jsonData stores the
 * whole map as JSON, and loadCurrentBooksetFromLocalDb reads it back first.
 */
private fun Bookset.toBooksetEntity(userId: Long): BooksetEntity {
    return BooksetEntity(
        userId = userId,
        bsId = bsId,
        name = name,
        members = members,
        uid = uid,
        role = role,
        date = date,
        jsonData = toMapValue().toJsonString()
    )
}

/**
 * Each field goes through the lenient converters below. For example, "uptAuth": "1" becomes true,
 * and "bookIds": "3, 0, x, 5" becomes [3, 5].
 */
private fun Map<String, Any?>.toBookset(): Bookset? {
    val bsId = get("bsId").asLong()
    if (bsId <= 0L) {
        // bsId 无效时视为解析失败
        return null
    }
    return Bookset(
        uid = get("uid").asLong(),
        bsId = bsId,
        name = get("name").asString(),
        sname = get("sname").asString(),
        date = get("date").asString(),
        rule = get("rule").asInt(),
        type = get("type").asInt(),
        uptAuth = get("uptAuth").asBoolean(),
        isAppr = get("isAppr").asBoolean(),
        useCar = get("useCar").asBoolean(),
        bookIds = get("bookIds").asLongList(),
        role = get("role").asString(),
        roleId = get("roleId").asLong(),
        pwd = get("pwd").asString(),
        encLevel = get("encLevel").asInt(),
        encoder = get("encoder").asLongList(),
        account = get("account").asMap()?.toBooksetAccount() ?: BooksetAccount(),
        corp = get("corp").asMap()?.toBooksetCorp() ?: BooksetCorp(),
        books = get("books").asMapList().map { it.toBookLink() },
        members = get("members").asInt(),
        memberList = get("memberList").asMapList().map { it.toBooksetMember() },
        creator = get("creator").asMap()?.toBooksetCreator() ?: BooksetCreator()
    )
}

// 将 Map 字段逐一映射为强类型对象，缺失字段使用默认值。
private fun Map<String, Any?>.toBooksetAccount(): BooksetAccount {
    // Missing keys become empty strings through asString.
    return BooksetAccount(
        taxNum = get("taxNum").asString(),
        taxPwd = get("taxPwd").asString(),
        address = get("address").asString(),
        name = get("name").asString(),
        phone = get("phone").asString(),
        pwd = get("pwd").asString()
    )
}

private fun Map<String, Any?>.toBooksetCorp(): BooksetCorp {
    return BooksetCorp(
        code = get("code").asString(),
        legalPerson = get("legalPerson").asString(),
        legalPhone = get("legalPhone").asString(),
        person = get("person").asString(),
        phone = get("phone").asString(),
        address = get("address").asString(),
        email = get("email").asString(),
        number = get("number").asString()
    )
}

private fun Map<String, Any?>.toBooksetCreator(): BooksetCreator {
    return BooksetCreator(
        uid = get("uid").asLong(),
        name = get("name").asString(),
        phone = get("phone").asString(),
        avatar = get("avatar").asString()
    )
}

/**
 * The member's bsId is read from its own map and not taken from the parent bookset.
 */
private fun Map<String, Any?>.toBooksetMember(): BooksetMember {
    return BooksetMember(
        id = get("id").asLong(),
        bsId = get("bsId").asLong(),
        uid = get("uid").asLong(),
        name = get("name").asString(),
        alias = get("alias").asString(),
        phone = get("phone").asString(),
        avatar = get("avatar").asString(),
        role = get("role").asString(),
        roleId = get("roleId").asLong(),
        uptAuth = get("uptAuth").asBoolean(),
        master = get("master").asBoolean()
    )
}

private fun Map<String, Any?>.toBookLink(): BookLink {
    return BookLink(
        bsId = get("bsId").asLong(),
        bookId = get("bookId").asLong(),
        bookName = get("bookName").asString(),
        booksetName = get("booksetName").asString()
    )
}

// 序列化：将 Bookset 转为 Map，用于本地数据库存储和事件参数。
private fun Bookset.toMapValue(): Map<String, Any?> {
    // Uses the same keys that toBookset reads, so a round trip through jsonData keeps every field
    // listed. Lists go in as-is and are turned into JSON arrays when JSONObject serializes the
    // map.
    return mapOf(
        "uid" to uid,
        "bsId" to bsId,
        "name" to name,
        "sname" to sname,
        "date" to date,
        "rule" to rule,
        "type" to type,
        "uptAuth" to uptAuth,
        "isAppr" to isAppr,
        "useCar" to useCar,
        "bookIds" to bookIds,
        "role" to role,
        "roleId" to roleId,
        "pwd" to pwd,
        "encLevel" to encLevel,
        "encoder" to encoder,
        "account" to account.toMapValue(),
        "corp" to corp.toMapValue(),
        "books" to books.map { it.toMapValue() },
        "members" to members,
        "memberList" to memberList.map { it.toMapValue() },
        "creator" to creator.toMapValue()
    )
}

private fun BooksetAccount.toMapValue(): Map<String, Any?> {
    return mapOf(
        "taxNum" to taxNum,
        "taxPwd" to taxPwd,
        "address" to address,
        "name" to name,
        "phone" to phone,
        "pwd" to pwd
    )
}

private fun BooksetCorp.toMapValue(): Map<String, Any?> {
    return mapOf(
        "code" to code,
        "legalPerson" to legalPerson,
        "legalPhone" to legalPhone,
        "person" to person,
        "phone" to phone,
        "address" to address,
        "email" to email,
        "number" to number
    )
}

private fun BooksetCreator.toMapValue(): Map<String, Any?> {
    return mapOf(
        "uid" to uid,
        "name" to name,
        "phone" to phone,
        "avatar" to avatar
    )
}

private fun BooksetMember.toMapValue(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "bsId" to bsId,
        "uid" to uid,
        "name" to name,
        "alias" to alias,
        "phone" to phone,
        "avatar" to avatar,
        "role" to role,
        "roleId" to roleId,
        "uptAuth" to uptAuth,
        "master" to master
    )
}

private fun BookLink.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bsId" to bsId,
        "bookId" to bookId,
        "bookName" to bookName,
        "booksetName" to booksetName
    )
}

/**
 * Elvis falls back to "status" when "code" is missing or null. A string code such as "200" is
 * parsed to 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return (this["code"] ?: this["status"]).asInt()
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A missing, null or blank msg gives defaultValue.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

/**
 * Map keys are turned into strings. A string that is not a JSON object gives null because
 * runCatching catches the parse error.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // JSONObject.NULL becomes a Kotlin null, and nested objects and arrays are converted
    // recursively into maps and lists.
    return keys().asSequence().associateWith { key -> opt(key).nullToNull().normalizeJsonValue() }
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> opt(index).nullToNull().normalizeJsonValue() }
}

private fun Any?.nullToNull(): Any? {
    return if (this == JSONObject.NULL) null else this
}

private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Elements that are not map-like are dropped. An unparsable string gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is Iterable<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is String -> runCatching {
            JSONArray(this).toListValue().mapNotNull { it.asMap() }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Non-positive and unparsable entries are dropped. "[1,2]" takes the JSON path, "1, 2" is split on
 * commas, and malformed text starting with "[" gives an empty list.
 */
private fun Any?.asLongList(): List<Long> {
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asLong().takeIf { id -> id > 0L } }
        is Iterable<*> -> mapNotNull { it.asLong().takeIf { id -> id > 0L } }
        is Array<*> -> mapNotNull { it.asLong().takeIf { id -> id > 0L } }
        is String -> {
            val text = trim()
            if (text.startsWith("[")) {
                runCatching {
                    JSONArray(text).toListValue().mapNotNull { it.asLong().takeIf { id -> id > 0L } }
                }.getOrDefault(emptyList())
            } else {
                text.split(",").mapNotNull { item -> item.trim().toLongOrNull()?.takeIf { id -> id > 0L } }
            }
        }
        else -> emptyList()
    }
}

/**
 * Other numbers are truncated, so 12.9 becomes 12. The string "12.5" gives defaultValue because
 * toLongOrNull rejects it. Booleans map to 1 or 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (val current = nullToNull()) {
        is Long -> current
        is Number -> current.toLong()
        is String -> current.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (current) 1L else 0L
        null -> defaultValue
        else -> defaultValue
    }
}

/**
 * Strings are trimmed before parsing. A non-integer string such as "3.0" gives defaultValue.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (val current = nullToNull()) {
        is Number -> current.toInt()
        is String -> current.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (current) 1 else 0
        null -> defaultValue
        else -> defaultValue
    }
}

/**
 * Numbers and booleans are turned into strings, for example 200 becomes "200". Maps, lists and
 * JSONObject.NULL give defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (val current = nullToNull()) {
        is String -> current
        is Number, is Boolean -> current.toString()
        null -> defaultValue
        else -> defaultValue
    }
}

/**
 * Only "true" or "1", ignoring case and surrounding spaces, count as true, so "yes" is false. Any
 * non-zero number is true.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (val current = nullToNull()) {
        is Boolean -> current
        is Number -> current.toInt() != 0
        is String -> current.trim().lowercase(Locale.ROOT).let { it == "true" || it == "1" }
        null -> defaultValue
        else -> defaultValue
    }
}

/**
 * null gives an empty string. Maps become JSON objects, iterables and arrays become JSON arrays,
 * and anything else uses its toString.
 */
private fun Any?.toJsonString(): String {
    return when (this) {
        is Map<*, *> -> JSONObject(this).toString()
        is Iterable<*> -> JSONArray(toList()).toString()
        is Array<*> -> JSONArray(toList()).toString()
        is JSONObject, is JSONArray -> toString()
        null -> ""
        else -> toString()
    }
}
