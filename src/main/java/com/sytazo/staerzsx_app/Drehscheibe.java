package com.sytazo.staerzsx_app;

import android.content.Context;

/**
 * Wraps one turntable on an SX bus; all state is read from and written to the bus value at
 * steueradresse (and meldeadresse) through MainActivity.
 */
public class Drehscheibe {

    private Context context;
    private MainActivity main;

    public Drehscheibe(Context context) {
        this.context = context;
        // The context must be a MainActivity, otherwise this cast throws ClassCastException.
        this.main = (MainActivity) context;
    }

    public int steueradresse = 90;
    public int bus = 0;
    public int meldeadresse = 0;
    /**
     * Most branches below test only DSTyp == 1, so types 0 and 2 share the P50 path.
     */
    public int DSTyp = 0;               //0=9106er / 1=9107er / 2=brückenschnittst.
    public String name = "";
    public int Abgaenge = 48;           //Anzahl der Abgänge für 9107er

    public boolean isRunning() {
        // Addresses outside 0..111 are treated as not running before the bus is read.
        if (steueradresse < 0) return false;
        if (steueradresse > 111) return false;
        if (DSTyp == 1) return false;
        // Running means both top bits, 0x40 and 0x80, are set; one of them alone is not enough.
        return (((main.getSXValue(bus, steueradresse) & 0xC0) == 0xC0));
    }

    public int getDestPos() {
        if (DSTyp == 1)
            //Drehscheibe 9107
        {if (steueradresse > 111) return 0;  //Steueradresse für DS ungültig
         if (steueradresse < 0) return 0;
         int dest = main.getSXValue(bus, steueradresse);
         // A value of 0x40 or more is not a valid position for the 9107, so 0 is returned.
         if (dest >= 0x40) return 0; //Die Verriegelung des Richtungsbit ist unerheblich
         if (dest > 0x1F) {
            //Wir stehen auf den höheren 24 Anschlüssen
            dest = dest - 32; //das 6. Bit ignorieren
            // Example with Abgaenge 48: raw 0x21 gives 33 - 32 + 24 = 25, returned as 26.
            dest = dest + Abgaenge / 2; //zusätzlich die "halben" Brückenpositionen
         }
         if (dest > 0x3F) return 0;
         else return dest + 1;    //0=rechter Anschluss / 15=linker Anschluss, der rechte Anschluss muss aber 1 sein
        } else
            //P50
        {
            int dest = main.getSXValue(bus, steueradresse);
            // Only the low six bits hold the exit; for example 0x45 returns 6.
            if ((dest & 0x40) == 0x40) return (dest & 0x3F) + 1;   //Ausgang 1 bis 48 oder
            //49 für Aus
            else return 0;
        }
    }

    public boolean noResponse() {
        if (DSTyp == 1) return false;
        // 0xF0 is the value requestPos writes, so it still being there means it has not been
        // replaced since.
        return main.getSXValue(bus, steueradresse) == 0xF0;
    }

    public int getCurPos() {
        if (DSTyp == 1)
            //Drehscheibe 9107
        {if (meldeadresse > 111) return 0;  //Meldeadresse für DS ungültig
         if (meldeadresse < 0) return 0;
         // The top two bits are masked off before decoding, so a running flag does not change the
         // position.
         int aktpos = (main.getSXValue(bus, meldeadresse)) & 0x3F;
         if (aktpos > 0x1F) {
            //Wir stehen auf den höheren 24 Anschlüssen
            aktpos = aktpos - 32; //das 6. Bit ignorieren
            aktpos = aktpos + Abgaenge / 2; //zusätzlich die "halben" Brückenpositionen
         }
         if (aktpos > 0x3F) return 0;
         else return aktpos + 1;    //0=rechter Anschluss / 15=linker Anschluss, der rechte Anschluss muss aber 1 sein
        } else
        {
            //P50
            if (meldeadresse < 0 || meldeadresse > 111 || DSTyp != 0) {
                int aktpos = main.getSXValue(bus, steueradresse);
                if ((aktpos & 0xC0) == 0x40) return (aktpos & 0x3F) + 1;   //Ausgang 1 bis 48 oder
                    //49 für Aus
                else return 0;  //0 für Ungültig
            } else {int val = main.getSXValue(bus, meldeadresse);
                    // The meldeadresse value is returned as it is, without the +1 offset used on
                    // the other paths.
                    if (val <= 0x3F) return val;
                    else return 0;
            }
         }
    }

    public void setAuto(boolean auto) {
        if (DSTyp == 1) return;
        if (steueradresse < 0) return;
        int cur = main.getSXValue(bus, steueradresse);
        int val = auto ? 0x40 : 0;
        // Writing only on a change of the mode bit keeps a repeated call from overwriting a running
        // command and sending another position request.
        if (val != (cur & 0x40)) {
            main.setSXValue(bus, steueradresse, val);
            if (auto) requestPos();
        }
    }

    public void requestPos() {
        if (DSTyp == 1) //nur für Drehsch.
            return;
        if (steueradresse < 0) return;
        if (dsModus() == 1)
            main.setSXValue(bus, steueradresse, 0xF0);
    }

    //modus 0 = von Hand   1 = automatisch   Rückgabe -1 bei Fehler
    public int dsModus() {
        if (DSTyp == 1) return -1;  //9107
        if (steueradresse < 0) return -1;
        // Bit 0x40 of the control value selects automatic mode.
        return (main.getSXValue(bus, steueradresse) & 0x40) > 0 ? 1 : 0;
    }

    //Rückgabe -1 bei Fehler
    public int Running() {
        if (DSTyp == 1)
            //Drehscheibe 9107
        {if (meldeadresse < 0) return -1;
         return (main.getSXValue(bus, meldeadresse) & 0xC0) > 0 ? 1 : 0;
        } else
        {
            if (steueradresse < 0) return -1;
            int v = main.getSXValue(bus, steueradresse);
            // In automatic mode both top bits mean running; in manual mode the turn bits 0x04 or
            // 0x08 do.
            if (dsModus() == 1)
                return (v & 0xC0) == 0xC0 ? 1 : 0;
            else return ((v & 0x0C) > 0) ? 1 : 0;
        }
    }


    public void TurnLeft() {
        if (steueradresse < 0) return;
        if (DSTyp == 1) {
            int x = main.getSXValue(bus, steueradresse);
            // For the 9107 the turn is a toggle of bit 0x20, so every call flips it again.
            x = x ^ 0x20;   //toggeln des 5. Bit bringen den Effekt des Einzelbefehls
            main.setSXValue(bus, steueradresse, x);
        } else {
             if (dsModus() == 1)
            {
                //automatisch
                int p = getCurPos() + Abgaenge / 2;
                // Half a turn ahead, wrapping around: with 48 exits position 30 becomes 54 and
                // then 6.
                if(p > Abgaenge) p -= Abgaenge;
                sendToAnschluss(p);
            }
            else {
                if (steueradresse < 0) return;
                int i = main.getSXValue(bus, steueradresse);
                // Manual mode sets a single command bit; ReleaseButton clears it again with the
                // 0xF0 mask.
                main.setSXValue(bus, steueradresse, i | 0x08);
            }
        }
    }

    public void TurnRight() {
        if (steueradresse < 0) return;
        // For the 9107 and in automatic mode a half turn has no direction, so this reuses
        // TurnLeft.
        if(DSTyp == 1) TurnLeft();
            else
        if(dsModus() == 1) TurnLeft();
        else
        {   if (steueradresse < 0) return;
            int i = main.getSXValue(bus, steueradresse);
            main.setSXValue(bus, steueradresse, i | 0x04);
        }
    }

    public void stepLeft() {
        if (steueradresse < 0) return;
        if (DSTyp == 1) {
            int x = main.getSXValue(bus, steueradresse);
            x = x | 0x40;
            main.setSXValue(bus, steueradresse, x);
        } else {
            if (dsModus() == 1) {
                //automatisch
                int p = getCurPos() - 1;
                // Stepping down from position 1 wraps around to the last exit.
                if(p == 0) p = Abgaenge;    //Wenn 0 dann letzen wegen Kreisfunktion
                sendToAnschluss(p);
            }
            else {
                if (steueradresse < 0) return;
                int i = main.getSXValue(bus, steueradresse);
                main.setSXValue(bus, steueradresse, i | 0x02);
            }
        }
    }

    public void stepRight() {
        if (steueradresse < 0) return;
        if (DSTyp == 1) {
            int x = main.getSXValue(bus, steueradresse);
            x = x | 0x80;
            main.setSXValue(bus, steueradresse, x);
        } else {

            if (dsModus() == 1) {
                //automatisch
                int p = getCurPos() + 1;
                // Stepping up from the last exit wraps around to 1.
                if(p > Abgaenge) p = 1; //Wenn daber letzter, dann 1 eins weiter wegen Kreisfunktion
                sendToAnschluss(p);
            }
            else {
                if (steueradresse < 0) return;
                int i = main.getSXValue(bus, steueradresse);
                main.setSXValue(bus, steueradresse, i | 0x01);
            }
        }
    }

    /**
     * Unlike the other commands, this does not check steueradresse for a negative value before
     * reading the bus.
     */
    public void Stop() {
        if (DSTyp == 1) return;
        //Drehsch., also P50
        if (dsModus() == 1)
        {
            //automatisch
            int x = main.getSXValue(bus, steueradresse);
            // Clearing 0x80 while keeping 0x40 leaves automatic mode set.
            x = x & 0x7F;   //löschen des 7. Bit
            main.setSXValue(bus, steueradresse, x);
        }
        else {
            int i = main.getSXValue(bus, steueradresse);
            main.setSXValue(bus, steueradresse, i | 0x80);
        }
    }


    //Button, dem Rückmeldung übermittelt wird, wieder loslässt
    public void ReleaseButton() {
        if (DSTyp == 1) return;
        //Drehsch., also P50
        if (dsModus() == 1) return;   //im autom. Modus ignorieren
        int i = main.getSXValue(bus, steueradresse);
        main.setSXValue(bus, steueradresse, i & 0xF0);
    }

    //Fährt auf einen Anschluss
    public void sendToAnschluss(int anschl) {
        if (steueradresse < 0) return;
        if (DSTyp == 1) {
            if (anschl > 0 && anschl <= Abgaenge) {
                int b;
                //Für 9107er
                if (anschl > Abgaenge / 2)
                    //Zusatzpositionen links
                    b = anschl - 1 - Abgaenge / 2 + 32;
                else
                    //Rechts
                    b = anschl - 1;
                main.setSXValue(bus, steueradresse, b);
            }
        } else
            //P50
        {if (anschl > 0 && anschl <= 48) {
             // Sets automatic mode (0x40) and start (0x80) together with the zero-based exit; for
             // example exit 1 sends 0xC0.
             main.setSXValue(bus, steueradresse, (0x40 + anschl - 1) + (0x80));
         }
        }
    }

    public boolean stopVisible() {
        if (DSTyp == 1) return false;
        // Running() returns -1 for a negative address, so the button is then hidden.
        return Running() == 1;
    }

    public boolean syncVisible() {
        if (DSTyp == 1) return false;
        return true;
    }

    public boolean singleTurnVisible(){
        if(DSTyp == 1) return true;
        if(dsModus() == 1) return true;
        return false;
    }

    public void Sync() {
        //P50
        if (DSTyp == 0 || DSTyp == 2)
        {
            // In automatic mode 0xFF is written in place of the current value; in manual mode only
            // 0x80 is added.
            if (dsModus() == 1)
                main.setSXValue(bus, steueradresse, 0xFF);
            else {
                int i = main.getSXValue(bus, steueradresse);
                main.setSXValue(bus, steueradresse, i | 0x80);
            }
        }
    }

    @Override
    public String toString() {
        // An address of -1 marks the entry for creating a new turntable.
        if (steueradresse == -1) return context.getResources().getString(R.string.newds);
        else return name;
    }
}
