/*
 * Shows a sign-in screen for one messaging service in an embedded WebView and, once the session
 * cookies that service needs are present, hands them to Depot and closes through fini. A 2-second
 * main-thread timer and the WebView's page-finished and history-update callbacks all call the same
 * check, which reads the current URL and cookies. The state object shared by these callers keeps
 * the view and the progress flags. For X, the check does not finish at once; it stores the cookies
 * in codeX, and the next recomposition replaces the browser with a screen that asks for the X Chat
 * code.
 */
package ca.dalrilio.android.ui

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/**
 * Collects only the names in voulus from each domain's cookie header, keeping the first value
 * seen, so domain order decides ties. For example, the header "a=1; b=2; =x; c" with voulus {a, c}
 * yields only a=1, because "=x" has an empty name and "c" has no '='.
 */
private fun lireCookies(domaines: List<String>, voulus: Set<String>): Map<String, String> {
    val gestionnaire = CookieManager.getInstance()
    val trouve = linkedMapOf<String, String>()
    for (d in domaines) {
        val entete = gestionnaire.getCookie(d) ?: continue
        for (paire in entete.split(";")) {
            val i = paire.indexOf('=')
            // Negative means there is no '=', and zero means an empty name; both are skipped.
            if (i <= 0) continue
            val nom = paire.substring(0, i).trim()
            if (nom in voulus && nom !in trouve) trouve[nom] = paire.substring(i + 1).trim()
        }
    }
    return trouve
}

/**
 * Once codeX is set, this composable returns before its effect and WebView are composed, so they
 * leave composition and onDispose stops the timer and destroys the view.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun Connexion(service: Service, plateforme: String, fini: () -> Unit) {
    var codeX: Map<String, String>? by remember { mutableStateOf<Map<String, String>?>(null) }
    codeX?.let {
        CodeXChat(it, fini)
        return
    }

    val android = remember { Handler(Looper.getMainLooper()) }
    // État conservé entre les recompositions.
    val etat = remember {
        // Plain fields rather than Compose state, since changing them must not trigger
        // recomposition; they are read and written only on the main thread.
        object {
            var vue: WebView? = null
            /**
             * Set just before handing off, so later ticks and page callbacks stop without
             * connecting twice.
             */
            var termine = false
            /**
             * For Reddit, this becomes true when the chat page has finished loading after
             * chatOuvert was set.
             */
            var chatCharge = false
            var chatOuvert = false
        }
    }

    // Each branch returns quietly until its conditions hold, so calling it many times before
    // sign-in completes has no effect.
    fun verifier() {
        if (etat.termine) return
        val url = etat.vue?.url ?: return
        if (service == Service.LINKEDIN) {
            if (!Pages.linkedinConnecte(url)) return
            val c = lireCookies(Pages.LINKEDIN_DOMAINES, Pages.LINKEDIN_VOULUS)
            if (!c.keys.containsAll(Pages.LINKEDIN_REQUIS)) return
            etat.termine = true
            // Adds the same browser identity string this WebView sends for non-Google services,
            // stored next to the cookies.
            val cookies = c + ("dalrilio_user_agent" to "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36")
            Depot.connecterMeta(Service.LINKEDIN, cookies, "linkedin")
            fini()
            return
        }
        if (service == Service.REDDIT) {
            if (!Pages.estReddit(url)) return
            val c = lireCookies(Pages.REDDIT_DOMAINES, Pages.REDDIT_VOULUS)
            if (!c.keys.containsAll(Pages.REDDIT_REQUIS)) return
            // The first time the cookies are complete, the view is sent to the chat page unless it
            // is already there. The load is posted rather than run inside the current callback.
            if (!etat.chatOuvert) {
                etat.chatOuvert = true
                if (url.startsWith("https://www.reddit.com/chat/")) etat.chatCharge = true
                else {
                    android.post { etat.vue?.loadUrl("https://www.reddit.com/chat/") }
                    return
                }
            }
            // Waits for onPageFinished on the chat URL to set chatCharge; a later tick or callback
            // then continues.
            if (!etat.chatCharge) return
            if ("csrf_token" !in c && "token_v2" !in c) return
            etat.termine = true
            Depot.connecterMeta(Service.REDDIT, c, "reddit")
            fini()
            return
        }
        if (service == Service.X) {
            if (!Pages.estX(url)) return
            val c = lireCookies(Pages.X_DOMAINES, Pages.X_VOULUS)
            if (!c.keys.containsAll(Pages.X_REQUIS)) return
            // The cookies can already exist while the login flow is still showing, so finishing
            // waits until the URL has left that flow.
            if ("/i/flow/login" in url) return
            etat.termine = true
            // Setting the state triggers the recomposition that swaps in CodeXChat. The timer
            // stops because termine is now true.
            android.post { codeX = c }
            return
        }
        if (service == Service.GOOGLE) {
            if (!url.startsWith("https://messages.google.com/")) return
            val c = lireCookies(Pages.GOOGLE_DOMAINES, Pages.GOOGLE_VOULUS)
            if (!c.keys.containsAll(Pages.GOOGLE_REQUIS)) return
            etat.termine = true
            Depot.connecterGoogle(c)
            fini()
            return
        }
        // Covers the remaining services. An unknown page returns null and keeps waiting.
        val canal = Pages.plateformeDe(url) ?: return
        // Rejects a page that does not match the service. For example, INSTAGRAM on a "messenger"
        // page gives true != false and returns, and MESSENGER on an "instagram" page gives false
        // != true and also returns.
        if ((service == Service.INSTAGRAM) != (canal == "instagram")) return
        val c = lireCookies(Pages.META_DOMAINES.getValue(canal), Pages.META_VOULUS)
        if (!c.keys.containsAll(Pages.META_REQUIS.getValue(canal))) return
        etat.termine = true
        Depot.connecterMeta(service, c, canal)
        fini()
    }

    // Keyed on Unit, so the timer starts once per composition of this screen. It reposts itself
    // every 2000 ms until termine is set.
    DisposableEffect(Unit) {
        val tic = object : Runnable {
            override fun run() {
                verifier()
                if (!etat.termine) android.postDelayed(this, 2000)
            }
        }
        android.postDelayed(tic, 2000)
        // Flushing writes the cookies collected so far to storage before the view is destroyed.
        onDispose {
            android.removeCallbacks(tic)
            CookieManager.getInstance().flush()
            etat.vue?.destroy()
        }
    }

    val titre = when (service) {
        Service.GOOGLE -> t("Connexion à Google")
        Service.MESSENGER -> t(if (plateforme == "facebook") "Connexion à Facebook" else "Connexion à Messenger")
        Service.INSTAGRAM -> t("Connexion à Instagram")
        Service.X -> t("Connexion à X")
        Service.REDDIT -> t("Connexion à Reddit")
        Service.LINKEDIN -> t("Connexion à LinkedIn")
        else -> service.court
    }

    Scaffold(
        containerColor = P.fond,
        topBar = {
            BarreHaut(
                title = { Text(titre) },
                navigationIcon = { IconButton(onClick = fini) { Icon(Icons.Filled.Close, null) } },
                colors = barreCouleurs(),
            )
        },
    ) { marges ->
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(marges),
            factory = { contexte ->
                WebView(contexte).apply {
                    // Stored so that verifier and the Reddit redirect can reach the view. The
                    // factory runs once per AndroidView.
                    etat.vue = this
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.userAgentString =
                        if (service == Service.GOOGLE) "Mozilla/5.0 (X11; Linux x86_64; rv:140.0) Gecko/20100101 Firefox/140.0"
                        else "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36"
                    // Liste vide : l'en-tête X-Requested-With n'est envoyé à aucune origine.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
                        // Asks WebView to send this header to no origin, where the feature exists.
                        WebSettingsCompat.setRequestedWithHeaderOriginAllowList(settings, emptySet())
                    }
                    val gestionnaire = CookieManager.getInstance()
                    gestionnaire.setAcceptCookie(true)
                    // Third-party cookies are accepted because some sign-in flows set cookies on
                    // domains other than the page's own.
                    gestionnaire.setAcceptThirdPartyCookies(this, true)
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(v: WebView?, url: String?) {
                            // This only counts while chatOuvert is true, so an earlier visit to
                            // the chat page before the cookies were complete does not set the
                            // flag.
                            if (etat.chatOuvert && url != null
                                && url.startsWith("https://www.reddit.com/chat/")
                            ) etat.chatCharge = true
                            verifier()
                        }

                        // Les navigations par pushState ne déclenchent pas onPageFinished.
                        override fun doUpdateVisitedHistory(vue: WebView?, url: String?, reloaded: Boolean) {
                            verifier()
                        }
                    }
                    // Each service starts at its own sign-in page. Other services use the Meta
                    // start page for the given plateforme, and getValue throws if that key is
                    // missing.
                    loadUrl(
                        when (service) {
                            Service.GOOGLE -> "https://accounts.google.com/AccountChooser?continue=https://messages.google.com/web/config"
                            Service.X -> "https://x.com/i/flow/login"
                            Service.REDDIT -> "https://www.reddit.com/login/"
                            Service.LINKEDIN -> "https://www.linkedin.com/login"
                            else -> Pages.META_DEBUT.getValue(plateforme)
                        }
                    )
                }
            },
        )
    }
}

@Composable
private fun CodeXChat(cookies: Map<String, String>, fini: () -> Unit) {
    val ecran = P.ecran
    // Holds at most four digits because of the filter in onValueChange.
    var code by remember { mutableStateOf("") }
    Scaffold(
        containerColor = ecran,
        topBar = {
            BarreHaut(
                title = { Text(t("Code d'accès X Chat")) },
                navigationIcon = { IconButton(onClick = fini) { Icon(Icons.Filled.Close, null) } },
                colors = barreCouleurs(),
            )
        },
    ) { marges ->
        Column(
            modifier = Modifier.fillMaxSize().padding(marges).defilementAvecOmbre().imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    t("X chiffre tes messages privés. Pour que Dalrilio puisse les lire, entre le code d'accès (4 chiffres) choisi dans X Chat. Dalrilio ne le garde pas."),
                    fontSize = 14.sp,
                    color = P.texte,
                )
                Text(
                    t("X verrouille X Chat après quelques codes faux."),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = P.danger,
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(4) },
                    label = { Text(t("Code à 4 chiffres")) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    shape = formeChamp,
                    colors = couleursChamp(),
                )
                // Passes the cookies stored by Connexion together with the code, then closes the
                // screen through the same fini.
                Button(
                    onClick = {
                        Depot.connecterX(cookies, code)
                        fini()
                    },
                    enabled = code.length == 4,
                    shape = formeBouton,
                    colors = ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent),
                ) { Text(t("Connecter X")) }
                Text(
                    t("Pas encore de code ? Active d'abord X Chat dans l'application X ou sur x.com/messages."),
                    fontSize = 13.sp,
                    color = P.textePale,
                )
            }
        }
    }
}
