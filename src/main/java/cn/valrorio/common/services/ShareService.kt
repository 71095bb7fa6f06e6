/*
 * Sends a share request to the handler for the chosen platform, inside a coroutine on a
 * main-thread scope, so `share` returns before any handler runs. WECHAT builds a message from the
 * content and picks a text, web or image call based on the content type. SYSTEM and WECHAT_WORK
 * both use the system share path. DOUYIN and KUAISHOU pass the content to their own services and
 * log the result. Logs record field lengths, not field values, and one instance is created lazily
 * and reused by every caller.
 */
package cn.valrorio.common.services

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ShareService private constructor() {
    private val logger = Logger("ShareService")
    /**
     * A SupervisorJob stops one failed share coroutine from cancelling the scope, so later calls
     * to `share` can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Callers get no result: the Boolean from the DOUYIN and KUAISHOU handlers is dropped inside
     * the launched coroutine.
     */
    fun share(platform: SharePlatform, content: ShareContent) {
        logger.info("[SHARE_SERVICE][share-enter] platform=${platform.value}, type=${content.type}, ${lengthsText(content)}")
        launchShare(platform, content)
    }

    private fun launchShare(platform: SharePlatform, content: ShareContent) {
        scope.launch {
            when (platform) {
                SharePlatform.WECHAT -> shareToWechat(content)
                SharePlatform.SYSTEM -> startSystemShare(content)
                SharePlatform.DOUYIN -> startDouyinShare(content)
                SharePlatform.KUAISHOU -> startKuaishouShare(content)
                // WECHAT_WORK has no handler of its own and shares through the same path as
                // SYSTEM.
                SharePlatform.WECHAT_WORK -> startSystemShare(content)
            }
        }
    }

    internal suspend fun shareToWechat(content: ShareContent) {
        logger.info("[SHARE_SERVICE][wechat-start] type=${content.type}, ${lengthsText(content)}")
        val messageConfig = MessageConfig(
            title = content.title,
            description = content.summary,
            thumb = content.imageUrl
        )

        val response = when (content.type) {
            ShareType.TEXT -> {
                // Blank means empty or whitespace-only, so a summary of " " with title "Hi" shares
                // "Hi".
                val text = if (content.summary.isBlank()) content.title else content.summary
                weChatService.shareText(text, messageConfig)
            }
            ShareType.LINK -> {
                // Each rejected case returns early after the toast, so neither the success log nor
                // the failure log below is written.
                if (content.href.isBlank()) {
                    Uni.showFailToast("不支持的微信分享类型")
                    return
                }
                weChatService.shareWeb(content.href, messageConfig)
            }
            ShareType.IMAGE -> {
                if (content.imageUrl.isBlank()) {
                    Uni.showFailToast("不支持的微信分享类型")
                    return
                }
                weChatService.shareImage(content.imageUrl, messageConfig)
            }
            ShareType.VIDEO -> {
                // VIDEO is rejected whatever fields it carries.
                Uni.showFailToast("不支持的微信分享类型")
                return
            }
        }

        if (response) {
            logger.info("[SHARE_SERVICE][wechat-end] ok=true")
        } else {
            // A false response is only logged; unlike the rejected types above, the user sees no
            // toast.
            logger.error("[ShareService] Wechat share request failed or not installed")
        }
    }

    suspend fun startSystemShare(content: ShareContent) {
        logger.info("[SHARE_SERVICE][system-start] type=${content.type}, preferIntent=${content.preferIntent}, ${lengthsText(content)}")
        val opened = systemShareService.share(content)
        // When the intent-based share fails, retry through the regular system share path
        if (!opened && content.preferIntent) {
            logger.info("[SHARE_SERVICE][system-fallback] intent->systemShareService")
            systemShareService.share(content.copy(preferIntent = false))
        }
    }

    suspend fun startDouyinShare(content: ShareContent) : Boolean {
        logger.info("[SHARE_SERVICE][douyin-start] type=${content.type}, ${lengthsText(content)}")
        val ok = douyinService.share(content)
        logger.info("[SHARE_SERVICE][douyin-end] ok=$ok")
        return ok
    }

    suspend fun startKuaishouShare(content: ShareContent) : Boolean {
        logger.info("[SHARE_SERVICE][kuaishou-start] type=${content.type}, ${lengthsText(content)}")
        val ok = kuaishouService.share(content)
        logger.info("[SHARE_SERVICE][kuaishou-end] ok=$ok")
        return ok
    }

    /**
     * Only lengths are logged, so URLs never appear in the log output.
     */
    private fun lengthsText(content: ShareContent): String {
        return "hrefLen=${content.href.length}, imageLen=${content.imageUrl.length}, mediaLen=${content.mediaUrl.length}"
    }

    companion object {
        @Volatile
        private var instance: ShareService? = null

        fun getInstance(): ShareService {
            // The first null check skips the lock once the instance exists, the second stops two
            // racing threads from each creating one, and `@Volatile` makes the published instance
            // visible to other threads.
            return instance ?: synchronized(this) {
                instance ?: ShareService().also { instance = it }
            }
        }
    }
}
