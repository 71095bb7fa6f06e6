/*
 * Answers per-book permission questions for the current user by combining the locally stored book
 * record with a permission map fetched from the server. Most public checks go through
 * loadPermissionContext, which resolves the book and user ids, stops early for missing ids or an
 * admin book role, and otherwise posts one request. resolvePermissionFlag then chooses between the
 * admin grant, the server value and a fallback. Nothing is cached, so every check builds a fresh
 * context and may send its own request. A single lazily created instance is exposed through
 * top-level accessors.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlin.coroutines.cancellation.CancellationException

/**
 * The class holds no state of its own. The private constructor makes the companion's lazy instance
 * the only way to get one.
 */
class BookPermissionService private constructor() {
    companion object {
        /**
         * The default lazy mode is synchronized, so concurrent first accesses still create exactly
         * one instance.
         */
        val instance: BookPermissionService by lazy { BookPermissionService() }
    }

    /**
     * Admin status depends only on an exact, case- and whitespace-sensitive match of the book role
     * string. Null or any other text is not admin.
     */
    private fun isAdminRole(role: String?): Boolean = role == "管理员"

    /** A value counts as granted unless it is absent, false, zero, blank text or an empty list or map. */
    private fun isTruthy(value: Any?): Boolean = when (value) {
        // Worked cases: 0.0 and the text "0" are not granted, but "FALSE" is granted because the
        // comparison is case-sensitive. Any object not listed here, such as a data class, is
        // granted.
        null -> false
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> value.isNotBlank() && value != "false" && value != "0"
        is Collection<*> -> value.isNotEmpty()
        is Map<*, *> -> value.isNotEmpty()
        else -> true
    }

    /**
     * The guard rejects a non-positive book id or a zero user id without any network call. A
     * negative user id still passes the guard.
     */
    private suspend fun requestBookPermissions(bid: Long, userId: Long): Map<String, Any?> {
        if (bid <= 0L || userId == 0L) return emptyMap()
        return try {
            // The body carries both ids, and the response is read as a generic map from which only
            // the code and the data field are used.
            val res = httpManager.post<Map<String, Any?>>(
                "accountBook/get/bill/permission",
                mapOf("userId" to userId, "bookId" to bid)
            )
            // Any non-200 code, a missing data field, or a thrown non-cancellation exception all collapse to an
            // empty map. Callers therefore cannot tell a failed request from a user with no
            // permissions, and every flag falls back.
            if (responseCode(res) == 200) mapValue(res, "data") ?: emptyMap() else emptyMap()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being turned into an empty map by the handler below.
            throw e
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Passing needPermission = false skips the request entirely. This is for callers that only
     * need the book role.
     */
    private suspend fun loadPermissionContext(
        bookId: Long? = null,
        needPermission: Boolean = true
    ): BookPermissionContext {
        // A null bookId falls back to the currently selected book in bookService.
        val bid = bookId ?: bookService.getBookId()
        val userId = userService.getUser().userId
        if (bid <= 0L || userId == 0L) {
            // With missing ids, the context has no admin flag and no permissions. Callers repeat
            // the id check so they can return their own default.
            return BookPermissionContext(bid, userId, false, "", emptyMap())
        }
        val book = bookService.getBookById(bid)
        // A book that cannot be found gets an empty role and is therefore treated as non-admin.
        val bookRole = book?.bookRole ?: ""
        val isAdmin = isAdminRole(bookRole)
        // Admins and role-only callers get an empty permission map. Any reader of ctx.permission
        // must test isAdmin first, or an admin will look unpermitted.
        if (!needPermission || isAdmin) {
            return BookPermissionContext(bid, userId, isAdmin, bookRole, emptyMap())
        }
        // isAdmin is always false at this point because the admin case returned above.
        return BookPermissionContext(bid, userId, false, bookRole, requestBookPermissions(bid, userId))
    }

    /**
     * Only showChuru defaults to granted. Every other field, known or not, defaults to denied.
     */
    private fun defaultBoolValue(field: String): Boolean = when (field) {
        "showChuru" -> true
        else -> false
    }

    /**
     * Only an absent key yields null and lets the caller fall back. A key that is present, even
     * with a null value, is passed to asBoolean instead.
     */
    private fun readPermissionFlag(permission: Map<String, Any?>, field: String): Boolean? {
        if (!permission.containsKey(field)) return null
        return asBoolean(permission[field])
    }

    // Admins get every flag; otherwise the server value wins, then the fallback.
    private suspend fun resolvePermissionFlag(
        field: String,
        bookId: Long? = null,
        fallback: Boolean? = null
    ): Boolean {
        // Example: for "carCreate" with a server map of {"carCreate": true} and a non-admin user,
        // the result is true. If the request fails, the map is empty, the key is absent, and the
        // fallback false applies.
        val ctx = loadPermissionContext(bookId)
        val safeFallback = fallback ?: defaultBoolValue(field)
        // Missing ids return the fallback rather than false, so showChuru reads as true even when
        // no book is selected.
        if (ctx.bid <= 0L || ctx.userId == 0L) return safeFallback
        if (ctx.isAdmin) return true
        return readPermissionFlag(ctx.permission, field) ?: safeFallback
    }

    suspend fun getPermissionFlag(field: String, bookId: Long? = null, fallback: Boolean? = null): Boolean {
        return resolvePermissionFlag(field, bookId, fallback)
    }

    /**
     * The role id comes from the server map. For admins that map is empty, so the result is
     * whatever asLong gives for a missing value.
     */
    suspend fun getRoleIdValue(bookId: Long? = null): Long {
        val ctx = loadPermissionContext(bookId)
        if (ctx.bid <= 0L || ctx.userId == 0L) return 0L
        return asLong(ctx.permission["roleId"])
    }

    suspend fun getBookRoleValue(bookId: Long? = null): String {
        // Only the local book record is read. The result is empty text when the ids are missing or
        // the book is not found.
        return loadPermissionContext(bookId, needPermission = false).bookRole
    }

    /**
     * This check ignores the user id and the server entirely. It is true for the admin role or for
     * any non-zero managerRole on the book.
     */
    suspend fun getCreatorOrManagerAuth(bookId: Long? = null): Boolean {
        val bid = bookId ?: bookService.getBookId()
        if (bid <= 0L) return false
        val book = bookService.getBookById(bid) ?: return false
        return book.bookRole == "管理员" || book.managerRole != 0
    }

    /**
     * Admins get an empty map here, because their context never fetches permissions.
     */
    suspend fun getCarAuthorityValue(bookId: Long? = null): Map<String, Any?> {
        val ctx = loadPermissionContext(bookId)
        if (ctx.bid <= 0L || ctx.userId == 0L) return emptyMap()
        return asMap(ctx.permission["carAuthority"]) ?: emptyMap()
    }

    suspend fun getBookPermissions(bookId: Long? = null): Map<String, Any?> {
        // The request is made even for admins. The only id validation is the guard inside
        // requestBookPermissions.
        return requestBookPermissions(bookId ?: bookService.getBookId(), userService.getUser().userId)
    }

    suspend fun getPermission(bookId: Long): Map<String, Any?> {
        // A zero or negative id means the current book, unlike the null-based defaults used
        // elsewhere.
        val bid = if (bookId > 0) bookId else bookService.getBookId()
        if (bid <= 0) return emptyMap()
        return getBookPermissions(bid)
    }

    /**
     * The default argument is evaluated at each call. The repeated check below also catches an
     * explicit non-positive id.
     */
    suspend fun getBoardAuth(bookId: Long = bookService.getBookId()): Boolean {
        val bid = if (bookId > 0) bookId else bookService.getBookId()
        if (bid <= 0) return false
        val book = bookService.getBookById(bid)
        // The admin role is checked before the user id, so an admin book grants board access even
        // when the user id is zero.
        if (isAdminRole(book?.bookRole)) return true
        val userId = userService.getUser().userId
        if (userId == 0L) return false
        val contacts = bookContactService.getContacts(bid)
        // For non-admins, board access requires a contact entry for this book whose userId matches
        // and whose isBookBoard is set.
        return contacts.any { it.userId == userId && it.isBookBoard }
    }

    suspend fun getStatAuth(bookId: Long? = null): Boolean = getPermissionFlag("getStatistics", bookId)

    /**
     * isTruthy is used here, so a non-empty carAuthority map, any non-zero number or suitable text
     * counts as granted. getCarAuthorityValue returns the raw map instead.
     */
    suspend fun getCarAuthority(bookId: Long? = null): Boolean {
        val ctx = loadPermissionContext(bookId)
        if (ctx.bid <= 0L || ctx.userId == 0L) return false
        if (ctx.isAdmin) return true
        return isTruthy(ctx.permission["carAuthority"])
    }

    suspend fun getDailyAuth(bookId: Long? = null): Boolean {
        val ctx = loadPermissionContext(bookId)
        if (ctx.bid <= 0L || ctx.userId == 0L) return false
        if (ctx.isAdmin) return true
        // Either of the two daily flags grants access. Absent keys are still passed to asBoolean
        // rather than to a fallback.
        return asBoolean(ctx.permission["dailyOwnerGet"]) || asBoolean(ctx.permission["dailyModify"])
    }

    /**
     * The explicit fallback true matches defaultBoolValue for this field, so the result is the
     * same with or without it.
     */
    suspend fun ifShowChuru(bookId: Long? = null): Boolean = getPermissionFlag("showChuru", bookId, fallback = true)

    /**
     * Each wrapper below calls getPermissionFlag with a single server key. Each one loads its own
     * context, so checking several flags sends several requests. This wrapper reads the same key
     * as getCreateAssessAuth.
     */
    suspend fun getAssessAuth(bookId: Long? = null): Boolean = getPermissionFlag("createAssess", bookId)
    /**
     * Reads the same key as getStatAuth.
     */
    suspend fun getGetStatisticsAuth(bookId: Long? = null): Boolean = getPermissionFlag("getStatistics", bookId)
    suspend fun getBookDetailsAuth(bookId: Long? = null): Boolean = getPermissionFlag("bookDetails", bookId)
    suspend fun getAcctClosedAuth(bookId: Long? = null): Boolean = getPermissionFlag("acctClosed", bookId)
    suspend fun getCarCreateAuth(bookId: Long? = null): Boolean = getPermissionFlag("carCreate", bookId)
    suspend fun getUptStatusAuth(bookId: Long? = null): Boolean = getPermissionFlag("uptStatus", bookId)
    suspend fun getLivingAuth(bookId: Long? = null): Boolean = getPermissionFlag("living", bookId)
    suspend fun getCarModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("carModify", bookId)
    suspend fun getGetcarModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("getcarModify", bookId)
    suspend fun getPersonModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("personModify", bookId)
    suspend fun getImgModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("imgModify", bookId)
    suspend fun getImgOwnerModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("imgOwnerModify", bookId)
    suspend fun getCarProfitAuth(bookId: Long? = null): Boolean = getPermissionFlag("carProfit", bookId)
    suspend fun getDailyCreateAuth(bookId: Long? = null): Boolean = getPermissionFlag("dailyCreate", bookId)
    suspend fun getDailyModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("dailyModify", bookId)
    suspend fun getDailyModify2Auth(bookId: Long? = null): Boolean = getPermissionFlag("dailyModify2", bookId)
    suspend fun getDailyOwnerGetAuth(bookId: Long? = null): Boolean = getPermissionFlag("dailyOwnerGet", bookId)
    suspend fun getDailyOwnerUptAuth(bookId: Long? = null): Boolean = getPermissionFlag("dailyOwnerUpt", bookId)
    suspend fun getDailyDeleteAuth(bookId: Long? = null): Boolean = getPermissionFlag("dailyDelete", bookId)
    suspend fun getPackagesDistributeAuth(bookId: Long? = null): Boolean = getPermissionFlag("packagesDistribute", bookId)
    suspend fun getPackagesCheckAuth(bookId: Long? = null): Boolean = getPermissionFlag("packagesCheck", bookId)
    suspend fun getAnnualInspectionAuth(bookId: Long? = null): Boolean = getPermissionFlag("annualInspection", bookId)
    suspend fun getCompulsoryInsuranceAuth(bookId: Long? = null): Boolean = getPermissionFlag("compulsoryInsurance", bookId)
    suspend fun getCommercialInsuranceAuth(bookId: Long? = null): Boolean = getPermissionFlag("commercialInsurance", bookId)
    suspend fun getProcedureMatAuth(bookId: Long? = null): Boolean = getPermissionFlag("procedureMat", bookId)
    suspend fun getCarAlarmAuth(bookId: Long? = null): Boolean = getPermissionFlag("carAlarm", bookId)
    suspend fun getMemberProfitAuth(bookId: Long? = null): Boolean = getPermissionFlag("memberProfit", bookId)
    suspend fun getGetCustomerAuth(bookId: Long? = null): Boolean = getPermissionFlag("getCustomer", bookId)
    suspend fun getCustomerDelAuth(bookId: Long? = null): Boolean = getPermissionFlag("customerDel", bookId)
    suspend fun getCustomerFailAuth(bookId: Long? = null): Boolean = getPermissionFlag("customerFail", bookId)
    suspend fun getCustomerSearchAuth(bookId: Long? = null): Boolean = getPermissionFlag("customerSearch", bookId)
    suspend fun getGetMycustomerAuth(bookId: Long? = null): Boolean = getPermissionFlag("getMycustomer", bookId)
    suspend fun getCustomerApproverAuth(bookId: Long? = null): Boolean = getPermissionFlag("customerApprover", bookId)
    suspend fun getUseContractAuth(bookId: Long? = null): Boolean = getPermissionFlag("useContract", bookId)
    suspend fun getContractModel1Auth(bookId: Long? = null): Boolean = getPermissionFlag("contractModel1", bookId)
    suspend fun getContractModel2Auth(bookId: Long? = null): Boolean = getPermissionFlag("contractModel2", bookId)
    suspend fun getContractModel3Auth(bookId: Long? = null): Boolean = getPermissionFlag("contractModel3", bookId)
    suspend fun getContractCustomAuth(bookId: Long? = null): Boolean = getPermissionFlag("contractCustom", bookId)
    suspend fun getManageContractAuth(bookId: Long? = null): Boolean = getPermissionFlag("manageContract", bookId)
    suspend fun getAttendanceStatusAuth(bookId: Long? = null): Boolean = getPermissionFlag("attendanceStatus", bookId)
    suspend fun getAdjustPriceAuth(bookId: Long? = null): Boolean = getPermissionFlag("adjustPrice", bookId)
    suspend fun getSyncShopOwnerAuth(bookId: Long? = null): Boolean = getPermissionFlag("syncShopOwner", bookId)
    suspend fun getUnclearedAuth(bookId: Long? = null): Boolean = getPermissionFlag("uncleared", bookId)
    suspend fun getCustomItemAuth(bookId: Long? = null): Boolean = getPermissionFlag("customItem", bookId)
    suspend fun getAddItemAuth(bookId: Long? = null): Boolean = getPermissionFlag("addItem", bookId)
    suspend fun getAddOwnerItemAuth(bookId: Long? = null): Boolean = getPermissionFlag("addOwnerItem", bookId)
    suspend fun getCreateAssessAuth(bookId: Long? = null): Boolean = getPermissionFlag("createAssess", bookId)
    suspend fun getGetAssessAuth(bookId: Long? = null): Boolean = getPermissionFlag("getAssess", bookId)
    suspend fun getSendAssessAuth(bookId: Long? = null): Boolean = getPermissionFlag("sendAssess", bookId)
    suspend fun getGetOwnerAssessAuth(bookId: Long? = null): Boolean = getPermissionFlag("getOwnerAssess", bookId)
    suspend fun getAddMemberAuth(bookId: Long? = null): Boolean = getPermissionFlag("addMember", bookId)
    suspend fun getGetDocAuth(bookId: Long? = null): Boolean = getPermissionFlag("getDoc", bookId)
    suspend fun getModifyDocAuth(bookId: Long? = null): Boolean = getPermissionFlag("modifyDoc", bookId)
    suspend fun getCarDelAuth(bookId: Long? = null): Boolean = getPermissionFlag("carDel", bookId)
    suspend fun getCarItemDelAuth(bookId: Long? = null): Boolean = getPermissionFlag("carItemDel", bookId)
    suspend fun getCarItemModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("carItemModify", bookId)
    suspend fun getCarOwnerItemModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("carOwnerItemModify", bookId)
    suspend fun getRoleModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("roleModify", bookId)
    suspend fun getPriceModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("priceModify", bookId)
    suspend fun getPriceOwnerModifyAuth(bookId: Long? = null): Boolean = getPermissionFlag("priceOwnerModify", bookId)
    suspend fun getUptApprAuth(bookId: Long? = null): Boolean = getPermissionFlag("uptAppr", bookId)
    suspend fun getMakeSgAuth(bookId: Long? = null): Boolean = getPermissionFlag("makeSg", bookId)
    suspend fun getMakeXsAuth(bookId: Long? = null): Boolean = getPermissionFlag("makeXs", bookId)
    suspend fun getMakeZzsAuth(bookId: Long? = null): Boolean = getPermissionFlag("makeZzs", bookId)
    suspend fun getMakeOwAuth(bookId: Long? = null): Boolean = getPermissionFlag("makeOw", bookId)
    suspend fun getGetSgAuth(bookId: Long? = null): Boolean = getPermissionFlag("getSg", bookId)
    suspend fun getGetXsAuth(bookId: Long? = null): Boolean = getPermissionFlag("getXs", bookId)
    suspend fun getGetZzsAuth(bookId: Long? = null): Boolean = getPermissionFlag("getZzs", bookId)
    suspend fun getGetOwAuth(bookId: Long? = null): Boolean = getPermissionFlag("getOw", bookId)
    suspend fun getCancelFpAuth(bookId: Long? = null): Boolean = getPermissionFlag("cancelFp", bookId)
    suspend fun getPrintFpAuth(bookId: Long? = null): Boolean = getPermissionFlag("printFp", bookId)
    suspend fun getDetectSortAuth(bookId: Long? = null): Boolean = getPermissionFlag("detectSort", bookId)
    suspend fun getExportCarAuth(bookId: Long? = null): Boolean = getPermissionFlag("exportCar", bookId)
    suspend fun getExportDailyAuth(bookId: Long? = null): Boolean = getPermissionFlag("exportDaily", bookId)
    suspend fun getExportApprAuth(bookId: Long? = null): Boolean = getPermissionFlag("exportAppr", bookId)
    suspend fun getExportInvestAuth(bookId: Long? = null): Boolean = getPermissionFlag("exportInvest", bookId)
    suspend fun getExportCustomerAuth(bookId: Long? = null): Boolean = getPermissionFlag("exportCustomer", bookId)
    suspend fun getExportAttendanceAuth(bookId: Long? = null): Boolean = getPermissionFlag("exportAttendance", bookId)
    suspend fun getExportAssessAuth(bookId: Long? = null): Boolean = getPermissionFlag("exportAssess", bookId)
    /**
     * Behaves identically to ifShowChuru, with the same key and the same fallback.
     */
    suspend fun getShowChuruAuth(bookId: Long? = null): Boolean = getPermissionFlag("showChuru", bookId, fallback = true)
}

/**
 * This top-level property forces the lazy instance as soon as the enclosing file class is
 * initialized.
 */
val bookPermissionService: BookPermissionService = BookPermissionService.instance

/**
 * The JvmName avoids a JVM signature clash with the property getter above, which also compiles to
 * getBookPermissionService.
 */
@JvmName("getBookPermissionServiceCall") fun getBookPermissionService() = bookPermissionService
