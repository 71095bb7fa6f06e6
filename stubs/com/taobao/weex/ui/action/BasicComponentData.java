// Stand-in for the Weex host's description of a component instance, which the host hands to a
// component's constructor; the components here read nothing from it.
package com.taobao.weex.ui.action;

public class BasicComponentData {
}
