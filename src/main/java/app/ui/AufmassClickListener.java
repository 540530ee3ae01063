/*
 * Handles the clicks of the Aufmass add screen, with kind choosing the action. Kind 0 checks that
 * the Kommission field is filled, builds a new AufmassItem and starts two Firebase writes under
 * aufmass/<debitorId>: the item's Auftragsdaten below aufmasse/<itemKey>, and the assignment time
 * below worker/<firebaseUserId>/assigned/<itemKey>. It then hands the item key to the fragment's
 * listener. Kind 1 shows the optional fields, kind 2 opens a time picker, and any other kind opens
 * a date picker. Both writes run asynchronously and report to AufmassSaveCallback and
 * WorkerStateCallback, which only log.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import de.raltelix.hsk.R;
import de.raltelix.hsk.content.AufmassItem;
import de.raltelix.hsk.content.MainConfig;

import kotlin.jvm.internal.Intrinsics;

public final class AufmassClickListener implements View.OnClickListener {

    /**
     * Chooses the branch in onClick: 0 saves, 1 shows the optional fields, 2 opens the time
     * picker, and any other value opens the date picker.
     */
    public final int kind;

    public final AufmassAddFragment owner;


    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                AufmassAddFragment owner = this.owner;
                View root = owner.getView();
                CharSequence text = ((EditText) (root == null ? null
                        : root.findViewById(R.id.aufmass_new_kommission))).getText();
                // An empty Kommission only puts an error on the field; nothing is written and the
                // listener is not told.
                boolean valid = false;
                if (text.length() == 0) {
                    View errorRoot = owner.getView();
                    ((EditText) (errorRoot == null ? null : errorRoot.findViewById(R.id.aufmass_new_kommission)))
                            .setError("Kommission fehlt");
                } else {
                    valid = true;
                }
                if (valid) {
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // The key joins the instance id and the click time in milliseconds, so
                    // instance "abc" at 12345 gives "aufmass_abc_12345"; it names the aufmasse
                    // entry and the worker assignment entry.
                    String itemKey = "aufmass_" + MainConfig.INSTANCE.getOrSetInstanceId() + "_" + timestamp;
                    // Only the key and the fragment's Auftragsdaten carry data here; the other
                    // constructor arguments are zeros, empty strings and null.
                    AufmassItem item = new AufmassItem(itemKey, owner.getAuftragsdaten(), 0L, 0L, "", null, "");
                    try {
                        StringBuilder builder = new StringBuilder().append("aufmass/");
                        String debitorId = owner.debitorId;
                        if (debitorId == null) {
                            // Throws UninitializedPropertyAccessException when debitorId was never
                            // set; the catch below logs it, so nothing is written.
                            Intrinsics.throwUninitializedPropertyAccessException("debitorId");
                            throw null;
                        }
                        String auftragsdatenPath = builder.append(debitorId).append("/aufmasse/").append(itemKey)
                                .append("/auftragsdaten").toString();
                        Log.d(owner.logTag, "commitAufmass start: " + auftragsdatenPath + ", " + item);
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        Log.d(owner.logTag, "commit aufmass db: " + database);
                        DatabaseReference reference = database.getReference(auftragsdatenPath);
                        Log.d(owner.logTag, "commit aufmass ref: " + reference);
                        // Only the Auftragsdaten object is stored at this path, not the whole
                        // item; the write completes later on the callback.
                        reference.setValue(item.getAuftragsdaten(), new AufmassSaveCallback(owner, item));
                        StringBuilder workerBuilder = new StringBuilder().append("aufmass/");
                        String workerDebitorId = owner.debitorId;
                        if (workerDebitorId == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("debitorId");
                            throw null;
                        }
                        StringBuilder assignedBuilder = workerBuilder.append(workerDebitorId).append("/worker/");
                        String firebaseUserId = owner.firebaseUserId;
                        // If firebaseUserId is unset, the Auftragsdaten write above has already
                        // started, and only the assignment write is skipped.
                        if (firebaseUserId == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("firebaseUserId");
                            throw null;
                        }
                        String assignedPath = assignedBuilder.append(firebaseUserId).append("/assigned/").append(itemKey)
                                .toString();
                        // This is a second clock read, so it can differ from the timestamp in
                        // itemKey; the same value is passed to the callback so that its log
                        // matches what was written.
                        long assignedAt = System.currentTimeMillis();
                        database.getReference(assignedPath).setValue(assignedAt, new WorkerStateCallback(owner, assignedPath, assignedAt));
                    } catch (Throwable e) {
                        Log.e(owner.logTag, "something happended while saving new aufmass to firebase: " + e);
                    }
                    Log.d(owner.logTag, "after saving attempt");
                    // Runs right after the writes are started, before they complete and even when
                    // starting them failed, so the listener gets the key in every case where the
                    // Kommission was filled.
                    owner.listener.onInteraction(item.getItemKey());
                }
                return;
            }
            case 1: {
                AufmassAddFragment owner = this.owner;
                View root = owner.getView();
                ((LinearLayout) (root == null ? null : root.findViewById(R.id.aufmass_new_optionals)))
                        .setVisibility(View.VISIBLE);
                View toggleRoot = owner.getView();
                ((TextView) (toggleRoot != null ? toggleRoot.findViewById(R.id.aufmass_addedit_show_optionals) : null))
                        .setVisibility(View.GONE);
                return;
            }
            case 2: {
                AufmassAddFragment owner = this.owner;
                TimePickerFragment picker = new TimePickerFragment();
                // The picker is shown through the fragment's child fragment manager under the tag
                // "timePicker"; the date branch uses "datePicker".
                picker.show(owner.getChildFragmentManager(), "timePicker");
                return;
            }
            default: {
                AufmassAddFragment owner = this.owner;
                DatePickerFragment picker = new DatePickerFragment();
                picker.show(owner.getChildFragmentManager(), "datePicker");
                return;
            }
        }
    }

    public AufmassClickListener(AufmassAddFragment owner, int kind) {

        this.kind = kind;
        this.owner = owner;
    }
}
