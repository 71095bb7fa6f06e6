/*
 * Process-wide registry that fans WeChat SDK requests and responses out to registered lambdas.
 * WeChatEventHandler feeds it, and WeChatService.shareMessage registers into it.
 */
package cn.valrorio.common.services

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

object WXShareEventHandler {
    /**
     * A set ignores a second add of the same lambda instance, so each listener runs once per
     * event.
     */
    private val onReqCallbacks = mutableSetOf<((BaseReq) -> Unit)>()
    private val onRespCallbacks = mutableSetOf<((BaseResp) -> Unit)>()

    fun registerOnWXReqCallback(callback: ((BaseReq) -> Unit)) {
        onReqCallbacks.add(callback)
    }

    fun unregisterOnWXReqCallback(callback: ((BaseReq) -> Unit)) {
        onReqCallbacks.remove(callback)
    }

    fun registerOnWXRespCallback(callback: ((BaseResp) -> Unit)) {
        onRespCallbacks.add(callback)
    }

    fun unregisterOnWXRespCallback(callback: ((BaseResp) -> Unit)) {
        onRespCallbacks.remove(callback)
    }

    fun onReq(req: BaseReq) {
        // Iterating a snapshot lets a callback unregister itself during dispatch without a
        // concurrent-modification error.
        onReqCallbacks.toList().forEach { callback ->
            callback(req)
        }
    }

    fun onResp(resp: BaseResp) {
        onRespCallbacks.toList().forEach { callback ->
            callback(resp)
        }
    }
}
