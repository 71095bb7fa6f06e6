package cn.valrorio.common.services

/**
 * Resolved once when this file's top-level properties initialize; later reads reuse that
 * reference.
 */
val locationService: LocationService = LocationService.getInstance()
