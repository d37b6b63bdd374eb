/*
 * Maps a list index to the content type that contentType gives for items[index], for a lazy list.
 */
package ca.dalrilio.android.ui

class NouveauMessageContentType2(
    private val contentType: (item: @JvmSuppressWildcards Any?) -> @JvmSuppressWildcards Any?,
    private val items: List<@JvmSuppressWildcards Any?>,
) : (@ParameterName(name = "index") Int) -> Any? {
  /**
   * An index outside items makes get throw.
   */
  public override operator fun invoke(index: Int): Any? = contentType.invoke(
      items.get(index = index))
}
