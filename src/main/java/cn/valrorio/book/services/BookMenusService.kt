/*
 * Builds the book home page's menu grid. A fixed catalogue of entries is filtered by the current
 * book's permissions, then reordered by a per-user, per-book key order kept in StorageUtil, with
 * the "sort" entry pinned last. Reads run getOrderedVisibleMenus → getVisibleMenus →
 * applyMenuOrder → loadSavedOrderKeys, which probes runtime keys and then persisted keys, v2 first
 * and v1 after; saveMenuOrder writes both v2 keys and fires "book.menus.sort". Badge counts are
 * fetched by fetchAllForBook, cached by refreshCounts under "<bookId>_menuCount_<key>" and read by
 * getMenuCount. Menu taps and scan results are routed through the caller's onNavigate callback.
 */
package cn.valrorio.book.services

import cn.valrorio.book.R
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.scanService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance in the companion.
 */
class BookMenusService private constructor() {

    private val logger = Logger("BookMenusService")
    /**
     * v2 keys are suffixed "<userId>_<bookId>"; saveMenuOrder writes this persisted prefix and the
     * runtime prefix below together.
     */
    private val menuOrderStorageKeyPrefix = "cashbook_menu_order_book_v2_"
    private val menuOrderRuntimeKeyPrefix = "cashbook_menu_order_runtime_book_v2_"
    /**
     * The v1 keys are only read, as fallbacks in loadSavedOrderKeys; nothing in this class writes
     * them.
     */
    private val legacyMenuOrderStorageKeyPrefix = "cashbook_menu_order_v1_"
    private val legacyMenuOrderGlobalStorageKey = "cashbook_menu_order_v1_global"
    private val legacyMenuOrderRuntimeKeyPrefix = "cashbook_menu_order_runtime_v1_"
    private val legacyMenuOrderRuntimeGlobalKey = "cashbook_menu_order_runtime_v1_global"
    /**
     * This key is excluded from user ordering; applyMenuOrder appends it after the ordered
     * entries.
     */
    private val fixedMenuKey = "sort"

    /**
     * Catalogue order is the default order: it seeds normalizeOrderKeys when nothing is saved, and
     * drop(4) in getMoreCount and refreshCounts treats every entry after the first four here as
     * the "more" group.
     */
    val allMenus: List<BookMenuItemData> = listOf(
        BookMenuItemData("customer", "客户", R.drawable.menu_customer, R.drawable.menu_customer_dark),
        BookMenuItemData("approval", "审批", R.drawable.menu_approval, R.drawable.menu_approval_dark),
        BookMenuItemData("contract", "合同", R.drawable.menu_contract, R.drawable.menu_contract_dark),
        BookMenuItemData("attendance", "考勤", R.drawable.menu_attendance, R.drawable.menu_attendance_dark),
        BookMenuItemData("scan", "扫一扫", R.drawable.menu_scan, R.drawable.menu_scan_dark),
        BookMenuItemData("notepad", "笔记本", R.drawable.menu_notepad, R.drawable.menu_notepad_dark),
        BookMenuItemData("invoice", "开票宝", R.drawable.menu_piao, R.drawable.menu_piao_dark),
        BookMenuItemData("assess", "评估车辆", R.drawable.menu_assess, R.drawable.menu_assess_dark),
        BookMenuItemData("adjustPrice", "批量调价", R.drawable.menu_adjustprice, R.drawable.menu_adjustprice_dark),
        BookMenuItemData("uncleared", "未结清账单", R.drawable.menu_uncleared, R.drawable.menu_uncleared_dark),
        BookMenuItemData("exit", "退库车辆", R.drawable.menu_exit, R.drawable.menu_exit_dark),
        BookMenuItemData("recycle", "回收站", R.drawable.menu_delete, R.drawable.menu_delete_dark),
        BookMenuItemData("send", "发送到店铺", R.drawable.menu_send, R.drawable.menu_send_dark),
        BookMenuItemData("bigPic", "首页大图", R.drawable.menu_big, R.drawable.menu_big_dark),
        BookMenuItemData("qFormat", "万分位显示", R.drawable.menu_qformat, R.drawable.menu_qformat_dark),
        BookMenuItemData("sort", "排序", R.drawable.menu_sort, R.drawable.menu_sort_dark)
    )

    /** 取前 limit 个可排序的可见菜单 */
    suspend fun getTopVisibleMenus(limit: Int = 4, bookId: Long = bookManagerService.getCurrentBookId()): List<BookMenuItemData> {
        // A negative limit is clamped to 0, which yields an empty list instead of the exception
        // take would throw.
        return getSortableVisibleMenus(bookId).take(limit.coerceAtLeast(0))
    }

    /** 当前账本可排序的菜单列表 */
    suspend fun getSortableVisibleMenus(bookId: Long = bookManagerService.getCurrentBookId()): List<BookMenuItemData> {
        // Removes the pinned sort entry, so with limit 4 the top menus are the first four
        // user-ordered entries.
        return getOrderedVisibleMenus(bookId).filter { isSortableMenu(it.key) }
    }

    /** 当前账本可显示的全部菜单，包含固定的“排序”菜单 */
    suspend fun getOrderedVisibleMenus(bookId: Long = bookManagerService.getCurrentBookId()): List<BookMenuItemData> {
        // Permission filtering happens before ordering, so saved keys of menus hidden for this
        // book are dropped in memory but stay in storage.
        return applyMenuOrder(getVisibleMenus(), bookId)
    }

    /** 保存当前账本的可排序菜单顺序 */
    suspend fun saveMenuOrder(keys: List<String>, bookId: Long = bookManagerService.getCurrentBookId()) {
        // Normalised against every sortable catalogue key, not just the visible ones: unknown and
        // repeated keys are dropped and missing ones appended, so ["scan","bogus","scan"] becomes
        // scan followed by the other 14 sortable keys in catalogue order.
        val normalizedKeys = normalizeOrderKeys(keys, allMenus.filter { isSortableMenu(it.key) }.map { it.key })
        // Stored as comma-separated text, which parseSavedOrderText reads back through its
        // non-JSON branch.
        val serialized = normalizedKeys.joinToString(",")
        val orderScope = buildOrderScope(bookId)
        // The runtime key is written first and its result ignored; loadSavedOrderKeys consults
        // runtime keys before persisted ones.
        StorageUtil.getInstance().put(getRuntimeOrderKeyByScope(orderScope), serialized)
        // Only a failed persisted write is logged; the sort event below still fires.
        if (!StorageUtil.getInstance().put(getMenuOrderStorageKeyByScope(orderScope), serialized)) {
            logger.warn("[BookMenusService] saveMenuOrder failed scope key", null)
        }
        // The current timestamp as token gives each sort event a distinct payload.
        EventUtil.fire("book.menus.sort", mapOf("token" to System.currentTimeMillis()))
    }

    /**
     * Reads the cached badge count for bookService's book id, which can differ from the
     * bookManagerService id the ordering methods use.
     */
    fun getMenuCount(key: String): Int {
        val bookId = bookService.getBookId()
        // The stored value may come back as a number or as text; anything unparsable counts as 0.
        val data = StorageUtil.getInstance().getSync("${bookId}_menuCount_$key", 0)
        return when (data) {
            is Number -> data.toInt()
            is String -> data.toIntOrNull() ?: 0
            else -> 0
        }
    }

    fun getMoreCount(): Int {
        // Sums the entries after the first four in catalogue order, whatever order the user saved;
        // among those, refreshCounts stores a count only for notepad, so a notepad count of 2
        // gives 2.
        val visibleMenus = allMenus.drop(4).map { it.key }
        return visibleMenus.sumOf { getMenuCount(it) }
    }

    suspend fun refreshCounts(bookId: Long) {
        // A non-positive id means no book, so nothing is fetched and no event fires.
        if (bookId <= 0) return
        
        // Listeners receive this event once before the network round trip and once after all
        // counts are stored.
        EventUtil.fire("book.menus.count.refresh", emptyMap<String, Any?>())
        
        // Each endpoint that fails yields 0 in the result, and that 0 then replaces the previously
        // cached count.
        val data = fetchAllForBook(bookId)
        // depositCount is fetched but not stored; the contract count comes from the "all" field of
        // the response's data object.
        StorageUtil.getInstance().put("${bookId}_menuCount_customer", data.customerCount)
        StorageUtil.getInstance().put("${bookId}_menuCount_approval", data.shenpiCount)
        StorageUtil.getInstance().put("${bookId}_menuCount_contract", data.contractCount)
        StorageUtil.getInstance().put("${bookId}_menuCount_attendance", data.attendanceCount)
        StorageUtil.getInstance().put("${bookId}_menuCount_notepad", data.notepadCount)
        
        // Computed after the per-menu counts are written, so the "more" total reads the counts
        // just stored. It uses the bookId argument, not bookService's current book id.
        val moreCount = allMenus.drop(4).sumOf { menu ->
            when (val count = StorageUtil.getInstance().getSync("${bookId}_menuCount_${menu.key}", 0)) {
                is Number -> count.toInt()
                is String -> count.toIntOrNull() ?: 0
                else -> 0
            }
        }
        // The "more" total is kept under its own key, which is not a catalogue key.
        StorageUtil.getInstance().put("${bookId}_menuCount_more", moreCount)

        EventUtil.fire("book.menus.count.refresh", emptyMap<String, Any?>())
    }

    /** 处理菜单点击 */
    suspend fun handleMenuClick(
        key: String,
        params: Map<String, Any> = emptyMap(),
        onNavigate: (String, Map<String, Any>) -> Unit
    ) {
        // Keys not listed, including "scan", do nothing here; scanning starts through handleScan.
        when (key) {
            "customer" -> onNavigate("pages/book/customer/customer/customer", emptyMap())
            "approval" -> {
                // The tag is 1 for the 管理员 role or when getApprAuth grants approval rights,
                // otherwise 0.
                val tag = resolveApprovalTag()
                onNavigate("pages/book/shenpi/shenpi/shenpi", mapOf("tag" to tag))
            }
            "contract" -> {
                // The caller's index is forwarded unchanged and defaults to 0.
                val index = params["index"] ?: 0
                onNavigate("pages/book/contract/contract/contract", mapOf("index" to index))
            }
            "notepad" -> onNavigate("pages/discover/notepad/notepad/notepad", emptyMap())
            "attendance" -> onNavigate("pages/book/attendance/attendance/attendance", emptyMap())
            "invoice" -> onNavigate("pages/book/fapiao/fapiao/fapiao", emptyMap())
            "assess" -> onNavigate("pages/book/assess/assess/assess", emptyMap())
            "adjustPrice" -> handleAdjustPriceClick(onNavigate)
            "uncleared" -> onNavigate("pages/book/uncleared/uncleared/uncleared", emptyMap())
            "exit" -> onNavigate("pages/book/exits/exits", emptyMap())
            "recycle" -> onNavigate("pages/book/recycle/recycle", emptyMap())
            "send" -> handleSendClick(onNavigate)
            "bigPic" -> toggleBigPicStatus()
            "qFormat" -> toggleQFormatStatus()
            "sort" -> onNavigate("pages/book/home/components/more-sort", emptyMap())
        }
    }

    suspend fun handleScan(onNavigate: (String, Map<String, Any>) -> Unit) {
        // A blank scan result ends the flow without any message.
        val result = scanService.startScan()
        if (result.isBlank()) return
        handleScanResult(result, onNavigate)
    }

    suspend fun handleScanResult(result: String, onNavigate: (String, Map<String, Any>) -> Unit) {
        // Checked again so direct callers passing blank text also get no action.
        if (result.isBlank()) return
        
        // Text that is not an http or https URL is shown verbatim in a modal with no cancel
        // button.
        if (!result.startsWith("http://") && !result.startsWith("https://")) {
            Uni.showModal(title = "识别信息", content = result, showCancel = false)
            return
        }

        // Invite links carry a hyphen-separated payload after "&data=". Three parts pick an invite
        // page by the first part, and two parts starting with "Login" start desktop login; for
        // example "Book-x-y" opens the book contacts invite page with the whole payload.
        if (result.contains("www.invite-host.example") && result.contains("&data=")) {
            // substringAfter keeps everything after the first "&data=", including any later query
            // parameters.
            val data = result.substringAfter("&data=", "")
            val items = data.split("-")
            if (items.size == 3) {
                when (items[0]) {
                    "Market" -> onNavigate("pages/shop/manage/markets/invite/invite", mapOf("data" to data))
                    "Book" -> onNavigate("pages/book/manage/contacts/invite/invite", mapOf("data" to data))
                    "Store" -> onNavigate("pages/shop/manage/contacts/invite/invite", mapOf("data" to data))
                    "Bookset" -> onNavigate("pages/bookset/manage/contacts/invite/invite", mapOf("data" to data))
                    else -> Uni.showFailToast("此邀请信息已失效")
                }
                return
            }
            // The second part is the login token; tag "0" selects the desktop wording of the
            // confirmation.
            if (items.size == 2 && items[0] == "Login") {
                handlePcLogin(items[1], "0", onNavigate)
                return
            }
            // Any other part count, such as a payload without hyphens, is reported as an expired
            // invite.
            Uni.showFailToast("此邀请信息已失效")
            return
        }

        // Reached when the "&data=" branch did not match; the text after "?tempimg=" becomes the
        // token.
        if (result.contains("www.invite-host.example") && result.contains("?tempimg=")) {
            val token = result.substringAfter("?tempimg=", "")
            if (token.isNotBlank()) {
                onNavigate("pages/book/car/album/temp_img/temp_img", mapOf("token" to token))
            } else {
                Uni.showFailToast("链接丢失")
            }
            return
        }

        // Every other http or https URL opens in the in-app web page.
        onNavigate("pages/common/webpage/webpage", mapOf("url" to result))
    }

    /**
     * With no current book the whole catalogue is returned unfiltered. Both permission checks run
     * before filtering, and the invoice check costs a network request.
     */
    private suspend fun getVisibleMenus(): List<BookMenuItemData> {
        val book = bookService.getBook() ?: return allMenus
        val hasOverviewAuth = bookService.overviewAuth(book.bookId)
        val hasFapiaoAuth = getFapiaoAuth(book.bookId)
        return allMenus.filter {
            // send needs overviewAuth plus the 管理员 or 合伙人 role or the manager flag; adjustPrice
            // needs overviewAuth; invoice needs getFapiaoAuth.
            when (it.key) {
                "send" -> hasOverviewAuth && (book.bookRole == "管理员" || book.bookRole == "合伙人" || book.managerRole)
                "adjustPrice" -> hasOverviewAuth
                "invoice" -> hasFapiaoAuth
                else -> true
            }
        }
    }

    private fun isSortableMenu(key: String): Boolean {
        return key != fixedMenuKey
    }

    /**
     * Falls back to the id kept by StorageUtil when the user object has no positive id.
     */
    private fun getOrderUserId(): Long {
        val userId = userService.getUser().userId
        if (userId > 0) return userId
        return StorageUtil.getInstance().getUserId()
    }

    /**
     * Tries the passed id, then bookManagerService's current id, then bookService's id; the result
     * can still be non-positive, and the key builders clamp it to 0.
     */
    private fun resolveScopeBookId(bookId: Long = bookManagerService.getCurrentBookId()): Long {
        if (bookId > 0) return bookId
        val fallbackBookId = bookManagerService.getCurrentBookId()
        if (fallbackBookId > 0) return fallbackBookId
        return bookService.getBookId()
    }

    private fun buildOrderScope(bookId: Long = bookManagerService.getCurrentBookId()): MenuOrderScope {
        return MenuOrderScope(
            userId = getOrderUserId(),
            bookId = resolveScopeBookId(bookId)
        )
    }

    /**
     * For example, userId 12 and bookId 34 give the v2 prefix followed by "12_34"; negative ids
     * are clamped and share the key for 0.
     */
    private fun getMenuOrderStorageKeyByScope(scope: MenuOrderScope): String {
        val userId = scope.userId.coerceAtLeast(0)
        val bookId = scope.bookId.coerceAtLeast(0)
        return "$menuOrderStorageKeyPrefix${userId}_$bookId"
    }

    private fun getRuntimeOrderKeyByScope(scope: MenuOrderScope): String {
        val userId = scope.userId.coerceAtLeast(0)
        val bookId = scope.bookId.coerceAtLeast(0)
        return "$menuOrderRuntimeKeyPrefix${userId}_$bookId"
    }

    /**
     * v1 keys are per user only and have no book part.
     */
    private fun getMenuOrderStorageKeyByUser(userId: Long): String {
        return "$legacyMenuOrderStorageKeyPrefix${userId.coerceAtLeast(0)}"
    }

    private fun getRuntimeOrderKeyByUser(userId: Long): String {
        return "$legacyMenuOrderRuntimeKeyPrefix${userId.coerceAtLeast(0)}"
    }

    /**
     * Deduplication matters because with userId 0 several candidate builders produce the same key.
     */
    private fun pushUniqueKey(keys: MutableList<String>, key: String) {
        if (!keys.contains(key)) {
            keys.add(key)
        }
    }

    /**
     * Lookup order runs from most specific to least: this user and book, user 0 for this book, v1
     * for this user, v1 for user 0, then v1 global. With userId 0 the list shrinks to three keys.
     */
    private fun getCandidateRuntimeKeys(scope: MenuOrderScope): List<String> {
        val keys = mutableListOf<String>()
        pushUniqueKey(keys, getRuntimeOrderKeyByScope(scope))
        if (scope.userId > 0) {
            pushUniqueKey(keys, getRuntimeOrderKeyByScope(scope.copy(userId = 0)))
        }
        pushUniqueKey(keys, getRuntimeOrderKeyByUser(scope.userId))
        pushUniqueKey(keys, getRuntimeOrderKeyByUser(0))
        pushUniqueKey(keys, legacyMenuOrderRuntimeGlobalKey)
        return keys
    }

    /**
     * Mirrors getCandidateRuntimeKeys over the persisted prefixes; loadSavedOrderKeys tries every
     * runtime key before any of these.
     */
    private fun getCandidateStorageKeys(scope: MenuOrderScope): List<String> {
        val keys = mutableListOf<String>()
        pushUniqueKey(keys, getMenuOrderStorageKeyByScope(scope))
        if (scope.userId > 0) {
            pushUniqueKey(keys, getMenuOrderStorageKeyByScope(scope.copy(userId = 0)))
        }
        pushUniqueKey(keys, getMenuOrderStorageKeyByUser(scope.userId))
        pushUniqueKey(keys, getMenuOrderStorageKeyByUser(0))
        pushUniqueKey(keys, legacyMenuOrderGlobalStorageKey)
        return keys
    }

    /**
     * Accepts a JSON array of strings, a JSON array of objects with a "key" or "menuKey" field, or
     * comma-separated text. Blanks and repeats are dropped, keeping the first occurrence, so " a,
     * b,,a " gives [a, b].
     */
    private fun parseSavedOrderText(text: String): List<String> {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return emptyList()
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            // Text that starts with [ and ends with ] but is not valid JSON falls through to comma
            // splitting.
            val jsonArray = runCatching { JSONArray(trimmed) }.getOrNull()
            if (jsonArray != null) {
                val keys = mutableListOf<String>()
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.opt(i)
                    // Other element types, such as numbers, are kept as their text form.
                    val key = when (item) {
                        is String -> item
                        is JSONObject -> item.optString("key").ifBlank { item.optString("menuKey") }
                        else -> item?.toString().orEmpty()
                    }.trim()
                    if (key.isNotBlank() && !keys.contains(key)) {
                        keys.add(key)
                    }
                }
                return keys
            }
        }
        val keys = mutableListOf<String>()
        // Text without brackets is split on commas, trimmed, and emptied of blank parts.
        val iterator = trimmed.split(",").map { it.trim() }.filter { it.isNotBlank() }.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (!keys.contains(key)) {
                keys.add(key)
            }
        }
        return keys
    }

    /**
     * Saved keys that appear in defaultKeys keep their saved order, and defaults not saved follow
     * in default order; saved [c, x, a] with defaults [a, b, c] gives [c, a, b].
     */
    private fun normalizeOrderKeys(savedKeys: List<String>, defaultKeys: List<String>): List<String> {
        val normalized = mutableListOf<String>()
        for (key in savedKeys) {
            if (defaultKeys.contains(key) && !normalized.contains(key)) {
                normalized.add(key)
            }
        }
        for (key in defaultKeys) {
            if (!normalized.contains(key)) {
                normalized.add(key)
            }
        }
        return normalized
    }

    /**
     * Returns the first candidate that parses to at least one key; a stored value that is not a
     * String reads as empty and the search moves on.
     */
    private fun loadSavedOrderKeys(bookId: Long): List<String> {
        val scope = buildOrderScope(bookId)
        for (key in getCandidateRuntimeKeys(scope)) {
            val raw = StorageUtil.getInstance().getSync(key, "") as? String
            val keys = parseSavedOrderText(raw.orEmpty())
            if (keys.isNotEmpty()) return keys
        }
        for (key in getCandidateStorageKeys(scope)) {
            val raw = StorageUtil.getInstance().getSync(key, "") as? String
            val keys = parseSavedOrderText(raw.orEmpty())
            if (keys.isNotEmpty()) return keys
        }
        return emptyList()
    }

    private fun findMenuByKey(menus: List<BookMenuItemData>, key: String): BookMenuItemData? {
        return menus.firstOrNull { it.key == key }
    }

    /**
     * Keys with no matching menu are skipped and menus missing from orderKeys are appended in
     * input order; each result is a copy.
     */
    private fun reorderMenusByKeys(menus: List<BookMenuItemData>, orderKeys: List<String>): List<BookMenuItemData> {
        val ordered = mutableListOf<BookMenuItemData>()
        for (key in orderKeys) {
            val found = findMenuByKey(menus, key)
            if (found != null) {
                ordered.add(found.copy())
            }
        }
        for (menu in menus) {
            if (!ordered.any { it.key == menu.key }) {
                ordered.add(menu.copy())
            }
        }
        return ordered
    }

    /**
     * Splits off the pinned sort entry, orders the rest, then appends it, so sort stays last
     * whatever order is saved.
     */
    private fun applyMenuOrder(menus: List<BookMenuItemData>, bookId: Long): List<BookMenuItemData> {
        val orderableMenus = menus.filter { isSortableMenu(it.key) }.map { it.copy() }
        val fixedMenus = menus.filter { !isSortableMenu(it.key) }.map { it.copy() }
        val defaultKeys = orderableMenus.map { it.key }
        // defaultKeys holds only the visible sortable keys, so saved keys of hidden menus are
        // filtered out here.
        val orderKeys = normalizeOrderKeys(loadSavedOrderKeys(bookId), defaultKeys)
        return reorderMenusByKeys(orderableMenus, orderKeys) + fixedMenus
    }

    /**
     * Requests run one after another, and a failure gives 0 for that field instead of failing the
     * whole call.
     */
    suspend fun fetchAllForBook(bookId: Long): BookMenuData {
        val userId = userService.getUser().userId
        if (userId <= 0 || bookId <= 0) return BookMenuData()
        
        val params = mapOf("userId" to userId, "bookId" to bookId)
        val contractCount = postCount("contract/get/tipCount", params, "all")
        val customerCount = postNumber("customer/get/allUnreadCount", params)
        // Waiting approvals are requested only when getApprAuth allows, otherwise the count is 0.
        val shenpiCount = if (getApprAuth(bookId)) postNumber("bill/shenpi/getWaitingCount", params) else 0
        val depositCount = postNumber("accountBook/get/depositCount", params)
        // The attendance badge is the sum of two endpoints; for example 3 and 2 give 5.
        val attendanceCount = postNumber("attendance/get/approvalCount", params) + postNumber("attendance/get/approvalCount2", params)
        // The notepad badge is the length of the returned alarm list.
        val notepadCount = postListCount("accountBook/get/notepad/alarms", params)
        
        return BookMenuData(
            contractCount = contractCount,
            customerCount = customerCount,
            shenpiCount = shenpiCount,
            depositCount = depositCount,
            attendanceCount = attendanceCount,
            notepadCount = notepadCount
        )
    }

    /**
     * Reads one field from the response's data object through mapValue and asInt; a non-200 code
     * or any thrown error yields 0 and logs the URL.
     */
    private suspend fun postCount(url: String, params: Map<String, Any>, field: String): Int {
        return try {
            val res = httpManager.post<Map<String, Any?>>(url, params)
            if (responseCode(res) == 200) {
                mapValue(res, "data")?.get(field).asInt()
            } else 0
        } catch (e: Throwable) {
            logger.warn("[BookMenusService] $url error", e.message); 0
        }
    }

    /**
     * Same as postCount, except that data itself is the number.
     */
    private suspend fun postNumber(url: String, params: Map<String, Any>): Int {
        return try {
            val res = httpManager.post<Map<String, Any?>>(url, params)
            if (responseCode(res) == 200) res["data"].asInt() else 0
        } catch (e: Throwable) {
            logger.warn("[BookMenusService] $url error", e.message); 0
        }
    }

    /**
     * Counts the entries of the data list, with the same fallbacks to 0.
     */
    private suspend fun postListCount(url: String, params: Map<String, Any>): Int {
        return try {
            val res = httpManager.post<Map<String, Any?>>(url, params)
            if (responseCode(res) == 200) listValue(res, "data").size else 0
        } catch (e: Throwable) {
            logger.warn("[BookMenusService] $url error", e.message); 0
        }
    }

    /**
     * Rights are granted when the server answers 200 with a non-empty data list; errors and a
     * missing user or book deny them.
     */
    private suspend fun getFapiaoAuth(bookId: Long): Boolean {
        val userId = userService.getUser().userId
        if (userId <= 0 || bookId <= 0) return false
        return try {
            val res = httpManager.post<Map<String, Any?>>("book/fapiao/getAuth", mapOf("userId" to userId, "bookId" to bookId))
            responseCode(res) == 200 && listValue(res, "data").isNotEmpty()
        } catch (e: Throwable) {
            logger.warn("[BookMenusService] book/fapiao/getAuth error", e.message)
            false
        }
    }

    /**
     * The 管理员 role grants approval rights without consulting apprFlowService.
     */
    private suspend fun getApprAuth(bookId: Long): Boolean {
        if (bookId <= 0) return false
        val book = bookService.getBook(bookId)
        if (book?.bookRole == "管理员") return true
        return apprFlowService.getApprAuth(bookId)
    }

    /**
     * With no current book, id 0 makes getApprAuth return false, so the tag is 0.
     */
    private suspend fun resolveApprovalTag(): Int {
        val book = bookService.getBook()
        if (book?.bookRole == "管理员") return 1
        return if (getApprAuth(book?.bookId ?: 0)) 1 else 0
    }

    /**
     * A missing book or a non-positive book id shows a toast instead of navigating.
     */
    private fun handleSendClick(onNavigate: (String, Map<String, Any>) -> Unit) {
        val book = bookService.getBook()
        if (book == null || book.bookId <= 0) {
            Uni.showToast("请先选择账本")
            return
        }
        onNavigate("pages/book/car/share/bills/bills/bills", mapOf("type" to "发送", "bookId" to book.bookId))
    }

    private fun handleAdjustPriceClick(onNavigate: (String, Map<String, Any>) -> Unit) {
        val book = bookService.getBook()
        if (book == null) {
            Uni.showToast("请先选择账本")
            return
        }
        // The 管理员 role, the manager flag or the adjustPrice flag each permit the page; otherwise a
        // modal offers to call the owner's phone.
        val hasAuth = book.bookRole == "管理员" || book.managerRole || book.adjustPrice
        if (!hasAuth) {
            Uni.showModal(content = "您暂无批量调价权限，如有疑问请联系账本管理员开通。", showCancel = true, cancelText = "取消", confirmText = "联系管理员") { result ->
                if (!result.confirm) return@showModal
                // A missing owner or blank phone shows a toast instead of placing a call.
                val phone = book.owner?.phone.orEmpty()
                if (phone.isBlank()) {
                    Uni.showToast("未获取到管理员电话")
                    return@showModal
                }
                Uni.makePhoneCall(phone)
            }
            return
        }
        onNavigate("pages/book/adjust_price/adjust_price/adjust_price", mapOf("isBook" to true))
    }

    /**
     * Reads the cached flag, falling back to the user object when it is unset or not a Boolean. It
     * flips the flag, sends it via modifyBigPicStatus, caches it and fires both reset events. If
     * modifyBigPicStatus throws, the cache is not written and no event fires.
     */
    private suspend fun toggleBigPicStatus() {
        val userId = userService.getUser().userId
        if (userId <= 0) return
        val currentStatus = StorageUtil.getInstance().getSync("bigPicStatus", userService.getUser().bigPic) as? Boolean ?: userService.getUser().bigPic
        val newValue = !currentStatus
        userService.modifyBigPicStatus(userId, newValue)
        StorageUtil.getInstance().put("bigPicStatus", newValue)
        EventUtil.fire("book.stock.reset", emptyMap<String, Any?>())
        EventUtil.fire("book.sold.reset", emptyMap<String, Any?>())
    }

    /**
     * Follows the toggleBigPicStatus flow for the qFormat flag and its own storage key.
     */
    private suspend fun toggleQFormatStatus() {
        val userId = userService.getUser().userId
        if (userId <= 0) return
        val currentStatus = StorageUtil.getInstance().getSync("qFormatStatus", userService.getUser().qFormat) as? Boolean ?: userService.getUser().qFormat
        val newValue = !currentStatus
        userService.modifyQFormat(userId, newValue)
        StorageUtil.getInstance().put("qFormatStatus", newValue)
        EventUtil.fire("book.stock.reset", emptyMap<String, Any?>())
        EventUtil.fire("book.sold.reset", emptyMap<String, Any?>())
    }

    /**
     * Tag "1" selects the large-screen wording and any other tag the desktop wording; the token is
     * checked only after the user confirms.
     */
    private fun handlePcLogin(token: String, tag: String = "0", onNavigate: ((String, Map<String, Any>) -> Unit)? = null) {
        Uni.showModal(content = if (tag == "1") "确定授权登录车商记大屏吗？" else "确定授权登录电脑端吗？", showCancel = true, cancelText = "取消", confirmText = "授权登录") { result ->
            if (!result.confirm) return@showModal
            verifyPcLogin(token, onNavigate)
        }
    }

    /**
     * Requires a logged-in user and a non-blank token; otherwise it shows a prompt to log in.
     */
    private fun verifyPcLogin(token: String, onNavigate: ((String, Map<String, Any>) -> Unit)?) {
        val userId = userService.getUser().userId
        if (userId <= 0 || token.isBlank()) {
            Uni.showToast("请先登录")
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
        }
    }

    companion object {
        @Volatile
        private var instance: BookMenusService? = null

        fun getInstance(): BookMenusService {
            return instance ?: synchronized(this) {
                instance ?: BookMenusService().also { instance = it }
            }
        }
    }
}
