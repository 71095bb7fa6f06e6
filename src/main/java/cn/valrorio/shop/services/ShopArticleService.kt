/*
 * Wraps the article HTTP endpoints behind one lazily created instance, reading the runtime user id
 * on every public call and falling back to the shop service's store id when given a non-positive
 * one. Reads go through requestArticlePage, which turns a non-200 code or an exception into an
 * empty ShopArticlePage. Writes go through mutate, which turns them into a failed
 * ShopArticleMutationResult with a message. getShareData instead returns null on each failure
 * path.
 */
package cn.valrorio.shop.services

import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

/**
 * 店铺文章服务
 *
 * 文章列表、新闻列表、文章保存、删除和分享入口。
 */
class ShopArticleService private constructor() {

    private val logger = Logger("ShopArticleService")

    companion object {
        // Volatile plus the second null check inside synchronized means concurrent first calls
        // construct only one service, and other threads see the published instance.
        @Volatile
        private var instance: ShopArticleService? = null

        fun getInstance(): ShopArticleService {
            return instance ?: synchronized(this) {
                instance ?: ShopArticleService().also { instance = it }
            }
        }
    }

    /**
     * 获取店铺文章列表
     */
    suspend fun getStoreArticles(
        storeId: Long = 0L
    ): ShopArticlePage {
        // A storeId of 0 or below means the current shop; if that still gives no positive id, or
        // no user is signed in, no request is made and an empty page is returned.
        val resolvedStoreId = if (storeId > 0L) storeId else getShopService().getStoreId()
        val userId = getUserService().runtimeUserId
        if (resolvedStoreId <= 0L || userId <= 0L) {
            return ShopArticlePage()
        }

        return requestArticlePage(
            api = "stores/get/articles",
            body = mapOf(
                "userId" to userId,
                "storeId" to resolvedStoreId
            ),
            nestedPage = false
        )
    }

    /**
     * 获取新闻列表
     */
    suspend fun getNews(
        channelId: String,
        page: Int
    ): ShopArticlePage {
        val userId = getUserService().runtimeUserId
        // The empty page still reports the requested page number uncoerced, so page 0 yields
        // currentPage 0 here but is sent as 1 below.
        if (userId <= 0L || channelId.isBlank()) {
            return ShopArticlePage(currentPage = page)
        }

        return requestArticlePage(
            api = "news/get/news",
            body = mapOf(
                "userId" to userId,
                "channelId" to channelId,
                "page" to page.coerceAtLeast(1)
            ),
            nestedPage = true
        )
    }

    /**
     * 新增店铺文章
     */
    suspend fun addArticle(
        storeId: Long,
        article: ShopArticle
    ): ShopArticleMutationResult {
        val resolvedStoreId = if (storeId > 0L) storeId else getShopService().getStoreId()
        return mutate(
            api = "stores/add/article",
            body = mapOf(
                "userId" to getUserService().runtimeUserId,
                "storeId" to resolvedStoreId,
                "article" to article.toJson()
            )
        )
    }

    /**
     * 修改店铺文章
     */
    suspend fun modifyArticle(
        article: ShopArticle
    ): ShopArticleMutationResult {
        return mutate(
            api = "stores/modify/article",
            body = mapOf(
                "userId" to getUserService().runtimeUserId,
                "id" to article.id,
                "article" to article.toJson()
            )
        )
    }

    /**
     * 删除店铺文章
     */
    suspend fun deleteArticle(
        id: String
    ): ShopArticleMutationResult {
        return mutate(
            api = "stores/delete/article",
            body = mapOf(
                "userId" to getUserService().runtimeUserId,
                "id" to id
            )
        )
    }

    /**
     * 获取文章分享地址。
     */
    suspend fun getShareData(
        article: ShopArticle,
        promotion: ShopArticlePromotionContext
    ): ShopArticleShareData? {
        val userId = getUserService().runtimeUserId
        val storeId = if (promotion.storeId > 0L) promotion.storeId else getShopService().getStoreId()
        // Car promotions tie the share token to sbId, others to the resolved store id; type "车源"
        // with sbId 0 returns null even when storeId is set.
        val relatedId = if (promotion.isCar) promotion.sbId else storeId
        if (userId <= 0L || relatedId <= 0L) {
            return null
        }

        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "other/get/share/token",
                mapOf(
                    "userId" to userId,
                    "type" to if (promotion.isCar) "车源" else "微店",
                    "typeId" to relatedId,
                    "shareType" to "软文",
                    "shareData" to article.toJson(),
                    "name" to promotion.name,
                    "addCoin" to false
                )
            )
            if (response.responseCode() != 200) {
                return null
            }

            // Title, summary and image get the article's own title, desc and primaryImage as
            // fallback arguments, but href gets none, and the result is dropped unless href is
            // non-blank.
            val data = response["data"].asMap().orEmpty()
            ShopArticleShareData(
                href = data["href"].asString(),
                title = data["title"].asString(article.title),
                summary = data["summary"].asString(article.desc),
                imageUrl = data["imageUrl"].asString(article.primaryImage)
            ).takeIf { it.href.isNotBlank() }
        } catch (e: Exception) {
            logger.error("[ShopArticleService] share article error", e.message)
            null
        }
    }

    /**
     * Both list endpoints share this parser; nestedPage selects whether paging fields sit directly
     * under data or under data.pagebean.
     */
    private suspend fun requestArticlePage(
        api: String,
        body: Map<String, Any>,
        nestedPage: Boolean
    ): ShopArticlePage {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(api, body)
            if (response.responseCode() != 200) {
                return ShopArticlePage()
            }

            val root = response["data"].asMap().orEmpty()
            val pageData = if (nestedPage) root["pagebean"].asMap().orEmpty() else root
            // Entries that decodeShopArticle maps to null are dropped, so allNum's default counts
            // only decoded articles.
            val list = pageData["contentlist"].asList()
                .mapNotNull { decodeShopArticle(it) }

            // Page counts default to 1 and are raised to at least 1, so a currentPage of 0 becomes
            // 1; three decoded items and no allNum give allNum 3.
            ShopArticlePage(
                articles = list,
                currentPage = pageData["currentPage"].asInt(1).coerceAtLeast(1),
                allPages = pageData["allPages"].asInt(1).coerceAtLeast(1),
                allNum = pageData["allNum"].asInt(list.size)
            )
        } catch (e: Exception) {
            logger.error("[ShopArticleService] request page error api=$api", e.message)
            ShopArticlePage()
        }
    }

    private suspend fun mutate(
        api: String,
        body: Map<String, Any>
    ): ShopArticleMutationResult {
        // Callers build the body before this check runs, so a request whose userId would be 0 is
        // rejected here and never posted.
        if (getUserService().runtimeUserId <= 0L) {
            return ShopArticleMutationResult(success = false, message = "用户信息失效")
        }

        return try {
            val response = getHttpManager().post<Map<String, Any?>>(api, body)
            // A non-200 response still returns the server msg when one is given, otherwise a
            // default text chosen by the same code check.
            ShopArticleMutationResult(
                success = response.responseCode() == 200,
                message = response["msg"].asString(if (response.responseCode() == 200) "操作成功" else "操作失败")
            )
        } catch (e: Exception) {
            logger.error("[ShopArticleService] mutate error api=$api", e.message)
            ShopArticleMutationResult(success = false, message = "网络异常，请稍后再试")
        }
    }
}
