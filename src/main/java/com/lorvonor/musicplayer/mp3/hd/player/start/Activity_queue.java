/*
 * Shows the play queue. onCreate builds the screen only when the permission check passes, then
 * binds to the playback service and applies the theme colours. The queue fragment is added only
 * once the service connects, and the screen closes when that connection drops. The token from
 * binding is released in onDestroy.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.aobhelper;
import com.lorvonor.musicplayer.mp3.hd.player.extras.colorUtils;
import com.lorvonor.musicplayer.mp3.hd.player.sak.sakalam_queue;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class Activity_queue extends AppCompatActivity implements ServiceConnection {

    /**
     * Stays null when the permission check fails, so onDestroy then has nothing to unbind.
     */
    private SangeethaSahayika.ServiceToken serviceToken;
    private SystemBarTintManager tintManager;
    private SharedPreferences prefs;

      @Override
      public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
          aobhelper.parasyamKanikkuka(this);
      }

      @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate so that it applies to the views created
        // afterwards.
        if (prefs.getBoolean("key_blk_thme", false))
            this.setTheme(R.style.BlackTheme);
        super.onCreate(savedInstanceState);

        // When the check fails, no layout is set, the service is not bound and no colours are
        // applied.
        if (abyutils.checkPermissionMarshmallow(Activity_queue.this)) {

            setContentView(R.layout.activity_queue);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setElevation(0f);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // Volume keys on this screen adjust the music stream rather than the ringer.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Binding is asynchronous; onServiceConnected fires later, and only then is the queue
            // fragment added.
            serviceToken = SangeethaSahayika.bindToService(this, this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    Window window = getWindow();
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    tintManager = new SystemBarTintManager(this);
                    tintManager.setStatusBarTintEnabled(true);
                    tintManager.setNavigationBarTintEnabled(true);

                    SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
                    View parent = findViewById(android.R.id.content);
                    // Pads the content by the system bar insets, since the translucent status bar
                    // lets the layout extend under the bars.
                    parent.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stored colours fall back to colorPrimary; the action bar uses the primary colour and
            // the bars get it darkened by 0.2 when tinting was set up.
            int primaryColor=prefs.getInt(getString(R.string.key_primarycolor), ContextCompat.getColor(Activity_queue.this,R.color.colorPrimary));
            int secondaryColor=prefs.getInt(getString(R.string.key_secondarycolor),ContextCompat.getColor(Activity_queue.this,R.color.colorPrimary));
            MyApplication.setPrimaryColor(primaryColor);
            MyApplication.setSecondaryColor(secondaryColor);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getSupportActionBar().setElevation(0f);
            if(tintManager!=null)
                tintManager.setTintColor(colorUtils.darken(primaryColor,0.2));

            aobhelper.parasyamKanikkuka(this);
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds with the token saved in onCreate; the null check covers the path where binding
        // never happened.
        if (serviceToken != null)
            SangeethaSahayika.unbindFromService(serviceToken);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen, and the item is still passed to super, whose result is
                // returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {super.onPause();}
    @Override
    public void onResume() {super.onResume();}

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace swaps out any fragment already in container_body, so a repeated connection
            // does not stack a second queue view.
            transaction.replace(R.id.container_body,new sakalam_queue());
            // Allowing state loss lets the fragment be added even when the service connects after
            // the activity state has been saved, where commit would throw.
            transaction.commitAllowingStateLoss();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // When the service connection drops, the screen is closed rather than left showing a queue
        // with no live service.
        finish();
    }
}
