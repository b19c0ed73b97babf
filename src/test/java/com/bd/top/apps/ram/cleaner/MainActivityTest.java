/*
 * Robolectric tests for MainActivity, run through a shadowed ActivityManager: setMemory feeds the
 * memory figures the activity reads, and DenyingActivityManager records the packages a boost
 * kills. The gauge's Timer counts in real time, so the helpers mix real sleeps with idling the
 * paused main looper. Animations and delayed posts move only when idle advances looper time. Tests
 * assert on the gauge, the boost dialog, started intents and private ad fields read by reflection.
 * The static kill list and the memory info are reset in setUp before every test.
 */
package com.bd.top.apps.ram.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Installs the shadow for every test, so each killBackgroundProcesses call the activity makes
 * lands in DenyingActivityManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DenyingActivityManager.class)
public class MainActivityTest {

    /** Records each package whose processes are killed; refuses "denied.app" as Android does without the permission. */
    @Implements(ActivityManager.class)
    public static class DenyingActivityManager extends ShadowActivityManager {
        /**
         * Static, so setUp must clear it. It is synchronized because awaitKills polls it with
         * sleeps while kills arrive from elsewhere.
         */
        static final List<String> killed = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            // Throws before recording, so denied.app never appears in the list.
            if (packageName.equals("denied.app")) throw new SecurityException("denied");
            killed.add(packageName);
        }
    }

    /** Total memory as getTotalMemoryMb reads it from /proc/meminfo. */
    double meminfoMb;

    @Before
    public void setUp() {
        DenyingActivityManager.killed.clear();
        // Gives the boost one installed package that throws and one that is recorded.
        for (String name : new String[] {"denied.app", "other.app"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // Default figures, 2000 of 4000 MB used, which is why a plain launch counts to 50 and
        // shows Total 4000 MB.
        setMemory(4000, 2000);
    }

    static void setMemory(long totalMb, long availableMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Shifting by 20 turns MB into bytes: 4000 becomes 4000 * 1048576.
        info.totalMem = totalMb << 20;
        info.availMem = availableMb << 20;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ((ShadowActivityManager) shadowOf(am)).setMemoryInfo(info);
    }

    static void idle(long millis) {
        // Advances the paused looper's clock and runs every task due within that span; idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the counting Timer, which runs in real time, post its ticks and run them. */
    static void settle() throws InterruptedException {
        Thread.sleep(150);
        idle(0);
    }

    static Object field(Object owner, String name) throws Exception {
        // Looks only at the object's own class, not its superclasses. The tests use it to read
        // private fields of the activity and of the stubs.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Cp gauge(MainActivity activity) {
        return activity.findViewById(R.id.Cp);
    }

    /** Waits for the counting Timer to bring the gauge to the given figure. */
    static void awaitGauge(MainActivity activity, int expected) throws InterruptedException {
        // Polls for up to 250 × 20 ms of real time, idling the looper each round so posted ticks
        // reach the gauge. The settle and assert afterwards check that the count stopped at the
        // figure rather than passing through it.
        for (int i = 0; i < 250 && gauge(activity).getProgress() != expected; i++) {
            Thread.sleep(20);
            idle(0);
        }
        settle();
        assertEquals(expected, gauge(activity).getProgress());
    }

    /** Launches with half of /proc/meminfo's total available; the Timer counts to 50, then animateBoost runs. */
    MainActivity launch() throws Exception {
        // Truncating to whole MB makes the halves line up: a total of 3951.6 gives 3951 total and
        // 1975 available, and 1976 * 100 / 3951 rounds down to 50.
        meminfoMb = new MainActivity().getTotalMemoryMb();
        setMemory((long) meminfoMb, (long) meminfoMb / 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitGauge(activity, 50);
        // 1000 + 20 * 50 = 2000 ms of looper time, which these tests take as enough for
        // animateBoost to end on 50.
        idle(1000 + 20 * 50);
        return activity;
    }

    static void awaitKills() throws InterruptedException {
        // Kills land off the test thread, so this waits up to about 5 s. The boost is then
        // expected to have killed the app's own package as well.
        for (int i = 0; i < 250 && !DenyingActivityManager.killed.contains("other.app"); i++) Thread.sleep(20);
        assertTrue(DenyingActivityManager.killed.contains("other.app"));
        assertTrue(DenyingActivityManager.killed.contains(RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void launchCountsUpToUsedShareAndLoadsAdsAndTopic() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, gauge(activity).getVisibility());
        assertEquals("Total 4000 MB", ((TextView) activity.findViewById(R.id.capacity)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boost).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
        awaitGauge(activity, 50);
        // The stub ad loads at once, so isLoaded shows that loadAd was called.
        assertTrue(((InterstitialAd) field(activity, "mInterstitialAd")).isLoaded());
        assertTrue(field(activity.findViewById(R.id.adView), "request") != null);
        assertTrue(((Set<?>) field(FirebaseMessaging.getInstance(), "topics")).contains("RamCleaner"));
    }

    @Test
    public void animateBoostEndsOnUsedShareAndKeepsUsedFigure() throws Exception {
        MainActivity activity = launch();
        assertEquals(50, gauge(activity).getProgress());
        // Used memory comes from the untruncated total: 3951.6 - 1975 = 1976.6.
        assertEquals(meminfoMb - (long) meminfoMb / 2, activity.usedBeforeBoost, 0);
    }

    @Test
    public void linkExtraOpensUrlAndFinishesOtherExtrasOpenScreen() {
        Intent push = new Intent().putExtra("link", "https://example.org/news");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/news", started.getDataString());
        assertTrue(activity.isFinishing());

        Intent other = new Intent().putExtra("title", "hello");
        activity = Robolectric.buildActivity(MainActivity.class, other).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void capacityTapShowsNinety() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.capacity).performClick();
        idle(0);
        assertEquals(90, gauge(activity).getProgress());
    }

    @Test
    public void boostKillsEveryPackageAndReportsCleanedMemory() throws Exception {
        MainActivity activity = launch();
        long availableBefore = (long) meminfoMb / 2;
        View boost = activity.findViewById(R.id.boost);
        View rocket = activity.findViewById(R.id.imageView2);
        boost.performClick();
        // Raised after the click but before the looper runs, so the boost reads 400 MB more
        // available than before.
        setMemory((long) meminfoMb, availableBefore + 400);
        assertEquals(View.INVISIBLE, boost.getVisibility());
        assertEquals(View.VISIBLE, rocket.getVisibility());
        assertEquals(100, gauge(activity).getProgress());
        // After 800 ms the rocket has flown 1280 up and is hidden, and the gauge reads 0.
        idle(800);
        assertEquals(-1280, rocket.getTranslationY(), 0);
        assertEquals(0, gauge(activity).getProgress());
        assertEquals(View.INVISIBLE, rocket.getVisibility());
        idle(200);
        // With 3951.6 total and 2375 available, this is 157660 / 3951.6 = 39.9, truncated to 39.
        int usedShare = (int) ((meminfoMb - availableBefore - 400) * 100 / meminfoMb);
        assertEquals(usedShare, gauge(activity).getProgress());
        assertEquals(View.VISIBLE, boost.getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Cleaned 400 MB", ((TextView) dialog.findViewById(R.id.freeMB)).getText().toString());
        // The dialog shows the total truncated to whole MB but formatted as a double, such as
        // 3951.0.
        assertEquals("Total Ram " + (double) (long) meminfoMb + " MB", ((TextView) dialog.findViewById(R.id.totalMB)).getText().toString());
        assertEquals("Available Ram " + (double) (availableBefore + 400) + " MB", ((TextView) dialog.findViewById(R.id.abalableMB)).getText().toString());
        awaitKills();
        settle();
        // Once the kills finish, the gauge stays at the new share and the Timer does not count it
        // back.
        assertEquals(usedShare, gauge(activity).getProgress());

        // A second boost counts from the usage just before it, which has grown since.
        dialog.findViewById(R.id.can).performClick();
        // Available goes from +100 to +250 across this boost, so it reports 150 MB. That figure
        // comes from the usage just before the click, not from usedBeforeBoost.
        setMemory((long) meminfoMb, availableBefore + 100);
        boost.performClick();
        setMemory((long) meminfoMb, availableBefore + 250);
        idle(1000);
        assertEquals("Cleaned 150 MB", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.freeMB)).getText().toString());
    }

    @Test
    public void dialogCloseShowsAdLoadsNextAndDismisses() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.boost).performClick();
        idle(1000);
        InterstitialAd shown = (InterstitialAd) field(activity, "mInterstitialAd");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.can).performClick();
        // The stub's show fires onAdClosed synchronously, so the replacement ad is already loaded
        // when performClick returns.
        assertFalse(shown.isLoaded());
        InterstitialAd next = (InterstitialAd) field(activity, "mInterstitialAd");
        assertNotSame(shown, next);
        assertTrue(next.isLoaded());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void gaugeTapRunsRamboostWithoutDialog() throws Exception {
        MainActivity activity = launch();
        // Three quarters free: for 3951 total, 2963 is available.
        setMemory((long) meminfoMb, (long) meminfoMb * 3 / 4);
        gauge(activity).performClick();
        assertEquals(100, gauge(activity).getProgress());
        idle(800);
        assertEquals(0, gauge(activity).getProgress());
        idle(200);
        int usedShare = (int) ((meminfoMb - (long) meminfoMb * 3 / 4) * 100 / meminfoMb);
        assertEquals(usedShare, gauge(activity).getProgress());
        assertNull(ShadowDialog.getLatestDialog());
        awaitKills();
        settle();
        assertEquals(usedShare, gauge(activity).getProgress());
    }

    @Test
    public void menuRatesAndShares() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = activity.getPackageName();
        shadowOf(activity).clickMenuItem(R.id.rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + id, rate.getDataString());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via Sample Studio", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ram Cleaner\nGet It On Google Play\nLink: https://play.google.com/store/apps/details?id=" + id,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backOnScreenCountsUpAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        awaitGauge(activity, 50);
        // 1000 of 4000 MB used gives 25, which the gauge should reach again after resume.
        setMemory(4000, 3000);
        controller.pause().resume();
        awaitGauge(activity, 25);
    }
}
