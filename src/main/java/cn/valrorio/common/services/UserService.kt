/*
 * Holds the current user for the running app and keeps it in step across three places: the
 * in-memory user field, a snapshot in key-value storage, and user rows in the local database.
 * Server replies from user endpoints are plain maps read through responseCode, mapValue and
 * listValue, which accept maps, JSON objects or JSON text, and only a code of 200 counts as
 * success. Refreshes merge a server row or a VIP payload over a base user and keep login fields
 * that the new data leaves blank. The result is then saved to the database and handed to
 * setRuntimeUser, which rewrites the snapshot. The same service restores the book, bookset and
 * shop selection on start-up and pushes new VIP data into cached admin books and shops.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.UserFinance
import cn.valrorio.common.models.UserIdentity
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.models.UserInvoice
import cn.valrorio.common.models.UserModel
import cn.valrorio.common.models.UserVip
import cn.valrorio.common.models.UserWholesale
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.UserEntity
import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONArray
import org.json.JSONObject
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetLink
import cn.valrorio.common.models.VipPermission
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity

/**
 * 用户顶层服务。
 */
class UserService private constructor() {
    private val logger = Logger("UserService")
    /**
     * Only this class assigns it. Through setRuntimeUser it holds either a user with a positive
     * userId or the default user.
     */
    var user: UserInfo = UserModel.createDefault()
        private set
    /**
     * JvmName is needed because the property user already compiles to a JVM getter named
     * getUser(), and two methods with the same signature would clash.
     */
    @JvmName("getUserCall") fun getUser() = user

    /**
     * 设置当前运行用户，并同步写入运行快照。
     */
    fun setRuntimeUser(user: UserInfo?) {
        // A null user, or one with userId of 0 or less, becomes the default user. The snapshot
        // write that follows then stores id 0, false flags and empty JSON.
        this.user = if (user != null && user.userId > 0L) user.copy() else UserModel.createDefault()
        syncRuntimeSnapshot()
    }

    /**
     * JvmName renames this getter because it would otherwise compile to getRuntimeUserId(),
     * clashing with the function below.
     */
    val runtimeUserId: Long @JvmName("runtimeUserIdValue") get() = getRuntimeUserId()
    /**
     * 获取当前运行用户 ID。
     */
    fun getRuntimeUserId(): Long {
        // Resolution order is the in-memory user, then the stored currentUserId written by
        // syncRuntimeSnapshot, then StorageUtil's own user id. For example, with the default user
        // in memory and currentUserId 42 stored, this returns 42.
        if (user.userId > 0L) return user.userId
        // asLong turns a Number or numeric text into a Long and anything else into 0, so a missing
        // or odd stored value falls through to the next source.
        val storedCurrentUserId = asLong(StorageUtil.getInstance().getSync("currentUserId", 0L))
        if (storedCurrentUserId > 0L) return storedCurrentUserId
        return StorageUtil.getInstance().getUserId()
    }

    /**
     * 挂起方式获取当前运行用户 ID。
     */
    suspend fun getRuntimeUserIdAsync(): Long {
        return getRuntimeUserId()
    }

    /**
     * 获取当前运行用户完整快照。
     */
    fun getRuntimeUserInfo(): UserInfo? {
        val userId = getRuntimeUserId()
        if (userId <= 0L) return null
        // This is the fast path when the id came from the in-memory user; callers get copy()
        // results, not the field itself.
        if (user.userId == userId) {
            return user.copy()
        }
        // When the id came from storage, the user is rebuilt from the JSON snapshot. A snapshot
        // whose userId differs from the resolved id yields null rather than another user.
        val userJson = asString(StorageUtil.getInstance().getSync(RUNTIME_USER_JSON_KEY, ""))
        if (userJson.isBlank()) return null
        val parsedUser = UserModel.fromJson(userJson)
        if (parsedUser.userId != userId) return null
        // Installing the parsed user makes later calls take the fast path; it also rewrites the
        // snapshot from the same data.
        setRuntimeUser(parsedUser)
        return user.copy()
    }

    /**
     * 保存用户到本地存储。
     */
    suspend fun saveLocalUser(user: UserInfo): Boolean {
        // Ids of 0 or less are rejected with false; otherwise the result is whatever dbManager
        // reports for the converted entity.
        if (user.userId <= 0L) return false
        return dbManager.saveUserEntity(toUserEntity(user))
    }

    /**
     * 保存用户书库排序。
     *
     * @param userId 用户 ID
     * @param bookSort 排序 JSON
     */
    suspend fun saveLocalBookSort(userId: Long, bookSort: String): Boolean {
        if (userId <= 0L) return false
        // Blank input is stored as the empty JSON array "[]", and an invalid id is rejected with
        // false before any write.
        return dbManager.saveUserBookSort(userId, bookSort.ifBlank { "[]" })
    }

    /**
     * 获取用户书库排序。
     *
     * @param userId 用户 ID
     */
    suspend fun getLocalBookSort(userId: Long): String {
        // An invalid id gives an empty string, not "[]", so callers must treat both as having no
        // order.
        if (userId <= 0L) return ""
        return dbManager.getUserBookSort(userId)
    }

    /**
     * 保存用户门店排序。
     *
     * @param userId 用户 ID
     * @param shopSort 排序 JSON
     */
    suspend fun saveLocalShopSort(userId: Long, shopSort: String): Boolean {
        if (userId <= 0L) return false
        // Same rule as the book order: blank input is stored as "[]", and an invalid id returns
        // false.
        return dbManager.saveUserShopSort(userId, shopSort.ifBlank { "[]" })
    }

    /**
     * 获取用户门店排序。
     *
     * @param userId 用户 ID
     */
    suspend fun getLocalShopSort(userId: Long): String {
        if (userId <= 0L) return ""
        return dbManager.getUserShopSort(userId)
    }

    /**
     * 通过用户 ID 获取本地用户。
     */
    suspend fun getLocalUserById(userId: Long): UserInfo? {
        if (userId <= 0L) return null
        // The runtime user wins over the database row, so for the current user the caller sees
        // in-memory changes even if they are not yet saved.
        val runtimeUser = getRuntimeUserInfo()
        if (runtimeUser != null && runtimeUser.userId == userId) {
            return runtimeUser.copy()
        }
        val userEntity = dbManager.getUserEntityByUserId(userId) ?: return null
        return buildUserFromEntity(userEntity)
    }

    /**
     * 初始化书库/企业列表并恢复上次选择。
     */
    suspend fun initializeSelection(): InitSelectionResult {
        // The runtime id decides whose books, booksets and shops are loaded. Selection state is
        // written to the manager services and shop storage.
        val userId = getRuntimeUserId()
        if (userId <= 0L) {
            // Even without a user, shop selection is reset to id 0 and index 0, so no earlier shop
            // stays selected.
            initializeShopSelection(0L)
            return InitSelectionResult(false, 0L, 0L)
        }

        // All stored book and bookset rows are listed and then filtered to this user in memory.
        val bookEntities = dbManager.listBookEntities().filter { it.userId == userId }
        val booksetEntities = dbManager.listBooksetEntities().filter { it.userId == userId }

        // The manager lists are seeded only when they are empty, so lists already loaded in this
        // process are not replaced.
        if (bookManagerService.books.isEmpty()) {
            bookManagerService.initializeBooksFromModels(bookEntities.map { it.toBookModel() }, 0L, false)
        }
        if (booksetManagerService.booksets.isEmpty()) {
            booksetManagerService.initializeBooksetsFromModels(booksetEntities.map { it.toBooksetModel() }, 0L)
        }

        // lastType 1 means the last choice was a bookset. Any other value, including the default
        // 0, takes the book branch.
        val lastType = asInt(StorageUtil.getInstance().get("lastType", 0))
        val lastBookId = asLong(StorageUtil.getInstance().get("lastBookId", 0L))
        val lastBooksetId = asLong(StorageUtil.getInstance().get("lastBooksetId", 0L))
        val selectedBook = bookEntities.firstOrNull { it.bookId == lastBookId }
        val selectedBookset = booksetEntities.firstOrNull { it.bsId == lastBooksetId }

        var shouldSelectBookset = false
        var selectedBookId = 0L
        var selectedBooksetId = 0L

        // Example: with lastType 1 and lastBooksetId 9 not among booksets [5, 6], bookset 5 is
        // chosen and the book id stays 0. With no booksets but books [3], book 3 is chosen and
        // showBookset stays false.
        if (lastType == 1) {
            if (selectedBookset != null) {
                selectedBooksetId = selectedBookset.bsId
                shouldSelectBookset = true
            } else if (booksetEntities.isNotEmpty()) {
                selectedBooksetId = booksetEntities.first().bsId
                shouldSelectBookset = true
            } else if (bookEntities.isNotEmpty()) {
                selectedBookId = bookEntities.first().bookId
            }
        } else {
            // The book branch mirrors the bookset branch: the stored book, else the first book,
            // else the first bookset.
            if (selectedBook != null) {
                selectedBookId = selectedBook.bookId
            } else if (bookEntities.isNotEmpty()) {
                selectedBookId = bookEntities.first().bookId
            } else if (booksetEntities.isNotEmpty()) {
                selectedBooksetId = booksetEntities.first().bsId
                shouldSelectBookset = true
            }
        }

        // At most one of the two ids is non-zero, and both stay 0 when the user has neither books
        // nor booksets.
        bookManagerService.showBookset = shouldSelectBookset
        bookManagerService.currentBookId = selectedBookId
        booksetManagerService.currentBsId = selectedBooksetId

        // Shop selection runs after the book selection, with the same user id.
        initializeShopSelection(userId)
        return InitSelectionResult(shouldSelectBookset, selectedBookId, selectedBooksetId)
    }

    /**
     * 选择书库并同步云侧当前选择。
     */
    suspend fun selectBook(bookId: Long): Boolean {
        try {
            val userId = getRuntimeUserId()
            // Ids are checked before any side effect. Past this point the verified password is
            // cleared and the reload event fires before the request, so both happen even when the
            // server rejects the choice.
            if (userId <= 0L || bookId <= 0L) return false
            // 切换书库时，清空本地已验证的账本密码缓存
            StorageUtil.getInstance().put("booksetVerifiedPwd", "")
            // 通知账本重新加载
            EventUtil.fire("bookset.reload", mapOf("token" to System.currentTimeMillis()))
            val result = httpManager.post<Map<String, Any?>>("user/select/book", mapOf("userId" to userId, "bookId" to bookId))
            val responseCodeValue = result.responseCode()
            // Only the server result is returned. Unlike selectBookset, no manager fields or
            // stored last* keys change here.
            return responseCodeValue == 200
        } catch (error: Exception) {
            logger.error("[UserService] selectBook error", error.message)
            return false
        }
    }

    /**
     * 选择账本并同步云侧当前选择。
     */
    suspend fun selectBookset(bsId: Long): Boolean {
        try {
            val userId = getRuntimeUserId()
            if (userId <= 0L || bsId <= 0L) return false
            // 切换账本时，清空本地已验证的账本密码缓存
            StorageUtil.getInstance().put("booksetVerifiedPwd", "")
            // 通知账本重新加载
            EventUtil.fire("bookset.reload", mapOf("token" to System.currentTimeMillis()))
            val result = httpManager.post<Map<String, Any?>>("user/select/bookset", mapOf("userId" to userId, "bsId" to bsId))
            // Local state changes only after a 200 reply. showBookset is turned on, the book id is
            // cleared, and lastBooksetId with lastType 1 is stored so initializeSelection restores
            // this bookset next time.
            if (result.responseCode() != 200) return false

            bookManagerService.showBookset = true
            bookManagerService.currentBookId = 0L
            booksetManagerService.currentBsId = bsId
            StorageUtil.getInstance().put("lastBooksetId", bsId)
            StorageUtil.getInstance().put("lastType", 1)
            return true
        } catch (error: Exception) {
            logger.error("[UserService] selectBookset error", error.message)
            return false
        }
    }

    /**
     * 刷新用户信息（对齐 user/get/usersInfo）。
     */
    suspend fun refreshUserInfo(): UserInfo? {
        try {
            val userId = getRuntimeUserId()
            if (userId <= 0L) return null

            // refreshUserInfoByUsersInfo has already installed the merged user as the runtime
            // user; this step adds the database save and the live account refresh. The save's
            // Boolean is ignored.
            val refreshedUser = refreshUserInfoByUsersInfo(userId) ?: return null
            saveLocalUser(refreshedUser)
            refreshLiveAccountLists(userId)
            return refreshedUser
        } catch (error: Exception) {
            logger.error("[UserService] refreshUserInfo error", error.message)
            return null
        }
    }

    /**
     * 设置用户命令密码。
     *
     * @param commandPwd 命令密码
     */
    suspend fun setCommandPwd(userId: Long = 0L, commandPwd: String): Boolean {
        try {
            // The default userId of 0 means the runtime user. A positive id targets that user even
            // if it is not the current one.
            val targetUserId = if (userId > 0L) userId else getRuntimeUserId()
            if (targetUserId <= 0L) return false
            // The value is trimmed before sending, and updateLocalCommandPwd caches the same
            // trimmed text, so the server and the local copy match.
            val normalizedPwd = commandPwd.trim()
            val response = httpManager.post<Map<String, Any?>>("user/set/commandPwd?", mapOf("userId" to targetUserId, "commandPwd" to normalizedPwd))
            if (response.responseCode() != 200) return false

            updateLocalCommandPwd(targetUserId, normalizedPwd)
            return true
        } catch (error: Exception) {
            logger.error("[UserService] setCommandPwd error", error.message)
            return false
        }
    }

    /**
     * 主动用当前账号重查本人 commandPwd。
     *
     * 只有远端 usersInfo 明确返回 commandPwd 字段时才更新本地；
     * 远端没有该字段视为接口未提供，直接退出且不修改本地。
     */
    suspend fun refreshCommandPwd(userId: Long = 0L, skipGuard: Boolean = false): String? {
        try {
            val targetUserId = if (userId > 0L) userId else getRuntimeUserId()
            if (targetUserId <= 0L) return null

            // skipGuard goes to the HTTP layer through HttpRequestGuardOptions; the other calls in
            // this class pass no options.
            val response = httpManager.post<Map<String, Any?>>(
                "user/get/usersInfo",
                mapOf("userIds" to listOf(targetUserId)),
                HttpRequestGuardOptions(skipGuard = skipGuard)
            )
            if (response.responseCode() != 200) return null

            val payload = response.listValue("data")
            // findUsersInfoRow also accepts a single reply row that carries no userId.
            val item = payload.findUsersInfoRow(targetUserId) ?: return null
            // A missing key gives null and leaves local data alone. A present key holding null or
            // an odd type becomes "" and is stored, so callers can tell "not provided" from
            // "cleared".
            if (!item.hasUsersInfoCommandPwd()) {
                logger.warn("[UserService] refreshCommandPwd no remote commandPwd field userId=$targetUserId")
                return null
            }

            val commandPwd = item.normalizeUsersInfoCommandPwd()
            updateLocalCommandPwd(targetUserId, commandPwd)
            // The log records only whether the password has six characters, not the value itself.
            logger.info("[UserService] refreshCommandPwd synced userId=$targetUserId enabled=${if (commandPwd.length == 6) "1" else "0"}")
            return commandPwd
        } catch (error: Exception) {
            logger.warn("[UserService] refreshCommandPwd error", error.message)
            return null
        }
    }

    /**
     * 刷新用户 VIP 状态。
     */
    suspend fun refreshVip(): UserInfo? {
        try {
            val userId = getRuntimeUserId()
            if (userId <= 0L) return null

            val response = httpManager.post<Map<String, Any?>>("user/get/vip", mapOf("userId" to userId))
            if (response.responseCode() != 200) return null

            val payload = response.mapValue("data")
            if (payload == null) return null

            // The base is the runtime user when the ids match, so only the vip part is replaced in
            // the copy.
            val baseUser = buildRefreshBaseUser(userId)
            val refreshedUser = baseUser.copy(vip = UserVip(payload))
            if (refreshedUser.vip.status == "已开通") {
                // VIP 已开通时清空旧的 vipStatus
                refreshedUser.vipStatus = ""
            }
            // This fills blank token, session id, phone, vipStatus, ignoreMsg and tabbars on the
            // refreshed user from the base.
            preserveRuntimeFields(refreshedUser, baseUser)
            saveLocalUser(refreshedUser)
            // The database save comes first, then the runtime install; both receive the same
            // object.
            setRuntimeUser(refreshedUser)
            // 同步管理员书库/企业本地缓存中的 VIP 信息
            val vipOpened = refreshedUser.vip.status == "已开通"
            // The opened flag tells the admin book and shop caches whether to blank their own
            // vipStatus.
            syncAdminBookVipCache(userId, refreshedUser.vip, vipOpened)
            syncAdminShopVipCache(userId, refreshedUser.vip, vipOpened)
            return refreshedUser
        } catch (error: Exception) {
            logger.error("[UserService] refreshVip error", error.message)
            return null
        }
    }

    /**
     * 更新用户信息。
     *
     * @param data 用户更新参数
     */
    suspend fun updateUserInfo(data: Map<String, Any?>): Boolean {
        // Both profile updates go through updateUser, which adds the runtime userId and refreshes
        // the user from the server afterwards.
        return updateUser("user/update", data, "[UserService] updateUserInfo error")
    }

    /**
     * 修改用户昵称。
     *
     * @param data 用户昵称更新参数
     */
    suspend fun updateUserModifyNickname(data: Map<String, Any?>): Boolean {
        return updateUser("user/modify/nickname", data, "[UserService] updateUserModifyNickname error")
    }

    /**
     * 修改用户大图模式状态。
     *
     * @param userId 用户 ID
     * @param status 状态
     */
    suspend fun modifyBigPicStatus(userId: Long, status: Boolean): Boolean {
        // After the server accepts the change, the lambda sets bigPic on the runtime copy.
        // setRuntimeUser then rewrites bigPicStatus in storage, which isBigImage reads first.
        return modifyDisplayStatus("user/modify/bigPicStatus", userId, status) { user ->
            user.bigPic = status
        }
    }

    /**
     * 修改用户 qFormat 格式状态。
     *
     * @param userId 用户 ID
     * @param status 状态
     */
    suspend fun modifyQFormat(userId: Long, status: Boolean): Boolean {
        return modifyDisplayStatus("user/modify/qFormat", userId, status) { user ->
            user.qFormat = status
        }
    }

    /**
     * 是否大图模式。
     */
    suspend fun isBigImage(): Boolean {
        // The stored flag written by syncRuntimeSnapshot is used when it is a Boolean. Only
        // otherwise does this fall back to the runtime user, and to false when there is none.
        val cachedStatus = StorageUtil.getInstance().get("bigPicStatus", false)
        if (cachedStatus is Boolean) return cachedStatus
        return getRuntimeUserInfo()?.bigPic ?: false
    }

    /**
     * 是否 qFormat 格式。
     */
    suspend fun isQFormat(): Boolean {
        // This mirrors isBigImage with the qFormatStatus key and the user's qFormat flag.
        val cachedStatus = StorageUtil.getInstance().get("qFormatStatus", false)
        if (cachedStatus is Boolean) return cachedStatus
        return getRuntimeUserInfo()?.qFormat ?: false
    }

    /**
     * 更新用户头像。
     *
     * @param url 头像 URL
     */
    suspend fun modifyPortrait(url: String): Boolean {
        try {
            val userId = getRuntimeUserId()
            if (userId <= 0L) return false
            val response = httpManager.post<Map<String, Any?>>("user/modify/portrait", mapOf("userId" to userId, "portraitUrl" to url))
            if (response.responseCode() != 200) return false

            // Only a matching runtime user is updated locally. The server change alone still
            // counts as success.
            val currentUser = getRuntimeUserInfo()
            if (currentUser != null && currentUser.userId == userId) {
                currentUser.portraitUrl = url
                saveLocalUser(currentUser)
                setRuntimeUser(currentUser)
            }
            return true
        } catch (error: Exception) {
            logger.error("[UserService] modifyPortrait error", error.message)
            return false
        }
    }

    /**
     * 同步用户运行快照。
     */
    private fun syncRuntimeSnapshot() {
        // For the default user this writes id 0, both flags false and an empty JSON string, which
        // the readers above treat as no user.
        val userId = if (user.userId > 0L) user.userId else 0L
        StorageUtil.getInstance().put("currentUserId", userId)
        StorageUtil.getInstance().put("bigPicStatus", userId > 0L && user.bigPic)
        StorageUtil.getInstance().put("qFormatStatus", userId > 0L && user.qFormat)
        // The snapshot uses the private toJson form, which includes token and session id, and
        // getRuntimeUserInfo parses it back with UserModel.fromJson.
        StorageUtil.getInstance().put(RUNTIME_USER_JSON_KEY, if (userId > 0L) user.toJson().toString() else "")
    }

    /**
     * 初始化企业选择。
     */
    private suspend fun initializeShopSelection(userId: Long) {
        if (userId <= 0L) {
            StorageUtil.getInstance().put("currentShopId", 0L)
            StorageUtil.getInstance().put("currentShopIndex", 0)
            return
        }

        val shopEntities = dbManager.listShopEntities().filter { it.userId == userId }
        // With no shops, lastShopId is also reset, so a later shop list does not restore an old
        // choice.
        if (shopEntities.isEmpty()) {
            StorageUtil.getInstance().put("currentShopId", 0L)
            StorageUtil.getInstance().put("currentShopIndex", 0)
            StorageUtil.getInstance().put("lastShopId", 0L)
            return
        }

        val lastShopId = asLong(StorageUtil.getInstance().get("lastShopId", 0L))
        // Example: with shops [11, 12, 13] and lastShopId 12, the index is 1 and the id is 12.
        // With lastShopId 99, the index is 0 and the id is 11.
        val lastShopIndex = shopEntities.indexOfFirst { it.storeId == lastShopId }.let { if (it < 0) 0 else it }
        val selectedShopId = shopEntities[lastShopIndex].storeId
        StorageUtil.getInstance().put("currentShopId", selectedShopId)
        StorageUtil.getInstance().put("currentShopIndex", lastShopIndex)
        StorageUtil.getInstance().put("lastShopId", selectedShopId)
        // shopManagerService is told only in this branch; the reset branches above write storage
        // only.
        shopManagerService.currentShopId = selectedShopId
    }

    /**
     * 从本地实体构建用户。
     */
    private fun buildUserFromEntity(entity: UserEntity): UserInfo {
        // The JSON copy in jsonData is the base, and column values override it. String columns
        // override only when they are non-blank.
        val dataMap = if (entity.jsonData.isNotBlank()) UserModel.fromJson(entity.jsonData) else UserModel.createDefault()
        dataMap.userId = entity.userId
        dataMap.phone = entity.phone.ifBlank { dataMap.phone }
        dataMap.nickname = entity.nickName.ifBlank { dataMap.nickname }
        dataMap.portraitUrl = entity.avatar.ifBlank { dataMap.portraitUrl }
        dataMap.token = entity.token.ifBlank { dataMap.token }
        dataMap.sessionId = entity.sessionId.ifBlank { dataMap.sessionId }
        // Identity status and info come from columns, but the contract has no column and is kept
        // from the JSON.
        dataMap.identity = UserIdentity(mapOf(
            "status" to entity.identityStatus,
            "info" to mapOf(
                "name" to entity.identityName,
                "idcard" to entity.identityIdCard,
                "endTime" to entity.identityEndTime,
                "signature" to entity.identitySignature,
            ),
            "contract" to dataMap.identity.contract,
        ))
        dataMap.vipStatus = entity.vipStatus
        // The vip status prefers the JSON value and uses the vipStatus column only when that is
        // blank. The other vip fields come straight from columns, and the permission text is
        // parsed into a map, which is empty when blank or malformed.
        dataMap.vip = UserVip(mapOf(
            "status" to dataMap.vip.status.ifBlank { entity.vipStatus },
            "body" to entity.vipBody,
            "vipDays" to entity.vipDays,
            "icon" to entity.vipIcon,
            "endTime" to entity.vipEndTime,
            "vid" to entity.vipVid,
            "vinCount" to entity.vipVinCount,
            "startTime" to entity.vipStartTime,
            "permission" to parseJsonObject(entity.vipPermission),
            "id" to entity.vipId,
            "nextVip" to entity.vipNextVip,
        ))
        // Finance keeps only its status. Invoice takes its status from the column and its body
        // from the JSON.
        dataMap.finance = UserFinance(mapOf("status" to entity.financeStatus))
        dataMap.invoice = UserInvoice(mapOf("status" to entity.invoiceStatus, "body" to dataMap.invoice.body))
        dataMap.dyStatus = entity.dyStatus
        dataMap.ksStatus = entity.ksStatus
        // Int columns map to flags as 1 for true and any other value for false.
        dataMap.showFinance = entity.showFinance == 1
        dataMap.hideTrade = entity.hideTrade == 1
        dataMap.bigPic = entity.bigPic == 1
        dataMap.qFormat = entity.qFormat == 1
        dataMap.funcLimit = entity.funcLimit == 1
        return dataMap
    }

    /**
     * 构造刷新基础用户。
     */
    private fun buildRefreshBaseUser(userId: Long): UserInfo {
        // If no snapshot matches, this falls back to a default user that carries only the id, so a
        // refresh still produces a user with that id.
        val runtimeUser = getRuntimeUserInfo()
        if (runtimeUser != null && runtimeUser.userId == userId) return runtimeUser.copy()
        if (user.userId == userId) return user.copy()
        return UserModel.createDefault().apply { this.userId = userId }
    }

    /**
     * 合并 usersInfo 接口行到用户信息。
     */
    private fun mergeUserFromUsersInfoRow(baseUser: UserInfo, row: Map<String, Any?>): UserInfo {
        val normalizedUser = baseUser.copy()
        // A missing or 0 row id keeps the base id; this is the single-row case that
        // findUsersInfoRow allows.
        val resolvedUserId = asLong(row["userId"])
        if (resolvedUserId > 0L) normalizedUser.userId = resolvedUserId
        // Example: a row {name: "A"} without nickname gives "A", and a row with neither key keeps
        // the base nickname. Portrait works the same way with portraitUrl and then portrait.
        normalizedUser.nickname = asString(row["nickname"]).ifBlank { asString(row["name"]) }.ifBlank { normalizedUser.nickname }
        normalizedUser.portraitUrl = asString(row["portraitUrl"]).ifBlank { asString(row["portrait"]) }.ifBlank { normalizedUser.portraitUrl }
        asString(row["phone"]).takeIf { it.isNotBlank() }?.let { normalizedUser.phone = it }
        asLong(row["employeeId"]).takeIf { it > 0L }?.let { normalizedUser.employeeId = it }
        // Nested objects are replaced whole when present as a map, a JSON object or JSON text.
        // Their inner fields are not merged with the old values.
        row.mapValue("identity")?.let { normalizedUser.identity = UserIdentity(it) }
        row.mapValue("wholesale")?.let { normalizedUser.wholesale = UserWholesale(it) }
        row.mapValue("vip")?.let { normalizedUser.vip = UserVip(it) }
        // Scalar keys apply only when present. A present null becomes "" or false through asString
        // or asBoolean, so {"dyLiving": null} sets false.
        if (row.containsKey("vipStatus")) normalizedUser.vipStatus = asString(row["vipStatus"])
        row.mapValue("finance")?.let { normalizedUser.finance = UserFinance(it) }
        row.mapValue("invoice")?.let { normalizedUser.invoice = UserInvoice(it) }
        if (row.containsKey("dyLiving")) normalizedUser.dyLiving = asBoolean(row["dyLiving"])
        if (row.containsKey("ksLiving")) normalizedUser.ksLiving = asBoolean(row["ksLiving"])
        if (row.containsKey("wxLiving")) normalizedUser.wxLiving = asBoolean(row["wxLiving"])
        if (row.containsKey("dyStatus")) normalizedUser.dyStatus = asString(row["dyStatus"])
        if (row.containsKey("ksStatus")) normalizedUser.ksStatus = asString(row["ksStatus"])
        if (row.containsKey("showFinance")) normalizedUser.showFinance = asBoolean(row["showFinance"])
        if (row.hasUsersInfoCommandPwd()) normalizedUser.commandPwd = row.normalizeUsersInfoCommandPwd()
        if (row.containsKey("bigPic")) normalizedUser.bigPic = asBoolean(row["bigPic"])
        if (row.containsKey("qFormat")) normalizedUser.qFormat = asBoolean(row["qFormat"])
        // This runs last, so blank login fields from the row cannot wipe the base user's token,
        // session id or phone.
        preserveRuntimeFields(normalizedUser, baseUser)
        return normalizedUser
    }

    /**
     * 保留运行态关键字段。
     */
    private fun preserveRuntimeFields(target: UserInfo, source: UserInfo) {
        // A field is copied only when the target is blank or empty and the source is not. Lists
        // are copied with toList, so the target gets its own list.
        if (target.token.isBlank() && source.token.isNotBlank()) target.token = source.token
        if (target.sessionId.isBlank() && source.sessionId.isNotBlank()) target.sessionId = source.sessionId
        if (target.phone.isBlank() && source.phone.isNotBlank()) target.phone = source.phone
        if (target.vipStatus.isBlank() && source.vipStatus.isNotBlank()) target.vipStatus = source.vipStatus
        if (target.ignoreMsg.isEmpty() && source.ignoreMsg.isNotEmpty()) target.ignoreMsg = source.ignoreMsg.toList()
        if (target.tabbars.isEmpty() && source.tabbars.isNotEmpty()) target.tabbars = source.tabbars.toList()
    }

    /**
     * 根据 userId 定位单个接口行，兼容后端未回填 userId 的变体。
     */
    private fun List<Map<String, Any?>>.findUsersInfoRow(userId: Long): Map<String, Any?>? {
        // Example for userId 42: [{userId: 7}, {userId: 42}] gives the second row, and [{nickname:
        // "x"}] gives that row. [{userId: 7}], or two rows without ids, gives null.
        return firstOrNull { asLong(it["userId"]) == userId }
            ?: takeIf { size == 1 && asLong(first()["userId"]) <= 0L }?.firstOrNull()
    }

    private fun Map<String, Any?>.hasUsersInfoCommandPwd(): Boolean {
        // This only checks for presence, so a key mapped to null still counts.
        return containsKey("commandPwd")
    }

    private fun Map<String, Any?>.normalizeUsersInfoCommandPwd(): String {
        // Example: "  123456 " gives "123456", the number 123456 gives "123456", and null or a map
        // gives "".
        return when (val value = this["commandPwd"]) {
            is String -> value.trim()
            is Number -> value.toString().trim()
            else -> ""
        }
    }

    /**
     * 补齐用户偏好上下文（大图/qFormat）。
     */
    private suspend fun patchDisplayPrefsFromUserInfo(userId: Long, baseUser: UserInfo): UserInfo {
        return try {
            val response = httpManager.post<Map<String, Any?>>("user/get/usersInfo", mapOf("userIds" to listOf(userId)))
            if (response.responseCode() != 200) return baseUser
            val list = response.listValue("data")
            val row = list.findUsersInfoRow(userId) ?: return baseUser
            val merged = baseUser.copy()
            if (row.containsKey("bigPic")) merged.bigPic = asBoolean(row["bigPic"])
            if (row.containsKey("qFormat")) merged.qFormat = asBoolean(row["qFormat"])
            merged
        } catch (error: Exception) {
            logger.warn("[UserService] patchDisplayPrefsFromUserInfo failed", error.message)
            baseUser
        }
    }

    /**
     * 基于 usersInfo 刷新用户主资料。
     */
    private suspend fun refreshUserInfoByUsersInfo(userId: Long): UserInfo? {
        return try {
            val response = httpManager.post<Map<String, Any?>>("user/get/usersInfo", mapOf("userIds" to listOf(userId)))
            // A non-200 reply, a missing row or an exception yields null, and refreshUserInfo then
            // returns before saving anything.
            if (response.responseCode() != 200) return null
            val list = response.listValue("data")
            val row = list.findUsersInfoRow(userId) ?: return null
            // Merged into the user as the answer finds them, and set, under the lock a page holds to change the user: a
            // change made while it was on its way or being merged (a tab order just dragged) stays, and an answer for a
            // user no longer signed in (signed out, or another signed in since) is dropped.
            synchronized(this) {
                if (getRuntimeUserId() != userId) return null
                mergeUserFromUsersInfoRow(buildRefreshBaseUser(userId), row).also { setRuntimeUser(it) }
            }
        } catch (error: Exception) {
            logger.warn("[UserService] refreshUserInfo usersInfo failed", error.message)
            null
        }
    }

    /**
     * 更新本地命令密码缓存，并同步到运行态。
     */
    private suspend fun updateLocalCommandPwd(userId: Long, commandPwd: String) {
        val normalizedCommandPwd = commandPwd.trim()
        val runtimeUser = getRuntimeUserInfo()
        // Source order is the database row rebuilt by buildUserFromEntity, then a matching runtime
        // user, then the in-memory user. If none exists for the id, nothing is written.
        val localUser = dbManager.getUserEntityByUserId(userId)?.let { buildUserFromEntity(it) }
            ?: runtimeUser?.takeIf { it.userId == userId }
            ?: user.takeIf { it.userId == userId }?.copy()
            ?: return

        // Blank identity fields of that source are filled from the runtime user when it has the
        // same id.
        val mergedUser = preserveIdentityFields(localUser, runtimeUser)
        mergedUser.commandPwd = normalizedCommandPwd

        // The runtime user is replaced only when the target is the current user. For any other id,
        // only the database row changes.
        if (runtimeUser != null && runtimeUser.userId == userId) {
            setRuntimeUser(mergedUser)
        } else if (user.userId == userId) {
            setRuntimeUser(mergedUser)
        }

        saveLocalUser(mergedUser)
    }

    /**
     * 用同一用户的来源快照补齐目标用户缺失的身份字段。
     */
    private fun preserveIdentityFields(targetUser: UserInfo, sourceUser: UserInfo?): UserInfo {
        // The target comes back unchanged when there is no source or the source is a different
        // user. Otherwise blanks are filled on a copy, and lists are assigned without copying,
        // unlike preserveRuntimeFields.
        if (sourceUser == null || sourceUser.userId != targetUser.userId) return targetUser
        val mergedUser = targetUser.copy()
        if (mergedUser.phone.isBlank()) mergedUser.phone = sourceUser.phone
        if (mergedUser.contactPhone.isBlank()) mergedUser.contactPhone = sourceUser.contactPhone
        if (mergedUser.nickname.isBlank()) mergedUser.nickname = sourceUser.nickname
        if (mergedUser.portraitUrl.isBlank()) mergedUser.portraitUrl = sourceUser.portraitUrl
        if (mergedUser.token.isBlank()) mergedUser.token = sourceUser.token
        if (mergedUser.sessionId.isBlank()) mergedUser.sessionId = sourceUser.sessionId
        if (mergedUser.vipStatus.isBlank()) mergedUser.vipStatus = sourceUser.vipStatus
        if (mergedUser.tabbars.isEmpty() && sourceUser.tabbars.isNotEmpty()) mergedUser.tabbars = sourceUser.tabbars
        if (mergedUser.ignoreMsg.isEmpty() && sourceUser.ignoreMsg.isNotEmpty()) mergedUser.ignoreMsg = sourceUser.ignoreMsg
        return mergedUser
    }

    /**
     * 刷新抖音/快手直播账号列表缓存。
     */
    private suspend fun refreshLiveAccountLists(userId: Long) {
        // Both lists use the same params, type -1 and the first page of up to 100 accounts. The
        // two requests run one after the other.
        val baseParams = mapOf(
            "userId" to userId,
            "type" to -1L,
            "pageNum" to 1L,
            "pageSize" to 100L,
        )
        // Each key always receives a JSON array string, because fetchLiveAccounts returns "[]" on
        // any failure.
        StorageUtil.getInstance().put(
            "accountDyListJson",
            fetchLiveAccounts("zhiboAuth/get/dyAccounts", baseParams),
        )
        StorageUtil.getInstance().put(
            "accountKsListJson",
            fetchLiveAccounts("zhiboAuth/get/ksAccounts", baseParams),
        )
    }

    private suspend fun fetchLiveAccounts(url: String, params: Map<String, Any?>): String {
        return try {
            val response = httpManager.post<Map<String, Any?>>(url, params)
            if (response.responseCode() != 200) return "[]"
            // This reads data.list. A missing data or list becomes an empty list, which is stored
            // as "[]".
            val list = response.mapValue("data")?.listValue("list").orEmpty()
            JSONArray(list).toString()
        } catch (error: Exception) {
            logger.warn("[UserService] refresh live account failed", error.message)
            "[]"
        }
    }

    /**
     * 把新的 VIP 信息写入当前用户作为管理员的书库本地缓存。
     */
    private suspend fun syncAdminBookVipCache(userId: Long, vip: UserVip, clearVipStatus: Boolean) {
        // The vip JSON is built once and shared by every matching book.
        val vipJson = vip.toJson()
        dbManager.listBookEntities().forEach { bookEntity ->
            if (bookEntity.userId != userId) return@forEach
            val dataMap = parseJsonObject(bookEntity.jsonData).toMutableMap()
            // The role column wins, and the JSON bookRole is read only when the column is blank.
            // Only books where this user is admin ("管理员") are rewritten.
            val bookRole = bookEntity.bookRole.ifBlank { asString(dataMap["bookRole"]) }
            if (bookRole == "管理员") {
                dataMap["vip"] = vipJson
                if (clearVipStatus) {
                    // For books, vipStatus is cleared inside the JSON copy; no event is fired for
                    // books.
                    dataMap["vipStatus"] = ""
                }
                val nextBookEntity = bookEntity.copy(jsonData = JSONObject(dataMap).toString())
                dbManager.saveBook(nextBookEntity)
            }
        }
    }

    /**
     * 把新的 VIP 信息写入当前用户作为管理员的企业本地缓存，有变更时通知企业数据重新加载。
     */
    private suspend fun syncAdminShopVipCache(userId: Long, vip: UserVip, clearVipStatus: Boolean) {
        val vipJson = vip.toJson()
        var changed = false
        dbManager.listShopEntities().forEach { shopEntity ->
            if (shopEntity.userId != userId) return@forEach
            val dataMap = parseJsonObject(shopEntity.jsonData).toMutableMap()
            // For shops the role is read from the JSON only, and non-admin shops are skipped.
            if (asString(dataMap["storeRole"]) != "管理员") return@forEach
            dataMap["vip"] = vipJson
            // For shops, vipStatus is cleared on the entity column, while the JSON keeps whatever
            // vipStatus key it had.
            val nextShopEntity = if (clearVipStatus) {
                shopEntity.copy(
                    vipStatus = "",
                    jsonData = JSONObject(dataMap).toString(),
                )
            } else {
                shopEntity.copy(jsonData = JSONObject(dataMap).toString())
            }
            dbManager.saveShop(nextShopEntity)
            changed = true
        }
        // One reload event covers all saved shops, and none fires when no shop matched.
        if (changed) {
            EventUtil.fire("shop.data.reload", mapOf("token" to System.currentTimeMillis()))
        }
    }

    /**
     * 提交用户资料更新，并刷新当前用户快照。
     */
    private suspend fun updateUser(url: String, data: Map<String, Any?>, logTag: String): Boolean {
        return try {
            val userId = getRuntimeUserId()
            if (userId <= 0L) return false
            // The runtime userId overwrites any userId already in data.
            val payload = data.toMutableMap().apply { this["userId"] = userId }
            val response = httpManager.post<Map<String, Any?>>(url, payload)
            if (response.responseCode() != 200) return false
            // The result of refreshUserInfo is ignored, so the update reports true once the server
            // accepted it, even if the refresh returns null.
            refreshUserInfo()
            true
        } catch (error: Exception) {
            logger.error(logTag, error.message)
            false
        }
    }

    /**
     * 修改用户展示相关开关，并同步缓存与本地用户快照。
     */
    private suspend fun modifyDisplayStatus(url: String, userId: Long, status: Boolean, applyStatus: (UserInfo) -> Unit): Boolean {
        return try {
            if (userId <= 0L) return false
            val response = httpManager.post<Map<String, Any?>>(url, mapOf("userId" to userId))
            if (response.responseCode() != 200) return false
            // Local changes apply only when userId is the runtime user. The flag is then saved,
            // and setRuntimeUser rewrites bigPicStatus and qFormatStatus in storage.
            val currentUser = getRuntimeUserInfo()
            if (currentUser != null && currentUser.userId == userId) {
                applyStatus(currentUser)
                saveLocalUser(currentUser)
                setRuntimeUser(currentUser)
            }
            true
        } catch (error: Exception) {
            logger.error("[UserService] modifyDisplayStatus error", error.message)
            false
        }
    }

    companion object {
        private const val RUNTIME_USER_JSON_KEY = "runtimeUserJson"

        @Volatile
        private var instance: UserService? = null

        /**
         * 获取全局单例。
         */
        fun getInstance(): UserService {
            // This is double-checked locking. The volatile read skips the lock once the instance
            // is set, and the second check inside the lock stops two instances from being made
            // when threads race on first use.
            return instance ?: synchronized(this) {
                instance ?: UserService().also { instance = it }
            }
        }
    }
}

val userService: UserService = UserService.getInstance()

/**
 * JvmName avoids a clash with the JVM getter getUserService that the userService property already
 * generates.
 */
@JvmName("getUserServiceCall") fun getUserService(): UserService {
    return userService
}

fun UserInfo.toUserEntity(): UserEntity {
    // This builds the row that buildUserFromEntity reads back: the whole user as JSON plus
    // separate columns, with Booleans stored as 1 or 0. The vipStatus column falls back to
    // vip.status when blank.
    return UserEntity(
        userId = userId,
        phone = phone,
        nickName = nickname,
        avatar = portraitUrl,
        token = token,
        sessionId = sessionId,
        jsonData = toJson().toString(),
        identityStatus = identity.status,
        identityName = identity.info?.name.orEmpty(),
        identityIdCard = identity.info?.idcard.orEmpty(),
        identityEndTime = identity.info?.endTime.orEmpty(),
        identitySignature = identity.info?.signature.orEmpty(),
        vipStatus = vipStatus.ifBlank { vip.status },
        vipIcon = vip.icon,
        vipEndTime = vip.endTime,
        financeStatus = finance.status,
        invoiceStatus = invoice.status,
        dyStatus = dyStatus,
        ksStatus = ksStatus,
        showFinance = if (showFinance) 1 else 0,
        hideTrade = if (hideTrade) 1 else 0,
        ksLiving = if (ksLiving) 1 else 0,
        dyLiving = if (dyLiving) 1 else 0,
        vipBody = vip.body,
        vipVid = vip.vid,
        vipDays = vip.vipDays,
        bigPic = if (bigPic) 1 else 0,
        qFormat = if (qFormat) 1 else 0,
        funcLimit = if (funcLimit) 1 else 0,
        vipVinCount = vip.vinCount,
        vipStartTime = vip.startTime,
        vipPermission = vip.permission?.toJson()?.toString().orEmpty(),
        vipId = vip.id,
        vipNextVip = vip.nextVip
    )
}

private fun UserInfo.toJson(): JSONObject {
    // wholesale and finance are written with status only, and invoice with status and body, so
    // other fields of those objects are not in the JSON.
    return JSONObject()
        .put("userId", userId)
        .put("phone", phone)
        .put("contactPhone", contactPhone)
        .put("nickname", nickname)
        .put("portraitUrl", portraitUrl)
        .put("token", token)
        .put("sessionId", sessionId)
        .put("employeeId", employeeId)
        .put("identity", identity.toJson())
        .put("wholesale", JSONObject().put("status", wholesale.status))
        .put("vip", vip.toJson())
        .put("vipStatus", vipStatus)
        .put("finance", JSONObject().put("status", finance.status))
        .put("invoice", JSONObject().put("status", invoice.status).put("body", invoice.body))
        .put("dyLiving", dyLiving)
        .put("ksLiving", ksLiving)
        .put("wxLiving", wxLiving)
        .put("dyStatus", dyStatus)
        .put("ksStatus", ksStatus)
        .put("customizedImg", customizedImg)
        .put("customizedDetection", customizedDetection)
        .put("commandPwd", commandPwd)
        .put("openAudio", openAudio)
        .put("audioType", audioType)
        .put("bigPic", bigPic)
        .put("qFormat", qFormat)
        .put("ignoreMsg", JSONArray(ignoreMsg))
        .put("getContactsPermission", getContactsPermission)
        .put("hideTrade", hideTrade)
        .put("chengxin", chengxin)
        .put("fuwu", fuwu)
        .put("kaopu", kaopu)
        .put("funcLimit", funcLimit)
        .put("tabbars", JSONArray(tabbars))
        .put("showFinance", showFinance)
}

private fun UserIdentity.toJson(): JSONObject {
    // A null info or contract is written as empty strings and false flags, so the JSON always has
    // the same shape.
    return JSONObject()
        .put("status", status)
        .put("info", JSONObject()
            .put("name", info?.name.orEmpty())
            .put("idcard", info?.idcard.orEmpty())
            .put("endTime", info?.endTime.orEmpty())
            .put("signature", info?.signature.orEmpty())
        )
        .put("contract", JSONObject()
            .put("status", contract?.status.orEmpty())
            .put("esign", contract?.esign ?: false)
            .put("fadada", contract?.fadada ?: false)
        )
}

private fun UserVip.toJson(): JSONObject {
    // A null permission is written as an empty object rather than left out.
    return JSONObject()
        .put("status", status)
        .put("body", body)
        .put("vipDays", vipDays)
        .put("icon", icon)
        .put("endTime", endTime)
        .put("vid", vid)
        .put("vinCount", vinCount)
        .put("startTime", startTime)
        .put("permission", permission?.toJson() ?: JSONObject())
        .put("id", id)
        .put("nextVip", nextVip)
}

private fun VipPermission.toJson(): JSONObject {
    return JSONObject()
        .put("conditionPhotos", conditionPhotos)
        .put("pcPort", pcPort)
        .put("exportBill", exportBill)
        .put("myService", myService)
        .put("bookMembers", bookMembers)
        .put("carPhotos", carPhotos)
        .put("credentialsPhotos", credentialsPhotos)
        .put("approve", approve)
        .put("manageCount", manageCount)
        .put("importBill", importBill)
        .put("shopMembers", shopMembers)
}

fun BooksetEntity.toBooksetModel(): Bookset {
    return Bookset(
        uid = uid,
        bsId = bsId,
        name = name,
        date = date,
        members = members,
        role = role
    )
}

/**
 * Example: {"code": 200} gives 200, and {"status": "200"} with no code gives 200. A missing or
 * non-numeric code falls back to status, and 0 is returned when neither is present.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"], 0))

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = asMap(this[key])

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = asMapList(this[key])

fun parseJsonObject(raw: String): Map<String, Any?> {
    // Blank or malformed text gives an empty map instead of an exception; the vip permission and
    // cache rewrites rely on this.
    if (raw.isBlank()) return emptyMap()
    return try {
        JSONObject(raw).toMap()
    } catch (_: Exception) {
        emptyMap()
    }
}

/**
 * Nested objects and arrays are turned into maps and lists by normalizeJsonValue, so callers never
 * see org.json types.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * Text is parsed as a JSON object, and a parse failure gives null. A Map is cast without checks,
 * so its keys are taken to be strings.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Items that cannot become a map are dropped, and text is parsed as a JSON array, with an empty
 * list on failure.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> asMap(item) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                asMap(value.opt(index))?.let(::add)
            }
        }
        is String -> runCatching { asMapList(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL becomes Kotlin null, so later asString calls read it as "".
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                add(normalizeJsonValue(value.opt(index)))
            }
        }
        else -> value
    }
}

private fun asString(value: Any?): String {
    return when (value) {
        is String -> value
        // JSONObject.NULL gives "" rather than the text "null".
        null, JSONObject.NULL -> ""
        else -> value.toString()
    }
}

/**
 * Example: 3.9 gives 3, "12" gives 12, and "12.5", true or null give the default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        else -> default
    }
}

private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }
}

/**
 * Example: 2 gives true, "1" gives true, "TRUE" gives false because the match is case-sensitive,
 * and null gives the default.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> default
    }
}
