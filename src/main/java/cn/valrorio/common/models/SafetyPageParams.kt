/*
 * Declares a class with no properties, so its instances carry no data.
 */
package cn.valrorio.common.models

class SafetyPageParams
