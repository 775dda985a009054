/*
 * Forwards each click, including a null view, to the held listeners. The class is open so that
 * subclasses can register their Systema listener in init, before any listener the app adds.
 */
package ai.systema.android.listener

import android.view.View
import android.view.View.OnClickListener

/**
 * A click listener that passes each click to every listener it holds, in the order they were
 * added. A view keeps a single click listener, so this is how the Systema listener and the app's
 * own listener both run.
 */
open class SystemaOnClickListener : SystemaCompositeListener<OnClickListener>(), OnClickListener {

    override fun onClick(v: View?) {
        for (l in getListeners()) {
            l.onClick(v)
        }
    }
}
