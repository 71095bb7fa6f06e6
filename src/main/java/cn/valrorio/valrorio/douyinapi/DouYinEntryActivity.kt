/*
 * Hands each Douyin SDK callback intent, whether it arrives on creation or is delivered again
 * later, to the Douyin service with this activity as the event handler, then finishes at once.
 */
package cn.valrorio.valrorio.douyinapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cn.valrorio.common.services.douyinService
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler

/**
 * 抖音 SDK 回调 Activity（DouyinService 的 callerLocalEntry）：将收到的 Intent 交给抖音服务处理后立即关闭。
 */
class DouYinEntryActivity : Activity(), IApiEventHandler {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    douyinService.handleIntent(this, intent, this)
    finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Makes getIntent return the newly delivered intent rather than the one that started the
    // activity.
    setIntent(intent)
    douyinService.handleIntent(this, intent, this)
    finish()
  }
}
