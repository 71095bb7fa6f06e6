/*
 * Shares href through shareWechat, always passing 0 as the second argument.
 */
package cn.valrorio.user.pages.home

internal suspend fun shareDrawer(href: String) = shareWechat(href, 0)
