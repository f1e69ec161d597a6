/*
 * Backs a spinner with a list of Drehscheibe entries and builds each drop-down row with a name and
 * a delete control. The delete control is hidden for entries whose steueradresse is negative. A
 * tap on it opens a yes/no dialog. Yes removes the entry from MainActivity.DSDB and refreshes the
 * spinner.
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

public class DSAdapter extends ArrayAdapter<Drehscheibe> {
    public DSAdapter(Context context, int resource, List<Drehscheibe> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and a new one is inflated only when there is none to
        // reuse.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinnerrowdelete, null);
        }
        final Drehscheibe drehscheibe = getItem(position);
        TextView spinnerItemName = convertView.findViewById(R.id.spnItemName);
        TextView spinnerItemDel = convertView.findViewById(R.id.spnItemDel);
        // A negative steueradresse marks the blank entry that DSSettingDialog treats as new, so it
        // gets no delete control. INVISIBLE keeps the row's layout width.
        if (drehscheibe.steueradresse < 0) {
            spinnerItemDel.setVisibility(View.INVISIBLE);
        } else {
            spinnerItemDel.setVisibility(View.VISIBLE);

        }
        spinnerItemName.setText(drehscheibe.toString());
        // The listener is set again on every bind because a recycled row may still hold a listener
        // for a different position. It captures the item at this position.
        spinnerItemDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity) getContext();
                if (mainActivity == null)
                    return;

                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, android.R.style.Theme_DeviceDefault_Dialog);
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Yes and No buttons share this listener, but only the positive button
                        // acts. No just lets the dialog close.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                MainActivity mainActivity =  (MainActivity)getContext();
                                // DSTab builds this adapter over main.DSDB, so removing from that
                                // list changes the adapter's contents, and notifyDataSetChanged
                                // redraws the spinner.
                                mainActivity.DSDB.remove(drehscheibe);
                                notifyDataSetChanged();
                                break;
                        }
                    }
                };

                builder.setMessage(mainActivity.getResources().getText(R.string.askDeleteDS)).setPositiveButton(mainActivity.getResources().getText(R.string.yes), dialogClickListener)
                        .setNegativeButton(mainActivity.getResources().getText(R.string.no), dialogClickListener).setTitle(R.string.askDelete).show();
            }
        });
        return convertView;
    }

}
