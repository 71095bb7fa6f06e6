package cn.valrorio.book.pages.book.car.alarm

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.LocalServer
import cn.valrorio.core.services.SecurityService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlarmSaveTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() = server.close()

    // The app sends its JSON encrypted as the "data" form field.
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // Saving the alarm of a car sends its timer, period and the chosen member ids for the bill.
    @Test
    fun alarmIsSavedForTheBill() = runBlocking {
        server.replies["/bill/set/alarm"] = 200 to """{"code":200}"""
        val bill = mutableStateOf(AlarmBillInfo(billId = 3L))
        val alarm = mutableStateOf(AlarmData(status = true, timer = "2026-12-20 09:30", period = 1, content = "年检"))

        val result = saveAlarmResult(7L, listOf(7L, 8L), bill, alarm)

        assertEquals(200, (result?.get("code") as Number).toInt())
        val body = sentJson("/bill/set/alarm")
        assertTrue(body, body.contains("\"billId\":3") && body.contains("\"members\":[7,8]") && body.contains("\"period\":1"))
    }

    // Members that are no longer contacts of the book are dropped, the rest follow the contact order;
    // with none left the current user becomes the only member.
    @Test
    fun membersFollowTheBookContacts() {
        val contacts = mutableStateOf(listOf(AlarmMember("乙", 8L), AlarmMember("甲", 5L)))
        val data = mutableStateOf(AlarmData(members = listOf(AlarmMember("甲", 5L), AlarmMember("丙", 9L), AlarmMember("乙", 8L))))

        assertEquals(listOf(8L, 5L), syncMembersWithContacts(data, contacts).members.map { it.userId })
        val none = AlarmData(members = listOf(AlarmMember("丙", 9L)))
        assertEquals(listOf(7L), syncMembersWithContacts(data, contacts, none).members.map { it.userId })
    }
}
