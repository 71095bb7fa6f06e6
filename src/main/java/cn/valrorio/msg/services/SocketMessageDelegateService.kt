/*
 * Turns socket pushes, heartbeat replies and polling ticks into storage writes, app events and
 * service refreshes. One lazily created instance holds a MessageService and a mutex. Each override
 * reads its payload and calls small private helpers that emit events carrying a millisecond token,
 * write a silent-reload marker to storage, or refresh menu counts for the current book. Update
 * flags are checked one by one, so a single push can start several refresh groups. Permission
 * updates run under the mutex, and some heartbeat replies lead to logout and reopening the login
 * page.
 */
package cn.valrorio.msg.services

import cn.valrorio.book.services.menusService
import cn.valrorio.common.services.AppHeartBeatResponseData
import cn.valrorio.common.services.SocketApiResponse
import cn.valrorio.common.services.SocketServiceMessageDelegate
import cn.valrorio.common.services.UpgradeVersionPayload
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.upgradeService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.configService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SocketMessageDelegateService private constructor() : SocketServiceMessageDelegate {
    private val logger = Logger("SocketMessageDelegateService")
    private val messageService = MessageService.getInstance()
    private val stockFilterReloadSilentOnceKey = "stockFilterReloadSilentOnce"
    /**
     * Makes permission updates run one at a time, so a second push waits until the first has
     * refreshed its data and fired its events.
     */
    private val permissionRefreshMutex = Mutex()

    companion object {
        @Volatile
        private var instance: SocketMessageDelegateService? = null

        fun getInstance(): SocketMessageDelegateService{
            // Double-checked locking: the @Volatile field lets the fast path skip the lock, and
            // the second null check inside stops two threads from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: SocketMessageDelegateService().also { instance = it }
            }
        }
    }

    override suspend fun onAppShow() {
        messageService.resumeImportanceMessageQueue()
    }

    override suspend fun onSocketOnline(payload: Map<String, Any?>) {
        val data = payload["data"].asRecord() ?: return
        // A missing or unreadable flag falls to the asBoolean default, so it is stored and fired
        // as offline (false).
        val online = data["online"].asBoolean()
        // The value is stored before the event fires, so listeners that read storage see the new
        // status.
        StorageUtil.getInstance().put("pcOnlineStatus", online)
        EventUtil.fire("pcOnlineStatus", online)
    }

    /**
     * Each flag is checked on its own through asBoolean, so "1", "yes" or a non-zero number also
     * count as set.
     */
    override suspend fun onSocketUpdate(payload: Map<String, Any?>) {
        if (payload["book"].asBoolean()) {
            bookService.refreshCurrentBookInfo()
            triggerCashbookRefresh()
            triggerMinishopRefresh()
            emitEvent("refreshBills")
            // Only this event gets the raw socket payload; the others get just a fresh token.
            emitEvent("refreshBill", payload)
            emitEvent("refreshCars")
            emitEvent("refreshAssess")
            emitEvent("refreshExit")
            emitEvent("refreshUnpaid")
            emitEvent("refreshUnreceived")
            emitEvent("refreshShenpi")
            emitEvent("refreshChuru")
        }

        if (payload["shop"].asBoolean()) {
            triggerMinishopRefresh()
        }

        if (payload["permission"].asBoolean()) {
            handlePermissionUpdate()
        }

        if (payload["attendance"].asBoolean()) {
            triggerMenuCountsRefresh()
            emitEvent("refreshAttendance")
        }

        if (payload["autoclock"].asBoolean()) {
            emitEvent("autoClock")
        }

        if (payload["refresh"].asBoolean()) {
            triggerMenuCountsRefresh()
            emitEvent("book.alarm.refresh")
            triggerCashbookHomeReload()
        }
    }

    override suspend fun onSocketBusiness(payload: Map<String, Any?>) {
        val dispatchResult = messageService.dispatchSocketMessage(payload)
        // Heartbeat messages are dispatched but start no count refresh.
        if (dispatchResult.isHeartBeat) {
            return
        }

        triggerMenuCountsRefresh()
        if (dispatchResult.messageType == "NewStockCar" || dispatchResult.messageType == "NewSoldCar") {
            triggerMinishopRefresh()
        }
    }

    override suspend fun onHeartBeatResponse(response: SocketApiResponse<AppHeartBeatResponseData>) {
        // A code of 0 counts as unset and falls back to status, e.g. code 0 with status 200 gives
        // 200, while code 900 stays 900.
        val code = if (response.code != 0) response.code else response.status

        if (code == 900) {
            val handled = upgradeService.handleServerUpgradeMessage(response.msg)
            if (handled) {
                reopenLoginAfterServerUpgrade()
            }
            return
        }

        // Any other code, such as 500, is ignored.
        if (code != 200) {
            return
        }

        val data = response.data ?: return
        if (!data.update.asBoolean()) {
            return
        }

        val version = data.version.asText()
        val url = data.url.asText()
        // When the push lacks a version or URL, a full version check runs instead, and the user is
        // sent back to login if that check asks for it.
        if (version.isBlank() || url.isBlank()) {
            val checkResult = upgradeService.checkAPPVersion(true)
            if (checkResult.shouldRelogin) {
                reopenLoginAfterServerUpgrade()
            }
            return
        }

        // The type falls back to "pkg" through the default passed to asText.
        val payload = UpgradeVersionPayload(
            version = version,
            content = data.content.asText(),
            url = url,
            type = data.type.asText("pkg"),
            force = data.force.asBoolean(),
            market = data.market.asText(),
            marketId = data.marketId.asText()
        )
        upgradeService.showUpgradeFromHeartBeat(payload, false)
    }

    override suspend fun onNoReadPoll() {
        val length = messageService.pollNoReadMessages(true)
        // Zero or negative counts mean nothing new, so the menu counts are left alone.
        if (length <= 0) {
            return
        }
        triggerMenuCountsRefresh()
    }

    override suspend fun onImportancePoll() {
        val hasRealtimeMessage = messageService.pollImportanceNoReadMessages(true)
        if (hasRealtimeMessage <= 0) {
            return
        }
        triggerMenuCountsRefresh()
    }

    private suspend fun reopenLoginAfterServerUpgrade() {
        // Failures are only logged, so heartbeat handling still returns normally; if logout
        // throws, the login page is not reopened.
        try {
            authService.logout()
            authService.reopenLoginPage()
        } catch (error: Exception) {
            logger.warn("[SocketMessageDelegateService] reopenLoginAfterServerUpgrade failed", error.message)
        }
    }

    private fun triggerCashbookRefresh() {
        // The marker is written before the refresh events, so their handlers can already read it.
        markCashbookReloadSilentOnce(System.currentTimeMillis())
        emitEvent("book.daily.refresh")
        emitEvent("book.stock.refresh")
        emitEvent("book.sold.refresh")
    }

    private suspend fun handlePermissionUpdate() {
        permissionRefreshMutex.withLock {
            // Book info and config are refreshed first, so handlers of the reload events below
            // read current data; a failure there is logged and the events still fire.
            refreshCashbookDataOnPermission()
            // Both sticky events get the same payload and token, so their listeners can match them
            // to one permission change.
            val token = System.currentTimeMillis()
            val payload = mapOf(
                "refresh" to true,
                "bookId" to bookManagerService.getCurrentBookId(),
                "source" to "socket_permission",
                "token" to token
            )
            EventUtil.fireSticky("book.permission.reload", payload)
            EventUtil.fireSticky("contacts.init", payload)
            triggerCashbookRefresh()
            emitEvent("refreshBills")
            emitEvent("shenpi.getPermission")
        }
    }

    private suspend fun refreshCashbookDataOnPermission() {
        val bookId = bookManagerService.getCurrentBookId()
        try {
            // A book id of 0 or less means no current book, so only the config is reloaded.
            if (bookId > 0) {
                bookService.refreshCurrentBookInfo(bookId)
            }
            configService.initConfig()
        } catch (error: Exception) {
            logger.warn("[SocketMessageDelegateService] refresh cashbook permission context failed", error.message)
        }
    }

    /**
     * This only writes the silent-reload marker; it fires no event.
     */
    private fun triggerCashbookHomeReload() {
        markCashbookReloadSilentOnce(System.currentTimeMillis())
    }

    private fun triggerMinishopRefresh() {
        val token = System.currentTimeMillis()
        emitEvent("shop.data.reload", mapOf("token" to token))
    }

    /**
     * Each call overwrites the previous marker with the newest timestamp.
     */
    private fun markCashbookReloadSilentOnce(token: Long) {
        StorageUtil.getInstance().put(stockFilterReloadSilentOnceKey, token)
    }

    private suspend fun triggerMenuCountsRefresh() {
        emitEvent("getNewCount")
        // getNewCount fires even when there is no current book, but counts are fetched only for a
        // positive id.
        val bookId = bookManagerService.getCurrentBookId()
        if (bookId > 0) {
            menusService.refreshCounts(bookId)
        }
    }

    private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            // Accepted words are case- and whitespace-insensitive, so " Yes " is true; any unknown
            // word returns the default.
            when (trim().lowercase()) {
                "true", "1", "yes", "是", "开启" -> true
                "false", "0", "no", "否", "关闭" -> false
                else -> defaultValue
            }
        }
        else -> defaultValue
    }

    private fun emitEvent(eventId: String, payload: Map<String, Any?>? = null) {
        if (payload != null) {
            EventUtil.fire(eventId, payload)
            return
        }
        // With no payload, a fresh millisecond token is sent, so each firing carries a different
        // map.
        val token = System.currentTimeMillis()
        EventUtil.fire(eventId, mapOf("token" to token))
    }
}
