package com.taobao.weex

import android.app.Activity
import android.content.Context
import android.view.View
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.bridge.JSCallback
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXVContainer

/**
 * The host's part in the plug-in tests, as a page's script meets the plug-ins: modules and
 * components are registered by name, built for a page in an activity, and their @JSMethod methods
 * are called by name with the script's arguments.
 */
class ExampleHost(activity: Activity) {
    val instance = WXSDKInstance(activity)
    private val modules = mutableMapOf<String, Class<out WXSDKEngine.DestroyableModule>>()
    private val components = mutableMapOf<String, Class<out WXComponent<*>>>()

    fun registerModule(name: String, type: Class<out WXSDKEngine.DestroyableModule>) { modules[name] = type }
    fun registerComponent(name: String, type: Class<out WXComponent<*>>) { components[name] = type }

    fun module(name: String): Any = modules.getValue(name).getConstructor().newInstance().also { it.mWXSDKInstance = instance }

    /** Builds the component and its view, as the host does when the page shows the tag. */
    fun component(name: String): Pair<Any, View> {
        val component = components.getValue(name)
            .getConstructor(WXSDKInstance::class.java, WXVContainer::class.java, BasicComponentData::class.java)
            .newInstance(instance, null, BasicComponentData())
        val init = WXComponent::class.java.getDeclaredMethod("initComponentHostView", Context::class.java).apply { isAccessible = true }
        return component to init.invoke(component, instance.context) as View
    }

    fun call(target: Any, method: String, vararg args: Any?): Any? =
        target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JSMethod::class.java) }.invoke(target, *args)

    /** A script's callback: keeps every answer. */
    class Callback : JSCallback {
        val answers = mutableListOf<Any?>()
        override fun invoke(data: Any?) { answers += data }
        override fun invokeAndKeepAlive(data: Any?) { answers += data }
    }
}
