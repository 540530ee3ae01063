/*
 * The result may be null, so callers must handle a host without one.
 */
package search

import android.content.ComponentName

/**
 * A host that names the searchable component for the search views it shows.
 */
interface SearchableHost {
    fun getSearchComponent(): ComponentName?
}
