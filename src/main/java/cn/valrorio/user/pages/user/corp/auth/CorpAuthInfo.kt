/*
 * Holds one corporate authentication record and turns it into flat key/value maps. Every property
 * has a default, so a blank record can be built without arguments. toRequestMap puts three
 * caller-supplied values ahead of the record's sixteen fields, while toRouteMap carries only the
 * sixteen fields. Both build a linkedMapOf, so entries come out in a fixed order.
 */
package cn.valrorio.user.pages.user.corp.auth

data class CorpAuthInfo(
    val id: Long = 0,
    val status: Int = 0,
    val businessLicense: String = "",
    val name: String = "",
    val registerNumber: String = "",
    val type: String = "",
    val establishDate: String = "",
    val validPeriod: String = "",
    val capital: String = "",
    val legalPersonIdcardZm: String = "",
    val legalPersonIdcardFm: String = "",
    val legalPersonAuth: Int = 0,
    val legalPerson: String = "",
    val shop: String = "",
    val reason: String = "",
    val endTime: String = ""
) {
    /**
     * userId, free and renew are not stored on the record; they go first, giving nineteen entries
     * in total.
     */
    fun toRequestMap(userId: Long, free: Boolean, renew: Boolean): Map<String, Any> {
        // Each key is written by hand to match its property name, so renaming or adding a property
        // means editing the keys in both maps.
        return linkedMapOf(
            "userId" to userId,
            "free" to free,
            "renew" to renew,
            "id" to id,
            "status" to status,
            "businessLicense" to businessLicense,
            "name" to name,
            "registerNumber" to registerNumber,
            "type" to type,
            "establishDate" to establishDate,
            "validPeriod" to validPeriod,
            "capital" to capital,
            "legalPersonIdcardZm" to legalPersonIdcardZm,
            "legalPersonIdcardFm" to legalPersonIdcardFm,
            "legalPersonAuth" to legalPersonAuth,
            "legalPerson" to legalPerson,
            "shop" to shop,
            "reason" to reason,
            "endTime" to endTime
        )
    }

    /**
     * Holds the same sixteen entries as toRequestMap minus the three leading caller values, in the
     * same order.
     */
    fun toRouteMap(): Map<String, Any> {
        return linkedMapOf(
            "id" to id,
            "status" to status,
            "businessLicense" to businessLicense,
            "name" to name,
            "registerNumber" to registerNumber,
            "type" to type,
            "establishDate" to establishDate,
            "validPeriod" to validPeriod,
            "capital" to capital,
            "legalPersonIdcardZm" to legalPersonIdcardZm,
            "legalPersonIdcardFm" to legalPersonIdcardFm,
            "legalPersonAuth" to legalPersonAuth,
            "legalPerson" to legalPerson,
            "shop" to shop,
            "reason" to reason,
            "endTime" to endTime
        )
    }
}
