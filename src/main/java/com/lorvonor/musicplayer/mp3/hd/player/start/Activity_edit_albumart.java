/*
 * Lets the user replace the album art of one song's album. onCreate takes the first song id from
 * the launching intent and looks up the song's file path and album id. It shows the album's
 * current art and warns when the file fails the write check. The pick button opens the gallery.
 * onActivityResult turns the chosen image into a file and runs a background task with it. That
 * task writes the image into the song's metadata, saves a 600x600 PNG thumbnail and points the
 * album's MediaStore art row at that PNG. The task reads filePath and albumId, which onCreate
 * sets. Back and Up both finish with RESULT_OK and the same result extra.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ArtworkUtils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.MusicMetaData;
import com.lorvonor.musicplayer.mp3.hd.player.extras.aobhelper;
import com.lorvonor.musicplayer.mp3.hd.player.extras.colorUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.nostra13.universalimageloader.core.ImageLoader;

public class Activity_edit_albumart extends AppCompatActivity {

    /**
     * Set in onCreate to the song path resolved by getExactPath; the save task passes it into the
     * metadata update as the file to change.
     */
    private String filePath = "";
    private long songId;
    private ImageView artView;
    /**
     * Album whose MediaStore art row is replaced and whose art URI is shown; stays 0 when the
     * cursor yields no row.
     */
    private long albumId;
    private ImageLoader imageLoader;
    private SharedPreferences prefs;
    private SystemBarTintManager tintManager;

      @Override
      public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
          aobhelper.parasyamKanikkuka(this);
      }

      @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because a theme set by setTheme only applies
        // if it is chosen before the views are created.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(abyutils.key_black_theme, false))
            this.setTheme(R.style.BlackTheme);
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        setContentView(R.layout.activity_edit_art);
        setTitle(getString(R.string.changeart));

        try {
            // Only the first id in the passed array is used. A missing extra or an empty array
            // throws, is logged and calls finish, but finish only schedules the close, so the rest
            // of onCreate still runs with songId at 0.
            songId = getIntent().getExtras().getLongArray(abyutils.items)[0];

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        artView = findViewById(R.id.img_art);

        Button pickButton = findViewById(R.id.btn_editart);
        pickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // Request code 19 is what onActivityResult checks to recognise this gallery
                // result.
                startActivityForResult(intent, 19);
            }
        });

        Cursor cursor = null;
        try {
            cursor = SangeethaSahayika.getSongDetailsCursorFromId(this, songId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    // The DATA column holds the song file's path; it feeds both the write check
                    // and the path resolved into filePath.
                    String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // When canWrite rejects the path on KitKat and later, a warning with
                            // the full path is made visible; an exception from the check is only
                            // logged, and loading continues.
                            if (!abyutils.canWrite(fullPath)) {
                                TextView warningText = findViewById(R.id.txt_warning);
                                warningText.setText(getString(R.string.movefiletosd) + "  (" + fullPath + ")");
                                warningText.setVisibility(View.VISIBLE);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    filePath = SangeethaSahayika.getExactPath(this, fullPath);
                    albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    // Loads the album's art from the albumart content URI built from the album id;
                    // onPostExecute reloads this same URI after a save.
                    imageLoader.displayImage("content://media/external/audio/albumart/" + albumId, artView);
                }
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            e.printStackTrace();
        }

        // The status bar is made translucent, and the content view is padded by the system bar
        // insets so the layout is not drawn under the bars; tintManager stays null below KitKat or
        // if this setup throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Window window = getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);
                SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
                View parent = findViewById(android.R.id.content);
                parent.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both colours fall back to colorPrimary when no preference is stored. They are pushed to
        // MyApplication, the primary colour fills the action bar, and the system bars get that
        // colour darkened by 0.2.
        int primarycolor=prefs.getInt(getString(R.string.key_primarycolor),ContextCompat.getColor(Activity_edit_albumart.this,R.color.colorPrimary));
        int secondarycolor=prefs.getInt(getString(R.string.key_secondarycolor),ContextCompat.getColor(Activity_edit_albumart.this,R.color.colorPrimary));
        MyApplication.setPrimaryColor(primarycolor);
        MyApplication.setSecondaryColor(secondarycolor);
        ColorDrawable colorDrawable = new ColorDrawable(primarycolor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getSupportActionBar().setElevation(0f);
        if(tintManager!=null)
            tintManager.setTintColor(colorUtils.darken(primarycolor,0.2));

        aobhelper.parasyamKanikkuka(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets RESULT_OK with a fixed result extra before finishing, as Up does, so the
        // caller gets OK whether or not the art changed; the key event is still passed to super
        // afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("result", "hihi");
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean back;
        switch (item.getItemId()) {
            // The Up arrow returns the same OK result as the back key and consumes the event;
            // other items go to super.
            case android.R.id.home:{
                Intent intent = new Intent();
                intent.putExtra("result", "hihi");
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            }
            default:
                back= super.onOptionsItemSelected(item);
        }
        return back;
    }

    @Override
    public void onDestroy() {
       super.onDestroy();
    }

    @Override
    protected void onPause() {super.onPause();}
    @Override
    protected void onResume() {super.onResume();}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("working activity result");
        // Acts only on the gallery pick from request code 19 when an image was actually chosen;
        // cancelled picks and other requests do nothing.
        if (requestCode == 19 && resultCode == RESULT_OK && null != data) {

            try {
                // Any exception while resolving the picked URI to a path, or while starting the
                // task, is caught below and shown as a failure toast.
                final String realPath = abyutils.getRealPathFromURI(Activity_edit_albumart.this, data.getData());
                // This File points at the picked image, not at the song.
                final File imageFile = new File(realPath);
                if (imageFile != null && imageFile.exists()) {

                    // A local AsyncTask, so it captures realPath and imageFile and reads albumId,
                    // filePath and artView from the activity when it runs.
                    class SaveArtTask extends AsyncTask<Object, Object, Object> {

                        ProgressDialog progressDialog;

                        @Override
                        protected final void onPreExecute() {
                            // The dialog is created and shown on the UI thread before
                            // doInBackground starts, and onPostExecute cancels it.
                            progressDialog = new ProgressDialog(Activity_edit_albumart.this);
                            progressDialog.setTitle(getResources().getString(R.string.loading));
                            progressDialog.setMessage(getResources().getString(R.string.loading));
                            progressDialog.show();
                        }

                        @Override
                        protected final Object doInBackground(Object... params) {

                            if (imageFile != null) {
                                // An image that cannot be decoded is written nowhere, so the
                                // song and the album keep their art and the task reports failure.
                                BitmapFactory.Options bounds = new BitmapFactory.Options();
                                // With inJustDecodeBounds only the image header is read, so the
                                // check costs no pixel memory; decoding failure leaves outWidth at
                                // or below zero.
                                bounds.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(realPath, bounds);
                                if (bounds.outWidth <= 0)
                                    return false;
                                // Only the image file, the song path and the album id are filled
                                // in. Errors from the metadata update are logged only, and the
                                // thumbnail and art row steps still run.
                                MusicMetaData metaData = new MusicMetaData(null, null, null, imageFile, Activity_edit_albumart.this.filePath, albumId, 0, 0,null);
                                try {
                                    abyutils.updateMusicMetadata(Activity_edit_albumart.this, metaData);
                                }
                                catch (Exception e) {e.printStackTrace();}
                                catch (Throwable e) {e.printStackTrace();}

                                try {
                                    // This may return null: then no art row is touched and the task reports failure.
                                    String newFileLoc = saveThumbnail(realPath);
                                    if (newFileLoc == null)
                                        return false;
                                    ContentValues values = new ContentValues();
                                    ContentResolver resolver = getContentResolver();
                                    Uri uri = Uri.parse("content://media/external/audio/albumart");
                                    // The album's old art row is deleted before the new one is
                                    // inserted, so the insert of a row for the same album_id does
                                    // not meet an existing entry.
                                    resolver.delete(ContentUris.withAppendedId(uri, albumId), null, null);
                                    values.put("album_id", albumId);
                                    values.put("_data", newFileLoc);
                                    resolver.insert(uri, values);
                                }
                                catch (Exception e)  {e.printStackTrace();}
                                catch (Throwable e) {e.printStackTrace();}
                            }

                            // True is returned even when the metadata update or the art row change
                            // threw, which is why onPostExecute also checks MediaStore for art.
                            return true;
                        }

                        @Override
                        protected final void onPostExecute(Object obj) {
                            try {
                                progressDialog.cancel();
                                // Success is judged by whether a thumbnail was made and MediaStore
                                // now reports art for the album, because other errors in the
                                // background steps are only logged.
                                if (Boolean.FALSE.equals(obj) || !ArtworkUtils.isArtAvail(Activity_edit_albumart.this, albumId))
                                    Toast.makeText(Activity_edit_albumart.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();

                                ImageLoader imageLoader= ImageLoader.getInstance();
                                // The memory cache is cleared because the art URI is unchanged,
                                // and without this ImageLoader would show the bitmap it cached for
                                // that URI before the save.
                                imageLoader.getInstance().clearMemoryCache();
                                imageLoader.displayImage("content://media/external/audio/albumart/" + albumId, artView);
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs the save task; the else branch below shows a not-found toast when the
                    // resolved path does not exist.
                    new SaveArtTask().execute();
                } else Toast.makeText(this, getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Scales the image at imagePath to 600x600 and writes it as a PNG into .art_works on external
     * storage. Returns the absolute path, or null if decoding or writing fails.
     */
    private String saveThumbnail(String imagePath) {

        String savedPath = null;
        FileOutputStream outStream=null;
        try {
            // extractThumbnail scales and centre-crops to exactly 600x600; when decodeFile cannot
            // decode the image it yields null, and so does the thumbnail.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath), 600, 600);
            if (thumbnail == null)
                return null;

            // If the folder cannot be created, the FileOutputStream below throws, the exception is
            // logged and null is returned.
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.art_works");
            if (!folder.exists())
                folder.mkdirs();

            // Names have one-second resolution, so two saves in the same second write to the same
            // PNG file.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date now = new Date();
            String fileName = dateFormat.format(now);
            File outFile = new File(folder, fileName + ".png");
            outStream = new FileOutputStream(outFile);
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            SangeethaSahayika.scanMedia(this,outFile);
            // The path is set only after the compress and scan calls return without throwing; any
            // earlier exception leaves it null.
            savedPath=outFile.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {outStream.close();} catch (Exception e) {e.printStackTrace();}
            }
        }

        return savedPath;
    }
}
