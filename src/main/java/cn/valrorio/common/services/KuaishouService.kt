package cn.valrorio.common.services

private const val KUAISHOU_SHARE_CACHE_DIR = "kuaishou_share"

private const val KWAI_APP_ID_META = "APP_ID"

private const val KWAI_APP_ID_ALIAS_META = "KWAI_APP_ID"

private const val KUAISHOU_THUMB_MAX_EDGE = 320

/**
 * 64 * 1024 = 65536 bytes.
 */
private const val KUAISHOU_THUMB_MAX_BYTES = 64 * 1024

val kuaishouService: KuaishouService = KuaishouService.instance

class KuaishouService private constructor() {
    companion object {
        /**
         * Default lazy is synchronized, so concurrent first calls build only one instance.
         */
        val instance: KuaishouService by lazy { KuaishouService() }
    }

}
