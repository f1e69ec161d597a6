/*
 * Feeds the monitor list with one row per SXAdresse, reusing recycled rows or inflating the
 * sxadresse layout. Each bind writes the address title, then lets the SXAdresse attach its bit
 * views and listeners and paint them from the current value.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// ListenAdapter für Anzeige der Schaltadressen
public class SXAdresseAdapter extends ArrayAdapter<SXAdresse> {

    public SXAdresseAdapter(Context con, int resId, ArrayList<SXAdresse> bits){
        super(con,resId,bits);
    }
    private View.OnTouchListener handler=null;

    @Override
    public View getView(int pos,View convertView, ViewGroup parent){
        SXAdresse adr = getItem(pos);
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sxadresse, null);
        }
        if(adr != null) {
            if(convertView != null) {
                TextView txt;
                txt = convertView.findViewById(R.id.sxadressField);
                if(txt != null){
                    txt.setText(adr.getTitle());
                }
                // setActions must run before update, because update only paints the bit views that
                // setActions has stored.
                adr.setActions(convertView);
                adr.update();
            }
        }
        return convertView;
    }
}
