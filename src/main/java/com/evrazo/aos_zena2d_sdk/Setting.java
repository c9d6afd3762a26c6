/*
 * Settings screen for picking which server Config uses. The spinner lists three preset servers and
 * ETC. ServerSpinnerListener applies each choice to Config at once and refills the three path
 * inputs, which only ETC makes editable. Leaving an input shows the bid URL for the typed server
 * path, and onDestroy writes the typed paths into Config only while ETC is selected.
 */
package com.evrazo.aos_zena2d_sdk;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class Setting extends Activity {

    EditText serverInput;
    EditText meterialInput;
    EditText ethInput;
    TextView example;
    private Spinner serverSpinner;
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private View.OnFocusChangeListener focusChangeListener;
    /**
     * Serves both as the spinner label and as the test for custom-path mode, so the two stay in
     * step.
     */
    private final String ETC = "ETC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);
        // Must run before setCreate, which attaches the listener fields; otherwise null listeners
        // would be set.
        initListener();

        setCloseButton();

        setCreate();

    }

    private void setCreate() {
        serverSpinner = findViewById(R.id.serverSpinner);
        serverInput = findViewById(R.id.serverInput);
        meterialInput = findViewById(R.id.meterialInput);
        ethInput = findViewById(R.id.ethInput);
        example = findViewById(R.id.example);

        // Position i is server i + 1, so ETC is server 4, which keeps the current paths.
        ArrayList<String> list = new ArrayList<>(Arrays.asList("STAGE", "PRODUCT", "TEST", ETC));
        setSpinner(serverSpinner, list);
        int server = Config.getServer();
        // A server within STAGE_SERVER..TEST_SERVER selects position server - 1, so server 2
        // selects PRODUCT; any other value selects ETC.
        serverSpinner.setSelection(Zena2d.STAGE_SERVER <= server && server <= Zena2d.TEST_SERVER ? server - 1 : list.indexOf(ETC));

        serverSpinner.setOnItemSelectedListener(itemSelectedListener);
        serverInput.setOnFocusChangeListener(focusChangeListener);
        meterialInput.setOnFocusChangeListener(focusChangeListener);
        ethInput.setOnFocusChangeListener(focusChangeListener);
    }


    private void initListener() {
        itemSelectedListener = new ServerSpinnerListener(this);
        focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the bid URL of the typed server path once an input is left.
                if (hasFocus) return;
                // Reads the input as typed rather than Config, because custom paths reach Config
                // only in onDestroy.
                example.setText(String.format("%s%s", serverInput.getText().toString(), Config.getBidPath()));
            }
        };
    }


    /**
     * setFocusable(false) also clears touch-mode focus, and setFocusableInTouchMode(true) also
     * makes the view focusable, so each branch fully switches editing on or off.
     */
    final void updateInputTextMode() {
        if (ETC.equals(serverSpinner.getSelectedItem().toString())) {
            serverInput.setFocusableInTouchMode(true);
            meterialInput.setFocusableInTouchMode(true);
            ethInput.setFocusableInTouchMode(true);
        }
        else {
            serverInput.setFocusable(false);
            meterialInput.setFocusable(false);
            ethInput.setFocusable(false);
        }
    }


    private void setCloseButton() {
        Button button = findViewById(R.id.closeBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    private void setSpinner(Spinner spinner, ArrayList<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }


    /**
     * Returns the strings "1", "2" and "3".
     */
    private ArrayList<String> getVersionList() {

        ArrayList<String> list = new ArrayList<>();
        for(int i = 1; i <= 3; i++) {
            list.add(String.valueOf(i));
        }

        return list;
    }


    /**
     * Uses the client activity's clipboard service; returns false when it is unavailable and true
     * once the clip is set.
     */
    private boolean copyToClipboard(String label, String text) {

        ClipData clip = ClipData.newPlainText(label, text);
        Activity clientActivity = Zena2d.getInstance().getClientActivity();
        ClipboardManager clipboard = (ClipboardManager) clientActivity.getSystemService(clientActivity.CLIPBOARD_SERVICE);

        if (clipboard == null) return false;
        clipboard.setPrimaryClip(clip);
        return true;
    }


    private void selectAccount()
    {

        // The chooser offers only com.google accounts; request code 1 is the value
        // onActivityResult checks.
        Intent googlePicker = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        googlePicker.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(googlePicker, 1);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Without result data there is nothing to log.
            if (data == null) return;

            Bundle b = data.getExtras();
            String accountName = b.getString(AccountManager.KEY_ACCOUNT_NAME);
            String accountType = b.getString(AccountManager.KEY_ACCOUNT_TYPE);

            Log.d(Config.LOG_TAG, "Account Name: " + accountName);
            Log.d(Config.LOG_TAG, "Account Type: " + accountType);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // the inputs are only present when the screen was fully built
        if (serverSpinner == null || serverInput == null || meterialInput == null || ethInput == null)
            return;

        serverSpinner.setOnItemSelectedListener(null);
        serverInput.setOnFocusChangeListener(null);
        meterialInput.setOnFocusChangeListener(null);
        ethInput.setOnFocusChangeListener(null);

        // Preset servers were already applied by ServerSpinnerListener; only ETC's typed paths are
        // saved here, exactly as entered.
        if (ETC.equals(serverSpinner.getSelectedItem().toString())) {
            Config.setServerPath(serverInput.getText().toString());
            Config.setMeterialPath(meterialInput.getText().toString());
            Config.setEthPath(ethInput.getText().toString());
        }

    }
}
