/*
 * Serves every main menu button from one class. The selector given at construction picks the
 * screen, and onClick logs a label and starts that activity with an explicit Intent from
 * MainActivity. 0 opens AufmassSelectionActivity, 1 NewsActivity, 2 VrEntryListActivity, 3 and 4
 * CatalogListActivity, 5 PartnerbereichActivity, 6 LoginActivity, and any other value
 * UserProfileActivity.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import de.raltelix.hsk.AufmassSelectionActivity;
import de.raltelix.hsk.CatalogListActivity;
import de.raltelix.hsk.LoginActivity;
import de.raltelix.hsk.MainActivity;
import de.raltelix.hsk.NewsActivity;
import de.raltelix.hsk.PartnerbereichActivity;
import de.raltelix.hsk.UserProfileActivity;
import de.raltelix.hsk.VrEntryListActivity;

public final class MainMenuClickListener implements View.OnClickListener {
    public final int selector;
    public final MainActivity activity;

    public MainMenuClickListener(MainActivity mainActivity, int selector) {
        this.selector = selector;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // The selector is final, so a given listener always opens the same screen.
        switch (this.selector) {
            case 0:
                MainActivity mainActivity = this.activity;
                Log.d(mainActivity.tag, "onStartAufmassManager");
                mainActivity.startActivity(new Intent(mainActivity, AufmassSelectionActivity.class));
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                Log.d(mainActivity2.tag, "onStartNewsListActivity");
                mainActivity2.startActivity(new Intent(mainActivity2, NewsActivity.class));
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                Log.d(mainActivity3.tag, "onStartInteraktivListActivity");
                mainActivity3.startActivity(new Intent(mainActivity3, VrEntryListActivity.class));
                return;
            case 3:
                MainActivity mainActivity4 = this.activity;
                Log.d(mainActivity4.tag, "onStartCatalogListActivity");
                Intent intent = new Intent(mainActivity4, CatalogListActivity.class);
                // The catalog list receives its contentType extra as a string, "1" here and "0" in
                // the next case. Both cases log the same label, so only the extra tells them
                // apart.
                intent.putExtra("contentType", "1");
                mainActivity4.startActivity(intent);
                return;
            case 4:
                MainActivity mainActivity5 = this.activity;
                Log.d(mainActivity5.tag, "onStartCatalogListActivity");
                Intent intent2 = new Intent(mainActivity5, CatalogListActivity.class);
                intent2.putExtra("contentType", "0");
                mainActivity5.startActivity(intent2);
                return;
            case 5:
                MainActivity mainActivity6 = this.activity;
                Log.d(mainActivity6.tag, "onStartPartnerbereichActivity");
                mainActivity6.startActivity(new Intent(mainActivity6, PartnerbereichActivity.class));
                return;
            case 6:
                MainActivity mainActivity7 = this.activity;
                Log.d(mainActivity7.tag, "onStartLoginActivity");
                mainActivity7.startActivity(new Intent(mainActivity7, LoginActivity.class));
                return;
            // Reached by 7 and by any value outside 0 to 6, so an unexpected selector opens the
            // user profile rather than failing.
            default:
                MainActivity mainActivity8 = this.activity;
                Log.d(mainActivity8.tag, "onStartUserProfileActivity");
                mainActivity8.startActivity(new Intent(mainActivity8, UserProfileActivity.class));
                return;
        }
    }
}
