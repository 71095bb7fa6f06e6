package cn.valrorio.valrorio.scan

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import cn.valrorio.valrorio.ui.theme.AppandroidTheme

/**
 * 扫码页面 Activity
 *
 * 扫码成功后通过 setResult 把结果返回给调用方，关闭时返回空字符串。
 */
class ScanActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // 锁定竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppandroidTheme {
                ScanContent(
                    onClose = { finishWithResult("") },
                    onScanned = { result -> finishWithResult(result) },
                )
            }
        }
    }

    /**
     * Closing also reports RESULT_OK, so callers can tell a cancel apart only by the empty value.
     */
    private fun finishWithResult(value: String) {
        val data = Intent().putExtra(EXTRA_SCAN_RESULT, value)
        setResult(RESULT_OK, data)
        finish()
    }

    companion object {
        /**
         * Extra key under which the scanned text, or an empty string on close, is returned to the
         * caller.
         */
        const val EXTRA_SCAN_RESULT = "scan_result"
    }
}
