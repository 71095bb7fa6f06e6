/*
 * Registers the module in an ExampleHost built on a Robolectric activity. It then calls init and
 * setCurrentUserUniqueID, each with a good and a bad argument, all through one shared callback.
 * The callback keeps its answers in call order, so the four expected strings line up with the four
 * calls.
 */
package cn.valrorio.tg_oceanengine

import androidx.activity.ComponentActivity
import com.alibaba.fastjson.JSONObject
import com.taobao.weex.ExampleHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OceanEngineWXModuleTest {
    /**
     * Turns each answer map into "status msg", such as "ok" followed by the message. It throws
     * ClassCastException if an answer is not a map.
     */
    private fun status(answer: Any?) = (answer as Map<*, *>).let { "${it["status"]} ${it["msg"]}" }

    @Test
    fun initAndUserIdAnswerOkOrFail() {
        val host = ExampleHost(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        host.registerModule("tg-oceanengine", OceanEngineWXModule::class.java)
        val module = host.module("tg-oceanengine")
        val callback = ExampleHost.Callback()

        host.call(module, "init", JSONObject.parseObject("""{"appID":"164510","channel":"huawei"}"""), callback)
        // Without appID, init answers fail even though channel is given.
        host.call(module, "init", JSONObject.parseObject("""{"channel":"huawei"}"""), callback)
        host.call(module, "setCurrentUserUniqueID", JSONObject.parseObject("""{"userId":"u-9"}"""), callback)
        // An empty object has no userId, so this call gives the fail answer.
        host.call(module, "setCurrentUserUniqueID", JSONObject(), callback)

        assertEquals(
            listOf("ok 巨量引擎推广平台初始成功！", "fail appID错误", "ok 设置用户唯一标识！", "fail userId错误"),
            callback.answers.map(::status)
        )
    }
}
