/*
 * Uses the same handle-then-finish sequence in both onCreate and onNewIntent; the new intent is
 * stored with setIntent before it is handed to the WeChat service.
 */
package cn.valrorio.valrorio.wxapi

import android.app.Activity
import android.os.Bundle

import cn.valrorio.common.services.getWeChatService

/**
 * 微信支付回调 Activity：将收到的 Intent 交给微信服务处理后立即关闭。
 */
class WXPayEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    getWeChatService().handleIntent(intent)
    finish()
  }

  override fun onNewIntent(intent: android.content.Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    getWeChatService().handleIntent(intent)
    finish()
  }
}
