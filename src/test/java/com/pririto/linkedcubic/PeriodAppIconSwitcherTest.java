/*
 * Checks that a pending launcher-icon alias is applied only once the game activity goes to the
 * background. setPendingAlias records a target, and a stop enables it and disables the other
 * aliases. A rotation or clearPendingAlias leaves the component settings untouched. The switcher
 * holds its registration flag and pending target in static fields, so setUp resets both before
 * driving a fresh game activity to the resumed state.
 */
package com.pririto.linkedcubic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PeriodAppIconSwitcherTest {

    private static final String DEFAULT = "com.pririto.linkedcubic.DefaultIcon";
    private static final String PERIOD = "com.pririto.linkedcubic.PeriodIcon";
    /**
     * Every alias the switcher may toggle; when one is applied, the rest are written disabled.
     */
    private static final String[] ALL = {DEFAULT, PERIOD};

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() {
        // The switcher keeps its state for the life of the process; each test gets a new Application.
        setStaticField(PeriodAppIconSwitcher.class, "sRegistered", false);
        setStaticField(PeriodAppIconSwitcher.class, "sPendingTarget", null);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /**
     * Returns the stored setting; COMPONENT_ENABLED_STATE_DEFAULT means nothing was written and
     * the manifest value still holds.
     */
    private int state(String alias) {
        return pm.getComponentEnabledSetting(new ComponentName(app, alias));
    }

    @Test
    public void switchesIconOnceAppGoesToBackground() {
        PeriodAppIconSwitcher.setPendingAlias(game.get(), PERIOD, DEFAULT, ALL);
        // The setting is still default right after the call, so recording a target writes nothing
        // by itself.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(PERIOD));

        game.pause().stop();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(PERIOD));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DEFAULT));
        // The package's launch intent now resolves to the period alias, which is the icon the home
        // screen will show.
        assertEquals(PERIOD, pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }

    @Test
    public void configurationChangeKeepsIconUntilBackground() {
        PeriodAppIconSwitcher.setPendingAlias(game.get(), PERIOD, DEFAULT, ALL);
        Configuration rotated = new Configuration(app.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // Although a rotation can recreate the activity, the app never leaves the foreground, so
        // the setting must stay default here.
        game.configurationChange(rotated);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(PERIOD));

        game.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(PERIOD));
    }

    @Test
    public void clearedSwitchChangesNothing() {
        PeriodAppIconSwitcher.setPendingAlias(game.get(), PERIOD, DEFAULT, ALL);
        // Clearing drops the recorded target, so the later stop has nothing to apply and both
        // aliases keep their default state.
        PeriodAppIconSwitcher.clearPendingAlias();

        game.pause().stop();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(PERIOD));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(DEFAULT));
    }

    @Test
    public void writesOnlyWhenAliasesDiffer() {
        // Left at the manifest's default, the default alias already counts as the enabled one.
        PeriodAppIconSwitcher.setPendingAlias(game.get(), DEFAULT, DEFAULT, ALL);
        game.pause().stop();
        // Target and default alias are the same, so the target already counts as enabled and no
        // setting is written.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(DEFAULT));

        // Without a default alias, no alias counts as enabled, so the target is written.
        game.restart();
        // The activity was brought back by restart, so this stop counts as a new trip to the
        // background.
        PeriodAppIconSwitcher.setPendingAlias(game.get(), DEFAULT, null, ALL);
        game.stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(DEFAULT));
        // Once the target is written as enabled, the other alias in ALL is written disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(PERIOD));
    }
}
