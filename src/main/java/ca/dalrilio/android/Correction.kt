/*
 * Data class wrapping a nullable GroupeAuto, so instances compare by value.
 */
package ca.dalrilio.android

data class Correction(val groupe: GroupeAuto?)
