// Stand-in for Google Play saved games' metadata change; the plugin commits an empty one, which
// leaves the metadata as it was.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    public static class Builder {

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
