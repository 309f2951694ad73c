/*
 * Acts as an invisible trampoline for the launcher icon. onCreate first tries
 * bringGameTaskToFront, which scans the app's own tasks for one rooted at the Unity player
 * activity and moves that task forward. Only when no task qualifies does it forward a copy of its
 * launch intent to the Unity activity. In both cases it then finishes itself with no transition.
 */
package com.pririto.linkedcubic;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

public class PeriodAppIconLauncherActivity extends Activity {

    private static final String UNITY_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuse the running game task if there is one; otherwise start the Unity activity in a new task.
        if (!bringGameTaskToFront()) {
            // Copying getIntent() keeps the launcher's action, categories and extras, so only the
            // component and flags are changed below.
            Intent intent = new Intent(getIntent());
            intent.setComponent(new ComponentName(this, UNITY_ACTIVITY));
            // Masks out the exclude-from-recents bit inherited from the launch intent so the
            // game's task can appear in recents, and adds NEW_TASK so the Unity activity starts
            // its own task.
            intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) | Intent.FLAG_ACTIVITY_NEW_TASK);
            safedkStartActivity(this, intent);
        }

        finish();
        // Passing 0 and 0 suppresses the closing animation, so this activity leaves no visible
        // frame.
        overridePendingTransition(0, 0);
    }

    private boolean bringGameTaskToFront() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }

            for (ActivityManager.AppTask appTask : activityManager.getAppTasks()) {
                ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                // A task counts only if its root activity is the Unity player and it still holds
                // at least one activity; the first such task found is the one brought forward.
                if (taskInfo == null
                    || taskInfo.baseActivity == null
                    || taskInfo.numActivities <= 0
                    || !UNITY_ACTIVITY.equals(taskInfo.baseActivity.getClassName())) {
                    continue;
                }
                appTask.moveToFront();
                return true;
            }
        } catch (Exception ignored) {
        }

        // Any exception from the task queries also ends here with false, so onCreate starts a
        // fresh Unity activity instead.
        return false;
    }

    /**
     * Logs the call, then starts the intent unless it is null, in which case nothing happens.
     */
    public static void safedkStartActivity(PeriodAppIconLauncherActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/pririto/linkedcubic/PeriodAppIconLauncherActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
