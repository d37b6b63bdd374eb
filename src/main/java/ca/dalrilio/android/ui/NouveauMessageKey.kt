/*
 * Maps a list index to the non-null key that key computes for items[index], for a lazy list.
 */
package ca.dalrilio.android.ui

class NouveauMessageKey(
    private val key: (item: @JvmSuppressWildcards Any?) -> @JvmSuppressWildcards Any,
    private val items: List<@JvmSuppressWildcards Any?>,
) : (@ParameterName(name = "index") Int) -> @JvmSuppressWildcards Any {
  /**
   * An index outside items makes get throw.
   */
  public override operator fun invoke(index: Int): Any = key.invoke(items.get(index = index))
}
