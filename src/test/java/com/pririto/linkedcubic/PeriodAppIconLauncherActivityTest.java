/*
 * Checks how the icon launcher activity handles a home-screen tap. With no game task, it starts
 * the Unity player activity in a new task and finishes. With a game task present, it only brings
 * that task to the front. Each test builds the tap's intent with launch(); the second test first
 * seeds the activity manager with fake tasks from task().
 */
package com.pririto.linkedcubic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

@RunWith(RobolectricTestRunner.class)
public class PeriodAppIconLauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // The home-screen icon's intent, as the launcher sends it.
    private Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The exclude-from-recents flag is added here so the first test can check that it is
        // stripped from the intent passed on to the game.
        intent.putExtra("source", "icon").addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return Robolectric.buildActivity(PeriodAppIconLauncherActivity.class, intent).create().get();
    }

    /**
     * Builds a fake app task whose base activity is the game and whose activity count is
     * numActivities, so a count of 0 models a task that names the game but holds nothing.
     */
    private ActivityManager.AppTask task(int numActivities) {
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(app, UnityPlayerActivity.class);
        info.numActivities = numActivities;
        shadowOf(task).setTaskInfo(info);
        return task;
    }

    @Test
    public void startsGameInNewTaskWhenNoneRuns() {
        Activity launcher = launch();

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("icon", started.getStringExtra("source"));
        // The game must get its own task and must not inherit the exclude-from-recents flag, or
        // its task would be hidden from the recents list.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void bringsRunningGameTaskToFrontOnly() {
        // Both tasks are based on the game, so only the activity count tells them apart; the empty
        // one must be passed over.
        ActivityManager.AppTask empty = task(0);
        ActivityManager.AppTask game = task(1);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setAppTasks(Arrays.asList(empty, game));

        Activity launcher = launch();

        assertTrue(shadowOf(game).hasMovedToFront());
        assertFalse(shadowOf(empty).hasMovedToFront());
        // Null means no intent was started at all, so bringing the task forward takes the place of
        // starting the game.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
    }
}
