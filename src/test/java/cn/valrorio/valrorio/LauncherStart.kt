package cn.valrorio.valrorio

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valrorio.book.pages.book.car.create.CreatePageStateCache
import cn.valrorio.book.pages.book.shenpi.select.resetShenpiSelectPageState
import cn.valrorio.book.services.billService
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.util.RouterUtil
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import stubs.server.StandInServer
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * A job test's start, as a user starts: the stand-in server, the launcher activity that the manifest names, the
 * privacy consent, a code login on the login page and the main page as MainActivity draws it. Use it with
 * `createEmptyComposeRule()` (v2); [close] it in the test's `@After`.
 */
class LauncherStart(private val compose: ComposeTestRule) {
    val server: StandInServer = StandInServer.start(0).also { System.setProperty("valrorio.server", it.baseUrl()) }
    private var scenario: ActivityScenario<Activity>? = null

    // A test JVM runs many classes: the session and storage that an earlier class left go, as on a new install.
    init {
        runCatching { runBlocking { authService.logout() } }
        runCatching { StorageUtil.getInstance(ApplicationProvider.getApplicationContext()).clear() }
        billService.reset()
        // A car page left under a child page (检测报告 ...) keeps its draft here: a new car's page would be restored from it.
        CreatePageStateCache.clear()
        // 批量审批 keeps its last filter (approver ...) until 审批 is left: a page test's (user 7) would list no one else's.
        resetShenpiSelectPageState()
        // The router's double-tap guard keeps when each page was last opened or closed (RouterUtil.routeGuardMap, private):
        // an earlier class's 客户 opened within 500 ms would drop this one's.
        (RouterUtil::class.java.getDeclaredField("routeGuardMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The signed-in user's id on the stand-in server, once [openMainPage] has signed in. */
    var userId = 0L
        private set

    /** The book and the car that [openStockCar] seeded. */
    var bookId = 0L
        private set
    var billId = 0L
        private set

    /**
     * Launches the app and signs in with [phone] on its login page. [before] runs first, with the user's id, for what
     * the user already holds on the server (made as from another device: a book, a shop ...); it may post through
     * `getHttpManager()`.
     */
    fun openMainPage(phone: String = "13800000001", before: suspend (userId: Long) -> Unit = {}) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Android makes the manifest's content providers as the process starts (androidx.startup's runs Kamel's
        // initializer, which keeps the context); Robolectric makes one only once it is asked for.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")?.close()
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        waitFor("同意")
        tap("同意")
        waitFor("获取验证码")
        runBlocking {
            userId = signIn(phone)
            before(userId)
        }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        tap("获取验证码")
        compose.waitUntil(20_000) { server.codeFor(phone) != null }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(server.codeFor(phone))
        tap("我已阅读并同意")
        tap("登录")
        compose.waitUntil(30_000) { shown("我的") && shown("发现") }
    }

    /** Signs [phone] in on the server (as on another device); returns its user's id. */
    suspend fun signIn(phone: String): Long {
        val http = getHttpManager()
        http.post<Map<String, Any?>>("code/get", mapOf("phone" to phone))
        val signedIn = http.post<Map<String, Any?>>("user/login", mapOf("phone" to phone, "code" to server.codeFor(phone)))
        return ((signedIn["data"] as JSONObject).getJSONObject("user")).getLong("userId")
    }

    /**
     * [openMainPage] with a book (二手车行) and a car in stock seeded ([bookId], [billId]), the book page's prompts closed
     * and the car's page opened from the 库存 list's first row. [car] adds to or overrides the car's fields. With [staffOf]
     * (a phone), the book and the car are that user's and the user its 员工 with the right to modify cars (carModify), as
     * the book's add-member and permission pages set them. [before] runs between the book and the car.
     */
    fun openStockCar(phone: String, car: Map<String, Any?> = emptyMap(), staffOf: String? = null,
                     before: suspend (userId: Long, bookId: Long) -> Unit = { _, _ -> }) {
        openMainPage(phone) { userId ->
            val http = getHttpManager()
            val ownerId = if (staffOf == null) userId else signIn(staffOf)
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to ownerId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
            if (staffOf != null) {
                http.post<Map<String, Any?>>("accountBook/addMember", mapOf("userId" to ownerId, "bookId" to bookId, "name" to "员工甲",
                    "phone" to phone, "role" to "员工", "roleId" to 0, "roleName" to "员工"))
                http.post<Map<String, Any?>>("accountBook/set/carModify/permission", mapOf("userId" to userId, "bookId" to bookId))
            }
            before(userId, bookId)
            val bill = http.post<Map<String, Any?>>("bill/add", mapOf("userId" to ownerId, "bookId" to bookId, "billType" to "二手车",
                "carType" to "私家车", "carSystem" to "宝马3系 2020款", "saleStatus" to "库存", "carNum" to "京A12345") + car)
            billId = (bill["data"] as JSONObject).getLong("billId")
        }
        closeBookPrompts()
        // The 库存 list draws its cards' text without semantics: the car is the list's first row.
        val stock = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(stock).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(stock).onChildAt(0).performClick()
        waitFor("记成本")
    }

    /** The book page's reminders (售卖提醒, then 今日提醒) come up once it has loaded: each closed as a user closes it. */
    fun closeBookPrompts() = listOf("售卖提醒" to "不调价", "今日提醒" to "知道了").forEach { (title, close) ->
        runCatching { waitFor(title) }
        if (shown(title)) compose.onAllNodes(hasText(close)).onLast().performClick()
        compose.waitUntil(20_000) { !shown(title) }
    }

    /** The car [openStockCar] seeded, as the server holds it (bill/get/detail). */
    fun bill(): JSONObject = runBlocking {
        getHttpManager().post<Map<String, Any?>>("bill/get/detail", mapOf("userId" to userId, "bookId" to bookId, "billId" to billId))["data"] as JSONObject
    }

    /** From the main page: 发现, its 全国批发, the wholesale page's 发布批发 tapped. */
    fun publishWholesale() {
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        waitFor("全国批发")
        tap("全国批发")
        waitFor("发布批发")
        tap("发布批发")
    }

    /** A picture the user holds on the server: a 120 × 80 PNG of [color] uploaded (upload/img), its address. */
    fun uploaded(color: Int): String {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "claim.png", png.toByteArray().toRequestBody("image/png".toMediaType())).build()
        return OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "upload/img").post(form).build()).execute()
            .use { JSONObject(it.body!!.string()).getJSONObject("data").getString("url") }
    }

    /**
     * From the book page: 更多 → 发送到店铺, the car (the first row of the page's stock list), 下一步, the user's shop [shop]
     * (its row's 发送) and its 确定; the shop list and the car list close together, back to the book.
     */
    fun sendToShop(shop: String = "城东车行") {
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        // The list's cards draw their text without semantics: the car is a list's first row, before its footer. The book
        // page's own stock list is there already; the page's is the one it opens.
        val stock = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        val before = compose.onAllNodes(stock).fetchSemanticsNodes().map { it.id }
        tap("更多")
        waitFor("发送到店铺")
        tap("发送到店铺")
        waitFor("选择车辆")
        compose.waitUntil(20_000) { compose.onAllNodes(stock).fetchSemanticsNodes().any { it.id !in before && it.children.size == 2 } }
        val list = compose.onAllNodes(stock).fetchSemanticsNodes().indexOfFirst { it.id !in before && it.children.size == 2 }
        compose.onAllNodes(stock)[list].onChildAt(0).performClick()
        tap("下一步")
        waitFor("选择店铺")
        waitFor("新上车源实时同步")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        // The shop's row, tapped on its 发送 (the row's middle is its 新上车源实时同步 switch).
        compose.onNode(hasText("发送"), useUnmergedTree = true).performClick()
        waitFor("确定将车辆发送到\"$shop\"吗？")
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "发送成功" }
        compose.waitUntil(20_000) { !shown("选择店铺") && !shown("选择车辆") }
    }

    /** From the main page: 店铺, its list swiped up to (the shop's header fills the screen) and the car [carSystem]'s page
     *  opened, loaded (设置车辆, 预览车辆). */
    fun openShopCar(carSystem: String) {
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        waitFor("在售1辆")
        compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("批量调价"))).onLast().performTouchInput { swipeUp() }
        waitFor(carSystem)
        tap(carSystem)
        waitFor("设置车辆")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
    }

    /** Waits out the router's double-tap guard (a page opened or closed within 500 ms drops the next one). */
    fun waitOutTheRouter() = System.currentTimeMillis().let { now -> compose.waitUntil(5_000) { System.currentTimeMillis() - now > 600 } }

    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) =
        compose.waitUntil(timeoutMillis) { shown(text, substring) }

    /** The first node that shows [text] (merged tree), clicked. */
    fun tap(text: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(text))[0].performClick()

    fun node(text: String) = compose.onNodeWithText(text)

    /** Signs out, closes the app and the server; the next test of the class starts as on a new install (the consent
     *  and the sign-in are kept in process-wide services and storage). */
    fun close() {
        runBlocking { authService.logout() }
        scenario?.close()
        StorageUtil.getInstance().clear()
        server.stop()
        System.clearProperty("valrorio.server")
    }
}

/** Within two minutes of midnight, waits until the new day: for a test whose pages open on the day they are opened on. */
fun waitOutDayEnd() = waitOut { it.plusDays(1) }

/** Within two minutes of a month's end, waits until the new month: for a test whose pages open on this month. */
fun waitOutMonthEnd() = waitOut { it.withDayOfMonth(1).plusMonths(1) }

private fun waitOut(end: (LocalDate) -> LocalDate) {
    val now = LocalDateTime.now()
    val left = Duration.between(now, end(now.toLocalDate()).atStartOfDay())
    if (left < Duration.ofMinutes(2)) Thread.sleep(left.toMillis() + 1_000)
}
