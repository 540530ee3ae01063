/*
 * Holds the state for two kinds of callback in one class. As an OnSuccessListener it stamps the
 * current order's last change time in Firebase, then sends the web page its reply. As a LiveData
 * Observer it posts a runnable to the RecyclerView that puts the new news list into the adapter.
 * The selector set by the constructor decides which casts are valid.
 */
package app.ui;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import de.raltelix.hsk.NewsActivity;
import de.raltelix.hsk.NewsListFragment;
import de.raltelix.hsk.content.PayloadWithData;

import java.util.List;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import kotlin.jvm.internal.Intrinsics;

/**
 * The constructor fixes the job. Selector 0 holds fragment, bridge and payload for onSuccess. Selectors 1
 * and 2 hold a RecyclerView, its adapter and the owning news screen for onChanged.
 */
public final class ListenerBinder implements OnSuccessListener, Observer {
    public final int selector;
    /**
     * target, holder and data are typed Object because their classes differ by selector, and each
     * method casts them back.
     */
    public final Object target;
    public final Object holder;
    public final Object data;

    public ListenerBinder(AufmassWebFragment aufmassWebFragment, AufmassWebFragment.JsBridge jsBridge, PayloadWithData payloadWithData) {
        this.selector = 0;
        this.target = aufmassWebFragment;
        this.holder = jsBridge;
        this.data = payloadWithData;
    }

    public ListenerBinder(RecyclerView recyclerView, NewsAdapter newsAdapter, NewsActivity newsActivity) {
        this.selector = 1;
        this.target = recyclerView;
        this.holder = newsAdapter;
        this.data = newsActivity;
    }

    public ListenerBinder(RecyclerView recyclerView, NewsAdapter newsAdapter, NewsListFragment newsListFragment) {
        this.selector = 2;
        this.target = recyclerView;
        this.holder = newsAdapter;
        this.data = newsListFragment;
    }

    // Stores the time of the last change, then notifies the web container.
    @Override
    public void onSuccess(Object value) {
        // onSuccess ignores the selector and casts for the selector-0 layout, so it is only
        // meaningful for an instance built with the first constructor.
        AufmassWebFragment aufmassWebFragment = (AufmassWebFragment) this.target;
        AufmassWebFragment.JsBridge jsBridge = (AufmassWebFragment.JsBridge) this.holder;
        PayloadWithData payloadWithData = (PayloadWithData) this.data;
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        StringBuilder path = new StringBuilder("aufmass/").append(aufmassWebFragment.getDebitorNr()).append("/aufmasse/");
        String currentDocId = aufmassWebFragment.currentDocId;
        if (currentDocId == null) {
            // A missing currentDocId throws UninitializedPropertyAccessException before anything
            // is written or posted.
            Intrinsics.throwUninitializedPropertyAccessException("currentDocId");
            throw null;
        }
        // With debitor number 123 and doc id d9, the path is
        // aufmass/123/aufmasse/d9/auftragsdaten/lastChangeDate.
        DatabaseReference reference = database.getReference(path.append(currentDocId).append("/auftragsdaten/lastChangeDate").toString());
        // The value is the epoch time in milliseconds as a string. With no completion listener the
        // write is not awaited, so the page reply below is posted at once.
        reference.setValue(String.valueOf(System.currentTimeMillis()), null, null);
        // Selector 2 makes JsSaveRunnable send the empty reply that is logged as changeDataFir.
        jsBridge.webView.post(new JsSaveRunnable(payloadWithData, jsBridge, 2));
    }

    @Override
    public void onChanged(Object value) {
        int selector = this.selector;
        Object target = this.target;
        Object data = this.data;
        Object holder = this.holder;
        // Selector 1 feeds AdapterUpdateRunnable, and every other value goes to
        // NewsListUpdateRunnable. Posting to the RecyclerView moves the adapter change onto the
        // view's message queue.
        switch (selector) {
            case 1:
                RecyclerView recyclerView = (RecyclerView) target;
                NewsAdapter newsAdapter = (NewsAdapter) holder;
                NewsActivity newsActivity = (NewsActivity) data;
                List list = (List) value;
                recyclerView.post(new AdapterUpdateRunnable(newsAdapter, list, newsActivity, recyclerView));
                return;
            default:
                RecyclerView recyclerView2 = (RecyclerView) target;
                NewsAdapter newsAdapter2 = (NewsAdapter) holder;
                NewsListFragment newsListFragment = (NewsListFragment) data;
                List list2 = (List) value;
                recyclerView2.post(new NewsListUpdateRunnable(newsAdapter2, list2, newsListFragment));
                return;
        }
    }
}
