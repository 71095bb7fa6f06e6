/*
 * Runs the car-details setting tab under Robolectric against a LocalServer that answers scripted
 * routes. Each test composes ShopCarDetailsComponentsSettingPage inside UniPromptHost with the
 * same route map, waits for the 出险记录 row, then acts on it. setUp and tearDown manage state the
 * page also reads: the Uni prompt state, the StorageUtil instance and the runtime user. The first
 * test counts the server's hits on one route, and the second records what the page hands to
 * onNavigate.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Uses a plain Application and a 360 by 1000 dp screen, so the pixel offset used in the second
 * test lands in a layout of known width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class SettingPageTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * A new server is made for each test and closed after it, so its replies and hit counts belong
     * to that test.
     */
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        // Only the call's effect matters, since the returned instance is dropped: StorageUtil is
        // tied to the test application before the page uses it.
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Clears any modal and loading an earlier test left open, so prompt state starts empty.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // userId 7 matches the bill's fromPerson.userId in params, so the page sees the current
        // user as the bill's owner.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.close()
        // Puts the user back to 0 so the next test class does not inherit user 7.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * The route map both tests pass: a root view of bill 41 (sb 31, book 5) in store 9, seen with
     * the 管理员 role. billId 41 is the value the second test expects back.
     */
    private val params = mapOf(
        "isRoot" to true,
        "bill" to mapOf("sbId" to 31L, "billId" to 41L, "bookId" to 5L, "fromPerson" to mapOf("userId" to 7L)),
        "shop" to mapOf("storeId" to 9L, "storeRole" to "管理员"),
    )

    // A shop admin lets the shop's members see the claim record: the bill's status is sent and the row stays on the tab.
    @Test
    fun theClaimRecordIsShownToShopMembers() {
        // Keyed by path; the page's request to this route gets status 200 and a body reporting
        // success.
        server.replies["/bill/modify/maintain2Status"] = 200 to """{"code":200,"data":true}"""
        compose.setContent { UniPromptHost { ShopCarDetailsComponentsSettingPage(params = params) } }
        // The rows appear only after the page has loaded, so the test polls for up to 20 s instead
        // of asserting at once.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("出险记录").fetchSemanticsNodes().isNotEmpty() }
        // Index 0 takes the first 店铺成员查看 toggle on the tab, which is the one on the claim row.
        compose.onAllNodesWithText("店铺成员查看")[0].performClick()
        compose.waitForIdle()
        // Exactly one hit: a single tap must send the status change once.
        compose.waitUntil(20_000) { server.hits("/bill/modify/maintain2Status") == 1 }
        compose.onNodeWithText("出险记录").assertExists()
    }

    // Tapping the claim row opens the ledger's claim page with a one-shot callback for the new record.
    @Test
    fun theClaimRowOpensTheClaimPage() {
        // Stays null unless the page calls onNavigate, so a missed tap shows up as null in the
        // asserts below.
        var opened: Pair<String, Map<String, Any>>? = null
        compose.setContent {
            UniPromptHost { ShopCarDetailsComponentsSettingPage(params = params, onNavigate = { route, p -> opened = route to p }) }
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("出险记录").fetchSemanticsNodes().isNotEmpty() }
        // The row's middle holds the two view toggles: the tap goes to its title side.
        compose.onNodeWithText("出险记录").performTouchInput { click(centerLeft + Offset(60f, 0f)) }
        compose.waitForIdle()
        assertEquals("pages/book/car/claim-settlement/claim-settlement", opened?.first)
        // 41 comes from params' bill.billId and must reach the claim page unchanged.
        assertEquals(41L, opened?.second?.get("billId"))
        // Only the event name's prefix is fixed by this test, so only the prefix is compared.
        assertTrue(opened?.second?.get("event").toString().startsWith("stores-details-claimSettlement"))
    }
}
