/*
 * Class with no members, so its instances carry no state beyond their type.
 */
package cn.valrorio.common.models

class AboutPageParams
