/*
 * Fetches store preview records from two backend endpoints and shapes the responses into typed
 * results. Each method posts the request's map form and logs then returns null on a non-200 code
 * or a thrown exception. On success it unwraps the data payload, converts the list entries and
 * builds page information. The service is one lazily created shared instance.
 */
package cn.valrorio.shop.services

import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

/**
 * 店铺营销总览 / 预览记录服务
 */
class ShopPopularizePreviewService private constructor() {

    private val logger = Logger("ShopPopularizePreviewService")

    /**
     * 客服预览记录列表。
     *
     * 接口：stores/get/customerPreviewRecords。
     */
    suspend fun getCustomerPreviewRecords(req: CustomerPreviewRecordsRequest): CustomerPreviewRecordsResult? {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>("stores/get/customerPreviewRecords", req.toMap())
            if (response.responseCode() != 200) {
                logger.warn("[ShopPopularizePreviewService] getCustomerPreviewRecords failed", response["msg"])
                return null
            }
            val data = response.mapValue("data").unwrapData()
            // Entries whose conversion yields null are left out, so the record count can be lower
            // than the number the server sent.
            val records = data?.get("list").asMapList().mapNotNull { it.toCustomerPreviewRecord() }
            // The page-info builder gets the request's page and size and the converted record
            // count alongside the server's pageInfo, which is null when data is absent.
            CustomerPreviewRecordsResult(
                list = records,
                pageInfo = data?.mapValue("pageInfo").toCustomerPageInfo(req.currentPage, req.pageSize, records.size)
            )
        } catch (e: Exception) {
            logger.error("[ShopPopularizePreviewService] getCustomerPreviewRecords error", e.message)
            null
        }
    }

    /**
     * 预览记录列表（含总览指标）。
     *
     * 接口：stores/get/previewRecords。
     */
    suspend fun getPreviewRecords(req: PreviewRecordsRequest): PreviewRecordsResult? {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>("stores/get/previewRecords", req.toMap())
            if (response.responseCode() != 200) {
                logger.warn("[ShopPopularizePreviewService] getPreviewRecords failed", response["msg"])
                return null
            }
            val data = response.mapValue("data").unwrapPreviewData()
            val records = data?.get("list").asMapList().mapNotNull { it.toPreviewRecord() }
            // This result also carries a summary taken from the data object nested inside the
            // unwrapped payload.
            PreviewRecordsResult(
                list = records,
                data = data?.mapValue("data").toPreviewSummary(),
                pageInfo = data?.mapValue("pageInfo").toPreviewPageInfo(req.currentPage, req.pageSize, records.size)
            )
        } catch (e: Exception) {
            logger.error("[ShopPopularizePreviewService] getPreviewRecords error", e.message)
            null
        }
    }

    companion object {
        @Volatile
        private var instance: ShopPopularizePreviewService? = null

        /**
         * The volatile read skips locking once the instance exists. The second check inside
         * synchronized stops two threads from each creating one.
         */
        fun getInstance(): ShopPopularizePreviewService =
            instance ?: synchronized(this) {
                instance ?: ShopPopularizePreviewService().also { instance = it }
            }
    }
}
