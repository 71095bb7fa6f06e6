package cn.valrorio.book.pages.book.car.create

// Uses the value itself when it is a non-blank string; otherwise looks in a map for
// "uri", "url" or "item", and finally searches the nested "data" entry.
internal fun resolveCreateContractAuthUri(value: Any?): String {
    val direct = asCreateString(value).trim()
    if (direct.isNotBlank()) return direct
    // Anything neither a usable string nor a map yields "".
    val map = asCreateMap(value) ?: return ""
    val uri = asCreateString(map["uri"]).trim().ifBlank {
        asCreateString(map["url"]).trim()
    }.ifBlank {
        asCreateString(map["item"]).trim()
    }
    // Each nested "data" level repeats the direct-string and key checks before going deeper.
    return uri.ifBlank { resolveCreateContractAuthUri(map["data"]) }
}
