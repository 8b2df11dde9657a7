package com.tortavex.sholawat.tarhim.mp3.offline;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /** The player type the user chose; STREAM until one is stored. */
    public static PlayerType getPlayerType(Context context) {
        // The default applies only when the key is absent; a stored name matching no PlayerType
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
