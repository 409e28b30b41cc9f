/*
 * Reports the state of a companion app, named by a package constant, as one of five int codes
 * through a two-step handshake. The first getStatusMDS call launches that app with a start extra
 * and stores a flag in private shared preferences. The next call reads the status string from the
 * Intent passed in and resets the flag, so calls alternate. One process-wide instance holds the
 * application context and the preferences.
 */
package com.dranotia.android.fnnlibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class FNNCheckMDS {

    private static final String PREF_NAME = "MDS_STATUS";
    private static final String BOOL_CHECK_MDS = "BOOL_CHECK_MDS";
    private static final String MDS_PACKAGE_NAME = "com.dranotia.android.skimds";

    public static final int TYPE_CHECK_MDS = 0;
    public static final int TYPE_NOT_INSTALLED = 1;
    public static final int TYPE_NOT_JOINED = 2;
    public static final int TYPE_STATUS_MDM_ON = 3;
    public static final int TYPE_STATUS_MDM_OFF = 4;

    private static FNNCheckMDS instance = null;
    private final SharedPreferences preferences;
    private final Context context;

    /**
     * Double-checked lazy creation: after the first call the context argument is ignored, and the
     * first caller's application context is kept.
     */
    public static FNNCheckMDS getInstance(Context context) {

        if (instance == null) {
            synchronized (FNNCheckMDS.class) {
                if (instance == null) {
                    instance = new FNNCheckMDS(context);
                }
            }
        }

        return instance;
    }

    private FNNCheckMDS(Context context) {
        synchronized (FNNCheckMDS.class) {
            this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            this.context = context.getApplicationContext();
        }
    }

    private void savePreference(final String key, final Object value) {
        synchronized (FNNCheckMDS.class) {
            SharedPreferences.Editor editor = preferences.edit();

            // Values of any other type are not written, though apply still runs.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key,(Integer) value);
            }

            editor.apply();
        }
    }

    public int getStatusMDS(Intent intent) {

        if (this.installCheck()) {

            // First call launches the MDS app; the next call reads the status it returned
            boolean isFirst = preferences.getBoolean(BOOL_CHECK_MDS, true);

            // Defaults to true when the flag has never been stored, so a fresh install starts with
            // the launch step.
            if (isFirst) {
                final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(MDS_PACKAGE_NAME);

                if (launchIntent != null) {
                    launchIntent.putExtra("MDS_CHECK","start");
                    context.startActivity(launchIntent);

                    // Stored only after the launch, so the next call takes the read branch.
                    this.savePreference(BOOL_CHECK_MDS, false);
                    return TYPE_CHECK_MDS;
                } else {
                    // No launchable activity is reported as not installed, and the flag stays
                    // true.
                    return TYPE_NOT_INSTALLED;
                }

            } else {
                String status = intent.getStringExtra("MDS");
                // Reset before the status is checked, so even a missing or unknown status makes
                // the next call launch again.
                this.savePreference(BOOL_CHECK_MDS, true);

                if (status != null) {
                    // matches compares the whole string as a regex; these literals have no special
                    // characters, so it acts as an exact comparison.
                    if (status.matches("MDS_NOT_JOINED")) {
                        return TYPE_NOT_JOINED;
                    } else if (status.matches("MDS_STATE_ON")) {
                        return TYPE_STATUS_MDM_ON;
                    } else if (status.matches("MDS_STATE_OFF")) {
                        return TYPE_STATUS_MDM_OFF;
                    } else {
                        return TYPE_NOT_INSTALLED;
                    }
                }

            }

        }

        // Also reached when the status extra is null in the read branch.
        return TYPE_NOT_INSTALLED;
    }

    /**
     * The package counts as present only if getPackageInfo succeeds; NameNotFoundException means
     * it is absent.
     */
    private boolean installCheck() {
        boolean installedApp = false;

        try {
            context.getPackageManager().getPackageInfo(MDS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            installedApp = true;
        } catch (PackageManager.NameNotFoundException e) {
            installedApp = false;
        }
        return installedApp;
    }
}
