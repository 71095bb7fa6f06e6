/*
 * Exception subclass whose only payload is its message text.
 */
package cn.valrorio.discover.pages.discover.vin_filter

internal class VinFilterRequestException(message: String) : Exception(message)
