/*
 * Full-screen dialog fragment that edits one entry of MainActivity.DSDB, chosen by the "dsNummer"
 * argument. onViewCreated fills the name, address pickers, type and bus from that entry, or uses
 * defaults when the entry is new, meaning its steueradresse is negative. OK writes every field
 * back into the same entry object and calls m.addEmptyDS if the entry was new. It then reports the
 * index to the target fragment through OnDSSelectedListener. The caller must call
 * setTargetFragment before showing, because onCreate casts the target. The type radio group drives
 * setDSTyp, which sets the exit-count range and the visibility of the feedback block.
 */
package com.sytazo.staerzsx_app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DSSettingDialog  extends DialogFragment {
    public static String TAG = "FullScreenDialog";
    ArrayAdapter<String> MaxFuncArrayAdapter=null;
    EditText DSAdr = null;
    int MaxAdresse = 111;
    /**
     * Index into m.DSDB. Always replaced from the arguments in onViewCreated.
     */
    int dsNummer = 5;
    String save_Text = "";
    Spinner maxFuncSelect = null;
    EditText dsname =null;
    RadioGroup dstyp=null;
    RadioButton dsTyp0 = null;
    RadioButton dsTyp1 = null;
    RadioButton dsTyp2 = null;
    RadioGroup dssxBus = null;
    MyNumberPicker dssteueradresse =null;
    MyNumberPicker dsmeldeadresse = null;
    MyNumberPicker dsnumcon = null;
    /**
     * True when the edited entry had a negative steueradresse. It picks the defaults and decides
     * whether OK calls addEmptyDS.
     */
    boolean neu=false;

    public ArrayList<String> maxFuncList = new ArrayList<String>();
    MainActivity m = null;
    private OnDSSelectedListener callback;

    /**
     * Receives the DSDB index of the entry that was just saved.
     */
    public interface OnDSSelectedListener {
        public void OnDSSelectedSubmit(int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        try {
            // A target that does not implement the interface fails here, when the dialog is
            // created, with a clearer message instead of failing later on OK.
            callback = (OnDSSelectedListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Calling Fragment must implement OnDSSelectedListener");
        }
    }

    /**
     * Finds the first EditText child and recolours both its text and the private
     * "mSelectorWheelPaint" paint, reached by reflection. It returns true once both are set. It
     * returns false if there is no EditText child or the field cannot be read. getDeclaredField
     * looks only at fields declared on the picker's runtime class itself.
     */
    public static boolean setNumberPickerTextColor(MyNumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                }catch(NoSuchFieldException | IllegalAccessException | IllegalArgumentException e){
                }
            }
        }
        return false;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() returns the view passed in here, so every lookup below searches the inflated
        // dsedit layout.
        Toolbar mToolbar = getView().findViewById(R.id.toolbardsedit);


        mToolbar.setTitle(R.string.dssettings);
        m = (MainActivity) getActivity();

        dsname =getView().findViewById(R.id.dsname);
        dsname.setOnEditorActionListener(new DoneOnEditorActionListener());
        dstyp = getView().findViewById(R.id.dsTyp);
        dssxBus = getView().findViewById(R.id.dsSXBus);
        dssteueradresse =getView().findViewById(R.id.dssteueradresse);
        dsmeldeadresse =getView().findViewById(R.id.dsmeldeadresse);
        dsnumcon = getView().findViewById(R.id.dsnumcon);
        // Both address pickers cover 0 to 111 and the exit count covers 1 to 64. setDSTyp then
        // replaces the exit-count range to suit the checked type.
        dssteueradresse.setMinValue(0);
        dsmeldeadresse.setMinValue(0);
        dsnumcon.setMinValue(1);
        dssteueradresse.setMaxValue(111);
        dsmeldeadresse.setMaxValue(111);
        dsnumcon.setMaxValue(64);
        dsTyp0 = getView().findViewById(R.id.dsTyp0);
        dsTyp1 = getView().findViewById(R.id.dsTyp1);
        dsTyp2 = getView().findViewById(R.id.dsTyp2);
        dsNummer = getArguments().getInt("dsNummer");
        // The entry must already exist at dsNummer. DSTab passes the spinner's current position.
        neu = m.DSDB.get(dsNummer).steueradresse < 0;
        if(neu){
            // Defaults for a new entry: control address 85, feedback address 0, type 0, 48 exits,
            // bus SX0.
            dssteueradresse.setValue(85);
            dsmeldeadresse.setValue(0);
            dstyp.check(R.id.dsTyp0);
            // The range for the checked type is set before the exit count is loaded into the
            // picker. For type 0 that range is 24 to 48 in steps of 24, and the default 48 lies in
            // it.
            setDSTyp();
            dsnumcon.setListValue(48);
            dsname.setText(m.getResources().getString(R.string.newds));
            dssxBus.check(R.id.dsoptSX0);

        }else{
            dssteueradresse.setValue(m.DSDB.get(dsNummer).steueradresse);
            dsmeldeadresse.setValue(m.DSDB.get(dsNummer).meldeadresse);
            // Only 1 and 2 have their own buttons. Any other stored DSTyp shows as type 0.
            if(m.DSDB.get(dsNummer).DSTyp == 2)dstyp.check(R.id.dsTyp2);
            else if(m.DSDB.get(dsNummer).DSTyp == 1)dstyp.check(R.id.dsTyp1);
            else dstyp.check(R.id.dsTyp0);
            setDSTyp();
            dsnumcon.setListValue(m.DSDB.get(dsNummer).Abgaenge);
            dsname.setText(m.DSDB.get(dsNummer).name);
            // Any bus value other than 1 shows as SX0.
            if(m.DSDB.get(dsNummer).bus == 1)dssxBus.check(R.id.dsoptSX1);
            else dssxBus.check(R.id.dsoptSX0);
        }
        // The listener is attached after the initial check() calls, so filling the form does not
        // fire it. setDSTyp was already called directly for the initial state.
        dstyp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
               setDSTyp();
            }
        });
        Button button = getView().findViewById(R.id.dsSelectOK);
        Button bCancel = getView().findViewById(R.id.dsSelectCancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton btn;
                // Writes go straight into the shared entry object, which is also the spinner
                // adapter's item. Nothing is copied.
                m.DSDB.get(dsNummer).name = dsname.getText().toString();
                m.DSDB.get(dsNummer).steueradresse = dssteueradresse.getValue();
                m.DSDB.get(dsNummer).meldeadresse = dsmeldeadresse.getValue();
                m.DSDB.get(dsNummer).Abgaenge = dsnumcon.getListValue();
                if(dsTyp2.isChecked())m.DSDB.get(dsNummer).DSTyp = 2;
                else if(dsTyp1.isChecked())m.DSDB.get(dsNummer).DSTyp = 1;
                else m.DSDB.get(dsNummer).DSTyp = 0;
                // The bus is read from the SX1 button alone: checked gives 1, anything else gives
                // 0.
                btn = getView().findViewById(R.id.dsoptSX1);
                if(btn.isChecked()){
                    m.DSDB.get(dsNummer).bus = 1;
                } else {
                    m.DSDB.get(dsNummer).bus = 0;
                }
                // Only for an entry that was new. After this save its steueradresse is at least 0,
                // the picker's minimum, so it no longer counts as new.
                if(neu) {
                    m.addEmptyDS();
                }
                // Passes the index so the target can reselect and redraw the edited entry.
                callback.OnDSSelectedSubmit(dsNummer);
                DSSettingDialog.this.dismiss();
            }
        });
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. Edits live in the views until OK, so DSDB stays
                // unchanged.
                DSSettingDialog.this.dismiss();
            }
        });
        // Keeps only characters found in Utils.allowCharacterSetDS. If all typed characters are
        // kept it returns null, which accepts the input as it is. Otherwise it returns the kept
        // ones. For example, if one of three typed characters is missing from the set, only the
        // other two are inserted.
        InputFilter sonderz = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,Spanned dest, int dstart, int dend) {
                StringBuilder sb = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if(Utils.allowCharacterSetDS.contains(""+c))
                        sb.append(c);
                }
                return sb.length() == end - start ? null : sb.toString();
            }
        };

        // The filters run in array order, so text is first cut to 16 characters and then stripped
        // of characters that are not allowed.
        InputFilter[] filters = {new InputFilter.LengthFilter(16),sonderz};

        // Visible-password variation plus no suggestions keeps the keyboard from autocorrecting or
        // offering words, so typed characters reach the filter one by one.
        dsname.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        dsname.setFilters(filters);
    }

    /**
     * Types 0 and 2 allow 24 or 48 exits (range 24 to 48, step 24). Type 1 allows any count from 1
     * to 64. Only type 2 hides the feedback-address block dsBlockMelde.
     */
    private void setDSTyp() {
        if(dsTyp2.isChecked()){
            dsnumcon.setIncrementedRange(24,48,24);
            LinearLayout l = getView().findViewById(R.id.dsBlockMelde);
            l.setVisibility(View.GONE);
        } else if(dsTyp1.isChecked()){
            dsnumcon.setIncrementedRange(1,64,1);
            LinearLayout l = getView().findViewById(R.id.dsBlockMelde);
            l.setVisibility(View.VISIBLE);
        } else {
            dsnumcon.setIncrementedRange(24,48,24);
            LinearLayout l = getView().findViewById(R.id.dsBlockMelde);
            l.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    // Inflate the layout to use as dialog
        super.onCreateView(inflater,container,savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.dsedit, container, false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }


    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, so the
        // window resize is skipped then.
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to the full screen in both directions.
            dialog.getWindow().setLayout(width, height);
        }
    }

}
