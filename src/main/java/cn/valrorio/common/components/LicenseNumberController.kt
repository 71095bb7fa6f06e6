/*
 * Holds swappable open and close callbacks; both start as no-op lambdas.
 */
package cn.valrorio.common.components

class LicenseNumberController {
    var open: (plate: String) -> Unit = {}
    var close: () -> Unit = {}
}
