// Stand-in for the uni-app UTS runtime's object base class (uni-app is not served by the registry):
// the base of the typed option classes that UTS plug-ins declare.
package io.dcloud.uts

open class UTSObject
