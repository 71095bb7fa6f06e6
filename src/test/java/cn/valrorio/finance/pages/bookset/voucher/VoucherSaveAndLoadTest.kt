/*
 * Round-trips a voucher against a StandInServer started for each test. addPageContentSaveVoucher
 * saves the add page's data and, on success, calls its leave callback and posts the new id on
 * "vouchers.upt". booksetVoucherPageLoadVoucher then loads that id and splits its lines into debit
 * and credit lists. Before any call, setUp also sets the runtime user id to 7 and the current
 * bookset to 3. A voucher whose sides differ never reaches the leave callback.
 */
package cn.valrorio.finance.pages.bookset.voucher

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.add.add.AddVoucherBill
import cn.valrorio.finance.pages.bookset.add.add.AddVoucherJour
import cn.valrorio.finance.pages.bookset.add.add.PendingDelete
import cn.valrorio.finance.pages.bookset.add.add.PickerType
import cn.valrorio.finance.pages.bookset.add.add.VoucherData
import cn.valrorio.finance.pages.bookset.add.add.addPageContentSaveVoucher
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VoucherSaveAndLoadTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        booksetManagerService.currentBsId = 3L
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    /** Saves the add page's voucher, then returns true when the page left. */
    private fun save(voucher: VoucherData): Boolean = runBlocking {
        var left = false
        addPageContentSaveVoucher({ left = true }, mutableStateOf(voucher), mutableStateOf(3L), mutableStateOf(0L), mutableStateOf(""),
            mutableStateOf(true), mutableStateOf("新增凭证"), mutableIntStateOf(0), mutableStateOf(emptyList<AddVoucherBill>()),
            mutableStateOf(false), mutableStateOf(""), mutableStateOf(""), mutableStateOf<PickerType?>(null), mutableIntStateOf(-1),
            mutableStateOf(""), mutableStateOf(true), mutableStateOf(false), mutableStateOf<PendingDelete?>(null), mutableIntStateOf(0), true)
        // Read after runBlocking has run the save to its end, so a leave made anywhere inside the
        // save is seen.
        left
    }

    @Test
    fun balancedVoucherIsSavedAndTheVoucherPageShowsItsTwoSides() = runBlocking {
        val lines = listOf(
            AddVoucherJour(summary = "收货款", code = "1002", subject = "银行存款", jie = "100.50", isJie = true),
            AddVoucherJour(summary = "收货款", code = "1122", subject = "应收账款", dai = "100.50", isJie = false),
        )
        var saved: Any? = null
        // Registered before the save and removed in finally, so the listener cannot outlive this
        // test even when the assertion fails.
        val token = EventUtil.on("vouchers.upt") { saved = it }
        try {
            assertTrue(save(VoucherData(date = "2026-12-01", jours = lines)))
        } finally {
            EventUtil.off("vouchers.upt", token)
        }
        // The event's payload is a map whose id is a Number; toLong accepts whichever integer type
        // it arrives as.
        val id = ((saved as Map<*, *>)["id"] as Number).toLong()

        val voucher = mutableStateOf(VoucherInfo())
        val jie = mutableStateOf<List<VoucherJour>>(emptyList())
        val dai = mutableStateOf<List<VoucherJour>>(emptyList())
        // Loads the saved id into voucher, jie and dai. The other holders start null and the
        // callback does nothing, since only these three are checked.
        booksetVoucherPageLoadVoucher(7L, {}, Logger("t"), mutableStateOf(null), voucher, jie, dai, mutableStateOf(null),
            mutableStateOf(null), id, false)
        assertEquals("2026-12-01", voucher.value.date)
        // The line with isJie true lands in jie and the other in dai, one code each.
        assertEquals(listOf("1002"), jie.value.map { it.code })
        assertEquals(listOf("1122"), dai.value.map { it.code })
        // The total equals the single debit amount, 100.50, as the same string the line was given.
        assertEquals("100.50", voucher.value.total)
    }

    @Test
    fun unbalancedVoucherStaysOnThePage() {
        val lines = listOf(
            AddVoucherJour(code = "1002", jie = "100", isJie = true),
            AddVoucherJour(code = "1122", dai = "90", isJie = false),
        )
        // A debit of 100 against a credit of 90 leaves the voucher 10 out of balance, so save
        // returns false.
        assertFalse(save(VoucherData(jours = lines)))
    }
}
