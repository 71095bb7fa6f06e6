/*
 * Fixes the JVM class name for these top-level functions. They expose a page that delegates wholly
 * to WholesaleScoreListScreen with two fixed title strings, and FuwuPage simply forwards its
 * arguments to it.
 */
@file:JvmName("FuwuKt")

package cn.valrorio.discover.pages.discover.wholesale.fuwu

import androidx.compose.runtime.Composable

import cn.valrorio.discover.pages.discover.wholesale.common.WholesaleScoreListScreen

@Composable
fun DiscoverWholesaleFuwuPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
  WholesaleScoreListScreen(params, "诚信服务", "TA的诚信/服务评分", onBack)
}

@Composable
fun FuwuPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
  DiscoverWholesaleFuwuPage(params, onBack)
}
