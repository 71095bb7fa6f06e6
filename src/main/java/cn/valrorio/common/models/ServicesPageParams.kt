/*
 * Declares a class with no properties; unlike a data class, two instances are equal only if they
 * are the same object.
 */
package cn.valrorio.common.models

class ServicesPageParams
