package cn.valrorio.book.pages.book.attendance

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import cn.valrorio.common.services.locationService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutDayEnd
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Attendance set up by the book's creator from the book page's 考勤: 考勤设置 switched on, a group made (新建考勤组) with
 * the user as its member, every day a work day from 10:00 and the phone's place as its clock address; then 上班打卡 on
 * 考勤打卡, which 我的考勤 and 公司考勤统计 count.
 */
@RunWith(RobolectricTestRunner::class)
class AttendanceSetupTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart
    private lateinit var manager: LocationManager

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
        // The phone's own fix (WGS-84), where the group's clock address is made and the clock-in taken.
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The location service keeps the application it was first given (the app initializes it once a process): in a
        // test JVM that is an earlier class's, whose location manager this phone's fixes never reach.
        locationService.init(app)
        reportFix()
    }

    /** The phone's GPS reports its fix, as it does again and again while the app listens for one. */
    private fun reportFix() {
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = LAT
            longitude = LNG
            time = System.currentTimeMillis()
        })
    }

    @After
    fun tearDown() {
        start.close()
    }

    /** The top page's [text] (the pages opened lie over each other, the top one last). */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onLast().performClick()

    /** A page's loads run under a loading cover, which would take the next tap. */
    private fun waitLoaded() = compose.waitUntil(20_000) { Uni.promptState.value.loading == null }

    /** The router drops a page opened or closed within 500 ms (wall clock) of the same one; a test taps faster than a user. */
    private fun back() {
        start.waitOutTheRouter()
        Espresso.pressBack()
    }

    @Test
    fun attendanceSwitchedOnAndAGroupMadeCountsAClockIn() {
        // The clock-in is stamped with its day, and 我的考勤 and 公司考勤统计 open on today: the day must not change under it.
        waitOutDayEnd()
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        start.closeBookPrompts()
        start.waitFor("考勤")
        start.tap("考勤")
        start.waitFor("考勤设置")
        tap("考勤设置")
        start.waitFor("开启此账本考勤打卡")
        tap("开启此账本考勤打卡")
        start.waitFor("确定开启考勤打卡吗？")
        tap("确定")
        start.waitFor("新建考勤组")
        // 新建考勤组 shows all along: the switch's change runs under the loading cover, which takes the tap.
        waitLoaded()
        tap("新建考勤组")
        start.waitFor("新增考勤组")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("门店")
        tap("确定")
        compose.waitUntil(20_000) { !start.shown("新增考勤组") && start.shown("参与考勤0人") }
        // The group may show before the add is answered (a list read by the page's refresh, sent after the add), while
        // the add's loading cover still takes the tap.
        waitLoaded()

        // The group: its member, work days and time, its place.
        tap("门店")
        start.waitFor("考勤打卡成员")
        waitLoaded()
        tap("考勤打卡成员")
        start.waitFor("添加成员")
        tap("添加成员")
        start.waitFor(USER)
        waitLoaded()
        tap(USER)
        start.waitFor("确定(已选1人)")
        tap("确定(已选1人)")
        compose.waitUntil(20_000) { !start.shown("添加考勤组成员") && start.shown(USER) }
        back()
        // The group page reads the group again once its member is added.
        compose.waitUntil(20_000) { !start.shown("添加成员") && compose.onAllNodes(hasText("考勤打卡成员") and hasText("1人")).fetchSemanticsNodes().isNotEmpty() }
        waitLoaded()
        tap("考勤打卡时间")
        start.waitFor("设置工作日")
        tap("设置工作日")
        start.waitFor("周日")
        waitLoaded()
        tap("周六")
        tap("周日")
        tap("保存")
        // Saved, the week page closes a moment after its toast.
        compose.waitUntil(20_000) { !start.shown("周日") && start.shown("每周一、二、三、四、五、六、日") }
        waitLoaded()
        tap("设置上班时间")
        start.waitFor("10")
        tap("10")
        tap("确定")
        start.waitFor("10:00")
        // Saved once its toast shows: the page tells the group page to read the group again only while it is open.
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "设置成功" }
        waitLoaded()
        back()
        // The group page reads the group again once its work time is saved: the place page starts from it.
        compose.waitUntil(20_000) { !start.shown("设置工作日") && start.shown("10:00 - 18:00") }
        waitLoaded()
        tap("设置打卡地点")
        start.waitFor("+添加打卡地点")
        tap("+添加打卡地点")
        start.waitFor("设置打卡距离")
        waitLoaded()
        tap("保存")
        start.waitFor("确定新增此打卡地点吗？")
        tap("确定")
        // Saved, the map page closes a moment after its toast; the place is listed.
        compose.waitUntil(20_000) { !start.shown("设置打卡距离") && start.shown("打卡地点1") }
        waitLoaded()
        back()
        compose.waitUntil(20_000) { !start.shown("+添加打卡地点") }
        waitLoaded()
        back()
        compose.waitUntil(20_000) { !start.shown("删除考勤组") }
        waitLoaded()

        tap("考勤打卡")
        start.waitFor("上班 10:00 - 下班 18:00")
        // The location service asks for a fresh fix (the page locates with force): the phone keeps reporting it.
        compose.waitUntil(30_000) { reportFix(); start.shown("已进入考勤范围", substring = true) }
        tap("上班打卡")
        start.waitFor("下班打卡")
        waitLoaded()
        tap("我的考勤")
        start.waitFor("共1次打卡", substring = true)
        compose.onNode(hasText("出勤(天)") and hasText("1"), useUnmergedTree = false).assertExists()
        waitLoaded()
        tap("公司考勤统计")
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("已打卡") and hasText("1")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private companion object {
        const val PHONE = "13800000042"
        // The stand-in names a user by the end of their phone.
        const val USER = "用户0042"
        const val LAT = 1.5
        const val LNG = 1.5
    }
}
