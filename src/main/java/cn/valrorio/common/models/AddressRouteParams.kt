/*
 * Bundles an event name, a location and a nationwide flag that defaults to true.
 */
package cn.valrorio.common.models

data class AddressRouteParams(
    var event: String = "",
    var location: AddressLocationParam = AddressLocationParam(),
    var hideNationwide: Boolean = true
) {
    /**
     * Location becomes a nested map keyed province and city, so the result holds only strings,
     * maps and a Boolean.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "event" to event,
        "location" to mapOf(
            "province" to location.province,
            "city" to location.city
        ),
        "hideNationwide" to hideNationwide
    )
}
