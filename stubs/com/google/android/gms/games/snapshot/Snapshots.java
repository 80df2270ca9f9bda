// Stand-in for Google Play saved games: the saved-games server, in memory, by name. A commit of a
// copy opened before another commit of the same name leaves a conflict, which the next open
// reports (4004) until resolveConflict keeps one of the two.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {

    public static final int STATUS_OK = 0;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

    private final Map<String, Snapshot> saved = new HashMap<>();
    private final Map<String, Snapshot> conflicts = new HashMap<>();
    /** Each commit is stamped later than the one before it. */
    private long lastStamp;

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
        client.checkConnected();
        Snapshot last = saved.get(name);
        if (conflicts.containsKey(name)) {
            return new PendingResult<>(new OpenSnapshotResult(STATUS_SNAPSHOT_CONFLICT, copy(last), conflicts.get(name), name));
        }
        if (last == null && !create) {
            return new PendingResult<>(new OpenSnapshotResult(STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
        }
        Snapshot opened = last == null ? new Snapshot(name, new byte[0], 0, 0) : copy(last);
        return new PendingResult<>(new OpenSnapshotResult(STATUS_OK, opened, null, null));
    }

    /**
     * Ignores the metadata change and returns nothing, unlike Play games services, whose
     * commitAndClose applies the change and gives a PendingResult of the commit result.
     */
    public synchronized void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        client.checkConnected();
        Snapshot last = saved.get(snapshot.name);
        int version = last == null ? 0 : last.version;
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        Snapshot committed = new Snapshot(snapshot.name, snapshot.bytes.clone(), lastStamp, version + 1);
        if (snapshot.version == version) {
            saved.put(snapshot.name, committed);
        } else {
            conflicts.put(snapshot.name, committed);
        }
    }

    /** The server keeps nothing of an opened copy, so closing one drops only the copy. */
    public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        client.checkConnected();
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
                                                                          Snapshot snapshot) {
        client.checkConnected();
        conflicts.remove(conflictId);
        Snapshot kept = new Snapshot(conflictId, snapshot.bytes.clone(), snapshot.lastModified, saved.get(conflictId).version + 1);
        saved.put(conflictId, kept);
        return new PendingResult<>(new OpenSnapshotResult(STATUS_OK, copy(kept), null, null));
    }

    private static Snapshot copy(Snapshot snapshot) {
        return new Snapshot(snapshot.name, snapshot.bytes.clone(), snapshot.lastModified, snapshot.version);
    }

    public static class OpenSnapshotResult {

        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;
        private final String conflictId;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
            this.conflictId = conflictId;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }
    }
}
