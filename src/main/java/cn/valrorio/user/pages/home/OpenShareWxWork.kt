/*
 * Suspends while shareWxWork shares href, passing back its boolean result.
 */
package cn.valrorio.user.pages.home

// 调起企业微信分享
internal suspend fun openShareWxWork(href: String): Boolean {
    return shareWxWork(href)
}
