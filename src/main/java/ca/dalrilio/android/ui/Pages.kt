package ca.dalrilio.android.ui

/**
 * Les pages qu'une plateforme ouvre dans notre propre fenêtre plutôt que dans un
 * navigateur : d'où elle part, et les chemins de son flux de connexion.
 */
internal object Pages {
    /** La page par où la connexion Google commence. */
    const val GOOGLE = "https://accounts.google.com/AccountChooser?continue=https://messages.google.com/web/config"
    /** La page par où la connexion Meta commence, par plateforme. */
    val META_DEBUT = mapOf(
        "messenger" to "https://www.messenger.com/?no_redirect=true",
        "facebook" to "https://www.facebook.com/messages/",
        "instagram" to "https://www.instagram.com/direct/inbox/",
    )

    /** Le navigateur que ces pages déclarent, pour Google et pour Meta. */
    const val AGENT_GOOGLE = "Mozilla/5.0 (X11; Linux x86_64; rv:140.0) Gecko/20100101 Firefox/140.0"
    const val AGENT_META = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36"

    /** Les cookies qu'une session Google suppose, et tous ceux qu'on en garde. */
    val GOOGLE_REQUIS = setOf("SID", "HSID", "SSID", "APISID", "SAPISID", "OSID")
    /**
     * Building the wanted set from the required one keeps every required cookie among those kept.
     */
    val GOOGLE_VOULUS = GOOGLE_REQUIS + "__Secure-1PSIDTS"

    /** Les origines qu'on lit pour ces cookies. */
    val GOOGLE_DOMAINES = listOf("https://messages.google.com/", "https://www.google.com/", "https://accounts.google.com/")

    /** Les cookies qu'une session Meta suppose, par plateforme. */
    val META_REQUIS = mapOf(
        "messenger" to setOf("c_user", "xs", "datr"),
        "facebook" to setOf("c_user", "xs", "datr"),
        "instagram" to setOf("sessionid", "csrftoken", "ds_user_id"),
    )

    /** Tous ceux qu'une session Meta porte. */
    val META_VOULUS = setOf("c_user", "xs", "datr", "fr", "sb", "wd", "dpr", "presence", "sessionid", "csrftoken", "ds_user_id", "mid", "ig_did", "rur", "shbid", "shbts")

    /** Les origines qu'on lit pour les cookies d'une plateforme Meta. */
    val META_DOMAINES = mapOf(
        "messenger" to listOf("https://www.messenger.com/", "https://messenger.com/", "https://www.facebook.com/"),
        "facebook" to listOf("https://www.facebook.com/", "https://facebook.com/", "https://www.messenger.com/"),
        "instagram" to listOf("https://www.instagram.com/", "https://instagram.com/"),
    )

    /** Les cookies qui tiennent une session X. */
    val X_REQUIS = setOf("auth_token", "ct0")
    /**
     * Set union drops duplicates, so a name that is also required appears once.
     */
    val X_VOULUS = X_REQUIS + setOf("twid", "kdt", "att", "guest_id", "guest_id_ads", "guest_id_marketing", "personalization_id", "lang", "dnt", "d_prefs", "__cf_bm", "gt")
    val X_DOMAINES = listOf("https://x.com/", "https://twitter.com/", "https://api.x.com/")

    /** La page où la connexion à X commence. */
    const val X_DEBUT = "https://x.com/i/flow/login"
    fun estX(url: String): Boolean =
        listOf("https://x.com/", "https://www.x.com/", "https://twitter.com/", "https://www.twitter.com/", "https://mobile.x.com/", "https://mobile.twitter.com/")
            .any { url.startsWith(it) }

    /** Le cookie de session Reddit, et l'ensemble qu'une session porte. */
    val REDDIT_REQUIS = setOf("reddit_session")
    val REDDIT_VOULUS = REDDIT_REQUIS + setOf("csrf_token", "token_v2", "loid", "session_tracker", "edgebucket", "rdt", "csv")
    val REDDIT_DOMAINES = listOf("https://www.reddit.com/", "https://reddit.com/", "https://chat.reddit.com/")

    /** La page où la connexion à Reddit commence, et celle de son chat. */
    const val REDDIT_DEBUT = "https://www.reddit.com/login/"
    const val REDDIT_CHAT = "https://www.reddit.com/chat/"
    fun estReddit(url: String): Boolean =
        listOf("https://www.reddit.com/", "https://reddit.com/", "https://old.reddit.com/", "https://new.reddit.com/", "https://chat.reddit.com/", "https://sh.reddit.com/")
            .any { url.startsWith(it) }

    /** Les cookies de session LinkedIn, et l'ensemble qu'une session porte. */
    val LINKEDIN_REQUIS = setOf("li_at", "JSESSIONID")
    val LINKEDIN_VOULUS = LINKEDIN_REQUIS + setOf("bcookie", "bscookie", "lidc", "li_mc", "liap", "li_rm", "lang", "li_theme", "li_theme_set", "timezone", "li_sugr", "UserMatchHistory", "AnalyticsSyncHistory", "lms_ads", "lms_analytics", "fptctx2", "__cf_bm")
    val LINKEDIN_DOMAINES = listOf("https://www.linkedin.com/", "https://linkedin.com/")

    /** La page où la connexion à LinkedIn commence. */
    const val LINKEDIN_DEBUT = "https://www.linkedin.com/login"

    /** Les chemins du flux de connexion : tant qu'une page y est, on n'est pas connecté. */
    private val LINKEDIN_EN_COURS = listOf("/login", "/checkpoint", "/uas/", "/authwall", "/signup")

    /**
     * Any other host, such as a mobile LinkedIn subdomain or plain http, returns false, the same
     * as a page still signing in.
     */
    fun linkedinConnecte(url: String): Boolean {
        val chemin = when {
            url.startsWith("https://www.linkedin.com/") -> url.removePrefix("https://www.linkedin.com")
            url.startsWith("https://linkedin.com/") -> url.removePrefix("https://linkedin.com")
            else -> return false
        }
        // This is a plain prefix test, so "/login" also covers "/login-submit", while "/uas/"
        // needs its slash. The bare root "/" counts as connected.
        return LINKEDIN_EN_COURS.none { chemin.startsWith(it) }
    }

    /** La plateforme Meta que cette page ouvre, ou rien. */
    fun plateformeDe(url: String): String? =
        when {
            // Each branch tests a distinct host, so their order does not matter. The returned keys
            // are the ones used in META_DEBUT, META_REQUIS and META_DOMAINES.
            url.startsWith("https://www.instagram.com/") || url.startsWith("https://instagram.com/") -> "instagram"
            url.startsWith("https://www.facebook.com/") || url.startsWith("https://facebook.com/") -> "facebook"
            url.startsWith("https://www.messenger.com/") || url.startsWith("https://messenger.com/") -> "messenger"
            else -> null
        }
}
