/*
 * Holds VIP permission settings as string values and integer counts; the secondary constructor
 * fills them from an untyped map, key by key.
 */
package cn.valrorio.common.models

data class VipPermission(
    var conditionPhotos: String = "",
    var pcPort: String = "",
    var exportBill: String = "",
    var myService: String = "",
    var bookMembers: Int = 0,
    var carPhotos: String = "",
    var credentialsPhotos: String = "",
    var approve: String = "",
    var manageCount: Int = 0,
    var importBill: String = "",
    var shopMembers: Int = 0
) {
    // Reads fields from a loosely typed map; missing or mistyped entries keep their defaults.
    constructor(data: Any?) : this() {
        val d = asMap(data)
        // When asMap yields null, nothing is assigned and every field keeps the default set by
        // this().
        if (d != null) {
            // Each call passes the field's current value, still its default here, as the fallback,
            // so one bad entry leaves the others unaffected.
            conditionPhotos = asString(d["conditionPhotos"],conditionPhotos)
            pcPort = asString(d["pcPort"],pcPort)
            exportBill = asString(d["exportBill"],exportBill)
            myService = asString(d["myService"],myService)
            bookMembers = asInt(d["bookMembers"],bookMembers)
            carPhotos = asString(d["carPhotos"],carPhotos)
            credentialsPhotos = asString(d["credentialsPhotos"],credentialsPhotos)
            approve = asString(d["approve"],approve)
            manageCount = asInt(d["manageCount"],manageCount)
            importBill = asString(d["importBill"],importBill)
            shopMembers = asInt(d["shopMembers"],shopMembers)
        }
    }
}
