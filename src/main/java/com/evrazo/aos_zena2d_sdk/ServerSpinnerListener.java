/*
 * Reacts to server spinner choices on the Setting screen: it switches Config to the chosen server,
 * then refills the screen's path inputs and example bid URL from Config.
 */
package com.evrazo.aos_zena2d_sdk;

import android.view.View;
import android.widget.AdapterView;

class ServerSpinnerListener implements AdapterView.OnItemSelectedListener {

    final Setting setting;

    ServerSpinnerListener(Setting setting) {
        this.setting = setting;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // server indices are 1-based
        int idx = i + 1;
        Config.setServer(idx);

        // Runs before the texts are filled, so choosing ETC makes the inputs editable and a preset
        // server locks them.
        setting.updateInputTextMode();

        setting.serverInput.setText(Config.getServerPath());
        setting.meterialInput.setText(Config.getMeterialPath());
        setting.ethInput.setText(Config.getEthPath());

        setting.example.setText(String.format("%s%s", Config.getServerPath(), Config.getBidPath()));

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

}
