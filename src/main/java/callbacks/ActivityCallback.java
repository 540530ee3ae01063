package callbacks;

import android.util.Log;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.r_2;
import androidx.recyclerview.widget.LinearLayoutManager;

import de.raltelix.hsk.AufmassSelectionActivity;
import de.raltelix.hsk.MainActivity;
import de.raltelix.hsk.content.AufmassItem;
import de.raltelix.hsk.content.AufmassSection;
import de.raltelix.hsk.content.AufmassSkelListKt;
import de.raltelix.hsk.content.Auftragsdaten;
import de.raltelix.hsk.content.UserContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.AufmassItemComparator;
import model.AufmassListsModel;
import app.ui.AufmassDocumentListFragment;
import app.ui.AufmassListAdapter;
import app.ui.CatalogAdapter;

/**
 * Shared callback: {@code kind} selects which target {@code activity} holds and which work is done.
 */
public final class ActivityCallback implements d5.a_2.a_3, r_2, v2.b_2, m.a_2 {
  /**
   * The runtime type of activity must match kind, or the casts below throw ClassCastException.
   */
  public final Object activity;
  public final int kind;

  public ActivityCallback(CatalogAdapter adapter) {
    kind = 4;
    this.activity = adapter;
  }

  public ActivityCallback(DeferredProvider deferredProvider) {
    kind = 0;
    this.activity = deferredProvider;
  }

  public ActivityCallback(LateProvider lateProvider) {
    kind = 1;
    this.activity = lateProvider;
  }

  public ActivityCallback(AufmassDocumentListFragment aufmassDocumentListFragment) {
    kind = 2;
    this.activity = aufmassDocumentListFragment;
  }

  public ActivityCallback(AufmassSelectionActivity aufmassSelectionActivity) {
    kind = 3;
    this.activity = aufmassSelectionActivity;
  }

  public ActivityCallback(MainActivity mainActivity) {
    this.kind = 5;
    this.activity = mainActivity;
  };

  public ActivityCallback(AufmassListsModel vm) {
    this.kind = 6;
    this.activity = vm;
  };

  // MainActivity
  @Override
  public void b(v2.e_2 task) {
    // Casts without checking kind, so this should only be reached through the MainActivity
    // constructor (kind 5).
    MainActivity m = (MainActivity)activity;
    if (task.j()) {
      Log.d(m.tag, "authenticateFirebase:signInWithCustomToken:success");
      Object user = UserContent.INSTANCE.getCurrentUser();
      Log.d(m.tag, "authenticateFirebase:signInWithCustomToken: UserContent.currentUser = " + user);
    }
    else {
      Log.w(m.tag, "signInWithCustomToken:failure", task.f());
      Log.d(m.tag, "authenticateFirebase token failed: " + UserContent.INSTANCE.getKeyExchangeData().getFirebase());
    }
  }


  // Deferred provider became available
  @Override
  public void d(d5.b_2 provider) {
    // Kind 0 holds a DeferredProvider. Every other kind is treated as a LateProvider here.
    switch (this.kind) {
      default:
        ((LateProvider)this.activity).cachedProvider.set((i4.b_2)provider.get());
        break;
      case 0:
        ((DeferredProvider)this.activity).cachedProvider.set((f4.a_2)provider.get());
        break;
    }
  }

  // LiveData
  @Override
  public void c(Object data) {
    // Kinds 2 and 3 are handled explicitly. Every other kind, including 4, is assumed to hold a
    // CatalogAdapter.
    switch(this.kind) {
      default: {
        final CatalogAdapter adapter = (CatalogAdapter) this.activity;
        List it = (List)data;
        Log.d(adapter.TAG, "loadItems: size = " + it.size());

        adapter.entries = it;
        adapter.o.b();
        break;
      }
      case 3: {
        final AufmassSelectionActivity selectionActivity = (AufmassSelectionActivity) this.activity;

        Log.d(selectionActivity.tag, "last firebase sync updating...");
        // data must be a Long, and the update is posted to the UI thread.
        selectionActivity.runOnUiThread(new j4.i_2((Long) data, selectionActivity));

        break;
      }
      case 2: {
        final AufmassDocumentListFragment fragment = (AufmassDocumentListFragment) this.activity;
        List<List<AufmassItem>> filteredLists = (List<List<AufmassItem>>) data;

        // A negative index means no filter is selected, and the update is ignored.
        if (fragment.filteredListIndex >= 0) {
          AufmassListAdapter adapter = fragment.adapter;
          if (adapter != null) {
            // data holds one list per filter, so filteredListIndex must be below its size.
            List list = (List) filteredLists.get(fragment.filteredListIndex);
            Log.d(adapter.TAG, "loadItems: size = " + list.size());
            // The displayed and full item lists share one instance.
            adapter.displayedItems = list;
            adapter.items = list;
          } else {
            o6.i_2.h("mAdapter");
            throw null;
          }

          adapter = fragment.adapter;
          if (adapter != null) {
            adapter.o.b();
          } else {
            o6.i_2.h("mAdapter");
            throw null;
          }

          SearchView.l_2 queryListener = fragment.queryListener;
          if (queryListener != null) {
            queryListener.a("");
          } else {
            o6.i_2.h("queryListener");
            throw null;
          }

          // An empty key means there is no item to scroll to.
          if (fragment.gotoAufmassKey.length() > 0) {
            // first, find the index of the object in the filtered list
            int i = 0;
            // Stays -1 when nothing matches. If several items share the key, the last index wins.
            int indexOfItem = -1;

            AufmassItem aufmassItem;
            for (Iterator iterator = ((Iterable) filteredLists.get(fragment.filteredListIndex)).iterator(); iterator.hasNext(); ++i) {
              // Guards against the index counter overflowing into negative values.
              if (i < 0) {
                w2.a_2.D();
                throw null;
              }

              aufmassItem = (AufmassItem) iterator.next();
              if (o6.i_2.a(aufmassItem.getItemKey(), fragment.gotoAufmassKey)) {
                Log.d(fragment.logTag, "scrollToAufmassItemKey found: " + aufmassItem.getItemKey() + ", " + fragment.gotoAufmassKey);
                indexOfItem = i;
              }
            }

            if (indexOfItem != -1) {
              LinearLayoutManager layoutManager = fragment.layoutManager;
              if (layoutManager != null) {
                layoutManager.x = indexOfItem;
                layoutManager.y = 0;
                LinearLayoutManager.d_2 pendingState = layoutManager.z;
                if (pendingState != null) {
                  pendingState.o = -1;
                }
                layoutManager.v0();
              } else {
                o6.i_2.h("mLayoutManager");
                throw null;
              }
            }
          }
        }
        break;
      }
    }
  }

  // Builds the filtered Aufmass lists of an AufmassSection
  @Override
  public Object a(Object data) {
    // Ignores kind, so it is only meaningful for kind 6. It returns eight lists: index 0 holds all
    // of the current user's items, sorted. Index i > 0 holds those items whose status equals the
    // first name of filter i.
    AufmassSection it = (AufmassSection)data;

    AufmassListsModel vm = (AufmassListsModel)activity;
    String firebaseUserId = UserContent.INSTANCE.getCurrentFirebaseUserId();
    Log.d((String)vm.tag.getValue(), "getFilteredAufmassListsData: firebaseUserId: " + firebaseUserId);

    ArrayList<AufmassItem> filteredList = new ArrayList<AufmassItem>();
    // A null section or a null aufmasse map yields eight empty lists.
    if (it != null) {
      Map aufmasse = it.getAufmasse();
      if (aufmasse != null) {
        for (Map.Entry entry : (Set<Map.Entry>) aufmasse.entrySet()) {
          String itemKey = (String) entry.getKey();
          AufmassItem item = (AufmassItem) entry.getValue();
          // Keeps only items with a non-empty debitor id whose worker destination key equals the
          // current Firebase user id.
          boolean isItemId = item.getAuftragsdaten() != null && item.getAuftragsdaten().getDebitor_id() != null && item.getAuftragsdaten().getDebitor_id().length() > 0;
          if (isItemId) {
            if (o6.i_2.a(item.getAuftragsdaten().getWorker().getDest().getKey(), firebaseUserId)) {
              // The map key is stored on the item, because c matches items against gotoAufmassKey
              // by getItemKey.
              item.setItemKey(itemKey);
              filteredList.add(item);
            }
          }
        }
      }
    }

    // sort
    List<List<AufmassItem>> filteredLists = w2.a_2.n(new List[]{new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()});

    List list = (List) filteredLists.get(0);
    AufmassItemComparator comparator = new AufmassItemComparator<>();
    g6.c_2 then = g6.c_2.a;
    o6.i_2.d(comparator, "$this$then");
    o6.i_2.d(then, "comparator");
    // The filtered buckets are built from bucket 0, so they keep this ordering.
    list.addAll(e6.q_2.l0(filteredList, new g6.a_2(comparator, then)));

    int i = 0;
    Iterator iterator = AufmassSkelListKt.getFilterNames().iterator();
    while (iterator.hasNext()) {
      Object next = iterator.next();
      int nextIndex = i + 1;
      if (i < 0) {
        w2.a_2.D();
        throw null;
      }
      List<String> filterName = (List<String>) next;
      // Index 0 is the unfiltered list and is left as built.
      if (i != 0) {
        String name = (String) filterName.get(0);
        ((List) filteredLists.get(i)).clear();
        Iterable s = (Iterable)filteredLists.get(0);
        ArrayList<AufmassItem> filteredListsItem = new ArrayList<AufmassItem>();
        for (Object element : s) {
          Auftragsdaten auftragsdaten = ((AufmassItem)element).getAuftragsdaten();
          // A missing Auftragsdaten gives a null status.
          String o = auftragsdaten == null ? null : auftragsdaten.getStatus();
          if (o6.i_2.a(o, name)) {
            filteredListsItem.add((AufmassItem) element);
          }
        }
        ((List) filteredLists.get(i)).addAll(filteredListsItem);
      }
      i = nextIndex;
    }

    return filteredLists;
  }
}
