/*
 * Adapter passed to IWXAPI.handleIntent that forwards every request and response to
 * WXShareEventHandler.
 */
package cn.valrorio.common.services

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WeChatEventHandler : IWXAPIEventHandler {
    override fun onReq(req: BaseReq) {
        WXShareEventHandler.onReq(req)
    }

    override fun onResp(resp: BaseResp) {
        WXShareEventHandler.onResp(resp)
    }
}
