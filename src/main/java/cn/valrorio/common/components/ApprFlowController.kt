/*
 * Holds two replaceable callbacks, show taking ApprFlowShowOptions and close, both no-ops until
 * assigned.
 */
package cn.valrorio.common.components

class ApprFlowController {
  var show: (ApprFlowShowOptions) -> Unit = {}
  var close: () -> Unit = {}
}
