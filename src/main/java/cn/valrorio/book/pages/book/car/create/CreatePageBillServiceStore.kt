/*
 * Keeps one BillService per page instance id in a shared map, with every method synchronized on
 * the object. getOrCreate creates services lazily. remove and removeService drop them, and
 * findByBillId looks them up by the bill they hold.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService

internal object CreatePageBillServiceStore {
    private val services = mutableMapOf<Long, BillService>()

    @Synchronized
    fun getOrCreate(pageInstanceId: Long): BillService {
        return services.getOrPut(pageInstanceId) {
            BillService.createPageInstance()
        }
    }

    @Synchronized
    fun findByBillId(billId: Long): BillService? {
        if (billId <= 0L) {
            return null
        }
        // When several services hold the same bill, the one inserted last wins, because
        // mutableMapOf keeps insertion order.
        return services.values.lastOrNull { it.bill.billId == billId }
    }

    @Synchronized
    fun remove(pageInstanceId: Long, service: BillService) {
        // Compares by identity, so a service that has already been replaced under this id cannot
        // remove its replacement.
        if (services[pageInstanceId] === service) {
            services.remove(pageInstanceId)
        }
    }

    @Synchronized
    fun removeService(service: BillService) {
        services.entries.removeAll { it.value === service }
    }
}
