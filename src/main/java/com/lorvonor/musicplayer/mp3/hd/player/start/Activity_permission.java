/*
 * Resolves the permission and its request code once in onCreate, builds a message and two buttons
 * in code, then lets three checks lead to restartApp: the one in onCreate, the one in onResume and
 * the request result. The grant button's label is its only state, because the click handler
 * compares it with the settings string to choose between asking again and opening the app's
 * settings. Only a first creation, with no saved state, sends a request by itself.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.R;

/**
 * Asks for one runtime permission, named by the int extra "what_permission": 2424 for
 * READ_EXTERNAL_STORAGE, 2425 for RECORD_AUDIO (abyutils starts it so and finishes the screen
 * that needed it). Once the permission is granted the app is started again from its launcher
 * entry and this screen closes. After a refusal the screen stays with a button to ask again, or
 * to open the app's settings when the system will no longer ask.
 */
public class Activity_permission extends AppCompatActivity {

    public static final String EXTRA_WHAT = "what_permission";
    public static final int STORAGE = 2424;
    public static final int RECORD = 2425;

    private String permission;
    private int requestCode;
    private Button grantButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to STORAGE, and any code other than RECORD also means storage.
        // requestCode is then forced to STORAGE so the code sent with the request matches the one
        // onRequestPermissionsResult checks. For example, an extra of 7 asks for storage under
        // 2424.
        requestCode = getIntent().getIntExtra(EXTRA_WHAT, STORAGE);
        permission = requestCode == RECORD ? Manifest.permission.RECORD_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (requestCode != RECORD) {
            requestCode = STORAGE;
        }
        // Built before any request, since the result callback relabels grantButton and needs the
        // field set.
        setContentView(buildContent());

        // A recreated screen that still lacks the permission sends no request on its own, so the
        // button is then the way to ask.
        if (isGranted()) {
            restartApp();
        } else if (savedInstanceState == null) {
            askPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user may come back from the settings screen with the permission given there.
        if (isGranted()) {
            restartApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        if (code != requestCode) {
            return;
        }
        // The length check matters because an interrupted request delivers empty result arrays,
        // and that case counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            restartApp();
        } else {
            Toast.makeText(this, R.string.shared_perm_denied, Toast.LENGTH_SHORT).show();
            // No rationale after a refusal means "don't ask again": only the settings can help.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                grantButton.setText(R.string.shared_perm_settings);
            }
        }
    }

    private boolean isGranted() {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void askPermission() {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        try {
            startActivity(intent);
        } catch (Exception e) {
            // With no activity to show the settings, the error is logged and this screen stays as
            // it is.
            e.printStackTrace();
        }
    }

    /**
     * Starts the app's launcher activity afresh and closes this screen.
     */
    private void restartApp() {
        // After finish, a later onResume or result callback that also sees the grant returns here,
        // so the launcher activity is started once.
        if (isFinishing()) {
            return;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent(this, MainActivity.class);
        }
        // CLEAR_TOP closes any activities above an existing instance of the target in its task, so
        // the app comes up from its entry screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private View buildContent() {
        int pad = dp(24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(this);
        message.setText(requestCode == RECORD ? R.string.shared_perm_record : R.string.shared_perm_storage);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        grantButton = new Button(this);
        grantButton.setText(R.string.shared_perm_grant);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGranted()) {
                    restartApp();
                } else if (getString(R.string.shared_perm_settings).contentEquals(grantButton.getText())) {
                    openAppSettings();
                } else {
                    askPermission();
                }
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(16);
        root.addView(grantButton, buttonParams);

        Button exitButton = new Button(this);
        exitButton.setText(R.string.shared_perm_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(exitButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private int dp(int value) {
        // The int cast rounds down: 24 dp at a density of 1.5 gives 36 px, and 16 dp at 1.33 gives
        // 21 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
