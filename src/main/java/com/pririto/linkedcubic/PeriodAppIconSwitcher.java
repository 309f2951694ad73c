/*
 * Callers record a target alias, the default alias and the full alias list with setPendingAlias.
 * The first call registers lifecycle callbacks, seeding a set with the calling activity's identity
 * hash. Started and stopped events then add and remove identities. When the last one stops outside
 * a configuration change, applyPending compares each alias's current state with the target and
 * rewrites component states only if something differs. All shared static state is read and written
 * under the class lock.
 */
package com.pririto.linkedcubic;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

// Switches the launcher icon by enabling one activity-alias and disabling all others.
// The switch is deferred until no activity of the app is started any more, i.e. the app
// went to the background.

public final class PeriodAppIconSwitcher {

    private static final String TAG = "PeriodAppIcon";

    /**
     * Holds the identity hashes of activities seen started but not yet stopped; an empty set means
     * no activity of the app is started.
     */
    private static final Set<Integer> sStarted = new HashSet<>();
    /**
     * Set once and never reset, so the callbacks are registered at most once per process.
     */
    private static boolean sRegistered;
    private static String sPendingTarget = null;
    /**
     * Names the alias counted as enabled while its component setting is still DEFAULT; see
     * isEnabled.
     */
    private static String sDefaultAlias = null;
    private static String[] sAllAliases = null;

    private PeriodAppIconSwitcher() {
    }

    // Schedules a switch to targetPath, applied once the app goes to the background.
    public static synchronized void setPendingAlias(Activity activity, String targetPath, String defaultAlias, String[] allAliases) {
        // defaultAlias may be null; then no alias counts as enabled while its setting is DEFAULT.
        if (activity == null || targetPath == null || allAliases == null) {
            return;
        }
        ensureRegistered(activity);
        // A later call overwrites an earlier target, so only the most recent request is applied.
        sPendingTarget = targetPath;
        sDefaultAlias = defaultAlias;
        sAllAliases = allAliases;
    }

    // Drops any scheduled switch.
    public static synchronized void clearPendingAlias() {
        // Only the target is cleared; the alias list and default alias stay, but applyPending
        // returns early while the target is null.
        sPendingTarget = null;
    }

    private static void ensureRegistered(Activity activity) {
        if (sRegistered) {
            return;
        }
        // The calling activity is already started when the callbacks are registered, so its start
        // event is never delivered; adding it by hand lets its later stop empty the set.
        sStarted.clear();
        sStarted.add(System.identityHashCode(activity));
        sRegistered = true;
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (PeriodAppIconSwitcher.class) {
                    sStarted.add(System.identityHashCode(activity));
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (PeriodAppIconSwitcher.class) {
                    // Stops of activities not in the set are ignored, so they cannot trigger a
                    // switch.
                    if (!sStarted.remove(System.identityHashCode(activity))) {
                        return;
                    }
                    // No started activity left => the app went to the background.
                    // Skipped during a configuration change (e.g. rotation).
                    if (sStarted.isEmpty() && !activity.isChangingConfigurations()) {
                        applyPending(activity.getApplicationContext());
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void applyPending(Context context) {
        String target = sPendingTarget;
        if (target == null || sAllAliases == null) {
            return;
        }
        // The target is cleared before any PackageManager call, so a switch that throws is not
        // retried on the next move to the background.
        sPendingTarget = null;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();

            boolean needChange = false;
            for (String alias : sAllAliases) {
                // Example: with aliases A and B and target B, a change is needed if A reads
                // enabled or B reads disabled; if A is off and B is on, nothing is written.
                if (isEnabled(pm, packageName, alias) != alias.equals(target)) {
                    needChange = true;
                    break;
                }
            }
            if (!needChange) {
                return;
            }

            // Enable the target first, then disable every other alias.
            setState(pm, packageName, target, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            for (String alias : sAllAliases) {
                if (!alias.equals(target)) {
                    setState(pm, packageName, alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                }
            }

            Log.d(TAG, "switched to " + target);
        } catch (Exception e) {
            Log.e(TAG, "applyPending failed: " + e);
        }
    }

    private static boolean isEnabled(PackageManager pm, String packageName, String alias) {
        int value = pm.getComponentEnabledSetting(new ComponentName(packageName, alias));
        // DEFAULT means the manifest value applies, which this code treats as enabled only for
        // sDefaultAlias.
        if (PackageManager.COMPONENT_ENABLED_STATE_DEFAULT == value) {
            return alias.equals(sDefaultAlias);
        }
        return PackageManager.COMPONENT_ENABLED_STATE_ENABLED == value;
    }

    private static void setState(PackageManager pm, String packageName, String alias, int state) {
        // DONT_KILL_APP asks the system to keep the process running while the component state
        // changes.
        pm.setComponentEnabledSetting(new ComponentName(packageName, alias), state, PackageManager.DONT_KILL_APP);
    }
}
