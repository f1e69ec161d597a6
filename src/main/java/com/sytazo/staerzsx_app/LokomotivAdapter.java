/*
 * Supplies the dropdown rows of a spinner of LokDBRecord entries, each row showing the record's
 * text and a delete control. getDropDownView reuses or inflates a row, fills it from the record at
 * that position, and wires the delete control to a yes/no dialog. The yes branch removes the
 * record from the activity's LokDB and asks this adapter to redraw. The adapter's context must be
 * a MainActivity, because both click handlers cast it to one.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

//
//Adapter für die Anzeige in der DropdownListe mit der Adressenauswahl
//
public class LokomotivAdapter extends ArrayAdapter<LokDBRecord> {

    /**
     * The list goes to ArrayAdapter as the data behind getItem; resId is the plain row layout,
     * while dropdown rows use spinnerrowdelete instead.
     */
    public LokomotivAdapter(Context con, int resId, List<LokDBRecord> records){
        super(con,resId,records);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinnerrowdelete, null);
        }
        final LokDBRecord record = getItem(position);
        TextView txt1;
        TextView txt2;
        txt1 = convertView.findViewById(R.id.spnItemName);
        // A recycled row keeps the visibility and click listener of the record it showed last, so
        // both are set again below on every call.
        txt2 = convertView.findViewById(R.id.spnItemDel);
        // if LokItem in list, it may be deleted
        // else it is the dummy item "new Loc", so no delete button shown
        if (record.adresse < 0) {
            txt2.setVisibility(View.INVISIBLE);
        }
        else {
            txt2.setVisibility(View.VISIBLE);
        }
        txt1.setText(record.toString());
        // Each call installs a new listener that captures this position's record as the one the
        // dialog will delete.
        txt2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity main = (MainActivity) getContext();
                        if (main == null)
                        {
                            return;
                        }
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        MainActivity main = (MainActivity) getContext();
                                        // The record is removed through the activity's LokDB, and
                                        // notifyDataSetChanged then makes the dropdown rebuild its
                                        // rows.
                                        main.LokDB.remove(record);
                                        notifyDataSetChanged();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(main,android.R.style.Theme_DeviceDefault_Dialog);
                        builder.setMessage(main.getResources().getText(R.string.askDeleteLok)).setPositiveButton(main.getResources().getText(R.string.yes), dialogClickListener).setNegativeButton(main.getResources().getText(R.string.no), dialogClickListener).setTitle(R.string.askDelete).show();
                    }
                }
        );
        return convertView;
    }
}
