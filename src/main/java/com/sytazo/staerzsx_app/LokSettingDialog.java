/*
 * Shows a full-screen form for one locomotive's decoder type, address, optional second FX address
 * and function count, and passes the chosen values to the target fragment through
 * OnLokSelectedListener when OK is pressed. The form starts from the ADDRESS, ADDRESS2, LOKTYP and
 * MAXFUNC arguments. Picking a saved locomotive refills the form from that LokDBRecord. Named
 * records live in the hosting MainActivity's LokDB list, which this dialog reads, edits in place,
 * appends to and re-sorts. CurAdresse, CurAdresse2, MaxAdresse and save_Text are shared by the
 * text watchers, spinner callbacks and save steps, so each sees the last value any of them wrote.
 */
package com.sytazo.staerzsx_app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Serves as the item listener for all three spinners, which onItemSelected tells apart by
 * comparing the parent view.
 */
public class LokSettingDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {

    public static String TAG = "FullScreenDialog";
    public interface OnLokSelectedListener {
        void onLokSelectedSubmit(int Address,int Typ, int MaxAdresse,int FuncSelect,int Address2);
    }
    private OnLokSelectedListener callback;

    ArrayAdapter<String> MaxFuncArrayAdapter=null;
    EditText LokAdr=null;
    EditText FXAdr=null;
    LinearLayout FXAdrBox=null;
    /**
     * Highest address accepted for the selected type. It starts at 111, the value setLokTyp gives
     * type position 0, and is replaced whenever setLokTyp runs.
     */
    int MaxAdresse=111;
    /**
     * These defaults are overwritten from the arguments in onViewCreated.
     */
    int CurAdresse=5;
    int CurAdresse2=6;
    /**
     * Name of the saved locomotive matching the form, or empty. It prefills the save prompt and is
     * the name checkSaveLoco looks up.
     */
    String save_Text = "";
    Spinner maxFuncSelect=null;
    /**
     * Backs MaxFuncArrayAdapter directly, so setLokTyp edits this list in place and then notifies
     * the adapter.
     */
    public ArrayList<String> maxFuncList = new ArrayList<String>();
    Spinner LokTyp = null;
    Spinner LocoSelect = null;
    MainActivity mainActivity=null;
    LokomotivAdapter LokListAdapter=null;

    public LokSettingDialog() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
        try {
            // The caller must set a target fragment implementing OnLokSelectedListener before
            // showing the dialog; a target of the wrong type is rethrown with a plainer message.
            callback = (OnLokSelectedListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement OnLokSelectedListener");
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = getView().findViewById(R.id.toolbarlokselect);
        toolbar.setTitle(R.string.loksettings);

        mainActivity = (MainActivity) getActivity();

        FXAdrBox = getView().findViewById(R.id.fxAdrBox);

        LokAdr = getView().findViewById(R.id.lokAddr);
        LokAdr.setOnEditorActionListener(new DoneOnEditorActionListener());
        LokAdr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try{
                    // Empty or non-numeric text stores 0, and a larger number is capped, e.g. 150
                    // with type position 0 stores 111. Only the stored value is capped here; this
                    // watcher does not rewrite the field's text.
                    CurAdresse=Integer.parseInt(editable.toString());
                    if(CurAdresse > MaxAdresse) {
                        CurAdresse= MaxAdresse;
                    }
                }
                catch (Exception e){
                    CurAdresse=0;
                }
            }
        });

        FXAdr = getView().findViewById(R.id.fxAddr);
        FXAdr.setOnEditorActionListener(new DoneOnEditorActionListener());
        FXAdr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                try{
                    // Same parsing and cap as the main address, checked against the same
                    // MaxAdresse.
                    CurAdresse2=Integer.parseInt(editable.toString());
                    if(CurAdresse2 > MaxAdresse) {
                        CurAdresse2= MaxAdresse;
                    }
                }
                catch (Exception e){
                    CurAdresse2=0;
                }
            }
        });


        LokTyp = getView().findViewById(R.id.dectyp);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.dectyp, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        LokTyp.setAdapter(adapter);
        LokTyp.setOnItemSelectedListener(this);

        LocoSelect = getView().findViewById(R.id.savedLoco);
        // Lists the records of MainActivity.LokDB. SearchLoco and onItemSelected skip position 0
        // and treat it as no saved locomotive.
        LokListAdapter = new LokomotivAdapter(getContext(),R.layout.spinner_item,mainActivity.LokDB);
        LokListAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        LocoSelect.setAdapter(LokListAdapter);
        LocoSelect.setOnItemSelectedListener(this);

        maxFuncSelect = getView().findViewById(R.id.maxfunc);
        MaxFuncArrayAdapter = new ArrayAdapter<String>(getContext(),R.layout.spinner_item,maxFuncList);
        MaxFuncArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        maxFuncSelect.setAdapter(MaxFuncArrayAdapter);
        maxFuncSelect.setOnItemSelectedListener(this);

        // getArguments must be non-null here. A missing key reads as 0 and replaces the defaults 5
        // and 6.
        Bundle b = getArguments();
        CurAdresse = b.getInt("ADDRESS");
        CurAdresse2 = b.getInt("ADDRESS2");

        Button submit = getView().findViewById(R.id.lokSelectOK);
        Button cancel = getView().findViewById(R.id.lokSelectCancel);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Writes the chosen function count into the matching saved record before the
                // values are handed on.
                checkSaveMaxFunc();
                // Type and function count are passed as spinner positions, and MaxAdresse as the
                // limit of the current type.
                callback.onLokSelectedSubmit(CurAdresse,LokTyp.getSelectedItemPosition(),MaxAdresse,maxFuncSelect.getSelectedItemPosition(),CurAdresse2);
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismiss();
            }
        });

        Button save = getView().findViewById(R.id.lokSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                saveDialog();
            }
        });

        int lokTyp = b.getInt("LOKTYP");
        int maxFunc = b.getInt("MAXFUNC");

        // The text watchers are already attached, so the setText calls in setDisplay run them
        // again and re-cap both addresses against the type's limit.
        setDisplay(lokTyp,maxFunc);

        // Selects the saved locomotive that matches the loaded address and type, or position 0 if
        // none does, and sets save_Text to match.
        SearchLoco();
    }

    private void checkSaveMaxFunc() {
        // Only the first record with the same address and type position is updated. LokDB is
        // changed in place and no adapter is notified.
        for (int T=0; T < mainActivity.LokDB.size(); T++) {
            if (mainActivity.LokDB.get(T).adresse == CurAdresse && mainActivity.LokDB.get(T).loktyp == LokTyp.getSelectedItemPosition()) {
                mainActivity.LokDB.get(T).maxfunc = maxFuncSelect.getSelectedItemPosition();
                break;
            }
        }
    }

    private void setDisplay(int lokTyp,int maxFunc){
        // An out-of-range type position keeps the current selection.
        if (lokTyp < LokTyp.getCount()) {
            LokTyp.setSelection(lokTyp);
        }
        // Runs before the addresses are written, so MaxAdresse, the address filter and the
        // function list already fit the type. For example, type position 1 caps the texts set
        // below at 110.
        setLokTyp();

        LokAdr.setText(String.format("%d", CurAdresse));
        FXAdr.setText(String.format("%d", CurAdresse2));

        // The function list has just been rebuilt for this type, so a maxFunc past its last entry
        // leaves the spinner where it is.
        if (maxFunc < maxFuncSelect.getCount()) {
            maxFuncSelect.setSelection(maxFunc);
        }
    }

    private void saveDialog(){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog);
        builder.setTitle(R.string.lokname);

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setText(save_Text);

        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int arg_end,Spanned dest, int dstart, int dend) {
                StringBuilder result = new StringBuilder();

                // Keeps only the characters contained in Utils.allowCharacterSet. For example,
                // pasting ab! when ! is absent from that set inserts ab.
                for (int i = start; i < arg_end; i++) {
                    Character c= source.charAt(i);
                    if (Utils.allowCharacterSet.contains("" + c))
                        result.append(c);
                }

                // Returning null accepts the input unchanged; returning the shorter string
                // replaces it.
                if (result.length() == (arg_end - start))
                    return null;
                else
                    return result.toString();
            }
         };

        // LengthFilter comes first and cuts the name to 16 characters before the character filter
        // sees it.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16),filter});

        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is stored first because checkSaveLoco and saveLoco both read save_Text.
                save_Text = input.getText().toString();
                checkSaveLoco();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // AlertDialog buttons exist only after show(), so the prefilled name sets the initial
        // state of OK here; an empty name starts it disabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(save_Text.length() > 0);
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps OK disabled while the name is empty, so a save always has a non-empty
                // name.
                if (TextUtils.isEmpty(s)) {
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    private void checkSaveLoco(){
        if (mainActivity != null) {
            boolean bFound = false;
            LokDBRecord T = null;
            // Looks for a record with exactly the entered name. T holds that record only when
            // bFound is set, because the loop stops at the first hit.
            for (int L = 0; L < mainActivity.LokDB.size(); L++) {
                T = mainActivity.LokDB.get(L);
                if (T.name.equals(save_Text)) {
                    bFound = true;
                    break;
                }
            }
            if (bFound) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog);
                builder.setTitle(R.string.lokexist);
                final LokDBRecord sl = T;
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes overwrites the found record in place with the form's values.
                        saveLoco(sl);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // No reopens the name prompt, still prefilled with the rejected name.
                        saveDialog();
                    }
                });
                builder.show();
            } else {
                // No record has this name, so saveLoco creates and appends a new one.
                saveLoco(null);
            }
        }
    }

    private void saveLoco(LokDBRecord NewRec){
        boolean newLoc = false;
        MainActivity c = (MainActivity) getActivity();

        // A null argument means a new record, which is appended only after all its fields are set.
        if (NewRec == null) {
            newLoc = true;
            NewRec = new LokDBRecord(getActivity());
        }
        NewRec.adresse = CurAdresse;
        NewRec.adresse2 = CurAdresse2;
        NewRec.loktyp = LokTyp.getSelectedItemPosition();
        NewRec.maxfunc = maxFuncSelect.getSelectedItemPosition();
        NewRec.name = save_Text;
        if (newLoc) {
            c.LokDB.add(NewRec);
        }
        // Sorting can move records, so the adapter is refreshed and SearchLoco reselects the saved
        // entry by its address and type.
        c.SortLokList();
        LokListAdapter.notifyDataSetChanged();
        SearchLoco();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.lokselecttab, container, false);
    }

    @Override
    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // Stretches the dialog window to fill the screen, touching the window only once a dialog
        // exists.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void SearchLoco() {
        boolean bFound = false;
        // Starts at 1 because position 0 means no saved locomotive. The first record whose
        // equals(address, type) matches is selected and its name copied into save_Text.
        for (int T=1;T<LocoSelect.getCount();T++){
            LokDBRecord TestLoco=(LokDBRecord) LocoSelect.getItemAtPosition(T);
            if (TestLoco.equals(CurAdresse,LokTyp.getSelectedItemPosition())) {
                LocoSelect.setSelection(T);
                save_Text= TestLoco.name;
                bFound = true;
                break;
            }
        }
        // With no match, position 0 is selected and the name cleared, so the save prompt opens
        // empty.
        if (!bFound) {
            LocoSelect.setSelection(0);
            save_Text="";
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.equals(LocoSelect)) {
            // Position 0 changes nothing. Any other entry copies its addresses, type, function
            // count and name into the form, and the addresses are set before setDisplay writes
            // them to the text fields.
            if (LocoSelect.getSelectedItemPosition() != 0) {
                CurAdresse = ((LokDBRecord) parent.getItemAtPosition(position)).adresse;
                CurAdresse2 = ((LokDBRecord) parent.getItemAtPosition(position)).adresse2;
                setDisplay(((LokDBRecord) parent.getItemAtPosition(position)).loktyp,((LokDBRecord) parent.getItemAtPosition(position)).maxfunc);
                save_Text = ((LokDBRecord) parent.getItemAtPosition(position)).name;
            }
        } else if (parent.equals(LokTyp)) {
            // A new type changes the address limit, whether the FX field is shown, and the
            // function list.
            setLokTyp();
        }
    }

    private void setLokTyp(){

        // The second FX address field is shown only for type position 1.
        if (LokTyp.getSelectedItemPosition() == 1) {
            FXAdrBox.setVisibility(View.VISIBLE);
        } else {
            FXAdrBox.setVisibility(View.GONE);
        }

        // Positions outside 0 to 8 keep 32 functions and leave MaxAdresse at its previous value.
        int maxMaxFunc = 32;

        // Position 0 allows addresses up to 111 and one function step, position 1 up to 110 and
        // nine steps, and positions 2 to 8 up to 9999 and 32 steps.
        switch(LokTyp.getSelectedItemPosition()){
            case 0:
                maxMaxFunc = 1;
                MaxAdresse = 111;
                break;
            case 1:
                maxMaxFunc = 9;
                MaxAdresse = 110;
                break;
            case 2:
                maxMaxFunc = 32;
                MaxAdresse = 9999;
                break;
            case 3:
                maxMaxFunc = 32;
                MaxAdresse = 9999;
                break;
            case 4:
                maxMaxFunc = 32;
                MaxAdresse = 9999;
                break;
            case 5:
                maxMaxFunc = 32;
                MaxAdresse = 9999;
                break;
            case 6:
                maxMaxFunc = 32;
                MaxAdresse = 9999;
                break;
            case 7:
                maxMaxFunc = 32;
                MaxAdresse = 9999;
                break;
            case 8:
                maxMaxFunc = 32;
                MaxAdresse = 9999;
                break;
        }

        if(maxMaxFunc != maxFuncList.size()){
            maxFuncList.clear();
            // Builds maxMaxFunc + 1 entries, where index 0 is light only. For example, type 1 at
            // T=4 gives Licht + Horn + F1-F3, and any type past 1 at T=3 gives Licht + F1-F3.
            for (int T = 0; T <= maxMaxFunc; T++) {
                String label = "Licht";
                if(LokTyp.getSelectedItemPosition() == 0) {
                    if(T>=1){
                        label = label + " + Horn";
                    }
                }else if(LokTyp.getSelectedItemPosition() == 1) {
                    if(T>=1){
                        label = label + " + Horn";
                    }
                    if(T>=2){
                        label = label + " + F1";
                    }
                    if(T>=3){
                        label = label + "-F" + String.format("%d", T - 1);
                    }
                } else {
                    if(T>=1){
                        label = label + " + F1";
                    }
                    if(T>=2){
                        label = label + "-F" + String.format("%d", T);
                    }
                }
                maxFuncList.add(label);
            }
        }
        MaxFuncArrayAdapter.notifyDataSetChanged();

        // Replaces any filter on the main address field with a range of 0 to MaxAdresse; the FX
        // field gets no such filter here.
        LokAdr.setFilters(new InputFilter[]{new InputFilterMinMax("0", String.format("%d", MaxAdresse))});
    }
}
