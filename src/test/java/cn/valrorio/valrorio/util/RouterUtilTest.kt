package cn.valrorio.valrorio.util

import android.app.Application
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.valrorio.router.Navigator
import cn.valrorio.valrorio.router.RouteActions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouterUtilTest {
    private val navigator = Navigator()

    @Before
    fun setUp() {
        RouterUtil.bind(navigator)
    }

    @After
    fun tearDown() {
        RouterUtil.unbind(navigator)
    }

    @Test
    fun openingFromHomeTheSamePageAgainReplacesIt() {
        RouterUtil.pushNameFromHome("pages/user/about/about", mapOf("from" to "a"))
        RouterUtil.pushNameFromHome("/pages/user/about/about?x=1", mapOf("from" to "b"))

        assertEquals(1, navigator.stack.size)
        assertEquals("b", navigator.current?.params?.get("from"))
        assertEquals("user", navigator.current?.moduleName)
    }

    @Test
    fun aRepeatedTapWithinTheGuardOpensOnePage() {
        RouterUtil.pushName("pages/user/feedback/feedback", mapOf("id" to 1))
        RouterUtil.pushName("pages/user/feedback/feedback", mapOf("id" to 1))

        assertEquals(1, navigator.stack.size)
    }

    @Test
    fun pushingTheMainPageGoesHomeOnTheRequestedTab() {
        RouterUtil.pushName("pages/user/setting/tabbar/tabbar")
        var tabIndex: Any? = null
        val subscription = EventUtil.on("main.tabbar.index") { tabIndex = (it as Map<*, *>)["index"] }
        val actions = RouteActions(onBack = { RouterUtil.navBack() }, onPushName = { name, params -> RouterUtil.pushName(name, params) })

        actions.pushName("pages/MainPage", mapOf("index" to 4))
        EventUtil.off("main.tabbar.index", subscription)

        assertEquals(0, navigator.stack.size)
        assertEquals(4, tabIndex)
    }
}
