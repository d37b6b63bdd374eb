// Stands in for haze's utils module (dev.chrisbanes.haze:haze-utils), which no registry serves and
// which haze-android 2.0.0 core calls from its effect node (HazeEffectNode, DirtyFields). Bitmask is
// an Int value class there; core calls only these static members, named as its compiled code names
// them: the constructor, plus (set bits), any (some bit shared) and contains (all bits present).
@file:JvmName("Bitmask")
@file:Suppress("FunctionName", "UNUSED_PARAMETER")

package dev.chrisbanes.haze

fun `constructor-impl`(valeur: Int): Int = valeur

fun `constructor-impl$default`(valeur: Int, defauts: Int, marque: kotlin.jvm.internal.DefaultConstructorMarker?): Int =
    if (defauts and 1 != 0) 0 else valeur

fun `plus-HWHKK88`(masque: Int, bits: Int): Int = masque or bits

fun `any-impl`(masque: Int, bits: Int): Boolean = masque and bits != 0

fun `contains-impl`(masque: Int, bits: Int): Boolean = masque and bits == bits
