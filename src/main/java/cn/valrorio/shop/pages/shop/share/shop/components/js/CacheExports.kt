/*
 * A cache contract: get a string by url, store urls, clear by payload, or clear everything.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

interface CacheExports {

    fun get(url: String): String
    fun set(urls: List<String>)
    fun clear(payload: CacheClearPayload)
    fun clearAll()

}
