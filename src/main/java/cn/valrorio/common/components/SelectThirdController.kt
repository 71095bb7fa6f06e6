/*
 * Holds replaceable open and close callbacks, both defaulting to no-ops.
 */
package cn.valrorio.common.components

class SelectThirdController {
    var open: (List<Int>) -> Unit = {}
    var close: () -> Unit = {}
}
