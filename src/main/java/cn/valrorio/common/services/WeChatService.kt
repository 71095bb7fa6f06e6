package cn.valrorio.common.services

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

private const val WX_CACHE_DIR = "wechat_share"
/**
 * Thumbnail size limit in bytes (64 KiB).
 */
private const val WX_THUMB_MAX_BYTES = 65536

val weChatService: WeChatService = WeChatService.getInstance()

@Suppress("unused")
class WeChatService private constructor() {
    private var api: IWXAPI? = null

    companion object {
        private val INSTANCE: WeChatService by lazy { WeChatService() }
        
        fun getInstance(): WeChatService {
            return INSTANCE
        }
    }

    fun initApi(
        context: Context,
        appId: String = ""
    ): IWXAPI {
        val resolvedAppId = appId.trim()
        // A blank or whitespace-only id throws IllegalStateException instead of registering an
        // empty app id.
        check(resolvedAppId.isNotBlank()) { "WeChatService.initApi requires AppService.appId" }
        api = WXAPIFactory.createWXAPI(context, resolvedAppId).also {
            it.registerApp(resolvedAppId)
        }

        // Each call replaces the previous client; the last one initialised is used by login and
        // pay.
        return this.api!!
    }

    suspend fun login(state: String = ""): Boolean {
        val platformApi = api ?: error("WeChatService.login before initApi")
        val resolvedState = state.trim().ifEmpty { "express-rider-login" }
        // A send that throws is reported as false rather than propagated.
        return runCatching {
            platformApi.sendReq(
                SendAuth.Req().apply {
                    scope = "snsapi_userinfo"
                    this.state = resolvedState
                },
            )
        }.getOrDefault(false)
    }

    suspend fun pay(params: Any?): Boolean {
        // Anything other than WeChatPayParams, including null, returns false without touching the
        // API.
        val normalizedParams = params as? WeChatPayParams ?: return false
        val platformApi = api ?: error("WeChatService.pay before initApi")
        if (!platformApi.isWXAppInstalled) return false
        // A blank appId falls back to the text of wxAppSupportAPI, not to the id given to initApi.
        val resolvedAppId = normalizedParams.appId.trim().ifEmpty { platformApi.wxAppSupportAPI.toString() }
        return platformApi.sendReq(
            PayReq().apply {
                appId = resolvedAppId
                partnerId = normalizedParams.partnerId
                prepayId = normalizedParams.prepayId
                packageValue = normalizedParams.packageValue
                this.nonceStr = normalizedParams.nonceStr
                timeStamp = normalizedParams.timeStamp
                sign = normalizedParams.sign
                extData = normalizedParams.extData
            },
        )
    }
}
