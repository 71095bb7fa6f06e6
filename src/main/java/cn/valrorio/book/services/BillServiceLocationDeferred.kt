/*
 * Supplies default locations for a new bill via resolveCreateDefaultLocations.
 */
package cn.valrorio.book.services

internal suspend fun BillService.locationDeferred(): CreateLocationDefaults {
    return resolveCreateDefaultLocations()
}
