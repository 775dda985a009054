/*
 * Wraps a given click listener in the composite click listener so that it runs ahead of any
 * listener the app later adds to the same button.
 */
package ai.systema.android.listener

import android.view.View.OnClickListener

/**
 * The click listener of a cart or wishlist button: a click runs the given Systema listener, such as
 * an AddToCartListener, then any listener added later.
 */
class SystemaButtonOnClickListener(
    systemaListener: OnClickListener
) : SystemaOnClickListener() {

    // Registered at construction, so the Systema listener comes first in getListeners() ahead of
    // any listener added later.
    init {
        addListener(systemaListener)
    }
}
