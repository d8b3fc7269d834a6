/*
 * Fills two lists in the same loop, one pass over a cursor of the device's audio sorted by title:
 * MusicTrack objects with path, title and duration, and display labels for the list view. Because
 * both lists grow together, a tapped list position is also the index of its track. The chosen
 * track is handed to the shared App instance before the screen closes.
 */
package com.cylerel.videomaker.Activities;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.models.MusicTrack;
import com.simbaone.videomaker.R;

import java.util.ArrayList;

/**
 * Lists the device's audio; a pick becomes App's music and returns RESULT_OK to the preview.
 */
public class SongEditActivity extends AppCompatActivity {
    private final ArrayList<MusicTrack> tracks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_edit);

        ArrayList<String> names = new ArrayList<>();
        // The columns read below by index (0, 1, 2) follow the order of this projection: DATA,
        // TITLE, DURATION.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION},
                null, null, MediaStore.Audio.Media.TITLE + " ASC");
        // A null cursor leaves both lists empty, so the list shows its empty view instead.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MusicTrack track = new MusicTrack();
                track.trackPath = cursor.getString(0);
                track.trackName = cursor.getString(1);
                track.trackDuration = cursor.getLong(2);
                tracks.add(track);
                // Label example: a track titled Song lasting 83000 ms shows as "Song  01:23", with
                // two spaces between title and time.
                names.add(track.trackName + "  " + MediaUtils.formatDuration(track.trackDuration));
            }
            cursor.close();
        }

        ListView songList = findViewById(R.id.lvSongs);
        songList.setEmptyView(findViewById(R.id.tvNoSongs));
        songList.setAdapter(new ArrayAdapter<>(this, R.layout.song_item, names));
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid in tracks because every label was added right after its
                // track.
                App.getInstance().setMusicData(tracks.get(position));
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
