/*
 * Fragment that lists every address of buses 0 and 1 with their bits and remembers where the list
 * was scrolled. Attaching registers it in the activity as sxMonitorTab, so the activity can call
 * newSXValue, reshow and setSelectedSXAddress. Those calls use the adapter made in onViewCreated,
 * so they need the view to exist. The scroll position lives in the activity's SchaltScrollPos and
 * SchaltScrollTop, written on destroy and read when the view is built again.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

// Tab für die Anzeige des Monitors der Schaltadressen
public class SXMonitorTab extends Fragment {
    ListView sxListView=null;
    private ArrayList<SXAdresse> SXList;
    private SXAdresseAdapter SXListAdapter;


    MainActivity main=null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, otherwise this cast throws.
        main = (MainActivity) context;
        main.sxMonitorTab=this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (main != null) {
            saveScrollPos();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sxmonitortab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sxListView = getView().findViewById(R.id.lstSXAdresse);
        sxListView.setFastScrollEnabled(true);
        if(SXList==null){
            SXList = new ArrayList<SXAdresse>();
        }

        // Each view creation starts from fresh SXAdresse objects, so any earlier selection is
        // lost.
        SXList.clear();
        SXListAdapter = new SXAdresseAdapter(getActivity(),R.layout.sxadresse,SXList);
        sxListView.setAdapter(SXListAdapter);


        // Two buses times 112 addresses (0 to 111) give 224 rows with bus 0 first, so row index =
        // bus * 112 + address.
        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 111; j++) {
                // Für alle SX-Adressen
                SXList.add(new SXAdresse(i, j,main));
            }
        }

        SXListAdapter.notifyDataSetChanged();
        try {
            // Restores the saved first row and its pixel offset; any exception here is ignored.
            sxListView.setSelectionFromTop(main.SchaltScrollPos,main.SchaltScrollTop);
        } catch(Exception e){
        }

        return;
    }

    // Merken des ScrollTop zur Adressenliste
    public void saveScrollPos() {
        main.SchaltScrollPos = sxListView.getFirstVisiblePosition();
        View v = sxListView.getChildAt(0);
        // The offset is how far the first visible row's top sits from the list padding, negative
        // when the row is partly scrolled off, and 0 when no row is visible.
        main.SchaltScrollTop = v== null ? 0 : v.getTop() - sxListView.getPaddingTop();
    }

    // Neuen SX-Wert anzeigen
    public void newSXValue(int bus, int adr) {

        // Liste durchsuchen und wenn Adresse vorhanden Anzeige aktualisieren, sonst nichts
        for (int i = 0; i < SXList.size(); i++) {
            // One matching entry is enough to redraw the whole list, since the adapter rebinds
            // every visible row from the activity's values; an address not in the list causes no
            // redraw.
            if (SXList.get(i).equals(bus, adr)) {
                SXListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    // Anzeige updaten
    public void reshow(){
        SXListAdapter.notifyDataSetChanged();
    }

    // Altes Kontroll-Bit deselektieren, neues setzen
    public void setSelectedSXAddress(int bus, int adresse){
        boolean refresh=false;
        // Afterwards at most one entry is selected, the matching one, or none if the address is
        // not listed; notifyDataSetChanged runs only if some flag changed.
        for (int i = 0; i < SXList.size(); i++) {
            boolean curselstat = SXList.get(i).isSelected();
            if (SXList.get(i).equals(bus, adresse)) {
                if (curselstat==false) {
                    SXList.get(i).setSelected(true);
                    refresh=true;
                }
            } else {
                // Deselect previous selected
                if (curselstat) {
                    SXList.get(i).setSelected(false);
                    refresh=true;
                }
            }
        }
        if (refresh) {
            SXListAdapter.notifyDataSetChanged();
        }
    }

}
