/*
 * Holds swappable open and close callbacks; both start as no-op lambdas.
 */
package cn.valrorio.common.components

class LicenseController {
    var open: (fileId: String) -> Unit = {}
    var close: () -> Unit = {}
}
