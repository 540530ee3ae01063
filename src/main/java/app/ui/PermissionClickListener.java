/*
 * Dialog button listener that asks for the storage-write and camera permissions together,
 * whichever button was pressed, since which is ignored. Kind 0 targets an AufmassWebFragment and
 * kind 1 a PartnerbereichActivity. Each uses its target's own request code. For the fragment, the
 * request goes to its host activity through requireActivity, which throws IllegalStateException if
 * the fragment is not attached. Because Activity.requestPermissions is used, the result is
 * delivered to that activity's onRequestPermissionsResult.
 */
package app.ui;

import android.content.DialogInterface;

import de.raltelix.hsk.PartnerbereichActivity;

public final class PermissionClickListener implements DialogInterface.OnClickListener {

    public final Object target;
    /**
     * Set by the constructor: 0 for a fragment target and 1 for an activity target; any value
     * other than 0 is cast as an activity.
     */
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                AufmassWebFragment fragment = (AufmassWebFragment) this.target;
                // The request goes through fragment.requireActivity() rather than the fragment itself.
                fragment.requireActivity().requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.CAMERA"}, fragment.getPermissionRequestCode());
                return;
            }
            default: {
                PartnerbereichActivity activity = (PartnerbereichActivity) this.target;
                activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.CAMERA"}, activity.getPermissionRequestCode());
                return;
            }
        }
    }

    public PermissionClickListener(PartnerbereichActivity target) {

        this.kind = 1;
        this.target = target;
    }

    public PermissionClickListener(AufmassWebFragment target) {

        this.kind = 0;
        this.target = target;
    }

}
