/*
 * Supplies the shared service instance and converts BreakRulesResult to and from plain maps for
 * routing and parsing.
 */
package cn.valrorio.discover.services

val breakRulesService: BreakRulesService = BreakRulesService.getInstance()

/**
 * Keys reuse the server's field names, such as totalscore, lsprefix and legalnum. Each violation
 * becomes its own nested map under list.
 */
fun BreakRulesResult.toRouteParams(): Map<String, Any> {
    return mapOf(
        "queryTime" to queryTime,
        "count" to count,
        "totalscore" to totalScore,
        "totalprice" to totalPrice,
        "lsprefix" to licensePrefix,
        "lsnum" to licenseNumber,
        "list" to violations.map { violation ->
            mapOf(
                "time" to violation.time,
                "province" to violation.province,
                "city" to violation.city,
                "address" to violation.address,
                "content" to violation.content,
                "price" to violation.price,
                "score" to violation.score,
                "number" to violation.number,
                "legalnum" to violation.legalNumber,
            )
        },
    )
}

// Splits the plate into prefix and number when the result carries no prefix.
internal fun BreakRulesResult.withPlateFallback(plate: String): BreakRulesResult {
    // A plate of AB123 with a blank prefix becomes prefix A and number B123. A plate of one
    // character, or a result that already has a prefix, is returned unchanged.
    if (licensePrefix.isNotBlank() || plate.length < 2) return this
    return copy(
        licensePrefix = plate.take(1),
        licenseNumber = plate.drop(1),
    )
}

fun Map<String, Any?>.toBreakRulesResult(): BreakRulesResult = BreakRulesParser.result(this)
