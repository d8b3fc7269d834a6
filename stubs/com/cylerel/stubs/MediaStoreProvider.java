// Stand-in for the device's media store (ContentProvider "media"): each query scans the external
// storage for images, audio and video and answers it as SQL over those rows.
package com.cylerel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    /** The uri kinds: 1 images, 2 audio, 3 video. */
    private static final List<String> KINDS = Arrays.asList("images", "audio", "video");
    private static final List<String> MIME = Arrays.asList("jpg", "image/jpeg", "jpeg", "image/jpeg",
            "png", "image/png", "webp", "image/webp", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac",
            "wav", "audio/x-wav", "ogg", "audio/ogg", "mp4", "video/mp4", "3gp", "video/3gpp",
            "mkv", "video/x-matroska", "webm", "video/webm");

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Rescans the storage into a fresh in-memory table and copies the answer out, so no database stays open. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        int type = KINDS.indexOf(kind) + 1;
        if (type == 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE files (_id INTEGER, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT,"
                    + " size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, duration INTEGER, artist TEXT, album TEXT)");
            // "images", "audio" and "video" start with their mime types' first five letters.
            scan(db, Environment.getExternalStorageDirectory(), kind.substring(0, 5), type);
            try (Cursor cursor = db.query("files", projection, selection, selectionArgs, null, null, sortOrder)) {
                MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
                while (cursor.moveToNext()) {
                    Object[] row = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        int field = cursor.getType(i);
                        row[i] = field == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i)
                                : field == Cursor.FIELD_TYPE_NULL ? null : cursor.getString(i);
                    }
                    result.addRow(row);
                }
                return result;
            }
        } finally {
            db.close();
        }
    }

    /** Adds the files under dir whose mime type starts with prefix; hidden files and folders are skipped. */
    private static void scan(SQLiteDatabase db, File dir, String prefix, int type) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            int ext = MIME.indexOf(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (name.startsWith(".")) {
                continue;
            } else if (file.isDirectory()) {
                scan(db, file, prefix, type);
            } else if (ext >= 0 && ext % 2 == 0 && MIME.get(ext + 1).startsWith(prefix)) {
                Map<String, String> probe = type == 1 ? new HashMap<>() : probe(file);
                String unknown = type == 1 ? null : "<unknown>";
                File parent = file.getParentFile();
                db.execSQL("INSERT INTO files VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                        id(file.getAbsolutePath()), file.getAbsolutePath(), name, dot > 0 ? name.substring(0, dot) : name,
                        MIME.get(ext + 1), file.length(), file.lastModified() / 1000, file.lastModified() / 1000,
                        file.lastModified(), parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode(),
                        parent.getName(), probe.get("duration"), probe.getOrDefault("tag:artist", unknown),
                        probe.getOrDefault("tag:album", unknown)});
            }
        }
    }

    /** ffprobe's duration (in ms) and artist/album tags of a file, keys in lower case. */
    private static Map<String, String> probe(File file) {
        Map<String, String> values = new HashMap<>();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:format_tags=artist,album", "-of", "default=nw=1", file.getAbsolutePath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0 && !line.endsWith("=N/A")) {
                        values.put(line.substring(0, eq).toLowerCase(Locale.ROOT), line.substring(eq + 1));
                    }
                }
            }
            process.waitFor();
            if (values.containsKey("duration")) {
                values.put("duration", String.valueOf(Math.round(Double.parseDouble(values.get("duration")) * 1000)));
            }
        } catch (Exception e) {
            values.clear();
        }
        return values;
    }

    /** A row id that stays the same for a path across scans. */
    private static long id(String path) {
        return path.hashCode() & 0x7fffffffL;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString("_data");
        // Nothing is stored, unlike the platform media store, which adds a row: a later query
        // finds the file only if it exists on storage.
        return ContentUris.withAppendedId(uri, path == null ? 0 : id(new File(path).getAbsolutePath()));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always 0, and nothing is removed; the platform provider deletes matching rows and
        // returns how many.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always 0, and nothing changes; the platform provider updates matching rows and returns
        // how many.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the platform provider answers with the item's MIME type.
        return null;
    }
}
