/*
 * The file is read once, in the constructor, so a sync after the view model exists is not shown
 * until a new instance reads it again.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.NewsEntry
import de.raltelix.hsk.content.NewsSkellist
import java.io.File

/**
 * The news list read from the synced news.json in the news folder; empty while nothing is synced.
 */
class NewsViewModel : ViewModel() {
    val news: LiveData<List<NewsEntry>> = MutableLiveData(readNews())

    private fun readNews(): List<NewsEntry> {
        val newsFile = File(MainConfig.newsStorageDirectory, "news.json")
        if (!newsFile.isFile) return emptyList()
        // Only the skellist of the parsed root is kept.
        return Gson().fromJson(newsFile.readText(), NewsSkellist::class.java).skellist
    }
}
