/*
 * Keeps listeners in a map keyed by hash code, so a listener with the same hash code replaces the
 * earlier one. The add methods return this instance so calls can be chained.
 */
package ai.systema.android.listener

open class SystemaCompositeListener<T> {

    private val listenerList = mutableMapOf<Int, T>()

    fun getListeners(): List<T> {
        // Returns a copy of the listeners in insertion order, so callers can iterate while the set
        // changes.
        return listenerList.values.toList()
    }

    fun addListeners(listeners: Array<T>): SystemaCompositeListener<T> {
        for (l in listeners) {
            listenerList[l?.hashCode() ?: 0] = l
        }
        return this
    }

    fun addListener(listener: T?): SystemaCompositeListener<T> {
        listener?.let{
            listenerList[listener.hashCode()] = listener
        }
        return this
    }

    fun removeListener(listener: T): T? {
        if (listenerList.containsKey(listener?.hashCode() ?: 0)) {
            return listenerList.remove(listener?.hashCode() ?: 0)
        }
        return null
    }

    fun clearAll() {
        listenerList.clear()
    }

}
