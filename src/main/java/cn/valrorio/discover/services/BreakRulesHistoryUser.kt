/*
 * Holds the name and portrait URL of a history record's user, both defaulting empty.
 */
package cn.valrorio.discover.services

data class BreakRulesHistoryUser(val name: String = "", val portraitUrl: String = "")
