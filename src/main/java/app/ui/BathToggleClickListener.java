/*
 * Switches a panorama between two images on each click. The fragment's isLoaded flag is shared
 * state that picks the file and is inverted afterwards, and the button label changes with it.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import de.raltelix.hsk.R;

public final class BathToggleClickListener implements View.OnClickListener {
    public final PanoFragment owner;
    public final String newKey;
    public final String oldKey;
    public final Button toggleButton;

    public BathToggleClickListener(PanoFragment panoFragment, String newKey, String oldKey, Button button) {
        this.owner = panoFragment;
        this.newKey = newKey;
        this.oldKey = oldKey;
        this.toggleButton = button;
    }

    @Override
    public final void onClick(View view) {
        PanoFragment panoFragment = this.owner;
        String newKey = this.newKey;
        String oldKey = this.oldKey;
        Button button = this.toggleButton;

        String fileName;
        // Starting from false, the first click builds a name from newKey alone with 0 and sets
        // show_new_bath. isLoaded then becomes true, so the next click also passes oldKey, with 2.
        if (panoFragment.isLoaded) {
            fileName = panoFragment.buildFileName(newKey, oldKey, 2);
            button.setText(R.string.show_old_bath);
        } else {
            fileName = panoFragment.buildFileName(newKey, (String) null, 0);
            button.setText(R.string.show_new_bath);
        }
        Log.d(panoFragment.TAG, "toggle: " + fileName + ", " + panoFragment.isLoaded);
        panoFragment.loadImage(fileName);
        // The flag is flipped only after loadImage, so the log and the file choice both see the
        // state from before the click.
        panoFragment.isLoaded = !panoFragment.isLoaded;
    }
}
