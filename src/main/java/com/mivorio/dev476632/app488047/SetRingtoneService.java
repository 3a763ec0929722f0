/*
 * Handles one intent at a time on IntentService's worker thread. It reads the episode, its asset
 * folder and the sound type from the extras, then copies the audio to a public folder named after
 * the type. It inserts a media-store row flagged for that type and sets that row as the system
 * default. The reply action starts as ERROR and becomes RINGTONE_SET only once the insert returns
 * a URI, so any exception or a null insert ends in ERROR.
 */
package com.mivorio.dev476632.app488047;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an episode's audio into the shared Ringtones, Notifications or Alarms folder, adds it to
 * the media store and makes it the default sound of that type. Answers with a local RINGTONE_SET
 * or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev476632.app488047.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the sound is a ringtone, and any type other than alarm or notification
        // also lands in the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the last segment of the episode URI, so .../ep12.mp3 becomes ep12.mp3
            // in that folder.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    Uri.parse(item.uri).getLastPathSegment());
            target.getParentFile().mkdirs();
            // Java evaluates arguments left to right, so open() runs before the FileOutputStream
            // is made, and a source that can't be opened creates no file.
            copy(open(item, folder), new FileOutputStream(target));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true, matching the chosen type and folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent in either case; a receiver's filter must include CATEGORY_DEFAULT to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** A bundled file opens from the playlist folder, a local one from disk, others over the network. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        if (item.isLocalFile())
            return new FileInputStream(Uri.parse(item.uri).getPath());
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
