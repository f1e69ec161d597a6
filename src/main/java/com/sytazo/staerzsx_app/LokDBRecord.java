/*
 * One locomotive entry: an address, a second address shown only for type 1, a type index, a
 * function count and a name. It can produce a sort key and a display label that looks up the type
 * name in a resource array.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;

public class LokDBRecord {

    private Context context;

    public int adresse = 0;
    public int adresse2 = 0;
    public int loktyp = 0;
    public int maxfunc = 0;
    public String name = "";

    public LokDBRecord(Context context){
        this.context = context;
    }

    /**
     * Eight digits, type then address, each zero-padded to width 4; negative addresses sort first.
     */
    public String sortFormat(){
        if(adresse < 0) return "00000000";
        return String.format("%04d", loktyp) + String.format("%04d", adresse);
    }
    @Override
    public String toString() {
        // An address of -1 marks the entry for adding a new locomotive, which is shown with a
        // fixed resource text.
        if(adresse == -1) return context.getResources().getString(R.string.newloco);
        String v = name + " (" + adresse;
        if(loktyp == 1) v += "/" + adresse2;
        String[] dectyp = context.getResources().getStringArray(R.array.dectyp);
        // The type name is only added when the index fits the array. For example, with three names
        // a loktyp of 3 gives "Name (12)" with no type.
        if(loktyp < dectyp.length) v += " - " + dectyp[loktyp] + " ";   //Den Dekodertyp anhängen
        v += ")";
        return v;
    }

    public boolean equals(int adr, int typ){
        // With boolean operands & gives the same result as &&, but both comparisons are always
        // evaluated.
        return adresse == adr & loktyp == typ;
    }

}
