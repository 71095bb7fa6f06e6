package cn.valrorio.user.pages.user.services

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class ServicesPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
    }

    @After
    fun tearDown() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideToast()
    }

    // As the feedback and message pages open it: the service picture opens the QR code, and a long press on the code
    // asks to save it, then downloads it (no network here, so the download fails and the page says so).
    @Test
    fun theQrCodeOpensAndALongPressSavesIt() {
        compose.setContent { ServicesPage(params = emptyMap()) }
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.onAllNodes(hasClickAction()).onLast().performTouchInput { longClick() }
        compose.waitUntil(5_000) { Uni.promptState.value.modal != null }
        assertEquals("确定保存吗？", Uni.promptState.value.modal?.content)
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(30_000) { Uni.promptState.value.toast?.title == "下载失败" }
    }
}
