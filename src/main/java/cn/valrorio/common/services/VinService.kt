/*
 * Recognizes a vehicle identification number copied to the clipboard, offers actions on it in a
 * dialog, and turns the chosen action into page navigation or app events. checkClipboard is the
 * entry point: it extracts and validates a 17-character candidate, skips VINs already in copyVins,
 * verifies the VIN on the IO dispatcher, suspends until the dialog answers, then dispatches on the
 * tapped index. Page opens go through the callback set by bindNavigator when one is bound, else
 * through a "main.navigate" event; tab switches use "main.tabbar.index" events. checkVinInBook and
 * queryVinInfo post to the HTTP manager and fall back to an empty list or null when they fail.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.asMap
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowCenterActionDialogResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * VIN service: clipboard VIN recognition, VIN lookup and home list search.
 */
class VinService private constructor() {
    companion object {
        /**
         * Whole-string match of exactly 17 characters drawn from digits and capital letters other
         * than I, O and Q.
         */
        private val VIN_REGEXP = Regex("^[A-HJ-NPR-Z0-9]{17}$")
        /**
         * Unanchored form used to pull the first qualifying 17-character run out of longer text; a
         * 20-character run yields its first 17 characters.
         */
        private val VIN_EXTRACT_REGEXP = Regex("[A-HJ-NPR-Z0-9]{17}")

        /**
         * Double-checked locking: the volatile field makes the instance written inside the lock
         * visible to threads that read it without locking.
         */
        @Volatile
        private var instance: VinService? = null

        fun getInstance(): VinService {
            return instance ?: synchronized(this) {
                instance ?: VinService().also { instance = it }
            }
        }
    }

    private val logger = Logger("VinService")
    /**
     * The SupervisorJob keeps one failed delayed removal from cancelling the others launched in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * VINs currently offered or cooling down; an entry leaves when verification fails or 120
     * seconds after its dialog ends.
     */
    private val copyVins = mutableListOf<String>()
    private val routeRequests = mutableListOf<VinRouteRequest>()
    /**
     * While null, pushName falls back to the home navigation event.
     */
    private var navigate: ((String, Map<String, Any?>) -> Unit)? = null

    fun bindNavigator(onNavigate: ((String, Map<String, Any?>) -> Unit)?) {
        this.navigate = onNavigate
    }

    /**
     * Returns a snapshot and empties the list, so each request is handed out once.
     */
    fun consumeRouteRequests(): List<VinRouteRequest> {
        val items = routeRequests.toList()
        routeRequests.clear()
        return items
    }

    /**
     * True if the text has any character in the CJK Unified Ideographs block U+4E00 to U+9FFF.
     */
    fun isChinese(vin: String): Boolean {
        return Regex("[\\u4E00-\\u9FFF]+").containsMatchIn(vin)
    }

    suspend fun checkClipboard(context: VinClipboardContext) {
        try {
            val candidate = extractVinCandidate(Uni.getClipboardData())
            if (candidate.length != 17 || isChinese(candidate) || !VIN_REGEXP.matches(candidate)) {
                return
            }
            // Checking and adding under one lock means that when two calls see the same VIN, only
            // the first gets true and shows a dialog.
            val isNew = synchronized(copyVins) { !copyVins.contains(candidate) && copyVins.add(candidate) }
            if (!isNew) {
                return
            }

            val isExist = withContext(Dispatchers.IO) {
                carService.vinVerify(candidate)
            }
            // A VIN that fails verification is removed at once, so a later copy of it is checked
            // again.
            if (!isExist) {
                synchronized(copyVins) { copyVins.remove(candidate) }
                return
            }

            val content = "车架号：$candidate"
            val items = listOf("上架车辆", "查询车辆", "查车型", "清空粘贴板")
            // The finally block schedules the cooldown whether the dialog returns or the caller is
            // cancelled while waiting.
            val result = try {
                showCenterActionDialogAwait(
                    title = "粘贴提示",
                    content = content,
                    itemList = items,
                )
            } finally {
                // Allow the same VIN to be offered again after two minutes
                scope.launch {
                    // Runs in the service scope, not the caller's, so the removal still happens if
                    // the caller is cancelled; the list is touched from several coroutines under
                    // its own lock.
                    delay(120_000)
                    synchronized(copyVins) { copyVins.remove(candidate) }
                }
            }

            // Any action value other than "select" leaves the VIN unhandled.
            if (result.action == "select") {
                // Indexes follow the order of items, so reordering the labels means reordering
                // these branches.
                when (result.tapIndex) {
                    0 -> openCarCreatePage(candidate, context)
                    1 -> searchCurrentHomeList(candidate, context)
                    2 -> searchVin(candidate)
                    3 -> Uni.clearClipboardData()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[VinService] checkClipboard error", e.message)
        }
    }

    private suspend fun openCarCreatePage(vin: String, context: VinClipboardContext) {
        val params = mapOf<String, Any?>(
            "title" to "录入车辆",
            "carVIN" to vin,
            "queryVinImmediately" to true,
        )
        // Outside the Book scene the tab switch carries the create route in afterRouteName instead
        // of navigating directly.
        if (context.scene != VinHomeScene.Book) {
            switchToBookHome(context.bookMainTabIndex, "pages/book/car/create/create", params)
            return
        }

        navigateFromHome("pages/book/car/create/create", params)
    }

    private suspend fun searchCurrentHomeList(vin: String, context: VinClipboardContext) {
        val params = mapOf<String, Any?>("keyword" to vin)
        when (context.scene) {
            VinHomeScene.Shop -> {
                // Any shop tab other than 1 maps to 0, so tab 2 searches the stock list.
                val index = if (context.shopTabIndex == 1) 1 else 0
                EventUtil.fire("shop.tabIndex", mapOf("index" to index))
                // Spaces the tab switch and the search event 80 ms apart so the tab change is
                // dispatched first.
                delay(80)
                EventUtil.fire(if (index == 1) "shop.sold.search" else "shop.stock.search", params)
            }

            VinHomeScene.Book -> {
                // Book tab 3 selects the sold search; every other book tab searches stock.
                val eventName = if (context.bookTabIndex == 3) "book.sold.search" else "book.stock.search"
                EventUtil.fireSticky(eventName, params)
            }

            VinHomeScene.Other -> {
                switchToBookHome(context.bookMainTabIndex, "", emptyMap())
                EventUtil.fireSticky("book.stock.search", params)
            }
        }
    }

    private suspend fun switchToBookHome(
        bookMainTabIndex: Int,
        afterRouteName: String = "",
        afterRouteParams: Map<String, Any?> = emptyMap(),
    ) {
        // coerceAtLeast turns a negative tab index such as -1 into 0.
        EventUtil.fire(
            "main.tabbar.index",
            mapOf(
                "index" to bookMainTabIndex.coerceAtLeast(0),
                "goHome" to true,
                "afterRouteName" to afterRouteName,
                "afterRouteParams" to afterRouteParams,
            ),
        )
    }

    /**
     * Bills of the given book that contain the VIN.
     */
    suspend fun checkVinInBook(vin: String, bookId: Long): List<Bill> {
        // Any exception, including the not-logged-in case below, is logged and yields an empty
        // list.
        return try {
            val userId = userService.user.userId
            // A user id of 0 or less counts as not logged in.
            if (userId <= 0L) {
                throw IllegalStateException("User not logged in")
            }
            val response = httpManager.post<Map<String, Any?>>(
                url = "bill/get/billsByVin",
                data = mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "vin" to vin,
                ),
            )
            // Missing or non-list data becomes an empty list.
            response["data"].asMapListOrNull().orEmpty().map { it.toBill() }
        } catch (e: Exception) {
            logger.error("[VinService] checkVinInBook error", e.message)
            emptyList()
        }
    }

    /**
     * Car info for the VIN, or null when the query fails.
     */
    suspend fun queryVinInfo(vin: String): VinCarInfo? {
        return try {
            val userId = userService.user.userId
            if (userId <= 0L) {
                throw IllegalStateException("User not logged in")
            }
            val response = httpManager.post<Map<String, Any?>>(
                url = "vin/query",
                data = mapOf(
                    "userId" to userId,
                    "vin" to vin,
                    "fromType" to "车架号OCR识别",
                    "img" to "",
                ),
            )
            // When data is absent or not a map, the result is null.
            response["data"].asMap()?.let { it.toVinCarInfo() }
        } catch (e: Exception) {
            logger.error("[VinService] queryVinInfo error", e.message)
            null
        }
    }

    private fun extractVinCandidate(value: String): String {
        // Trims, uppercases and strips every whitespace run, so "ab c " becomes "ABC" and a VIN
        // split by spaces still matches.
        val clean = value.trim().uppercase().replace("\\s+".toRegex(), "")
        return VIN_EXTRACT_REGEXP.find(clean)?.value.orEmpty()
    }

    private suspend fun searchVin(vin: String) {
        val carInfo = queryVinInfo(vin)
        if (carInfo != null) {
            pushName(
                "pages/discover/car_details/car_details",
                mapOf(
                    "title" to "car",
                    "car" to carInfo.toRouteMap(),
                    "vin" to vin,
                ),
            )
        } else {
            // Without car info the details page still opens, with blank car fields and forceShow
            // set.
            pushName(
                "pages/discover/car_details/car_details",
                mapOf(
                    "title" to "car",
                    "car" to mapOf(
                        "carId" to "",
                        "carSystem" to "",
                        "carMotor" to "",
                        "carGearbox" to "",
                    ),
                    "vin" to vin,
                    "forceShow" to true,
                ),
            )
        }
    }

    private fun pushName(name: String, params: Map<String, Any?> = emptyMap()) {
        // The callback is read once into a local so the null check and the call use the same
        // value.
        val bound = navigate
        if (bound != null) {
            bound(name, params)
            return
        }
        navigateFromHome(name, params)
    }

    private fun navigateFromHome(name: String, params: Map<String, Any?> = emptyMap()) {
        EventUtil.fire(
            "main.navigate",
            mapOf(
                "routeName" to name,
                "params" to params,
                "fromHome" to true,
            ),
        )
    }

    private suspend fun showCenterActionDialogAwait(
        title: String,
        content: String,
        itemList: List<String>,
    ): UniShowCenterActionDialogResult {
        // Suspends until the dialog listener fires; the isActive check ignores a call after
        // cancellation or a second call instead of resuming twice.
        return suspendCancellableCoroutine { continuation ->
            Uni.showCenterActionDialog(
                title = title,
                content = content,
                itemList = itemList,
                option5 = true,
                listener = { result ->
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                },
            )
        }
    }
}
