/*
 * Robolectric tests for the Uni facade. The toast, modal and action sheet are drawn through
 * UniPromptHost in the Compose test rule and checked both on screen and in Uni.promptState; the
 * loading tests check promptState alone. Events, the clipboard, navigation, the click guard, image
 * picking and phone calls are checked through their callbacks, through EventUtil's router event or
 * through Robolectric's shadow of the application. Before each test, setUp runs Uni.init and
 * clears Uni.currentActivity, so calls that need an activity are tested without one.
 */
package cn.valrorio.common.utils

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.constants.Events
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UniTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Uni.init(app)
        // Without a current activity, chooseImage must fail with "no activity", and the dial
        // intent from makePhoneCall is read from the application's shadow.
        Uni.currentActivity = null
    }

    /**
     * Prompts only reach the screen inside UniPromptHost, so the tests that look for nodes call
     * this first. The empty lambda gives the host no page content.
     */
    private fun showHost() = compose.setContent { UniPromptHost {} }

    @Test
    fun toastIsShownAndLeavesAfterItsDuration() {
        showHost()
        // With auto-advance off, the toast's timer runs only when the test moves the clock, so its
        // 1000 ms lifetime can be stepped through exactly.
        compose.mainClock.autoAdvance = false
        Uni.showToast("已保存", 1000)
        // One frame is enough to compose the toast without letting its duration run.
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("已保存").assertIsDisplayed()
        // 1100 ms is past the 1000 ms duration, so the node is gone and the toast state is null.
        compose.mainClock.advanceTimeBy(1100)
        compose.onNodeWithText("已保存").assertDoesNotExist()
        assertNull(Uni.promptState.value.toast)
    }

    @Test
    fun modalAnswerReachesItsCallback() {
        showHost()
        val results = mutableListOf<UniShowModalResult>()
        // The first modal is answered with its confirm text "删除" and the second with its cancel
        // text "不了". This gives confirm values of true and then false.
        Uni.showModal(title = "提示", content = "确定删除吗？", cancelText = "取消", confirmText = "删除") { results += it }
        compose.onNodeWithText("删除").performClick()
        // Waiting for idle lets the first modal close before the second one is shown, so each tap
        // reaches only its own callback.
        compose.waitForIdle()
        Uni.showModal(content = "放弃修改？", cancelText = "不了", confirmText = "放弃") { results += it }
        compose.onNodeWithText("不了").performClick()
        compose.waitForIdle()

        assertEquals(listOf(true, false), results.map { it.confirm })
        assertTrue(results[1].cancel)
        assertNull(Uni.promptState.value.modal)
    }

    @Test
    fun actionSheetReportsTheChosenItem() {
        showHost()
        var tapIndex: Int? = null
        Uni.showActionSheet(listOf("拍照", "从相册选择")) { tapIndex = it.tapIndex }
        compose.onNodeWithText("从相册选择").performClick()
        // Advancing the clock lets the sheet finish closing before its callback and its cleared
        // state are checked.
        compose.mainClock.advanceTimeBy(500)
        // tapIndex is zero-based, so "从相册选择", the second item, gives 1.
        assertEquals(1, tapIndex)
        assertNull(Uni.promptState.value.actionSheet)
    }

    @Test
    fun emittedEventReachesSubscriberUntilOff() {
        val received = mutableListOf<Any?>()
        val listener: (Any?) -> Unit = { received += it }
        Uni.on("uni.test.pick", listener)
        Uni.emit("uni.test.pick", "a")
        Uni.off("uni.test.pick", listener)
        Uni.emit("uni.test.pick", "b")

        assertEquals(listOf<Any?>("a"), received)
        // With nobody listening the payload waits for the page to consume it.
        assertEquals("b", Uni.consumeResult("uni.test.pick"))
        // Consuming removes the stored payload, so a second read gives null.
        assertNull(Uni.consumeResult("uni.test.pick"))
    }

    @Test
    fun clipboardKeepsWhatWasSet() {
        Uni.setClipboardData("LSVAB4180E2123456")
        assertEquals("LSVAB4180E2123456", Uni.getClipboardData())
        Uni.clearClipboardData()
        // A cleared clipboard reads as an empty string, not as null.
        assertEquals("", Uni.getClipboardData())
    }

    @Test
    fun navigateToReachesTheRouterEventWithQueryParams() {
        var payload: Any? = null
        val id = EventUtil.on(Events.MAIN_NAVIGATE) { payload = it }
        // The query is split off the path and percent-decoded. Values stay strings: "7" and "开".
        Uni.navigateTo("/pages/shop/prize?id=7&tab=%E5%BC%80")
        // EventUtil.on returns an id, and that id, not the lambda, is what off needs.
        EventUtil.off(Events.MAIN_NAVIGATE, id)

        val map = payload as Map<*, *>
        assertEquals("/pages/shop/prize", map["routeName"])
        assertEquals(mapOf("id" to "7", "tab" to "开"), map["params"])
    }

    @Test
    fun guardClickRefusesARepeatWithinTheInterval() {
        // The guard is keyed by name. A repeat of "uni.test.save" within 3000 ms is refused, while
        // another key passes at once.
        assertTrue(Uni.guardClick(3000, "uni.test.save"))
        assertFalse(Uni.guardClick(3000, "uni.test.save"))
        assertTrue(Uni.guardClick(3000, "uni.test.other"))
    }

    @Test
    fun loadingTimeoutHidesOnlyItsOwnLoading() {
        Uni.showLoading("加载中...", timeout = 5000L)
        Uni.showLoading("提交中...", timeout = 8000L)
        // After 6000 ms, the first loading's 5000 ms timeout has fired but left the second loading
        // up. The second one's 8000 ms timer only ends after 2000 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        assertEquals("提交中...", Uni.promptState.value.loading?.title)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertNull(Uni.promptState.value.loading)
    }

    @Test
    fun chooseImageWithoutActivityFails() {
        var error: UniError? = null
        var completed = false
        // The picker lambda throws if it is ever reached, so passing proves it is skipped without
        // an activity. onComplete still runs after onFail.
        Uni.chooseImage(1, onFail = { error = it }, onComplete = { completed = true }) { throw AssertionError("no pick") }
        assertEquals("chooseImage:fail no activity", error?.errMsg)
        assertTrue(completed)
    }

    @Test
    fun makePhoneCallDialsAndReportsFailure() {
        Uni.makePhoneCall("10086")
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so the
        // same dial now fails. With onFail given, the failure arrives there; without it, the
        // exception escapes the call.
        shadowOf(app).checkActivities(true)
        var error: UniError? = null
        Uni.makePhoneCall("10086", onFail = { error = it })
        assertTrue(error!!.errMsg.startsWith("makePhoneCall:fail"))
        assertThrows(Exception::class.java) { Uni.makePhoneCall("10086") }
    }
}
