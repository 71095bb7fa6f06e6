/*
 * Suspends while shareWechat shares href with scene 1, returning its boolean result.
 */
package cn.valrorio.user.pages.home

// 调起微信分享
internal suspend fun openShareWechat(href: String): Boolean {
    return shareWechat(href, scene = 1)
}
