/*
 * Enumerates share targets, each paired with a fixed lowercase string identifier.
 */
package cn.valrorio.common.services

enum class SharePlatform(val value: String) {
  WECHAT("wechat"),
  WECHAT_WORK("wechat_work"),
  DOUYIN("douyin"),
  KUAISHOU("kuaishou"),
  SYSTEM("system")
}
