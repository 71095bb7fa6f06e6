// Stand-in for the uni-app UTS runtime's marker of option fields that must not be null in JSON.
package io.dcloud.uts

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull
