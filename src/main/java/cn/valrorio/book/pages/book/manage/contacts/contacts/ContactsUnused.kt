/*
 * Loads a contact book and its contacts into Compose state, handles taps on contacts, and agrees
 * to or refuses contact applications. A MutableLongState holding the book id is passed to every
 * loader and action. Each request runs inside runCatching or try/catch, so a failure becomes a
 * toast, a log entry, an unchanged input or an empty list rather than an exception.
 * refreshBookPermissions takes the book that loadBook returns. loadApplyList reads myUserId and
 * manageMember from that book, so it must run after the book has loaded. The data classes and
 * mappers at the end turn raw application and contact-edit data into display state.
 */
package cn.valrorio.book.pages.book.manage.contacts.contacts

// Pieces of another version of the contacts page, moved out of Contacts.kt unchanged and left out of the build.

// Loaders of another version (fetchContactBook, fetchUserPermission, utilsUnstable, fetchContacts, fetchApplyList and a
// book state with allowCustomPermission/myUserId/manageMember: no file holds them); the page loads through bookService.
private suspend fun loadBook(state: MutableLongState): ContactBookState {
    // runCatching turns any thrown exception into a failure, so the caller gets a default
    // ContactBookState after a toast with the error message.
    return runCatching { state.longValue.fetchContactBook() }
        .onFailure { Uni.showFailToast("账本详情：${it.message}") }
        .getOrDefault(ContactBookState())
}

private suspend fun refreshBookPermissions(
    state: MutableLongState,
    book: ContactBookState,
): ContactBookState {
    // Only a book whose allowCustomPermission equals 1 has its permission fields refreshed; any
    // other value returns the input unchanged.
    if (book.allowCustomPermission != 1) return book

    // The user id comes from the book's positive myUserId, then from the owner info's userId, else
    // 0. For example, myUserId 0 and a null owner lookup give 0, and the check below then returns
    // the book untouched.
    val myUserId = book.myUserId.takeIf { it > 0L } ?: utilsUnstable.fetchOwnerInfo()?.userId ?: 0L
    if (myUserId <= 0L) return book

    // On success the permission is merged into a copy of the book; on failure the book comes back
    // as passed in. A security of 0 sets exportAccount, viewCapital and searchDoc to 1, and any
    // other value sets all three to 0.
    return runCatching { state.longValue.fetchUserPermission(myUserId) }
        .fold(onSuccess = { permission ->
            val fallbackRole = book.bookRole.ifBlank {
                when (permission.role) {
                    3 -> "管理员"
                    1 -> "记账人"
                    else -> "查账人"
                }
            }
            book.copy(
                bookRole = fallbackRole,
                addDoc = permission.applyDoc,
                modifyDoc = permission.modifyDoc,
                secretAmount = permission.secretAmount,
                secretMember = permission.secretMember,
                exportAccount = if (permission.security == 0) 1 else 0,
                viewCapital = if (permission.security == 0) 1 else 0,
                searchDoc = if (permission.security == 0) 1 else 0,
            )
        }, onFailure = { book })
}

private suspend fun initContacts(
    logger: Logger,
    state: MutableLongState,
    state1: MutableState<List<ContactItemState>>,
    state2: MutableState<List<ContactItemState>>,
    showLoading: Boolean,
) {
    // A book id of zero or less returns before any fetch, so both lists keep their current values.
    if (bookIdOf(state) <= 0L) return
    // Only the first page, with up to 500 contacts, is requested. A failure is logged and yields
    // an empty list, which then clears both states.
    val data = runCatching { state.longValue.fetchContacts(cpage = 1, size = 500) }
        .onFailure(logger::e)
        .getOrDefault(emptyList())
    // Both states receive the same list, so they start out equal after each load.
    state1.value = data
    state2.value = data
}

private suspend fun loadApplyList(
    logger: Logger,
    state: MutableLongState,
    state1: MutableState<List<ContactApplyItemState>>,
    book: ContactBookState,
) {
    // The user id is the book's positive myUserId, then its positive userId, else 0.
    val myUserId = book.myUserId.takeIf { it > 0L } ?: book.userId.takeIf { it > 0L } ?: 0L
    // Without a user, or when manageMember is not 1, the list is cleared, so applications from an
    // earlier load are not left on screen.
    if (myUserId <= 0L || book.manageMember != 1) {
        state1.value = emptyList()
        return
    }
    val bookId = bookIdOf(state)
    // Unlike the branch above, a missing book id returns without clearing the list.
    if (bookId <= 0L) return
    // The request is tied to the resolved user id through relateUserId and asks for up to 500
    // entries.
    val data = runCatching { bookId.fetchApplyList(relateUserId = myUserId, size = 500) }
        .onFailure(logger::e)
        .getOrDefault(emptyList())
    state1.value = data
}


// Search handler of another version (setSearchKeyword: no file holds it); the page sets the keyword in place.
private fun onSearchChanged(keywordState: MutableState<String>, it: String) {
  setSearchKeyword(keywordState, it)
}


// Request actions of another version (get(path = LanciaConstant..., token = Cache...) of another app: no file holds them),
// moved out of ContactsKt.kt unchanged; ContactsKt.kt sends them through the app's http manager.
// Contact page actions: opening a contact's record, handling the contact click,
// and the agree and refuse actions on contact applications.
private fun onRecord(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
    bookId: MutableLongState,
    bookState: MutableState<ContactBookState>,
    item: ContactItemState
) {
    // The coroutine runs in the caller's scope. The loading indicator shows before the switch to
    // IO and is hidden on both the success and the error path.
    scope.launch {
        Uni.showLoading("加载中")
        try {
            // The request depends on how the contact is identified. A positive userId queries by
            // user id on PRD_URL. A contact not flagged isRegisteredUnverified queries by phone on
            // READ_URL. Any other contact sends no request.
            val response = withContext(Dispatchers.IO) {
                try {
                    if (item.userId > 0L) {
                        get(
                            path = LanciaConstant.PRD_URL + "/book/doc/get?userId=" + item.userId + "&bookId=" + bookIdOf(bookId),
                            contentType = "application/json",
                            accept = "application/json",
                            timeout = 15000,
                            token = Cache.get(LanciaConstant.SET_TOKEN),
                            json = null
                        )
                    } else if (!item.isRegisteredUnverified) {
                        get(
                            path = LanciaConstant.READ_URL + "/book/doc/get?phone=" + item.phone + "&bookId=" + bookIdOf(bookId),
                            contentType = "application/json",
                            accept = "application/json",
                            timeout = 15000,
                            token = Cache.get(LanciaConstant.SET_TOKEN),
                            json = null
                        )
                    } else {
                        // A map with code 500 fails the check below, so this case, like a thrown
                        // request, ends in goCreateDoc.
                        mapOf("code" to 500)
                    }
                } catch (_: Exception) {
                    mapOf("code" to 500)
                }
            }
            Uni.hideLoading()
            // The record page opens only with a 200 code and a data map; any other response leads
            // to goCreateDoc.
            if (response.responseCode() == 200 && response["data"].asMap() != null) {
                val data = response["data"].asMap()!!
                val basicMap = item.toRecordInfoMap()
                // A map that JSONObject cannot serialize yields an empty string, and the blank
                // checks below then leave that key out of the query.
                val basicText = runCatching { JSONObject(basicMap).toString() }.getOrDefault("")
                val docText = runCatching { JSONObject(data).toString() }.getOrDefault("")
                // Editing needs a contact with a userId plus either the "管理员" role or modifyDoc. A
                // phone-only contact gets false even for that role.
                val modifyDoc = item.userId > 0L &&
                    (
                        bookOf(bookState).bookRole == "管理员" ||
                            bookOf(bookState).modifyDoc
                        )
                // The query carries the raw info map, the target's id and phone, a reduced doc map
                // with only id and realname, the book id and the edit flag.
                val nextQuery = mutableMapOf<String, Any?>()
                nextQuery["info"] = basicMap
                nextQuery["targetId"] = item.userId
                nextQuery["targetPhone"] = item.phone
                nextQuery["doc"] = mapOf(
                    "id" to data["id"].asLong(),
                    "realname" to data["realname"].asString(data["name"].asString())
                )
                nextQuery["bookId"] = bookIdOf(bookId)
                nextQuery["modifyDoc"] = modifyDoc
                if (basicText.isNotBlank()) nextQuery["infoText"] = basicText
                if (docText.isNotBlank()) nextQuery["docText"] = docText
                onNavigate("pages/book/manage/contacts/record/record/record", nextQuery.toMap())
                // Returning here skips goCreateDoc, which runs only when no record data came back.
                return@launch
            }
            goCreateDoc(onNavigate, bookState, bookId, item)
        } catch (e: Exception) {
            // hideLoading is repeated because the exception may be thrown before the call above
            // was reached.
            logger.error("[BookManageContactsContactsPage] get record error", e.message ?: "")
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

fun onContactClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    bookState: MutableState<ContactBookState>,
    scope: CoroutineScope,
    logger: Logger,
    bookId: MutableLongState,
    item: ContactItemState,
    type: String
) {
    // Users without isRoot can only open a record, and only for a contact with a userId when their
    // role is "管理员" or getDoc is set. Everyone else sees the alert, and the return keeps them off
    // the info page.
    if (!bookOf(bookState).isRoot) {
        if (item.userId > 0L && (bookOf(bookState).bookRole == "管理员" || bookOf(bookState).getDoc)) {
            onRecord(scope, onNavigate, logger, bookId, bookState, item)
        } else {
            showAlert("您暂无权限查看人事档案！如有需要请联系账本管理员给您开通权限")
        }
        return
    }
    // With managerRole set, taps on the contact whose roleName is "账本创建人" do nothing.
    if (bookOf(bookState).managerRole && item.roleName == "账本创建人") return
    onNavigate(
        "pages/book/manage/contacts/info/info",
        mapOf(
            "info" to item.toRouteMap(),
            "type" to type,
            "book" to bookOf(bookState).toRouteMap()
        )
    )
}

private fun onAgreeApply(
    scope: CoroutineScope,
    handlingState: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    bookState: MutableState<ContactBookState>,
    item: ContactApplyItemState
) {
    // The call does nothing while a request is in progress or when the item has no positive id.
    if (handlingOf(handlingState) || item.id <= 0L) return
    scope.launch {
        // Any exception counts as false, so a failed verification ends the coroutine without a
        // message.
        val verified = withContext(Dispatchers.IO) {
            try {
                responseOk(
                    get(
                        path = LanciaConstant.PRD_URL + "/book/alterVerify/verifyAgree",
                        contentType = "application/json",
                        accept = "application/json",
                        timeout = 15000,
                        token = Cache.get(LanciaConstant.SET_TOKEN),
                        json = null
                    )
                )
            } catch (_: Exception) {
                false
            }
        }
        if (!verified) {
            return@launch
        }
        // select_role opens only after verification succeeds. It receives the book's id, role and
        // managerRole plus the item's route map.
        onNavigate(
            "pages/book/manage/contacts/select_role/select_role",
            mapOf(
                "book" to mapOf(
                    "bookId" to bookOf(bookState).bookId,
                    "bookRole" to bookOf(bookState).bookRole,
                    "managerRole" to bookOf(bookState).managerRole
                ),
                "info" to item.toRouteMap()
            )
        )
    }
}

private fun doRefuseApply(
    scope: CoroutineScope,
    handlingState: MutableState<Boolean>,
    logger: Logger,
    applyListState: MutableState<List<ContactApplyItemState>>,
    item: ContactApplyItemState
) {
    // The same guard as for agreeing: nothing happens while handling, or for an item without a
    // positive id.
    if (handlingOf(handlingState) || item.id <= 0L) return
    scope.launch {
        // The flag is set before the request and cleared in finally, so extra taps are ignored by
        // the guard above and the flag resets on every outcome, cancellation included.
        setHandling(handlingState, true)
        Uni.showLoading("请稍后")
        try {
            val success = withContext(Dispatchers.IO) {
                try {
                    responseOk(
                        get(
                            path = LanciaConstant.PRD_URL + "/book/alterVerify/verifyRefuse?id=" + item.id,
                            contentType = "application/json",
                            accept = "application/json",
                            timeout = 15000,
                            token = Cache.get(LanciaConstant.SET_TOKEN),
                            json = null
                        )
                    )
                } catch (_: Exception) {
                    false
                }
            }
            Uni.hideLoading()
            if (success) {
                // On success the refused item is removed locally by id, so the list updates
                // without a reload; every entry with that id is dropped.
                setApplyList(applyListState, applyListOf(applyListState).filterNot { it.id == item.id })
                Uni.showToast("已拒绝")
            } else {
                Uni.showFailToast("操作失败")
            }
        } catch (e: Exception) {
            // Only the exception message is logged, and the loading indicator is hidden after the
            // toast.
            logger.error("[BookManageContactsContactsPage] refuse apply error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
            Uni.hideLoading()
        } finally {
            setHandling(handlingState, false)
        }
    }
}


// Apply-list and contact-edit models of another app (AccpetedListData, ContactEditState: no file holds them).
internal data class ContactListItem(
    val key: Char,
    val orderId: Int,
    val contactId: Int,
    val name: String,
    val phone: String,
    val portraitUrl: String,
    val bookId: Int,
    val bookName: String,
    val bookLogo: String,
)

/**
 * Holds the contact list, its Char index and per-key groups, and the application state together in
 * one immutable value.
 */
internal data class ContactsLogicState(
    val contacts: List<ContactListItem> = emptyList(),
    val groupedIndex: List<Char> = emptyList(),
    val groupedMap: Map<Char, List<ContactListItem>> = emptyMap(),
    val apply: ContactApplyState = ContactApplyState(),
)

internal data class ContactApplyState(
    val items: List<ContactApplyItemState> = emptyList(),
    val showAcceptDialog: Boolean = false,
    val pendingAcceptToken: String = "",
)

/**
 * Each application is keyed by its apply token, and every field is a plain string ready for
 * display.
 */
internal data class ContactApplyItemState(
    val token: String,
    val name: String,
    val phone: String,
    val portraitUrl: String,
    val date: String,
    val bookName: String,
)

/**
 * The name is name, or wx_name when name is blank. A null apply_user gives an empty name, the
 * phone "0" and an empty portrait.
 */
internal fun mapContactApplyData(data: AccpetedListData): List<ContactApplyItemState> {
    return data.log_arr.map { item ->
        val applyUser = item.apply_user
        ContactApplyItemState(
            token = item.apply_token,
            name = applyUser?.name?.ifBlank { applyUser.wx_name } ?: "",
            phone = applyUser?.phone ?: "0",
            portraitUrl = applyUser?.img_path ?: "",
            date = item.create_date,
            bookName = item.book_name,
        )
    }
}

/**
 * Builds a fresh edit state from the previous one. type is carried over, name is replaced by
 * selectName, the token comes from the argument, and the group is reset to 0 with an empty name.
 * The other fields are copied from editState.data, with enterpriseCard read from its "企业名片" field.
 */
private fun mapContactState(
    token: String,
    selectName: String,
    editState: ContactEditState,
): ContactEditState {
    return ContactEditState(
        type = editState.type,
        logo = editState.data.contactPortraitFullPath(),
        name = selectName,
        remark = editState.data.remark,
        contact = editState.data.phone,
        birth = editState.data.birth,
        ownerMessage = editState.data.remind_txt,
        enterpriseCard = editState.data.getFieldValue("企业名片"),
        groupId = 0,
        groupName = "",
        token = token,
    )
}

