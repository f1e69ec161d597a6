/*
 * Full-screen settings dialog that shows the app and adapter versions and the current data format,
 * and copies connection and display settings from the MainActivity into its inputs. The layout is
 * inflated in onCreateView; onViewCreated then looks up every widget, fills it from the activity's
 * fields and wires the buttons. OK writes the values back partly as direct field assignments and
 * partly through activity methods, then closes the dialog; Cancel only closes it. The data-format
 * button shows a progress bar and sends a command; refreshDataF hides the bar again and shows the
 * text.
 */
package com.sytazo.staerzsx_app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class EinstellungenDialog extends DialogFragment{

    public static String TAG = "FullScreenDialog";
    MainActivity main = null;
    EditText txtIP = null;
    EditText txtPort = null;
    Button butDataF = null;
    TextView txtDataF = null;
    ProgressBar progressBarDataF = null;
    CheckBox chkShow01 = null;
    CheckBox chkVolKeys = null;
    CheckBox chkHorizSwipeOK = null;
    CheckBox chkVibrate = null;
    CheckBox chkKeepScreenOn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A full-screen style has to be set here, before the dialog is created, so that it is used
        // for the window.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar =
                getView().findViewById(R.id.toolbarsettings);
        toolbar.setTitle(R.string.action_settings);
        main = (MainActivity)getActivity();
        // Both version lines are built from the activity, so the cast to MainActivity on the line
        // before must already have run.
        String x = getText(R.string.version) + " " + main.versionName();
        TextView tv = getView().findViewById(R.id.textViewVersion);
        tv.setText(x);
        x = getText(R.string.adapversion) + " "
                                 + main.AdapterVersion;
        tv = getView().findViewById(R.id.textViewAdapVersion);
        // An empty adapter version leaves the line blank instead of showing the label with nothing
        // after it.
        if(main.AdapterVersion.length()>0) tv.setText(x);
        else tv.setText("");
        progressBarDataF = getView().findViewById(R.id.progressbarDataF);
        butDataF = getView().findViewById(R.id.settDatenF);
        txtDataF = getView().findViewById(R.id.txtDatenF);
        // The format code is read from SX bus 0 at address 110, and this call also hides the
        // progress bar. It needs progressBarDataF and txtDataF, which are assigned just above, so
        // it cannot move ahead of them.
        refreshDataF(main.getSXValue(0, 110));  //zeigt Text und setzt Progressbar auf unsichtbar
        txtIP = getView().findViewById(R.id.txtIP);
        txtPort = getView().findViewById(R.id.txtPort);
        chkShow01 = getView().findViewById(R.id.chkShow01);
        chkVolKeys = getView().findViewById(R.id.chkVolKeys);
        chkHorizSwipeOK = getView().findViewById(R.id.chkHorizSwipeOK);
        chkVibrate = getView().findViewById(R.id.chkVibrate);
        chkKeepScreenOn = getView().findViewById(R.id.chkKeepScreenOn);
        txtIP.setText(main.ip);
        // %d uses the default locale, so the digits shown depend on the device language.
        txtPort.setText(String.format("%d", main.port));
        txtIP.setOnEditorActionListener(new DoneOnEditorActionListener());
        txtPort.setOnEditorActionListener(new DoneOnEditorActionListener());
        chkShow01.setChecked(main.showBitDigits);
        chkVolKeys.setChecked(main.volKeys);
        chkHorizSwipeOK.setChecked(main.horizSwipeOK);
        chkVibrate.setChecked(main.vibrate);
        chkKeepScreenOn.setChecked(main.keepScreenOn);
        Button btok = getView().findViewById(R.id.settingsOK);
        Button btca = getView().findViewById(R.id.settingsCancel);
        btok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                // If the port field is not a valid integer the error is ignored and 21105 is used.
                // For example, an empty field or "abc" sends port 21105.
                int port2 = 21105;
                try{port2 = Integer.parseInt(txtPort.getText().toString());}
                catch(NumberFormatException e){}
                    // Vibration and volume keys are set as fields directly and horizontal swipe
                    // through a setter; IP, port, the 0/1 display and keep-screen-on are handed
                    // over together in one call.
                    main.volKeys = chkVolKeys.isChecked();
                main.vibrate = chkVibrate.isChecked();
                main.setHorizSwipeOK(chkHorizSwipeOK.isChecked());
                main.onEinstellungenSelectedSubmit(txtIP.getText().toString(), port2,
                        chkShow01.isChecked(),chkKeepScreenOn.isChecked());
                dismiss();
            }
        });
        btca.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){dismiss();}
        });
        butDataF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                        // The bar stays visible until refreshDataF runs again.
                        progressBarDataF.setVisibility(View.VISIBLE);
                        main.hapFeedback();
                        main.sendCommand("0655A5000000");
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settingdialog, container, false);
    }

    /**
     * Turns a data-format code into its label, for example 4 gives "SX1+SX2+DCC". Codes without a
     * case, such as 1 or 3, show "?". It uses the two widget fields, so it only works once
     * onViewCreated has assigned them.
     */
    public void refreshDataF(int datenformat) {
        String txt = getText(R.string.dataformat) + ": ";
        switch (datenformat) {
            case 0:
                txt += "SX1";
                break;
            case 2: txt += "SX1+SX2";
                break;
            case 4:txt += "SX1+SX2+DCC";
                break;
            case 5: txt += "SX1+SX2+MM";
                break;
            case 6:txt += "DCC";
                break;
            case 7:txt += "MM";
                break;
            case 11: txt += "SX1+SX2+DCC+MM";
                break;
            default:
                txt += "?";
        }
        progressBarDataF.setVisibility(ProgressBar.INVISIBLE);
        txtDataF.setText(txt);
    }

}
