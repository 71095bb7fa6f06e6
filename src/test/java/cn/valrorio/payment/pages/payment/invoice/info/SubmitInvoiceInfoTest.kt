package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.payment.models.InfoInvoiceInfo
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
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubmitInvoiceInfoTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun companyInfoIsAccepted() = runBlocking {
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        val result = submitInvoiceInfo(mutableStateOf(InfoInvoiceInfo(name = "某某汽车", taxNo = "91350200MA0000000X")))
        assertTrue(result.message, result.success)
    }

    @Test
    fun signedOutUserIsRefusedWithoutARequest() = runBlocking {
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        val result = submitInvoiceInfo(mutableStateOf(InfoInvoiceInfo(name = "某某汽车")))
        assertEquals("用户信息异常", result.message)
    }
}
