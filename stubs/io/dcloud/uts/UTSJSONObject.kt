// Stand-in for the uni-app UTS runtime's JSON object, the base of the option objects that JS hands to
// UTS plug-ins.
package io.dcloud.uts

open class UTSJSONObject
