/*
 * Renders TgCalendar with a fixed date and checks that its header opens on that date's year and
 * month (202405) rather than on today's.
 */
package cn.valrorio.common.components

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.common.utils.Uni
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalendarTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theCalendarOpensAtTheMonthOfItsDate() {
        // Uni is initialised before the calendar is composed.
        Uni.init(RuntimeEnvironment.getApplication())
        // The date lies inside the start and end bounds, so the calendar can open on it.
        compose.setContent { TgCalendar(date = "2024-05-15", startDate = "1993-12-30", endDate = "2030-12-31") }
        compose.waitForIdle()
        // The header shows the year and month of the date given, not today's.
        compose.onNodeWithText("202405").assertExists()
    }
}
