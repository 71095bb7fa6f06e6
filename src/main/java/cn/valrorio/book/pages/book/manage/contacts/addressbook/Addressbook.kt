/*
 * Lets the user pick contacts from the phone's address book and returns them through a sticky
 * event named in params. On entry it checks the saved consent flag and the system READ_CONTACTS
 * grant. If either is missing, it asks in a dialog and then requests the permission, and every
 * path ends in savePermissionAndLoad or in leaving the page. Loading reads the phone rows on the
 * IO dispatcher, drops ignored numbers, marks preselected ones and groups contacts by first
 * letter. Two lists are kept: the full grouped list and the search-filtered one that is displayed.
 * Each toggle is applied to both, and confirm collects picks from the full one.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.icu.text.Transliterator
import android.os.Build
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 手机通讯录选择页：读取手机联系人，按首字母分组，勾选后通过 callbackEvent 回传所选联系人。
 * 读取前先征得用户同意（用户资料的 getContactsPermission），再申请系统通讯录权限。
 */
@Composable
fun BookManageContactsAddressbookPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The permission callback and the dialog's success lambda outlive this composition, so they
    // read the latest onBack through this state.
    val currentOnBack by rememberUpdatedState(onBack)
    // Parsed again only when params changes. The LaunchedEffect below is keyed on the result.
    val initial = remember(params) { params.toAddressbookInitialState() }
    // "1" means the user already agreed in the dialog; savePermissionAndLoad sets it.
    val contactsPermission = remember { mutableStateOf(userService.user.getContactsPermission) }
    // The full grouped list. Search always filters from this one, so contacts hidden by a search
    // keep their selection.
    val originalContactList = remember { mutableStateOf<List<ContactGroupState>>(emptyList()) }
    // The list actually displayed: the full list passed through the current search text.
    val contactList = remember { mutableStateOf<List<ContactGroupState>>(emptyList()) }
    // Preselected contacts that were not found on the phone. They are returned on confirm
    // alongside the picks.
    val otherList = remember { mutableStateOf<List<ReturnContactItemState>>(emptyList()) }
    val searchValue = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // A grant loads the contacts. A denial shows a toast and leaves the page, so the page is never
    // left empty and waiting.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            scope.launch {
                savePermissionAndLoad(contactsPermission, currentOnBack, context, initial, originalContactList, otherList, searchValue, contactList)
            }
        } else {
            Uni.showFailToast("请允许读取通讯录权限后再试")
            currentOnBack()
        }
    }

    // The dialog is skipped only when both the stored consent and the system grant are present. If
    // the system permission was revoked, the dialog is shown again even though the flag is "1".
    LaunchedEffect(initial) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        if (contactsPermission.value == "1" && granted) {
            savePermissionAndLoad(contactsPermission, currentOnBack, context, initial, originalContactList, otherList, searchValue, contactList)
            return@LaunchedEffect
        }
        // 首次读取前说明用途，用户同意后才申请系统权限
        Uni.showModal(
            title = "提示",
            content = "需要读取您的手机通讯录，用于从通讯录中选择联系人",
            confirmText = "允许",
            cancelText = "不允许",
            success = { result ->
                if (result.confirm) {
                    permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                } else {
                    currentOnBack()
                }
            },
        )
    }

    // A contact is matched by both phone and name. The change is applied to the full and the
    // filtered lists so the two stay in step.
    fun onContactClick(item: AddressbookContactItemState) {
        fun List<ContactGroupState>.toggled() = map { group ->
            group.copy(contacts = group.contacts.map { if (it.phone == item.phone && it.name == item.name) it.copy(isClick = !it.isClick) else it })
        }
        originalContactList.value = originalContactList.value.toggled()
        contactList.value = contactList.value.toggled()
    }

    // Picks are taken from the full list, not the filtered one, so selected contacts hidden by a
    // search are still returned. otherList entries come first in the result.
    fun onConfirm() {
        val picked = originalContactList.value.flatMap { it.contacts }.filter { it.isClick }
            .map { ReturnContactItemState(name = it.name, phone = it.phone) }
        val result = (otherList.value + picked).map { it.toPayloadMap() }
        // With no callback event the result is dropped, but the page still closes.
        if (initial.callbackEvent.isNotBlank()) {
            EventUtil.fireSticky(initial.callbackEvent, result)
        }
        currentOnBack()
    }

    // Flattens the groups into one row list: each group's header followed by its contacts.
    val rows = contactList.value.flatMap { group ->
        listOf<ContactRowState>(ContactRowState.Header(group)) + group.contacts.map { ContactRowState.Contact(group.letter, it) }
    }
    val itemContent = ItemsIndexedItemContent(
        items = rows,
        headerBg = colorResource(R.color.color_F0F0F0),
        subTextColor = colorResource(R.color.color_999999),
        title = initial.title,
        textColor = colorResource(R.color.color_454545),
        dividerColor = colorResource(R.color.color_DCDCDC),
        redColor = colorResource(R.color.color_C40000),
        onContactClick = ::onContactClick,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = initial.title,
            onBackClick = currentOnBack,
            rightText = "确定",
            onRightClick = ::onConfirm,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each keystroke filters the full list again rather than the last filtered result, so
            // deleting characters brings contacts back.
            SearchInputBar(
                modifier = Modifier.fillMaxWidth(),
                placeholder = "搜索姓名或手机号",
                text = searchValue.value,
                inputBarBackgroundColor = colorResource(R.color.color_F0F0F0),
                onTextChange = {
                    searchValue.value = it
                    contactList.value = filterContacts(originalContactList.value, it)
                }
            )
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState
        ) {
            // Row keys come from contactRowKey, so headers and contacts keep stable identities as
            // the list is filtered.
            items(
                count = rows.size,
                key = ItemsIndexedKeyFunction({ index, row -> contactRowKey(index, row) }, rows),
                contentType = ItemsIndexedContentTypeFunction(rows),
            ) { index ->
                with(itemContent) { Content(index) }
            }
        }
    }
}

/**
 * 保存用户同意读取通讯录的选择，然后读取手机联系人并分组；读取失败时提示并返回。
 */
internal suspend fun savePermissionAndLoad(
    contactsPermission: MutableState<String>,
    onBack: () -> Unit,
    context: Context,
    initial: AddressbookInitialState,
    originalContactList: MutableState<List<ContactGroupState>>,
    otherList: MutableState<List<ReturnContactItemState>>,
    rawSearchValue: MutableState<String>,
    contactList: MutableState<List<ContactGroupState>>
) {
    // Consent is written only the first time. A failure while saving the local user is swallowed,
    // and loading goes on.
    if (contactsPermission.value != "1") {
        contactsPermission.value = "1"
        userService.user.getContactsPermission = "1"
        withContext(Dispatchers.IO) { runCatching { userService.saveLocalUser(userService.user) } }
    }
    Uni.showLoading()
    // The query runs off the main thread. Any exception is caught here and handled below as a
    // failed read.
    val raw = withContext(Dispatchers.IO) { runCatching { readPhoneContacts(context) } }
    Uni.hideLoading()
    if (raw.isFailure) {
        Uni.showFailToast("读取通讯录失败")
        onBack()
        return
    }
    // Built only from a successful read; the empty default is never used once the failure check
    // above has passed.
    val result = buildContacts(raw.getOrDefault(emptyList()), initial)
    originalContactList.value = result.groups
    otherList.value = result.otherList
    // Applies the search text as it is now, so anything typed while the contacts were loading
    // still takes effect.
    contactList.value = filterContacts(result.groups, rawSearchValue.value)
}

/**
 * Reads the name and number of each phone row. A null cursor gives an empty list, which is not
 * treated as a failure.
 */
private fun readPhoneContacts(context: Context): List<RawPhoneContactState> {
    val list = mutableListOf<RawPhoneContactState>()
    context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
        null,
        null,
        null
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            // Names are trimmed; a null name becomes empty.
            val name = cursor.getString(0).orEmpty().trim()
            // 去掉号码中的空格、横线和国家码，便于与已选号码比对
            val phone = cursor.getString(1).orEmpty().replace(Regex("[\\s-]"), "").removePrefix("+86")
            // Rows with no number are skipped. A blank name is replaced by the number, so "+86
            // 138-0013-8000" with no name becomes a contact named and numbered "13800138000".
            if (phone.isNotBlank()) list.add(RawPhoneContactState(name.ifBlank { phone }, phone))
        }
    }
    return list
}

/**
 * 忽略 ignore 中的号码，按首字母分组（非字母归入 "#" 并排在最后）；selected 中的号码标为已选，
 * 手机里找不到的已选联系人放进 otherList，确定时一并回传。
 */
private fun buildContacts(raw: List<RawPhoneContactState>, initial: AddressbookInitialState): BuildContactsResult {
    // Only phone numbers are compared. Names in ignore or selected play no part in the matching.
    val ignorePhones = initial.ignore.map { it.phone }.toSet()
    val selectedPhones = initial.selected.map { it.phone }.toSet()
    // When the phone lists the same number twice, the first row wins. Ignored numbers are then
    // removed, and numbers in selected start out ticked.
    val contacts = raw.distinctBy { it.phone }
        .filter { it.phone !in ignorePhones }
        .map { AddressbookContactItemState(name = it.name, phone = it.phone, isClick = it.phone in selectedPhones) }
    // The comparator sorts on "is #" first (false before true), then alphabetically, so the order
    // is A…Z and "#" comes last. Contacts within a group are sorted by name.
    val groups = contacts.groupBy { nameLetter(it.name) }
        .toSortedMap(compareBy<String> { it == "#" }.thenBy { it })
        .map { (letter, list) -> ContactGroupState(letter, list.sortedBy { it.name }) }
    // Checked against the contacts left after filtering, so a selected number that is also in
    // ignore, or missing from the phone, ends up in otherList.
    val phones = contacts.map { it.phone }.toSet()
    return BuildContactsResult(groups, initial.selected.filter { it.phone !in phones })
}

/**
 * On API 29 and up, a non-ASCII first letter is transliterated, for example "张" gives "zhang" and
 * so "Z". Below API 29, or for digits and symbols, anything outside A–Z falls into "#". An empty
 * or blank name also gives "#".
 */
private fun nameLetter(name: String): String {
    val first = name.trim().firstOrNull() ?: return "#"
    val latin = if (first.isLetter() && first.code > 127 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(first.toString())
    } else {
        first.toString()
    }
    val letter = latin.firstOrNull()?.uppercaseChar() ?: return "#"
    return if (letter in 'A'..'Z') letter.toString() else "#"
}

/**
 * Blank or all-space text returns the groups unchanged. Names match case-insensitively, phones by
 * plain substring, and groups with no matches are dropped.
 */
private fun filterContacts(groups: List<ContactGroupState>, search: String): List<ContactGroupState> {
    val key = search.trim()
    if (key.isEmpty()) return groups
    return groups.map { group -> group.copy(contacts = group.contacts.filter { it.name.contains(key, true) || it.phone.contains(key) }) }
        .filter { it.contacts.isNotEmpty() }
}

/**
 * Header keys are unique because grouping gives one group per letter. Contact keys also include
 * the row index.
 */
private fun contactRowKey(index: Int, row: Any?): Any = when (row) {
    is ContactRowState.Header -> "header-${row.group.letter}"
    is ContactRowState.Contact -> "contact-${row.item.phone}-$index"
    else -> index
}

/**
 * A blank letter is shown as "#".
 */
internal fun displayLetter(letter: String): String = letter.ifBlank { "#" }

/**
 * A full-width section header showing one group letter.
 */
@Composable
internal fun ContactHeader(letter: String, bg: Color, sub: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = 15.dp, vertical = 5.dp)
    ) {
        Text(text = letter, color = sub, fontSize = getDisplayService().getFontSize(13f).sp)
    }
}

/**
 * A ticked contact's name is drawn in the black color and shows the checked icon. The divider
 * starts at 61dp: 15dp row padding, plus the 36dp avatar, plus the 10dp gap before the text.
 */
@Composable
internal fun ContactItemRow(
    item: AddressbookContactItemState,
    title: String,
    textColor: Color,
    dividerColor: Color,
    black: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = item.portrait,
                contentDescription = title,
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp)
            ) {
                Text(
                    text = item.name,
                    color = if (item.isClick) black else textColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = item.phone,
                    color = colorResource(R.color.color_999999),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    maxLines = 1
                )
            }
            Image(
                painter = painterResource(if (item.isClick) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 61.dp)
                .height(0.5.dp)
                .background(dividerColor)
        )
    }
}

/**
 * A blank or non-string title falls back to the default. The callback takes the first non-null of
 * callbackEvent, event and callbackId. If that first value is not a string, the result is "" even
 * when a later key holds a string.
 */
private fun Map<String, Any?>.toAddressbookInitialState(): AddressbookInitialState {
    val defaults = AddressbookInitialState()
    return AddressbookInitialState(
        title = (this["title"] as? String)?.trim().orEmpty().ifBlank { defaults.title },
        callbackEvent = ((this["callbackEvent"] ?: this["event"] ?: this["callbackId"]) as? String).orEmpty(),
        selected = contactItems(this["selected"]),
        ignore = contactItems(this["ignore"]),
    )
}

/**
 * Accepts a List, a JSONArray or a JSON array string. A string that does not parse, or any other
 * type, gives an empty list.
 */
private fun contactItems(value: Any?): List<ReturnContactItemState> {
    val list: List<Any?> = when (value) {
        is List<*> -> value
        is JSONArray -> (0 until value.length()).map { value.opt(it) }
        is String -> runCatching { JSONArray(value) }.getOrNull()?.let { array -> (0 until array.length()).map { array.opt(it) } }.orEmpty()
        else -> emptyList()
    }
    // Entries that are not maps or JSONObjects are dropped, as are entries with a blank phone.
    // isUser is true unless the entry holds an actual Boolean false.
    return list.mapNotNull { entry ->
        val map: Map<*, *> = when (entry) {
            is Map<*, *> -> entry
            is JSONObject -> entry.keys().asSequence().associateWith { entry.opt(it) }
            else -> return@mapNotNull null
        }
        val phone = map["phone"]?.toString().orEmpty()
        if (phone.isBlank()) return@mapNotNull null
        ReturnContactItemState(name = map["name"]?.toString().orEmpty(), phone = phone, isUser = map["isUser"] as? Boolean ?: true)
    }
}
