/*
 * Fetches the contacts of an account book from the "accountBook/get/contacts" endpoint and turns
 * each raw entry into a BookServiceBookContact. getContacts and getContactsV2 differ only in their
 * request parameters; both hand off to requestContacts, which posts the request, requires code
 * 200, pulls out data.contacts, maps each entry and drops any whose userId resolves to 0. Each
 * field is read through value, text or bool, which prefer a short alias key over the full key, and
 * the portrait is then rewritten into a full image address. The service is one lazily created
 * shared instance, also reachable through bookContactService and getBookContactService.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * 客户端 BookContact 服务
 *
 * 通讯录 (Contact) API, 网络走 "accountBook/get/contacts"。
 *
 * 单例访问:
 * ```
 * BookContactService.getInstance().getContacts()
 * BookContactService.getInstance().getContactsV2()
 * ```
 */
class BookContactService private constructor() {

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and the lock is
     * taken only while no instance exists yet.
     */
    companion object {
        @Volatile
        private var instance: BookContactService? = null

        /**
         * 获取单例实例（线程安全）。
         *
         * @return BookContactService 单例
         */
        fun getInstance(): BookContactService {
            // A thread that lost the race waits here, then sees the instance the first thread
            // stored.
            return instance ?: synchronized(this) {
                // Checked again under the lock, so two threads that both saw null still create
                // only one instance.
                instance ?: BookContactService().also { instance = it }
            }
        }
    }

    // ==================== getContacts ====================

    /**
     * 获取账本通讯录。
     *
     * 走 "accountBook/get/contacts"，
     * params 包含 bookId + userId + version: "V2"。
     *
     * @param bookId 账本 ID，默认当前账本 ID
     * @return 与账本关联的用户列表
     */
    suspend fun getContacts(bookId: Long = getBookService().getBookId()): List<BookServiceBookContact> {
        // The default bookId is read from the book service on each call; 0 or a negative id
        // returns an empty list before the user service is touched or any request is sent.
        if (bookId <= 0L) return emptyList()
        // userId is taken from the current user at call time, so the request follows whoever is
        // logged in at that moment.
        return requestContacts(
            bookId = bookId,
            params = mapOf(
                "bookId" to bookId,
                "userId" to getUserService().user.userId,
                "version" to "V2",
            ),
        )
    }

    // ==================== getContactsV2 ====================

    /**
     * 获取账本通讯录（V2）。
     * 与 getContacts 相同走 "accountBook/get/contacts"，额外传入 checkOverview。
     *
     * @param bookId                 账本 ID，默认当前账本 ID
     * @param checkOverview          是否检查账本概览，默认 true
     * @return 与账本关联的用户列表
     */
    suspend fun getContactsV2(
        bookId: Long = getBookService().getBookId(),
        checkOverview: Boolean = true,
    ): List<BookServiceBookContact> {
        // Same guard as getContacts: a non-positive id never reaches the network.
        if (bookId <= 0L) return emptyList()
        // Sends the same keys as getContacts plus checkOverview, which defaults to true.
        return requestContacts(
            bookId = bookId,
            params = mapOf(
                "bookId" to bookId,
                "checkOverview" to checkOverview,
                "version" to "V2",
                "userId" to getUserService().user.userId,
            ),
        )
    }

    // ==================== 共用逻辑 ====================

    /**
     * 统一请求模板：返回值经过 code=200 判断后提取 contacts 字段，
     * 并过滤掉 userId 为 0 的联系人。
     */
    private suspend fun requestContacts(
        bookId: Long,
        params: Map<String, Any?>,
    ): List<BookServiceBookContact> {
        // Both public methods already reject non-positive ids; this check also covers any other
        // caller of this private method.
        if (bookId <= 0L) return emptyList()
        return try {
            // The response is decoded as a plain map; whatever its body holds is read only through
            // extractContacts and the field helpers below.
            val responseMap = getHttpManager().post<Map<String, Any?>>("accountBook/get/contacts", params)
            // Only code 200 moves on to parsing; any other code returns an empty list.
            if (responseMap.responseCode() != 200) return emptyList()

            // asLong falls back to 0 for a missing or unparseable userId, so an entry with
            // "userId": "abc" or no userId at all is dropped here, along with one that really
            // sends 0.
            extractContacts(responseMap).mapNotNull { contactMap ->
                toBookServiceBookContact(contactMap).takeIf { it.userId != 0L }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the coroutine stops; otherwise the generic catch
            // below would swallow it and return an empty list.
            throw e
        } catch (e: Exception) {
            // Every other failure returns an empty list, including a network error, a missing field or a
            // conversion error, so callers cannot tell a failure from a book with no contacts.
            emptyList()
        }
    }
}

/**
 * Top-level handle, bound to the singleton when this file's top-level properties are first
 * initialized.
 */
val bookContactService: BookContactService = BookContactService.getInstance()

/**
 * 从响应根对象中提取 `data.contacts` 列表。
 *
 * @param data 响应根对象。
 * @return 联系人原始 Map 列表，缺失时返回空列表。
 */
private fun extractContacts(data: Map<String, Any?>): List<Map<String, Any?>> {
    // A response without a "data" map yields no contacts rather than an error.
    val dataContainer = mapValue(data, "data") ?: return emptyList()
    return listValue(dataContainer, "contacts")
}

/**
 * 将后端联系人原始账号映射为前端结构化模型。
 *
 * @param raw 后端返回的单条联系人账号 Map。
 * @return 格式化后的联系人模型。
 */
private fun toBookServiceBookContact(raw: Map<String, Any?>): BookServiceBookContact {
    // Keys that have an alias are read by alias first, and keys without one are read by their full
    // name only. customerApprover is kept as the raw value with no conversion.
    val model = BookServiceBookContact(
        userId = asLong(raw["userId"], 0L),
        name = text(raw, "name", "na"),
        nickname = text(raw, "nickname", "nk"),
        contactId = text(raw, "contactId", "cI"),
        portrait = text(raw, "portrait", "pt"),
        role = text(raw, "role"),
        roleId = asLong(raw["roleId"], 0L),
        phone = text(raw, "phone", "ph"),
        realname = text(raw, "realname", "rl"),
        roleName = text(raw, "roleName", "rN"),
        doc = text(raw, "doc"),
        isSalePeriod = bool(raw, "isSalePeriod", "iSP"),
        isCompulsoryInsurance = bool(raw, "isCompulsoryInsurance", "iCI"),
        isCommercialInsurance = bool(raw, "isCommercialInsurance", "iCmI"),
        endDate = text(raw, "endDate", "eD"),
        isMemberProfit = bool(raw, "isMemberProfit", "iMP"),
        isCarAuthority = bool(raw, "isCarAuthority", "iCAy"),
        isPackagesCheck = bool(raw, "isPackagesCheck", "iPC"),
        isAnnualInspection = bool(raw, "isAnnualInspection", "iAI"),
        isContractModel1 = bool(raw, "isContractModel1", "iCM1"),
        isContractModel2 = bool(raw, "isContractModel2", "iCM2"),
        isContractModel3 = bool(raw, "isContractModel3", "iCM3"),
        managerRole = text(raw, "managerRole", "mR"),
        isContractCustom = bool(raw, "isContractCustom", "iCCm"),
        manageContract = bool(raw, "manageContract", "mC"),
        isCarModify = bool(raw, "isCarModify", "iCM"),
        isCarDel = bool(raw, "isCarDel", "iCDl"),
        isCarItemDel = bool(raw, "isCarItemDel", "iCIDl"),
        isCarItemModify = bool(raw, "isCarItemModify", "iCIMo"),
        isCarOwnerItemModify = bool(raw, "isCarOwnerItemModify", "iCOIMo"),
        isDailyModify = bool(raw, "isDailyModify", "iDM"),
        isDailyModify2 = bool(raw, "isDailyModify2", "iDM2"),
        isDailyCreate = bool(raw, "isDailyCreate", "iDC"),
        isDailyOwnerGet = bool(raw, "isDailyOwnerGet", "iDOG"),
        isDailyOwnerUpt = bool(raw, "isDailyOwnerUpt", "iDOU"),
        isBookBoard = bool(raw, "isBookBoard", "iBB"),
        isCarProfit = bool(raw, "isCarProfit", "iCP"),
        isPackagesDistribute = bool(raw, "isPackagesDistribute", "iPD"),
        isUseContract = bool(raw, "isUseContract", "iUC"),
        isStatistics = bool(raw, "isStatistics", "iSs"),
        isCarAlarm = bool(raw, "isCarAlarm", "iCA"),
        isCarCreate = bool(raw, "isCarCreate", "iCC"),
        isAcctClosed = bool(raw, "isAcctClosed", "iACd"),
        isUptStatus = bool(raw, "isUptStatus", "iUS"),
        isCustomer = bool(raw, "isCustomer", "iC"),
        isCustomerDelete = bool(raw, "isCustomerDelete", "iCd"),
        isCustomerFail = bool(raw, "isCustomerFail", "iCf"),
        isCustomerSearch = bool(raw, "isCustomerSearch", "iCS"),
        isMyCustomer = bool(raw, "isMyCustomer", "iGMc"),
        customerApprover = value(raw, "customerApprover", "cAp"),
        isAttendance = bool(raw, "isAttendance", "iA"),
        isWholesalePush = bool(raw, "isWholesalePush", "iWP"),
        createTime = text(raw, "createTime", "cT"),
        identityStatus = text(raw, "identityStatus", "iS"),
        isProcedureMat = bool(raw, "isProcedureMat", "iPM"),
        isBookDetails = bool(raw, "isBookDetails", "iBD"),
        isGetcarModify = bool(raw, "isGetcarModify", "iGM"),
        isPersonModify = bool(raw, "isPersonModify", "iPEM"),
        isPriceModify = bool(raw, "isPriceModify", "iPrM"),
        isRoleModify = bool(raw, "isRoleModify", "iRM"),
        isPriceOwnerModify = bool(raw, "isPriceOwnerModify", "iPrOM"),
        isImgModify = bool(raw, "isImgModify", "iIM"),
        isImgOwnerModify = bool(raw, "isImgOwnerModify", "iIOM"),
        startDate = text(raw, "startDate", "sD"),
        signature = text(raw, "signature", "se"),
        topMenus = text(raw, "topMenus", "tM"),
        isCreateAssess = bool(raw, "isCreateAssess", "iCAs"),
        isGetAssess = bool(raw, "isGetAssess", "iGA"),
        isSendAssess = bool(raw, "isSendAssess", "iSA"),
        isGetOwnerAssess = bool(raw, "isGetOwnerAssess", "iGO"),
        isAddMember = bool(raw, "isAddMember", "iAM"),
        isGetDoc = bool(raw, "isGetDoc", "iGD"),
        isModifyDoc = bool(raw, "isModifyDoc", "iMD"),
        isMakeSg = bool(raw, "isMakeSg", "iMsg"),
        isMakeXs = bool(raw, "isMakeXs", "iMxs"),
        isMakeZzs = bool(raw, "isMakeZzs", "iMzzs"),
        isMakeOw = bool(raw, "isMakeOw", "iMow"),
        isGetSg = bool(raw, "isGetSg", "iGsg"),
        isGetXs = bool(raw, "isGetXs", "iGxs"),
        isGetZzs = bool(raw, "isGetZzs", "iGzzs"),
        isGetOw = bool(raw, "isGetOw", "iGow"),
        isCancelFp = bool(raw, "isCancelFp", "iCfp"),
        isPrintFp = bool(raw, "isPrintFp", "iPfp"),
        isDetectSort = bool(raw, "isDetectSort", "iDs"),
        isSyncShopOwner = bool(raw, "isSyncShopOwner", "iSSO"),
        isExportCar = bool(raw, "isExportCar", "iEca"),
        isExportDaily = bool(raw, "isExportDaily", "iEda"),
        isExportAppr = bool(raw, "isExportAppr", "iEap"),
        isExportInvest = bool(raw, "isExportInvest", "iEin"),
        isExportCustomer = bool(raw, "isExportCustomer", "iEcu"),
        isExportAttendance = bool(raw, "isExportAttendance", "iEat"),
        isExportAssess = bool(raw, "isExportAssess", "iEas"),
        isUptAppr = bool(raw, "isUptAppr", "iUA"),
        isUseMaintain = bool(raw, "isUseMaintain"),
        isAddOwnerItem = bool(raw, "isAddOwnerItem"),
        isAddItem = bool(raw, "isAddItem"),
        isAdjustPrice = bool(raw, "isAdjustPrice"),
        isManageContract = bool(raw, "isManageContract"),
        isUncleared = bool(raw, "isUncleared"),
        isDailyDelete = bool(raw, "isDailyDelete"),
        isCustomItem = bool(raw, "isCustomItem"),
        soldStartDate = text(raw, "soldStartDate"),
        soldEndDate = text(raw, "soldEndDate"),
        dailyStartDate = text(raw, "dailyStartDate"),
        dailyEndDate = text(raw, "dailyEndDate"),
        noMember = bool(raw, "noMember"),
        remarks = text(raw, "remarks"),
        overview = bool(raw, "overview")
    )

    // The portrait is normalized after construction, so the model has to allow portrait to be
    // reassigned.
    model.portrait = normalizePortrait(model.portrait)
    return model
}

/**
 * 优先读取兼容缩写字段，缺失时回退到主字段。
 *
 * @param raw 原始 Map 数据。
 * @param primary 主字段名。
 * @param alias 可选兼容字段名。
 * @return 命中的原始值，未命中时返回 null。
 */
private fun value(raw: Map<String, Any?>, primary: String, alias: String? = null): Any? {
    // containsKey is checked, not the value, so an alias that is present but null still wins: with
    // {"na": null, "name": "Li"}, value(raw, "name", "na") returns null.
    if (alias != null && raw.containsKey(alias)) return raw[alias]
    return raw[primary]
}

/**
 * 以字符串语义读取字段值。
 *
 * @param raw 原始 Map 数据。
 * @param primary 主字段名。
 * @param alias 可选兼容字段名。
 * @return 标准化字符串值。
 */
private fun text(raw: Map<String, Any?>, primary: String, alias: String? = null): String {
    // The conversion is left to asString, so text applies the same rules to alias and full keys.
    return asString(value(raw, primary, alias))
}

/**
 * 以布尔语义读取字段值。
 *
 * @param raw 原始 Map 数据。
 * @param primary 主字段名。
 * @param alias 可选兼容字段名。
 * @return 标准化布尔值。
 */
private fun bool(raw: Map<String, Any?>, primary: String, alias: String? = null): Boolean {
    // Every flag is read with false as the fallback passed to asBoolean.
    return asBoolean(value(raw, primary, alias), false)
}

/**
 * 生成可直接请求的图片地址。
 *
 * @param raw Book 接口原始 portrait 值。
 * @return 可直接请求的图片地址。
 */
private fun normalizePortrait(raw: String): String {
    // The value is trimmed first, so " a.png " and "a.png" produce the same address.
    val trimmed = raw.trim()
    // This one built-in file name maps to a fixed full address instead of the download image
    // prefix.
    if (trimmed == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.portal.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    // A blank portrait stays empty, so no request is ever built from a bare prefix.
    if (trimmed.isBlank()) return ""
    // A value that already contains an http or https scheme anywhere is returned unchanged.
    if (trimmed.contains("https://") || trimmed.contains("http://")) return trimmed
    if (trimmed.contains("https://download.portal.example/img/")) return trimmed
    // Any other value is treated as a file name under the image download prefix, so "a.png"
    // becomes that prefix followed by "a.png".
    return "https://download.portal.example/img/$trimmed"
}

/**
 * 将输入值安全转换为 Map 列表；若输入不是列表结构则返回 null。
 *
 * @param value 原始值，支持 List、JSONArray 与 JSON 字符串。
 * @return 解析成功返回 List<Map>，解析失败返回 null。
 */
private fun asMapListOrNull(value: Any?): List<Map<String, Any?>>? {
    // Accepts a List, a JSONArray or a String holding a JSON array; any other type, including a
    // map, returns null.
    return when (value) {
        is List<*> -> value.mapNotNull { item -> asMap(item) }
        is JSONArray -> {
            // Elements for which asMap returns null are skipped, just as mapNotNull skips them in
            // the List branch.
            val list = mutableListOf<Map<String, Any?>>()
            for (i in 0 until value.length()) {
                asMap(value.opt(i))?.let { list.add(it) }
            }
            list
        }
        is String -> {
            // Text that does not parse as a JSON array, such as "abc" or "{}", returns null
            // instead of throwing.
            val array = try {
                JSONArray(value)
            } catch (_: Throwable) {
                null
            }
            // A parsed array goes back through the JSONArray branch, so string input follows the
            // same element rules.
            if (array == null) null else asMapListOrNull(array)
        }
        else -> null
    }
}

/**
 * 将 JSONObject 转换为普通 Kotlin Map，并递归处理嵌套对象。
 *
 * @return 普通 Map 结构。
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    // A new map is filled on each call; the JSONObject itself is not changed.
    val map = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        map[key] = when (value) {
            // The JSONObject.NULL sentinel becomes a real Kotlin null for top-level values.
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> {
                // Array elements are added exactly as opt returns them, so an object inside an
                // array stays a JSONObject and a null element stays JSONObject.NULL.
                val list = mutableListOf<Any?>()
                for (i in 0 until value.length()) {
                    list.add(value.opt(i))
                }
                list
            }
            else -> value
        }
    }
    return map
}

/**
 * 将任意值稳定转换为长整型。
 *
 * @param value 原始值。
 * @param default 转换失败时的默认值。
 * @return 标准化 Long 结果。
 */
internal fun asLong(value: Any?, default: Long = 0L): Long {
    // Doubles are truncated by toLong (3.9 becomes 3), strings must be whole integers ("12" gives
    // 12, "1.5" gives the default), and a Boolean gives 1 or 0 whatever default is passed.
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * The JvmName annotation sets the method name that Java callers see for this accessor, which
 * returns the same instance as bookContactService.
 */
@JvmName("getBookContactServiceCall") fun getBookContactService() = bookContactService
