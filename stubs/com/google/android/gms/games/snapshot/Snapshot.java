// Stand-in for a Google Play saved game: a copy of one named save, opened from the saved-games
// server (Snapshots), with its contents and its metadata.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class Snapshot {

    final String name;
    byte[] bytes;
    final long lastModified;
    /** How many commits of this name the server held when this copy was opened. */
    final int version;

    Snapshot(String name, byte[] bytes, long lastModified, int version) {
        this.name = name;
        this.bytes = bytes;
        this.lastModified = lastModified;
        this.version = version;
    }

    public Contents getSnapshotContents() {
        return new Contents();
    }

    public Metadata getMetadata() {
        return new Metadata();
    }

    public class Contents {

        public byte[] readFully() throws IOException {
            return bytes.clone();
        }

        public boolean writeBytes(byte[] content) {
            bytes = content.clone();
            return true;
        }
    }

    public class Metadata {

        public long getLastModifiedTimestamp() {
            return lastModified;
        }
    }
}
