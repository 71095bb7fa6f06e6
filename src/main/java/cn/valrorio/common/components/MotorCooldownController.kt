/*
 * Holds swappable open(motorIds) and close callbacks; both start as no-op lambdas.
 */
package cn.valrorio.common.components

class MotorCooldownController {
    var open: (motorIds: List<Int>) -> Unit = {}
    var close: () -> Unit = {}
}
