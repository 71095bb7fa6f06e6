/*
 * Wraps android.util.Log with a fixed tag and sends each message at debug, info, warn or error
 * level. When a data value is given, its string form is appended after a space.
 */
package cn.valrorio.common.utils

import android.util.Log

/**
 * 日志工具类
 * 提供统一的日志输出功能
 */
class Logger(private val tag: String) {
  companion object {
    private const val DOMAIN = 0
  }

  /**
   * 输出调试日志
   */
  fun debug(message: String, data: Any? = null) {
    Log.d(tag, formatMessage(message, data))
  }

  /**
   * 输出信息日志
   */
  fun info(message: String, data: Any? = null) {
    Log.i(tag, formatMessage(message, data))
  }

  /**
   * 输出警告日志
   */
  fun warn(message: String, data: Any? = null) {
    Log.w(tag, formatMessage(message, data))
  }

  /**
   * 输出错误日志
   */
  fun error(message: String, data: Any? = null) {
    Log.e(tag, formatMessage(message, data))
  }

  /**
   * 格式化日志消息
   */
  private fun formatMessage(message: String, data: Any?): String {
    // Null data leaves the message unchanged; for example, "load" with data 3 becomes "load 3".
    return data?.let {
      try {
        "$message $it"
      } catch (e: Exception) {
        "$message $it"
      }
    } ?: message
  }
}
