package com.valvotia.douyin

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.alibaba.fastjson.JSONObject
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DouYinManagerTest {
    @Test
    fun authorizeAnswersTheSdkResponseWithItsExtras() {
        val answers = mutableListOf<Any?>()
        val manager = DouYinManager.getInstance()
        manager.initWithKey(Robolectric.buildActivity(ComponentActivity::class.java).setup().get(), "aw-key")
        manager.authorize(JSONObject.parseObject("""{"scope":"user_info","state":"s1","extras":{"from":"mine"}}"""), UniJSCallback { answers += it })
        assertFalse(manager.isAppInstalled)

        manager.onAuthCallback(Authorization.Response().apply {
            errorCode = 0; authCode = "c-1"; state = "s1"
            extras = Bundle().apply { putInt("n", 2); putBundle("inner", Bundle().apply { putString("b", "x") }) }
        })
        val answer = answers.single() as JSONObject
        assertEquals(listOf(0, "c-1", "s1"), listOf(answer["errorCode"], answer["authCode"], answer["state"]))
        val extras = answer.getJSONObject("extras")
        assertEquals(listOf(2, "x"), listOf(extras["n"], extras.getJSONObject("inner")["b"]))
    }
}
