/*
 * Offers a single callback, onRefresh, to whatever can reload its content.
 */
package app.ui

interface Refreshable {
    fun onRefresh()
}
