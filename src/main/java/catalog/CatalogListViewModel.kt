/*
 * Holds no value at first, so observers receive nothing until someone sets entries.
 */
package catalog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import de.raltelix.hsk.content.CatalogEntry

/**
 * The catalogue entries CatalogListActivity shows.
 */
class CatalogListViewModel : ViewModel() {
    val entries = MutableLiveData<List<CatalogEntry>>()
}
