package cn.valrorio.book.pages.book.attendance

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import cn.valrorio.common.services.locationService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.common.services.getLocationService
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Clocking in, as a member of the book's attendance group does it: 考勤 on the book page, 上班打卡 on the punch clock tab
 * while the phone is within the group's clock address, and the tab shows the clock.
 */
@RunWith(RobolectricTestRunner::class)
class AttendanceClockTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
        // The phone's own fix (WGS-84), at the group's clock address.
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The location service keeps the application it was first given (the app initializes it once a process): in a
        // test JVM that is an earlier class's, whose location manager this phone's fixes never reach.
        locationService.init(app)
        reportFix()
    }

    private lateinit var manager: LocationManager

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

    /** The book page's reminders open over it once it has loaded (售卖提醒, then 今日提醒); the user closes them. */
    private fun closeReminders() {
        start.waitFor("售卖提醒")
        start.tap("不调价")
        start.waitFor("今日提醒")
        start.tap("知道了")
        compose.waitUntil(20_000) { !start.shown("今日提醒") }
    }

    @Test
    fun clockingInIsShownOnThePunchClockTab() {
        openPunchClock(PHONE, listOf(0.0 to 300))
        // The location service asks for a fresh fix (the page locates with force): the phone keeps reporting it.
        compose.waitUntil(30_000) { reportFix(); start.shown("已进入考勤范围", substring = true) }
        start.tap("上班打卡")
        start.waitFor("正常", substring = true)
        start.waitFor("下班打卡")
    }

    /** Nearest to a clock address with a small radius, outside it, but nearer than a far address's large radius. */
    @Test
    fun outsideTheNearestAddressRadiusIsOutOfRange() {
        openPunchClock(PHONE, listOf(0.0036 to 300, 0.045 to 1000))
        val located = SemanticsMatcher("located") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("考勤范围内?：\\S").containsMatchIn(it.text) }
        }
        compose.waitUntil(30_000) { reportFix(); compose.onAllNodes(located).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(start.shown("不在考勤范围内", substring = true))
        assertTrue(start.shown("外勤打卡"))
    }

    /** The book page's attendance tab of a new book whose group clocks at [addresses] (degrees north of the phone, radius in metres). */
    private fun openPunchClock(phone: String, addresses: List<Pair<Double, Int>>) {
        start.openMainPage(phone) { userId ->
            val http = getHttpManager()
            val created = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (created["data"] as JSONObject).getLong("bookId")
            // The book's attendance group, as the attendance settings make it: the group, its member, its setting.
            val group = http.post<Map<String, Any?>>("attendance/group/add", mapOf("userId" to userId, "bookId" to bookId, "name" to "门店"))
            // The book's groups, the one made among them.
            val groupId = (group["data"] as JSONArray).getJSONObject(0).getLong("groupId")
            http.post<Map<String, Any?>>(
                "attendance/group/member/add",
                mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId, "userIds" to listOf(userId))
            )
            // The clock address as the app's map pages keep it: GCJ-02, which the location service turns the phone's fix into.
            val (lat, lng) = getLocationService().convertWgs84ToGcj02(LAT, LNG)
            val addressList = addresses.map { (north, around) ->
                mapOf("location" to mapOf("title" to "门店", "address" to "门店", "latitude" to lat + north, "longitude" to lng,
                    "lat" to lat + north, "lng" to lng), "around" to around)
            }
            val setting = mapOf(
                "status" to "开启",
                "groupId" to groupId,
                "group" to mapOf(
                    "name" to "门店",
                    // On duty by 23:59, so a clock in at any time of the test's day is 正常.
                    "workTime" to mapOf("week" to listOf("1", "2", "3", "4", "5", "6", "7"), "start" to "23:59", "end" to "23:59"),
                    "clockType" to "固定时间",
                    "addressList" to addressList,
                ),
                "outSetting" to mapOf("status" to false, "ifTakephoto" to false, "ifRemarks" to false),
                "ruleSetting" to mapOf("ifTakephoto" to false),
            )
            http.post<Map<String, Any?>>(
                "attendance/group/setting/upt",
                mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId, "setting" to setting)
            )
        }
        closeReminders()
        start.waitFor("考勤")
        start.tap("考勤")
        start.waitFor("上班 23:59 - 下班 23:59")
    }

    private companion object {
        const val PHONE = "13800000033"
        const val LAT = 1.5
        const val LNG = 1.5
    }
}
