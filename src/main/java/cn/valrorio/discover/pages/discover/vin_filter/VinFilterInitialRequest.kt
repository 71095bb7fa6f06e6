/*
 * Request with a required type; record id defaults to zero, payload to empty.
 */
package cn.valrorio.discover.pages.discover.vin_filter

data class VinFilterInitialRequest(
    val requestType: Int,
    val recordId: Int = 0,
    val payload: String = ""
)
