/*
 * Serves as one listener object for several unrelated callbacks, with kind, fixed by the
 * constructor, deciding how target is cast and which branch runs. DeferredProvider and
 * LateProvider register kinds 0 and 1 with whenAvailable, and handle stores the resolved provider
 * into their cachedProvider. onChanged refreshes a catalog adapter, a last-sync display on an
 * AufmassSelectionActivity, or an AufmassDocumentListFragment. apply, for an AufmassListViewModel,
 * keeps a section's items for the current user, sorts them and splits them by status into eight
 * lists, the shape the fragment branch of onChanged indexes with filteredListIndex. onComplete
 * logs a MainActivity sign-in result.
 */
package callbacks;

import android.util.Log;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.internal.InternalAuthProvider;
import com.google.firebase.appcheck.interop.InternalAppCheckTokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import de.raltelix.hsk.AufmassSelectionActivity;
import de.raltelix.hsk.LastSyncRunnable;
import de.raltelix.hsk.MainActivity;
import de.raltelix.hsk.content.AufmassItem;
import de.raltelix.hsk.content.AufmassSection;
import de.raltelix.hsk.content.AufmassSkelListKt;
import de.raltelix.hsk.content.Auftragsdaten;
import de.raltelix.hsk.content.UserContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.AufmassItemComparator;
import viewmodel.AufmassListViewModel;
import app.ui.AufmassDocumentListFragment;
import app.ui.AufmassListAdapter;
import app.ui.CatalogAdapter;

/**
 * Shared callback: {@code kind} selects what {@code target} holds and which work is done.
 */
public final class ActivityCallback implements Deferred.DeferredHandler, Observer, OnCompleteListener, Function<AufmassSection, Object> {
  /**
   * The runtime type of target must match kind, or the casts below throw ClassCastException.
   */
  public final Object target;
  /**
   * Set to 0–6 by the constructors. The switches fall back by default: handle treats any kind but
   * 0 as a LateProvider, and onChanged treats any kind but 2 and 3 as a CatalogAdapter (kind 4).
   */
  public final int kind;

  public ActivityCallback(CatalogAdapter adapter) {
    kind = 4;
    this.target = adapter;
  }

  public ActivityCallback(DeferredProvider deferredProvider) {
    kind = 0;
    this.target = deferredProvider;
  }

  public ActivityCallback(LateProvider lateProvider) {
    kind = 1;
    this.target = lateProvider;
  }

  public ActivityCallback(AufmassDocumentListFragment aufmassDocumentListFragment) {
    kind = 2;
    this.target = aufmassDocumentListFragment;
  }

  public ActivityCallback(AufmassSelectionActivity aufmassSelectionActivity) {
    kind = 3;
    this.target = aufmassSelectionActivity;
  }

  public ActivityCallback(MainActivity mainActivity) {
    this.kind = 5;
    this.target = mainActivity;
  };

  public ActivityCallback(AufmassListViewModel vm) {
    this.kind = 6;
    this.target = vm;
  };

  // MainActivity
  @Override
  public void onComplete(Task task) {
    // Casts without checking kind, so only an instance built with a MainActivity (kind 5) may be
    // registered as a completion listener.
    MainActivity m = (MainActivity)target;
    if (task.isSuccessful()) {
      Log.d(m.tag, "authenticateFirebase:signInWithCustomToken:success");
      Object user = UserContent.INSTANCE.getCurrentUser();
      Log.d(m.tag, "authenticateFirebase:signInWithCustomToken: UserContent.currentUser = " + user);
    }
    else {
      Log.w(m.tag, "signInWithCustomToken:failure", task.getException());
      // The token itself stays out of the log.
      Log.d(m.tag, "authenticateFirebase token failed");
    }
  }


  // Deferred provider became available
  @Override
  public void handle(Provider provider) {
    // Once the provider is stored here, the owner's getToken stops answering with a null token and
    // requests real ones.
    switch (this.kind) {
      default:
        ((LateProvider)this.target).cachedProvider.set((InternalAuthProvider)provider.get());
        break;
      case 0:
        ((DeferredProvider)this.target).cachedProvider.set((InternalAppCheckTokenProvider)provider.get());
        break;
    }
  }

  // LiveData
  @Override
  public void onChanged(Object data) {
    switch(this.kind) {
      default: {
        final CatalogAdapter adapter = (CatalogAdapter) this.target;
        List it = (List)data;
        Log.d(adapter.TAG, "loadItems: size = " + it.size());

        // The adapter keeps the LiveData's list itself, not a copy, then redraws every row.
        adapter.entries = it;
        adapter.notifyDataSetChanged();
        break;
      }
      case 3: {
        final AufmassSelectionActivity selectionActivity = (AufmassSelectionActivity) this.target;

        Log.d(selectionActivity.tag, "last firebase sync updating...");
        // data must be the last-sync value as a Long; the display change is posted through
        // runOnUiThread.
        selectionActivity.runOnUiThread(new LastSyncRunnable((Long) data, selectionActivity));

        break;
      }
      case 2: {
        final AufmassDocumentListFragment fragment = (AufmassDocumentListFragment) this.target;
        List<List<AufmassItem>> filteredLists = (List<List<AufmassItem>>) data;

        // A negative index skips the whole refresh. Otherwise it must address one of the lists in
        // data, for example 0 for the full sorted list built by apply.
        if (fragment.filteredListIndex >= 0) {
          AufmassListAdapter adapter = fragment.mAdapter;
          if (adapter != null) {
            List<AufmassItem> list = filteredLists.get(fragment.filteredListIndex);
            Log.d(adapter.getTag(), "loadItems: size = " + list.size());
            // The visible items and the full item set get the same list, and after the refresh the
            // search listener is called with empty text.
            adapter.setItems(list);
            adapter.setAllItems(list);
          } else {
            // A null mAdapter is reported as Kotlin's UninitializedPropertyAccessException naming
            // the property; the throw null after it is never reached.
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
          }

          adapter = fragment.mAdapter;
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          } else {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
          }

          SearchView.OnQueryTextListener queryListener = fragment.queryListener;
          if (queryListener != null) {
            queryListener.onQueryTextChange("");
          } else {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("queryListener");
            throw null;
          }

          if (fragment.gotoAufmassKey.length() > 0) {
            // first, find the index of the object in the filtered list
            int i = 0;
            int indexOfItem = -1;

            AufmassItem aufmassItem;
            // The scan does not stop at a match, so the last matching item wins: for keys [a, b,
            // a] and gotoAufmassKey a, indexOfItem ends at 2.
            for (Iterator iterator = filteredLists.get(fragment.filteredListIndex).iterator(); iterator.hasNext(); ++i) {
              // i turns negative only after wrapping past Integer.MAX_VALUE, which is reported as
              // an overflow.
              if (i < 0) {
                throw new ArithmeticException("Index overflow has happened.");
              }

              aufmassItem = (AufmassItem) iterator.next();
              if (aufmassItem.getItemKey().equals(fragment.gotoAufmassKey)) {
                Log.d(fragment.logTag, "scrollToAufmassItemKey found: " + aufmassItem.getItemKey() + ", " + fragment.gotoAufmassKey);
                indexOfItem = i;
              }
            }

            if (indexOfItem != -1) {
              LinearLayoutManager layoutManager = fragment.layoutManager;
              if (layoutManager != null) {
                // Offset 0 puts the found item at the start edge of the list.
                layoutManager.scrollToPositionWithOffset(indexOfItem, 0);
              } else {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mLayoutManager");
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
  public Object apply(AufmassSection data) {
    // Valid only for kind 6; the current Firebase user id is read once per call and used to filter
    // every item.
    AufmassListViewModel vm = (AufmassListViewModel)target;
    String firebaseUserId = UserContent.INSTANCE.getCurrentFirebaseUserId();
    Log.d(vm.tag.getValue(), "getFilteredAufmassListsData: firebaseUserId: " + firebaseUserId);

    ArrayList<AufmassItem> filteredList = new ArrayList<AufmassItem>();
    // A null section or a section without aufmasse still yields eight lists, all empty.
    if (data != null) {
      Map aufmasse = data.getAufmasse();
      if (aufmasse != null) {
        for (Map.Entry entry : (Set<Map.Entry>) aufmasse.entrySet()) {
          String itemKey = (String) entry.getKey();
          AufmassItem item = (AufmassItem) entry.getValue();
          // An item is kept only with Auftragsdaten and a non-empty debitor id, and then only when
          // its worker destination key equals the user id; a null user id matches nothing.
          boolean hasDebitorId = item.getAuftragsdaten() != null && item.getAuftragsdaten().getDebitor_id() != null && item.getAuftragsdaten().getDebitor_id().length() > 0;
          if (hasDebitorId) {
            if (item.getAuftragsdaten().getWorker().getDest().getKey().equals(firebaseUserId)) {
              // The map key is stored on the item, because onChanged matches items against gotoAufmassKey
              // by getItemKey.
              item.setItemKey(itemKey);
              filteredList.add(item);
            }
          }
        }
      }
    }

    // sort
    List<List<AufmassItem>> filteredLists = Arrays.asList(new List[]{new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()});

    // Arrays.asList fixes the outer list at eight entries, each a mutable ArrayList. List 0
    // receives all kept items sorted by AufmassItemComparator, with natural order breaking ties.
    List<AufmassItem> list = filteredLists.get(0);
    AufmassItemComparator comparator = new AufmassItemComparator<>();
    list.addAll(kotlin.collections.CollectionsKt.sortedWith(filteredList, comparator.thenComparing(Comparator.naturalOrder())));

    int i = 0;
    // Filter names map by position onto the lists: entry 0 is skipped because list 0 already holds
    // everything, and each later entry is a list whose first string is a status. If entry 1 starts
    // with status S, list 1 gets the items of list 0 whose status equals S, in the same sorted
    // order.
    Iterator iterator = AufmassSkelListKt.getFilterNames().iterator();
    while (iterator.hasNext()) {
      Object next = iterator.next();
      int nextIndex = i + 1;
      if (i < 0) {
        throw new ArithmeticException("Index overflow has happened.");
      }
      List<String> filterName = (List<String>) next;
      if (i != 0) {
        String name = filterName.get(0);
        filteredLists.get(i).clear();
        Iterable<AufmassItem> s = filteredLists.get(0);
        ArrayList<AufmassItem> filteredListsItem = new ArrayList<AufmassItem>();
        for (Object element : s) {
          Auftragsdaten auftragsdaten = ((AufmassItem)element).getAuftragsdaten();
          String status = auftragsdaten == null ? null : auftragsdaten.getStatus();
          if (name.equals(status)) {
            filteredListsItem.add((AufmassItem) element);
          }
        }
        filteredLists.get(i).addAll(filteredListsItem);
      }
      i = nextIndex;
    }

    return filteredLists;
  }
}
