/*
 * Exercises the display settings pages (split layout, dark mode, font size and language) against
 * local storage only, with no server. Each test drives a page and then calls
 * displayService.syncFromAppStorage before reading displayService, so the assertion checks what
 * the page stored. setUp and tearDown both reset the theme to SYSTEM, the font scale to 1 and
 * split layout to enabled, so every test starts from the same values and leaves nothing behind.
 * Navigation and going back are recorded through the onNavigate and onBack lambdas passed to each
 * page.
 */
package cn.valrorio.user.pages.user.setting.display

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import cn.valrorio.common.components.IconSymbol
import cn.valrorio.common.services.ThemeMode
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DisplayPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        displayService.setThemeMode(ThemeMode.SYSTEM.value)
        displayService.setFontScale(1)
        displayService.setSplitLayoutEnabled(true)
    }

    @After
    fun tearDown() {
        Uni.hideToast()
        displayService.setThemeMode(ThemeMode.SYSTEM.value)
        displayService.setFontScale(1)
        displayService.setSplitLayoutEnabled(true)
    }

    // As the user info page opens it: the split switch turns the split layout off; the dark mode row opens its page.
    @Test
    fun theSplitSwitchTurnsOffAndDarkModeOpens() {
        var opened: String? = null
        compose.setContent { UcenterSettingDisplayPage(emptyMap(), onNavigate = { route, _ -> opened = route }) }
        // The page is checked to show 跟随系统 before anything is clicked, which fits the SYSTEM theme
        // set in setUp.
        compose.onNodeWithText("跟随系统").assertExists()
        compose.onNodeWithText("自动分屏").performClick()
        // Waiting for the 关闭自动分屏 toast makes sure the click has been handled before storage is
        // read below.
        compose.waitUntil(5_000) { Uni.promptState.value.toast?.title == "关闭自动分屏" }
        // Syncing first makes splitLayoutEnabled reflect the stored value rather than whatever it
        // held before the click.
        displayService.syncFromAppStorage()
        assertEquals(false, displayService.splitLayoutEnabled.value)
        compose.onNodeWithText("深色模式").performClick()
        // The route is compared as the exact string passed to onNavigate; the params argument is
        // ignored.
        assertEquals("pages/user/setting/display/darkmode", opened)
    }

    // As the display page opens it: leaving the system's theme and picking dark mode keeps dark mode.
    @Test
    fun darkModeIsPickedAndKept() {
        compose.setContent { UcenterSettingDisplayDarkmodePage(emptyMap()) }
        // The 跟随系统 option is turned off first; only then is the dark option picked.
        compose.onNodeWithText("跟随系统").performClick()
        // 深色模式 matches more than one node on this page, so onLast takes the last match in tree
        // order.
        compose.onAllNodesWithText("深色模式").onLast().performClick()
        // waitForIdle lets the click and any recomposition finish before storage is read.
        compose.waitForIdle()
        displayService.syncFromAppStorage()
        assertEquals(ThemeMode.DARK, displayService.themeMode)
    }

    // As the display page opens it: the largest size picked on the slider is kept once done.
    @Test
    fun theLargestFontSizeIsKeptWhenDone() {
        var left = false
        compose.setContent { UcenterSettingDisplayFontsettingPage(emptyMap(), onBack = { left = true }) }
        // The slider is found by its exact range info: value 1, range 0 to 2, and 1 step, giving
        // positions 0, 1 and 2. It only matches while the value is 1, which setUp sets through
        // setFontScale(1).
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..2f, 1)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        // Moving the slider to 2 alone is not what this test checks. The level is expected in
        // storage after 完成, which must also call onBack.
        compose.onNodeWithText("完成").performClick()
        assertEquals(true, left)
        displayService.syncFromAppStorage()
        assertEquals(2, displayService.fontScaleLevel.value)
    }

    // As the router opens it: English picked and confirmed is the stored language.
    @Test
    fun englishIsPickedAndStored() {
        var left = false
        compose.setContent { UcenterSettingDisplayLanguagePage(emptyMap(), onBack = { left = true }) }
        compose.onNodeWithText("English").performClick()
        // The confirm control is found by its IconSymbol.ArrowRight text.
        compose.onNodeWithText(IconSymbol.ArrowRight).performClick()
        assertEquals(true, left)
        // getSync falls back to an empty value when userLanguage was never written, so only a
        // stored en-US passes.
        assertEquals("en-US", StorageUtil.getInstance().getSync("userLanguage", ""))
    }
}
