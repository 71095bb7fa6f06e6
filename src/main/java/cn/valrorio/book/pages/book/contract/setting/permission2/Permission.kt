/*
 * Shows the members of the current book and lets the user switch each member's electronic-contract
 * management permission on or off. On first composition, and whenever params changes, the page
 * reads the book id from bookService and loads contacts on the IO dispatcher. It drops contacts
 * without a positive user id, then adds real names from a second contract request. Tapping a row's
 * toggle sends a permission request, flips that one contact in the shared contactList state if the
 * reply code is 200, and then writes an operation log entry. The helpers at the end turn loosely
 * typed JSON or map replies into rows, text and numbers.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.components.NavBar
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compared against each contact's trimmed role; a contact with this role cannot have the
 * permission toggled and shows the role text unchanged.
 */
private const val ROLE_ADMIN = "管理员"

@Composable
fun BookContractSettingPermission2PermissionPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    // Forwards both arguments unchanged, so the two page entry points behave the same.
    CashbookContractSettingPermission2PermissionPage(params = params, onBack = onBack)
}

@Composable
fun CashbookContractSettingPermission2PermissionPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // The value is read while composing, so the NavBar back click always uses the latest onBack
    // passed in.
    val currentOnBack = rememberUpdatedState(onBack)
    // All three states are keyed on params, so a new params map resets them. A bookId of 0 means
    // no valid id has been read yet.
    var bookId by remember(params) { mutableLongStateOf(0L) }
    val contactList = remember(params) { mutableStateOf<List<ContractManagerPermissionContact>>(emptyList()) }
    val loading = remember(params) { mutableStateOf(false) }

    val pageBgColor = colorResource(R.color.color_F0F0F0)
    val rowBgColor = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val primaryTextColor = colorResource(R.color.color_000000)
    val valueTextColor = colorResource(R.color.color_606060)
    val tipTextColor = colorResource(R.color.color_C40000)

    fun loadContactList() {
        // The loading flag stays true until the coroutine's finally block runs, so repeated calls
        // cannot start overlapping loads.
        if (loading.value) return
        val currentBookId = bookService.getBookId()
        // The id is stored even when invalid, so togglePermission reads it again from bookService
        // rather than using a stale value.
        bookId = currentBookId
        if (currentBookId <= 0L) {
            Uni.showFailToast("账本参数异常")
            return
        }

        loading.value = true
        Uni.showLoading("加载中...")

        scope.launch {
            try {
                val list = withContext(Dispatchers.IO) {
                    bookContactService.getContacts(currentBookId)
                }

                // The spinner is hidden before the real-name request runs, so that second request
                // shows no loading indicator. Its failures are absorbed inside
                // attachContactRealnameIfNeeded and never reach the catch below.
                Uni.hideLoading()
                contactList.value = attachContactRealnameIfNeeded(list.toContractManagerPermissionContacts())
            } catch (t: Throwable) {
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Runs on success, failure and cancellation, so a failed load does not block later
                // reloads.
                loading.value = false
            }
        }
    }

    // Builds a new list so the state change triggers recomposition. Both flags are set, so isOpen,
    // which ORs them, matches openState.
    fun updateSinglePermissionState(userId: Long, openState: Boolean) {
        contactList.value = contactList.value.map {
            if (it.userId == userId) {
                it.copy(isManageContract = openState, manageContract = openState)
            } else {
                it
            }
        }
    }

    fun togglePermission(contact: ContractManagerPermissionContact) {
        if (contact.role == ROLE_ADMIN) {
            Uni.showToast("账本创建人不可关闭")
            return
        }

        // bookId can still be 0 if the initial load has not run or found no valid id, so one more
        // read is tried before giving up.
        if (bookId <= 0L) {
            bookId = bookService.getBookId()
        }
        if (bookId <= 0L) {
            Uni.showFailToast("账本参数异常")
            return
        }
        // Copied to a local so the coroutine sends the id that was checked here, even if bookId
        // changes later.
        val currentBookId = bookId

        scope.launch {
            Uni.showLoading("正在修改")
            try {
                val response = withContext(Dispatchers.IO) {
                    bookService.setContractPermission(
                        params = mapOf(
                            "bookId" to currentBookId,
                            "userId" to contact.userId,
                            "type" to CONTRACT_MANAGER_PERMISSION_TYPE
                        )
                    )
                }

                Uni.hideLoading()
                // responseCode reads "code" first and "status" only when "code" is absent, so any
                // other code, including a missing one (0), is treated as failure.
                if (responseCode(response) != 200) {
                    Uni.showFailToast(responseMessage(response, "修改失败"))
                    return@launch
                }

                // Computed from the contact captured when the row was composed. For example,
                // isManageContract=false and manageContract=true means it is open, so openState
                // becomes false and the toast reports it closed.
                val openState = !(contact.isManageContract || contact.manageContract)
                updateSinglePermissionState(contact.userId, openState)

                Uni.showSuccessToast(if (openState) "已开启权限" else "已关闭权限")
                val targetName = contact.name.trim()
                val content = (if (openState) "开启" else "关闭") + targetName + "的\"电子合同管理\"权限"
                // The permission change has already succeeded here, so a logging failure is
                // swallowed and does not produce the network-error toast below.
                try {
                    withContext(Dispatchers.IO) {
                        bookService.recordBookOpLog(content)
                    }
                } catch (e: Throwable) {
                    // Ignore operation log errors.
                }
            } catch (t: Throwable) {
                // Reached when the permission request itself throws; the loading shown above is
                // hidden before the error toast.
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }

    // Re-runs loadContactList whenever params changes; the loading guard inside stops it from
    // running twice at once.
    LaunchedEffect(params) { loadContactList() }

    Column(modifier = Modifier.fillMaxSize().background(pageBgColor)) {
        NavBar(title = "设置电子合同管理员", onBackClick = currentOnBack.value)

        // The weight makes the list fill the height left below the NavBar.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f).background(pageBgColor)) {
            item {
                Text(
                    text = "有管理权限的成员可以查看和设置其他成员的电子合同权限",
                    modifier = Modifier.fillMaxWidth().background(pageBgColor).height(29.dp).wrapContentHeight(Alignment.CenterVertically),
                    color = tipTextColor,
                    fontSize = displayService.getFontSize(13F).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = displayService.getFontSize(15F).sp
                )
            }

            // Lazy list keys must be unique, so contactList must not hold two contacts with the
            // same userId; the conversion below filters ids but does not remove duplicates.
            items(contactList.value, key = { it.userId }) { contact ->
                ContractManagerPermissionMemberRow(contact, primaryTextColor, valueTextColor, dividerColor, rowBgColor, onToggle = { togglePermission(contact) })
            }

            item {
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
    }
}

@Composable
private fun ContractManagerPermissionMemberRow(
    contact: ContractManagerPermissionContact,
    primaryTextColor: Color,
    valueTextColor: Color,
    dividerColor: Color,
    bgColor: Color,
    onToggle: () -> Unit
) {
    // The row has a fixed 50dp height; the inner Row takes what the 0.5dp divider leaves.
    Column(modifier = Modifier.fillMaxWidth().height(50.dp).background(bgColor)) {
        Row(modifier = Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Row(modifier = Modifier.weight(1f).height(50.dp), verticalAlignment = Alignment.CenterVertically) {
                ContractManagerPermissionAvatar(portrait = contact.portrait, modifier = Modifier.padding(start = 22.5.dp).size(34.dp))
                Column(modifier = Modifier.padding(start = 7.5.dp, end = 10.dp).weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        text = contact.displayName,
                        color = primaryTextColor,
                        fontSize = displayService.getFontSize(14F).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(16F).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = contact.roleText,
                        modifier = Modifier.padding(top = 1.dp),
                        color = valueTextColor,
                        fontSize = displayService.getFontSize(11F).sp,
                        lineHeight = displayService.getFontSize(13F).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // With a 68.5dp width and 22.5dp end padding, 46dp remains to centre the 37.5dp toggle
            // image.
            Box(modifier = Modifier.width(68.5.dp).padding(end = 22.5.dp), contentAlignment = Alignment.Center) {
                // toggle2 is drawn when either permission flag is true, and toggle1 otherwise.
                // Only the image itself is clickable.
                Image(
                    painter = painterResource(if (contact.isOpen) R.drawable.toggle2 else R.drawable.toggle1),
                    contentDescription = null,
                    modifier = Modifier.width(37.5.dp).height(22.5.dp).clickable { onToggle() },
                    contentScale = ContentScale.Fit
                )
            }
        }

        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

@Composable
private fun ContractManagerPermissionAvatar(portrait: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The 34dp background image stays behind the 31dp circular portrait, leaving a 1.5dp ring
        // on each side.
        Image(painter = painterResource(R.drawable.portrait_bg), contentDescription = null, modifier = Modifier.size(34.dp))

        val url = portrait.trim()
        // A blank URL uses the local default portrait with no network load. Otherwise Coil shows
        // the same drawable while loading, on error or for a null model.
        if (url.isBlank()) {
            Image(painter = painterResource(R.drawable.portrait), contentDescription = null, modifier = Modifier.size(31.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.size(31.dp).clip(CircleShape), placeholder = painterResource(R.drawable.portrait), error = painterResource(R.drawable.portrait), fallback = painterResource(R.drawable.portrait), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Returns the input list unchanged on empty input, an empty id list, a non-200 code, no usable
 * rows, or any exception. Otherwise it copies in names returned by the contract service.
 */
private suspend fun attachContactRealnameIfNeeded(list: List<ContractManagerPermissionContact>): List<ContractManagerPermissionContact> {
    if (list.isEmpty()) {
        return list
    }

    // Only positive ids are sent; after toContractManagerPermissionContacts this normally keeps
    // every contact.
    val userIds = list.map { it.userId }.filter { it > 0L }
    if (userIds.isEmpty()) {
        return list
    }

    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("contract/get/personalAuthInfos", mapOf("userIds" to userIds))
        }
        // Inside the try block this returns from the whole function, so failures keep the contacts
        // as they were loaded.
        if (responseCode(response) != 200) {
            return list
        }

        // data may arrive as a JSONArray, a List or a JSON array string; any other form yields no
        // rows.
        val infoRows = asContractManagerPermissionRows(response["data"])
        if (infoRows.isEmpty()) {
            return list
        }

        list.map { contact ->
            val row = infoRows.firstOrNull { asContractManagerPermissionLong(it["userId"]) == contact.userId }
            if (row == null) {
                contact
            } else {
                // A blank name in the reply keeps the contact's current realname instead of
                // clearing it.
                val realname = asContractManagerPermissionText(row["name"]).trim().ifBlank { contact.realname }
                contact.copy(realname = realname)
            }
        }
    } catch (e: Throwable) {
        list
    }
}

/**
 * Contacts with a non-positive userId are skipped. A blank name falls back to the trimmed
 * nickname, and every text field is trimmed once here.
 */
private fun List<BookServiceBookContact>.toContractManagerPermissionContacts(): List<ContractManagerPermissionContact> {
    val list = mutableListOf<ContractManagerPermissionContact>()

    this.forEach { contact ->
        if (contact.userId <= 0L) {
            return@forEach
        }

        list.add(ContractManagerPermissionContact(userId = contact.userId, name = contact.name.trim().ifBlank { contact.nickname.trim() }, realname = contact.realname.trim(), role = contact.role.trim(), roleName = contact.roleName.trim(), portrait = contact.portrait.trim(), isManageContract = contact.isManageContract, manageContract = contact.manageContract))
    }

    return list
}

private fun responseCode(response: Map<String, Any?>): Int {
    // A non-null "code" always takes precedence. For example, {"code":"200"} gives 200.
    // JSONObject.NULL counts as non-null, so it gives 0 without checking "status". If both keys
    // are missing, the result is 0.
    return response["code"]?.asContractManagerPermissionInt() ?: response["status"].asContractManagerPermissionInt()
}

private fun responseMessage(response: Map<String, Any>, defaultMessage: String): String {
    // Uses "msg" first, then "message", and finally the given default when both are blank or
    // missing.
    val msg = asContractManagerPermissionText(response["msg"]).ifBlank { asContractManagerPermissionText(response["message"]) }
    return msg.ifBlank { defaultMessage }
}

/**
 * Only array-like values produce rows; a single object, whether a Map or a JSONObject,
 * deliberately yields an empty list.
 */
private fun asContractManagerPermissionRows(value: Any?): List<Map<String, Any?>> {
    if (value == null || value == JSONObject.NULL) {
        return emptyList()
    }

    return when (value) {
        is JSONArray -> {
            val list = mutableListOf<Map<String, Any?>>()
            // Elements that are not maps, JSON objects or parseable object strings are skipped
            // rather than failing the whole list.
            for (index in 0 until value.length()) {
                asContractManagerPermissionMap(value.opt(index))?.let { list.add(it) }
            }
            list
        }

        is List<*> -> {
            value.mapNotNull { asContractManagerPermissionMap(it) }
        }

        is Map<*, *> -> {
            emptyList()
        }

        is JSONObject -> {
            emptyList()
        }

        is String -> {
            try {
                // A string is parsed as a JSON array and fed back through this function. Text that
                // does not parse gives an empty list.
                asContractManagerPermissionRows(JSONArray(value.trim()))
            } catch (e: Throwable) {
                emptyList()
            }
        }

        else -> {
            emptyList()
        }
    }
}

private fun asContractManagerPermissionMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }

    return when (value) {
        is Map<*, *> -> {
            // Keys are converted to strings with a template, so a null key becomes the text null.
            // Values are kept as they are.
            value.entries.associate { "${it.key}" to it.value }
        }

        is JSONObject -> {
            value.toContractManagerPermissionMap()
        }

        is String -> {
            try {
                JSONObject(value.trim()).toContractManagerPermissionMap()
            } catch (e: Throwable) {
                null
            }
        }

        else -> {
            null
        }
    }
}

/**
 * Copies top-level keys in the object's iteration order. Nested JSONObject or JSONArray values are
 * kept as they are, not converted.
 */
private fun JSONObject.toContractManagerPermissionMap(): Map<String, Any?> {
    val data = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        data[key] = opt(key)
    }
    return data
}

/**
 * Maps, lists and other types fall back to the default rather than calling toString.
 */
private fun asContractManagerPermissionText(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asContractManagerPermissionLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asContractManagerPermissionInt(defaultValue: Int = 0): Int {
    // Values beyond the Int range keep only their low 32 bits, following Kotlin's Long.toInt.
    return asContractManagerPermissionLong(this, defaultValue.toLong()).toInt()
}

/**
 * The two permission flags both come from the contact record; the permission counts as open when
 * either flag is true.
 */
private data class ContractManagerPermissionContact(
    val userId: Long,
    val name: String,
    val realname: String,
    val role: String,
    val roleName: String,
    val portrait: String,
    val isManageContract: Boolean,
    val manageContract: Boolean
) {
    val displayName: String
        get() = if (realname.trim().isNotBlank()) realname.trim() else name.trim().ifBlank { "成员" }

    val isOpen: Boolean
        get() = isManageContract || manageContract

    val roleText: String
        get() = when (role.trim()) {
            "管理员" -> "管理员"
            "普通成员" -> "普通成员"
            else -> roleName.trim().ifBlank { "普通成员" }
        }
}

private const val SET_CONTRACT_PERMISSION_API = "accountBook/set/contract/permission"
private const val PERSONAL_AUTH_INFOS_API = "contract/get/personalAuthInfos"
/**
 * Sent as the "type" parameter of each permission change request.
 */
private const val CONTRACT_MANAGER_PERMISSION_TYPE = "6"
