/*
 * One click listener for the rows of three lists, with kind chosen by the constructor used.
 * Catalog rows (kind 0) open only when the downloaded file named by the entry's dlkey is present
 * and not empty. News rows (kind 1) open only when their stored file exists. VR rows (kind 2)
 * always pass name and key on. Each branch reaches its adapter's listener field and does nothing
 * when that listener is null. For kind 2 the owner and holder fields are swapped compared with the
 * other kinds.
 */
package app.ui;

import android.view.View;

import de.raltelix.hsk.NewsListFragment;
import de.raltelix.hsk.content.CatalogEntry;
import de.raltelix.hsk.content.MainConfig;
import de.raltelix.hsk.content.NewsEntry;
import de.raltelix.hsk.content.ViurFile;
import de.raltelix.hsk.content.ViurFileDest;
import de.raltelix.hsk.content.VrSceneEntry;

import app.download.CatalogSyncTask;

import java.io.File;

public final class HolderClickListener implements View.OnClickListener {

    // For kind 2, owner is the view holder; otherwise it is the adapter.
    public final Object owner;

    // For kind 2, holder is the adapter; otherwise it is the view holder.
    public final Object holder;

    /**
     * Set only by the constructors, to 0 for catalog, 1 for news and 2 for VR; the switch sends 2,
     * and any value other than 0 or 1, to the VR branch.
     */
    public final int kind;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                CatalogAdapter.CatalogViewHolder viewHolder = (CatalogAdapter.CatalogViewHolder) this.holder;
                CatalogAdapter adapter = (CatalogAdapter) this.owner;
                CatalogEntry entry = viewHolder.entry;
                ViurFile file = entry.getFile();
                String dlkey = null;
                // A missing file, dest or dlkey leaves dlkey null, so the click does nothing.
                if (file != null) {
                    ViurFileDest dest = file.getDest();
                    if (dest != null) {
                        dlkey = dest.getDlkey();
                    }
                }
                if (dlkey != null) {
                    File catalogFile = new File(MainConfig.INSTANCE.getCatalogStorageDirectory(), dlkey);
                    // A catalog file that does not exist yet is ignored; the click is not reported
                    // and no sync is started.
                    if (catalogFile.exists()) {
                        // A file of 0 bytes is treated as a failed download: it is deleted and
                        // CatalogSyncTask is started to fetch it again, and the entry is not
                        // opened on this click.
                        if (catalogFile.length() > 0L) {
                            CatalogEntryListener listener = adapter.listener;
                            if (listener != null) {
                                listener.onEntrySelected(viewHolder.entry);
                            }
                        } else {
                            catalogFile.delete();
                            CatalogSyncTask.start();
                        }
                    }
                }
                return;
            }
            case 1: {
                NewsAdapter.NewsViewHolder viewHolder = (NewsAdapter.NewsViewHolder) this.holder;
                NewsAdapter adapter = (NewsAdapter) this.owner;
                NewsEntry entry = viewHolder.entry;
                // The file name is the firebase key without a leading "news_". The entry
                // opens only if that file exists.
                String fileName = kotlin.text.StringsKt.removePrefix(entry.getKey_firebase(), "news_");
                // A missing file means the click is ignored; no download is started here, unlike
                // in the catalog branch.
                if (new File(MainConfig.INSTANCE.getNewsStorageDirectory(), fileName).exists()) {
                    NewsListFragment.NewsListClickListener listener = adapter.listener;
                    if (listener != null) {
                        listener.onNewsEntryClick(viewHolder.entry);
                    }
                }
                return;
            }
            default: {
                // Casts follow the swapped fields set by the VR constructor: holder is the adapter
                // and owner is the view holder.
                VrEntryAdapter adapter = (VrEntryAdapter) this.holder;
                VrEntryAdapter.VrEntryViewHolder viewHolder = (VrEntryAdapter.VrEntryViewHolder) this.owner;
                VrEntryListListener listener = adapter.listener;
                if (listener != null) {
                    VrSceneEntry entry = viewHolder.entry;
                    String name = entry.getName();
                    // Unlike the other branches, this one checks no file on disk before notifying.
                    listener.onEntrySelected(name, viewHolder.entry.getKey());
                }
                return;
            }
        }
    }

    public HolderClickListener(CatalogAdapter.CatalogViewHolder holder, CatalogAdapter owner) {

        this.kind = 0;
        this.holder = holder;
        this.owner = owner;
    }

    /**
     * Puts the adapter into holder and the view holder into owner, the reverse of the other two
     * constructors; the VR branch relies on this.
     */
    public HolderClickListener(VrEntryAdapter vrEntryAdapter, VrEntryAdapter.VrEntryViewHolder holder) {
        this.kind = 2;
        this.holder = vrEntryAdapter;
        this.owner = holder;
    }

    public HolderClickListener(NewsAdapter.NewsViewHolder holder, NewsAdapter owner) {

        this.kind = 1;
        this.holder = holder;
        this.owner = owner;
    }
}
