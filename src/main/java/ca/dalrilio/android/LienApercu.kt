package ca.dalrilio.android

import org.json.JSONObject

/** Aperçu d'un lien. */
data class LienApercu(
    val url: String,
    val title: String,
    val description: String,
    val site: String,
    val image: String = "",
    /** URL d'une image du lien. */
    val imageUrl: String = "",
    /** Image choisie. Null = aucune. */
    val imageMedia: Piece? = null,
) {
    fun json(): JSONObject {
        val o = JSONObject().put("url", url).put("title", title).put("description", description).put("site", site)
        // Empty image fields are left out of the JSON instead of being written as "".
        if (image.isNotEmpty()) o.put("image", image)
        if (imageUrl.isNotEmpty()) o.put("image_url", imageUrl)
        if (imageMedia != null) o.put("image_media", imageMedia.json())
        return o
    }
    /** Le domaine affiché sous la carte. */
    val domaine: String get() = Liens.hote(url)?.removePrefix("www.") ?: ""

    /** Vrai si aucune image n'a été choisie (ni vignette ni média). */
    val sansImage: Boolean get() = image.isEmpty() && imageUrl.isEmpty() && imageMedia == null

    /** Le même aperçu avec l'URL, le titre, la description et le site de c quand ici c'est vide ;
     *  l'image vient de c, sans URL d'image ni média. */
    fun completePar(c: LienApercu?): LienApercu {
        // Blank fields count as empty and take c's value. Here, imageUrl and imageMedia are
        // dropped and image always comes from c, even when c's image is empty.
        if (c == null) return this
        return LienApercu(
            url = url.ifBlank { c.url },
            title = title.ifBlank { c.title },
            description = description.ifBlank { c.description },
            site = site.ifBlank { c.site },
            image = c.image,
        )
    }

    companion object {
        fun de(o: JSONObject?): LienApercu? {
            if (o == null) return null
            val apercu = LienApercu(
                chaine(o, "url"), chaine(o, "title"), chaine(o, "description"), chaine(o, "site"),
                chaine(o, "image"), chaine(o, "image_url"),
                o.optJSONObject("image_media")?.let { Piece.de(it) }?.takeIf { it.mediaId.isNotEmpty() },
            )
            // The result is null unless there is a URL plus a title or a description. For example,
            // a URL alone gives null.
            return apercu.takeIf { it.url.isNotEmpty() && (it.title.isNotEmpty() || it.description.isNotEmpty()) }
        }
    }
}
