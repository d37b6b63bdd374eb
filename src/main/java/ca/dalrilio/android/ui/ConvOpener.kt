package ca.dalrilio.android.ui

import ca.dalrilio.android.Conv

/** Ouvre une conversation par appui direct sur une ligne. */
internal fun ConvOpener(
    ouvrir: (String) -> Unit,
    c: Conv,
): () -> Unit = { ouvrir(c.id) }
