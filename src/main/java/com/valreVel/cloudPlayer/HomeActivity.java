package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: a first start opens onboarding, every later start the default screen chosen in
 * Settings (albums unless changed). It shows nothing itself and finishes at once.
 */
public class HomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> target;
        if (FirstLaunchActivity.Companion.isFirstLaunch(getApplicationContext())) {
            target = FirstLaunchActivity.class;
        } else {
            target = getScreenClass(SettingsUtils.getDefaultScreen(getApplicationContext()));
        }
        Intent intent = new Intent(getApplicationContext(), target);
        // Extras and data (a widget's or shortcut's request) go on to the screen.
        Intent source = getIntent();
        // a file or search another app asked to play (VIEW, MEDIA_PLAY_FROM_SEARCH) goes on as well
        if (source != null && !Intent.ACTION_MAIN.equals(source.getAction())) intent.setAction(source.getAction()).setDataAndType(source.getData(), source.getType()).addFlags(source.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (source != null && source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        startActivity(intent);
        finish();
    }

    /** The screen for a tag of SettingsUtils.navTags. */
    public static Class<?> getScreenClass(String screen) {
        if (screen == null) return AlbumsActivity.class;
        switch (screen) {
            case "artists": return ArtistsActivity.class;
            case "playlists": return PlaylistsActivity.class;
            case "folders": return FoldersActivity.class;
            case "songs": return SongsActivity.class;
            case "genres": return GenresActivity.class;
            case "composers": return ComposersActivity.class;
            case "radio": return RadioActivity.class;
            case "podcasts": return PodcastsActivity.class;
            case "videos": return VideosActivity.class;
            case "albums":
            default: return AlbumsActivity.class;
        }
    }
}
