/*
 * Exposes douyinService from DouyinService.getInstance(), beside private name constants.
 */
package cn.valrorio.common.services

private const val DOUYIN_SHARE_CACHE_DIR = "douyin_share"

private const val DOUYIN_CLIENT_KEY_META = "DOUYIN_APP_ID"

val douyinService: DouyinService = DouyinService.getInstance()
