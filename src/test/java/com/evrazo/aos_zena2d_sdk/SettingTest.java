/*
 * Covers the Setting screen that setServer(CHANGE_SERVER) starts. Picking ETC lets the three paths
 * be typed, picking STAGE fills and locks them, and closing writes the paths into Config. The
 * first test also shows that a config request that failed during init is retried when the host
 * resumes.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingTest extends Harness {

    private ActivityController<Setting> openSetting() {
        Zena2d.getInstance().setServer(Zena2d.CHANGE_SERVER);
        Intent intent = nextStarted();
        assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Setting.class, intent).setup();
    }

    /**
     * Selects the spinner entry with that name, then waits until the selection has landed and the
     * example text is filled, since both update only after the selection event is handled.
     */
    private void pick(Setting setting, String name) {
        Spinner spinner = setting.findViewById(R.id.serverSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        idleUntil(() -> name.equals(spinner.getSelectedItem()) && setting.example.getText().length() > 0);
    }

    private void close(ActivityController<Setting> controller) {
        controller.get().findViewById(R.id.closeBtn).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void typedEtcPathsAreSavedAndTheFailedConfigIsRetriedOnResume() {
        // Nothing answers on port 1 of localhost, so init reports onInit false.
        Config.setServerPath("http://127.0.0.1:1");
        Zena2d.getInstance().init(activity, listener);
        idleUntil(() -> events.stream().anyMatch(e -> e.startsWith("onInit false")));
        // the failure reaches the host once, with no success of a null reply after it
        idleUntil(() -> false, 300);
        assertEquals(1, events.size());
        // The host is paused here so that resuming it after Setting closes is what triggers the
        // config retry.
        host.pause();

        ActivityController<Setting> controller = openSetting();
        Setting setting = controller.get();
        assertEquals("PRODUCT", ((Spinner) setting.findViewById(R.id.serverSpinner)).getSelectedItem());
        pick(setting, "ETC");
        assertTrue(setting.serverInput.isFocusableInTouchMode());
        setting.serverInput.setText(server.url());
        setting.meterialInput.setText(server.url());
        setting.ethInput.setText(server.url());
        // Focus is moved across the fields before the example is read; the example then shows the
        // typed server plus the bid path.
        setting.serverInput.requestFocus();
        setting.ethInput.requestFocus();
        assertEquals(server.url() + "/ad/v3/CONSUMER_AD_READY", setting.example.getText().toString());
        close(controller);

        assertEquals(server.url(), Config.getServerPath());
        assertEquals(server.url(), Config.getMeterialPath());
        assertEquals(server.url(), Config.getEthPath());
        host.resume();
        await("onInit true ");
        // Exactly one config request reaches the test server, the one made on resume.
        assertEquals(1, count("/ad/v1/CONSUMER_AD_CONFIG"));
    }

    @Test
    public void aPresetFillsAndLocksThePaths() {
        Zena2d.getInstance().init(activity, listener);
        ActivityController<Setting> controller = openSetting();
        Setting setting = controller.get();
        pick(setting, "STAGE");
        assertEquals(Config.getServerPath(), setting.serverInput.getText().toString());
        assertEquals(Config.getServerPath() + Config.getBidPath(), setting.example.getText().toString());
        // With a preset picked, the material field can no longer take focus, so the paths cannot
        // be edited.
        assertFalse(setting.meterialInput.isFocusable());
        close(controller);
        assertEquals(Zena2d.STAGE_SERVER, Zena2d.getInstance().getServer());
        assertEquals(Config.STAGE_ETH, Config.getEthPath());

        Zena2d.getInstance().setServer(Zena2d.TEST_SERVER);
        assertEquals(Zena2d.TEST_SERVER, Zena2d.getInstance().getServer());
    }
}
