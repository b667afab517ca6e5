/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type from the extras, and save copies the bytes that open supplies into a new MediaStore audio
 * entry. That entry's Uri then becomes the system default for the type. A missing item, or any
 * IOException along the way, ends in the ERROR broadcast instead.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an episode (a bundled asset or a file on the device) to the shared media storage and
 * makes it the default ringtone, notification sound or alarm, then broadcasts RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared start of the three extra keys and of both broadcast actions, for example PREFIX +
     * "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev245803.app668938.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to a plain ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the copy and the default change both succeed; a null item skips
        // straight to the broadcast.
        String result = "ERROR";
        if (item != null) {
            try {
                // save runs first, so the default is only changed to an entry whose bytes were all
                // written.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
                result = "RINGTONE_SET";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent whether or not the copy worked, once per request.
        sendBroadcast(new Intent(PREFIX + result));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset is looked up under the folder when one is given, e.g. folder "sounds" and uri
        // "a.mp3" open "sounds/a.mp3"; a local file is opened by its path.
        if (item.isAsset()) {
            return getAssets().open(folder != null ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // Any other item cannot be copied, and the caller's IOException catch turns this into
        // ERROR.
        throw new FileNotFoundException(item.uri);
    }

    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // The ringtone directory and IS_RINGTONE flag are the defaults; the notification and alarm
        // types swap both, and any other type keeps the ringtone pair.
        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The last path segment of the item's uri names the entry, and its extension drives the
        // MIME guess, which is null for an unknown extension.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(kind, true);
        // From Android 10 the MediaStore places the file under the relative directory; before
        // that, the code creates the public directory and passes the full path in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }

        // The source is opened before the entry is inserted, so an item that cannot be read leaves
        // no empty MediaStore entry behind.
        try (InputStream in = open(item, folder)) {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert can return null, which is turned into an IOException so the request ends in
            // ERROR.
            if (uri == null) {
                throw new IOException("No media entry for " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte blocks until read reports the end; try-with-resources closes
                // both streams even when a write fails.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            return uri;
        }
    }
}
