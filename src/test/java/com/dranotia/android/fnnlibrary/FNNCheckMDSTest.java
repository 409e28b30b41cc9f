/*
 * Robolectric tests for FNNCheckMDS: each test installs a fake MDS package through the shadow
 * package manager, then calls getStatusMDS on the singleton with an intent whose MDS extra carries
 * the app's answer. A call without an answer must start the MDS launcher activity and report
 * TYPE_CHECK_MDS, and the call after it maps its answer to a status constant.
 */
package com.dranotia.android.fnnlibrary;

import static com.dranotia.android.fnnlibrary.FNNCheckMDS.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FNNCheckMDSTest {

    /**
     * Package the fake app is installed under and that each started intent must target.
     */
    private static final String MDS = "com.dranotia.android.skimds";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // getInstance keeps the first instance for the whole run; each test has its own Application
        Field instance = FNNCheckMDS.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because the field is static, so the next getInstance builds a fresh
        // instance.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    private void install(boolean withLauncher) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = MDS;
        packages.installPackage(info);
        // Without the MAIN/LAUNCHER entry the package exists but has no launch activity, and the
        // class still reports TYPE_NOT_INSTALLED for it.
        if (withLauncher) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = MDS;
            launcher.activityInfo.name = MDS + ".Main";
            packages.addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MDS), launcher);
        }
    }

    private int status(String answer) {
        return getInstance(app).getStatusMDS(new Intent().putExtra("MDS", answer));
    }

    private void assertLaunches() {
        assertEquals(TYPE_CHECK_MDS, status(null));
        // getNextStartedActivity removes the intent it returns, so each check sees only the launch
        // caused by its own call.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MDS, launched.getComponent().getPackageName());
        assertEquals("start", launched.getStringExtra("MDS_CHECK"));
    }

    @Test
    public void launchesMdsAppThenMapsEachAnswer() {
        install(true);
        assertLaunches();
        assertEquals(TYPE_NOT_JOINED, status("MDS_NOT_JOINED"));
        // Launching again after each answer shows that an answer resets the state, so the next
        // call without one starts a new check.
        assertLaunches();
        assertEquals(TYPE_STATUS_MDM_ON, status("MDS_STATE_ON"));
        assertLaunches();
        assertEquals(TYPE_STATUS_MDM_OFF, status("MDS_STATE_OFF"));
        assertLaunches();
    }

    @Test
    public void notInstalledOrWithoutLaunchActivityLaunchesNothing() {
        assertEquals(TYPE_NOT_INSTALLED, status(null));
        install(false);
        assertEquals(TYPE_NOT_INSTALLED, status(null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownOrMissingAnswerGivesNotInstalledAndRearms() {
        install(true);
        assertLaunches();
        // Answers must match exactly: a suffixed value falls back to TYPE_NOT_INSTALLED.
        assertEquals(TYPE_NOT_INSTALLED, status("MDS_STATE_ONX"));
        assertLaunches();
        assertEquals(TYPE_NOT_INSTALLED, status(null));
        assertLaunches();
    }

    @Test
    public void keepsApplicationNotTheCallingActivity() throws Exception {
        Field context = FNNCheckMDS.class.getDeclaredField("context");
        context.setAccessible(true);
        // Passing an Activity must still store the Application, so the singleton never holds the
        // calling activity.
        assertSame(app, context.get(getInstance(Robolectric.buildActivity(Activity.class).get())));
    }
}
