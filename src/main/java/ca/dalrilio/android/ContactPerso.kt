/*
 * Holds a contact's name, photo and Google flag; every field defaults to empty or false.
 */
package ca.dalrilio.android

data class ContactPerso(
    val nom: String = "",
    val photo: String = "",
    val google: Boolean = false
)
