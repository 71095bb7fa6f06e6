/*
 * Tests two page helpers without any UI. refreshCounts, given a default UserInfo, must clear the
 * coin count, SMS count and corps left over from user 7. corpStatusText must pick the label from a
 * list of corp statuses.
 */
package cn.valrorio.user.pages.home

import cn.valrorio.common.models.UserInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserPageTest {
    @Test
    fun aSignedOutUserClearsThePreviousCounters() = runBlocking {
        val state = UserPageState(UserInfo(userId = 7L))
        state.myCoin = 5
        state.smsCount = 3
        state.corps = listOf(mapOf("status" to 1))
        // A default UserInfo replaces the state's user 7, so the counters set just above must not
        // survive the refresh.
        refreshCounts(state, this, UserInfo())
        assertEquals(0, state.myCoin)
        assertEquals(0, state.smsCount)
        assertTrue(state.corps.isEmpty())
    }

    @Test
    fun aFailedCorpAuthWinsOverOneUnderReview() {
        // A status of -1 gives 认证失败 even though a 2 comes first in the list.
        assertEquals("认证失败", corpStatusText(listOf(mapOf("status" to 2), mapOf("status" to -1))))
        // With statuses 1 and 2 and no -1, the result is 审核中.
        assertEquals("审核中", corpStatusText(listOf(mapOf("status" to 1), mapOf("status" to 2))))
    }
}
