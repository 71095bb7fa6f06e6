/*
 * Wraps the single url argument handed to CacheExports.clear.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

data class CacheClearPayload(val url: String = "")
