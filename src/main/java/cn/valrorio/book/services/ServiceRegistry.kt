package cn.valrorio.book.services

import kotlin.jvm.Volatile

/**
 * 统一管理各账本对应的 BillService。
 *
 * @see cn.valrorio.book.services.BillService
 */
class ServiceRegistry private constructor() {

    /**
     * Plain map with no locking; callers are expected to use it from one thread.
     */
    private val billServices = mutableMapOf<Long, BillService>()

    /**
     * 注册或替换特定账本对应的 BillService，billId 为 0 时忽略。
     *
     * @param billId 目标账本 id
     * @param service 服务实现
     */
    fun setBillService(billId: Long, service: BillService) {
        // Id 0 is never stored, so it can't be looked up or removed either.
        if (billId == 0L) return
        billServices[billId] = service
    }

    /**
     * 获取某个账本对应的 BillService。
     *
     * @param billId 目标账本 id
     * @return BillService 或 null
     */
    fun getBillService(billId: Long): BillService? {
        if (billId == 0L) return null
        return billServices[billId]
    }

    /**
     * 从缓存中移除对应账本的 BillService。
     *
     * @param billId 目标账本 id
     */
    fun removeBillService(billId: Long) {
        if (billId == 0L) return
        billServices.remove(billId)
    }

    companion object {
        @Volatile
        private var registry: ServiceRegistry? = null

        /**
         * 获取全局唯一的 ServiceRegistry 实例。
         *
         * @return ServiceRegistry 单例
         */
        val instance: ServiceRegistry
            get() {
                // Double-checked locking; the volatile field makes the published instance visible
                // to other threads.
                return registry ?: synchronized(this) {
                    registry ?: ServiceRegistry().also { registry = it }
                }
            }
    }
}
