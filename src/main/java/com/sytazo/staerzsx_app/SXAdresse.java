/*
 * Models one switching address, made of a bus number and an address number. It also holds the
 * eight SXBit views of the list row currently showing it, and a checkbox that marks it as the
 * address whose bits may be toggled. The adapter calls setActions to bind a row's views and then
 * update to paint them from the value the activity holds. A bit click asks the activity to set
 * that bit, and checking the box reports the address to the activity through setSelectedSXAddress.
 */
package com.sytazo.staerzsx_app;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

// Adresse mit den enthaltenen acht Bits
public class SXAdresse {

    int bus = 0;
    int adresse = 0;
    int wert = 0;

    boolean selected = false;

    /**
     * setActions fills this from the row layout; until then all eight entries are null, which
     * update tolerates.
     */
    public SXBit[] bits = {null, null, null,null, null, null,null, null};

    MainActivity main;
    public CheckBox selButton  = null;

    public SXAdresse(int b, int a, MainActivity parent){
        bus = b;
        adresse = a;
        main = parent;
    }

    // Gleichheitsfunktion für den Vergleich von Adressen
    @Override
    public boolean equals(Object o) {
        // Equality uses only bus and adresse, so two objects for the same address compare equal
        // whatever their selection or bound views.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SXAdresse that = (SXAdresse) o;
        return bus == that.bus &&
                adresse == that.adresse;
    }
    // Gleichheitsfunktion für den Vergleich von Adressen
    // Vergleiche der Funktion zuweisbare Busnummer und Adressennummer
    public boolean equals(int bn, int ad)  {
        return this.bus==bn && this.adresse==ad;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selButton != null)
        {
            selButton.setChecked(selected);
        }

    }

    // Liefert Adressenbezeichnung als String
    public String getTitle() {
        return "SX"+bus+" Adresse "+adresse;
    }

    // Aktualisiert Bitanzeige der Adresse
    public void update() {
        int val = main.getSXValue(bus,adresse);
        // Bit j is on when bit j of the value is set; for example, value 5 (binary 101) turns on
        // bits 0 and 2, drawn with labels 1 and 3. Bus and adresse are copied into each view
        // because recycled row views may still carry another address.
        for (int j = 0; j <= 7; j++) {
            if (bits[j]!=null) {
                bits[j].bus = bus; bits[j].adresse = adresse;
                // setShow01 does not redraw by itself; the following setOnOff invalidates the
                // view, so the new digit style appears as well.
                bits[j].setShow01(main.showBitDigits);
                bits[j].setOnOff((val & (1 << j)) != 0);
            }
        }
    }

    // OnClick-Events setzen
    public void setActions(View convertView) {
        // This runs on every bind, so the array always points at the views of the row this address
        // is currently drawn in.
        bits[0] = convertView.findViewById(R.id.sxbitbutton1);
        bits[1] = convertView.findViewById(R.id.sxbitbutton2);
        bits[2] = convertView.findViewById(R.id.sxbitbutton3);
        bits[3] = convertView.findViewById(R.id.sxbitbutton4);
        bits[4] = convertView.findViewById(R.id.sxbitbutton5);
        bits[5] = convertView.findViewById(R.id.sxbitbutton6);
        bits[6] = convertView.findViewById(R.id.sxbitbutton7);
        bits[7] = convertView.findViewById(R.id.sxbitbutton8);
        selButton = convertView.findViewById(R.id.sxSelect);
        selButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking only clears the flag; only checking notifies the activity.
                selected = b;
                if (b) {
                    main.setSelectedSXAddress(bus,adresse);
                }
            }
        });
        for (int j = 0; j <= 7; j++) {
            bits[j].setLongClickable(true);
            // The tag holds the bit index as a string, which both this click handler and
            // SXBit.onDraw parse.
            bits[j].setTag(String.format("%d", j));
            bits[j].setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clicks on an unselected address are ignored; the requested state is
                            // the inverse of the bit view's current state.
                            if (selected) {
                                // Aktion nur bei AKttivem Kontroll-Bit
                                final int feldcode = Integer.parseInt((String) view.getTag());
                                main.hapFeedback();
                                SXBit btn = (SXBit) view; // Schaltwertbits sind spez. Klasse ("ToggleButton")
                                main.setSXBit(btn.bus, btn.adresse, feldcode, !bits[feldcode].isOnOff());
                            }
                        }
                    }
            );
        }
        // The listener is already attached, so this call fires it when the recycled checkbox held
        // a different state, and a selected address then reports itself to the activity again.
        selButton.setChecked(selected);
    }
}
