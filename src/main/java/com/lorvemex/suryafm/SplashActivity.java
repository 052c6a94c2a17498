/*
 * Shows a loading dialog at launch, reads three remote settings, stores the stream and web
 * addresses in shared preferences and then hands over to MainActivity. onCreate sets up
 * remoteConfig and calls fetchRemoteConfig. Its callback waits 500 ms and calls
 * saveUrlsAndContinue, which calls continueToNext. continueToNext either opens MainActivity and
 * finishes, or shows a dialog that leads to the store page when an update is flagged. When
 * MusicPlayer already has a player, onResume skips all of this.
 */
package com.lorvemex.suryafm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.e.a;

import dmax.dialog.SpotsDialog;

public class SplashActivity extends AppCompatActivity {

    private AlertDialog loadingDialog;
    private Dialog updateDialog;
    /**
     * Assigned in onCreate before fetchRemoteConfig first runs; each call on it in
     * fetchRemoteConfig needs it set.
     */
    private a remoteConfig;
    /**
     * The sync runs at most once per splash screen. The later calls from onResume, including the
     * one right after onCreate, return without doing anything.
     */
    private boolean syncPending = true;
    /**
     * These three are filled at the top of fetchRemoteConfig and read later by the delayed
     * runnables, so saveUrlsAndContinue gets the values held at that time.
     */
    private boolean updateRequired;
    private String streamUrl;
    private String webUrl;
    int stage = 1;

    private void fetchRemoteConfig() {
        if (syncPending) {
            // Boolean.valueOf gives true only for "true" in any letter case; "1", "yes", an empty
            // string or null all give false, and the splash then goes on to MainActivity.
            updateRequired = Boolean.valueOf(remoteConfig.a("version_update_for_surya_11"));
            streamUrl = remoteConfig.a("url_stream_surya_11");
            webUrl = remoteConfig.a("url_web_view_surya_11");
            // The expiry is 60 unless the chained check on remoteConfig yields true, in which case
            // 0 is passed.
            long cacheExpiration = 60L;
            if (remoteConfig.a_9().a().a()) {
                cacheExpiration = 0;
            }

            remoteConfig.a(cacheExpiration)
                    .a(this, new com.google.android.gms.c.c<Void>() {
                        @Override
                        public void a(@NonNull com.google.android.gms.c.g<Void> task) {
                            // Both branches continue the same way after 500 ms, so the splash
                            // moves on whatever task.b() returns; only the toast text and the
                            // remoteConfig.a_10() call differ.
                            if (task.b()) {
                                Toast.makeText(SplashActivity.this, "Sinkronisasi berhasil", Toast.LENGTH_LONG).show();
                                remoteConfig.a_10();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveUrlsAndContinue(streamUrl, webUrl);
                                    }
                                }, 500);

                            } else {
                                Toast.makeText(SplashActivity.this, "Sinkronisasi gagal", Toast.LENGTH_LONG).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveUrlsAndContinue(streamUrl, webUrl);
                                    }
                                }, 500);
                            }
                        }
                    });
            syncPending = false;
        }
    }

    private void saveUrlsAndContinue(String streamUrl, String webUrl) {
        // Empty values fall back to built-in addresses; both arguments must be non-null, since
        // equals is called on them.
        if (streamUrl.equals("")) {
            streamUrl = "http://stream.example:1072/";
        }
        if (webUrl.equals("")) {
            webUrl = "https://radio-site.example/Radio/StationPlayer.html";
        }
        // These are the same file and webUrl key that WebViewFragment reads. apply() writes to
        // disk in the background but updates the in-memory values at once, so readers in this
        // process see them immediately.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("com.lorvemex.suryafm.pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("radioUrl", streamUrl);
        editor.putString("webUrl", webUrl);
        editor.apply();

        continueToNext();

    }

    private void continueToNext() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (!updateRequired) {
            if (!MusicPlayer.hasPlayer()) {
                openMain();
            } else {
                openMainTask();
            }
            finish();
        } else if (updateDialog == null) {
            showUpdateDialog();
        }
    }


    private void openMainTask() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, closing anything
        // above it and handing it this intent through onNewIntent instead of starting a second
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void showUpdateDialog() {
        updateDialog = new Dialog(SplashActivity.this);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.custom_dialog);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/font.otf");

        TextView dialogTitle = updateDialog.findViewById(R.id.dialogTitle);
        TextView dialogQuestion = updateDialog.findViewById(R.id.dialogQuestion);
        TextView dialogButton = updateDialog.findViewById(R.id.dialogButton);

        dialogTitle.setTypeface(font);
        dialogQuestion.setTypeface(font);
        dialogButton.setTypeface(font);

        dialogTitle.setText(R.string.dialog_update_title);
        dialogQuestion.setText(R.string.dialog_update_question);
        dialogButton.setText(R.string.dialog_update_button);

        ConstraintLayout layoutAnchor = findViewById(R.id.mainSplash);
        Window window = updateDialog.getWindow();
        // The dialog takes 90% of the splash layout's width and 40% of its height; a 1080 by 1920
        // layout gives 972 by 768.
        window.setLayout((int) (layoutAnchor.getWidth() * 0.9), (int) (layoutAnchor.getHeight() * 0.40));
        updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A touch outside cancels the dialog, which runs the cancel listener below and so opens
        // MainActivity without updating.
        updateDialog.setCanceledOnTouchOutside(true);

        Button updateButton = updateDialog.getWindow().findViewById(R.id.dialogButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first sets off the dismiss listener, which clears updateDialog and
                // finishes this activity.
                updateDialog.dismiss();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorvemex.suryafm")));
                } catch (ActivityNotFoundException anfe) {
                    // The market link is tried first; when no app handles it, the store page opens
                    // in a browser instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lorvemex.suryafm")));
                }
                // After 1500 ms the task moves to the back and the process is killed; System.exit
                // runs only if killProcess has not already ended the process.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                }, 1500);

            }
        });
        updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                updateDialog.dismiss();
                if (!MusicPlayer.hasPlayer()) {
                    openMain();
                } else {
                    openMainTask();
                }

            }
        });
        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Clearing the field lets continueToNext show a new dialog on a later call.
                updateDialog = null;
                finish();
            }
        });
        updateDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView, so the splash layout is drawn without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        loadingDialog = new SpotsDialog(this, R.style.SpotsDialogDefault);
        loadingDialog.show();

        remoteConfig = a.a();
        com.google.firebase.e.f configSetting = new com.google.firebase.e.f.a()
                .a(false)
                .a();
        remoteConfig.a(configSetting);

        fetchRemoteConfig();

    }


    @Override
    protected void onPause() {
        // Dismissing here also triggers the dismiss listener from showUpdateDialog, which finishes
        // the splash.
        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
            updateDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // allowed is true only when every result is granted; an empty grantResults array leaves it
        // true.
        boolean allowed = true;
        for (int res : grantResults) {
            allowed = allowed && (res == PackageManager.PERMISSION_GRANTED);
        }

        // Both outcomes open MainActivity; a refusal only adds a toast and a 500 ms delay first.
        if (allowed) {
            if (!MusicPlayer.hasPlayer()) {
                openMain();
            } else {
                openMainTask();
            }
            finish();
        } else {
            Toast.makeText(SplashActivity.this, "Harap berikan izin yang diminta.",
                    Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!MusicPlayer.hasPlayer()) {
                        openMain();
                    } else {
                        openMainTask();
                    }
                    finish();
                }
            }, 500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        try {
            // With a player already running, the sync is skipped and the splash returns straight
            // to the existing MainActivity; any exception is printed and logged, not rethrown.
            if (!MusicPlayer.hasPlayer()) {
                fetchRemoteConfig();
            } else {
                openMainTask();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("onResumeException", String.valueOf(e));
        }
        super.onResume();
    }


}
