/*
 * A stateless singleton shared through INSTANCE. apply leaves the conversion to Firebase's class
 * mapping, which returns null when the snapshot holds no data.
 */
package mapping;

import androidx.arch.core.util.Function;

import com.google.firebase.database.DataSnapshot;

import de.raltelix.hsk.content.AufmassSection;

/**
 * Maps a snapshot of a debitor's Aufmass node to its AufmassSection.
 */
public final class SnapshotListMapper implements Function<DataSnapshot, AufmassSection> {
    public static final SnapshotListMapper INSTANCE = new SnapshotListMapper();

    @Override
    public AufmassSection apply(DataSnapshot snapshot) {
        return snapshot.getValue(AufmassSection.class);
    }
}
