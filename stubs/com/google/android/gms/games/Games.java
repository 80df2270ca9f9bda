// Stand-in for Google Play games services: the games server, kept in memory. Achievements are
// unlocked and scores recorded by id; the screens are Intents; saved games live in Snapshots.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Games {

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Snapshots Snapshots = new Snapshots();

    public static final class Achievements {

        public final Set<String> unlocked = ConcurrentHashMap.newKeySet();

        public void unlock(GoogleApiClient client, String id) {
            client.checkConnected();
            unlocked.add(id);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            client.checkConnected();
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {

        public final Map<String, Long> scores = new ConcurrentHashMap<>();

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            client.checkConnected();
            // Any later score replaces the stored one; a real leaderboard keeps the player's best.
            scores.put(leaderboardId, score);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            client.checkConnected();
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }
    }
}
