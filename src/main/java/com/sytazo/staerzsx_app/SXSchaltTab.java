/*
 * Shows the eight bits of three SX bus slots as text rows and lets the user switch those bits or
 * edit which bus and address each slot points at. The slot settings (SchaltBus, SchaltAddr,
 * SchaltCurAddr) and the bus values live in MainActivity, reached through main, which onAttach
 * sets and every other method needs. Touches on the button row either change bits of the current
 * slot and send the byte with setSXValue, or, in edit mode, type the slot's bus and address digit
 * by digit. refreshAdresse turns a slot into its row and mirrors the current slot's bits onto the
 * buttons. A one-second timer, running between onResume and onPause, makes the edited digit blink.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class SXSchaltTab extends Fragment {

    /**
     * Twelve button views: entries 1 to 8 stand for bits 0 to 7 of the current slot's value, 0 and
     * 9 switch all bits off or on, 10 is SchaltL and 11 (SchaltR) toggles edit mode.
     */
    Lokfunktion[] SchaltB = {null,null,null,null,null,null,null,null,null,null,null,null};

    TextView[] AddrSelect = {null,null,null};
    TextView Addr1SelectBack =null;
    TextView AddrHeadBack = null;
    TextView Addr2SelectBack =null;
    TextView Addr3SelectBack =null;

    /**
     * Digit being typed in edit mode: 0 bus, 1 hundreds, 2 tens, 3 ones of the address; wraps back
     * to 0 after 3.
     */
    int editPos=0;
    boolean editAddr=false;
    /**
     * Flipped by the timer while editing; when true the digit at editPos is shown as an
     * underscore.
     */
    boolean blink=false;
    Timer timer;
    TimerTask timerTask;
    MainActivity main=null;
    // Handler to run UI updates from the timer thread
    final Handler handler = new Handler ();

    public SXSchaltTab() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless hosted by MainActivity; registering this tab in
        // main.sxSchaltTab lets the activity call newSXValue and reshow.
        main = (MainActivity) context;
        main.sxSchaltTab=this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sxschalt, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Daten der SX-Baussteine

        AddrSelect[0] = getView().findViewById(R.id.sxAddr1);
        Addr1SelectBack = getView().findViewById(R.id.sxAddr1Back);
        AddrSelect[1] = getView().findViewById(R.id.sxAddr2);
        Addr2SelectBack = getView().findViewById(R.id.sxAddr2Back);
        AddrSelect[2] = getView().findViewById(R.id.sxAddr3);
        Addr3SelectBack = getView().findViewById(R.id.sxAddr3Back);
        AddrHeadBack = getView().findViewById(R.id.sxAddrHeadBack);
        if (Utils.isHighContrast(main)) {
            Addr1SelectBack.setVisibility(View.GONE);
            Addr2SelectBack.setVisibility(View.GONE);
            Addr3SelectBack.setVisibility(View.GONE);
            AddrHeadBack.setVisibility(View.GONE);
        }
        // Tapping a row makes that slot current and leaves edit mode, so half-typed digits do not
        // carry over to another slot.
        AddrSelect[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.SchaltCurAddr =0;
                setEdit(false);
                refreshAll();
            }
        });
        AddrSelect[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.SchaltCurAddr =1;
                setEdit(false);
                refreshAll();
            }
        });
        AddrSelect[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.SchaltCurAddr =2;
                setEdit(false);
                refreshAll();
            }
        });

        // Button Daten

        SchaltB[0] = getView().findViewById(R.id.Schalt0);
        SchaltB[1] = getView().findViewById(R.id.Schalt1);
        SchaltB[2] = getView().findViewById(R.id.Schalt2);
        SchaltB[3] = getView().findViewById(R.id.Schalt3);
        SchaltB[4] = getView().findViewById(R.id.Schalt4);
        SchaltB[5] = getView().findViewById(R.id.Schalt5);
        SchaltB[6] = getView().findViewById(R.id.Schalt6);
        SchaltB[7] = getView().findViewById(R.id.Schalt7);
        SchaltB[8] = getView().findViewById(R.id.Schalt8);
        SchaltB[9] = getView().findViewById(R.id.Schalt9);
        SchaltB[10] = getView().findViewById(R.id.SchaltL);
        SchaltB[11] = getView().findViewById(R.id.SchaltR);

        View.OnTouchListener ButtonListener;
        ButtonListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int f;
                // Only ACTION_DOWN does work; every other event is still consumed by returning
                // true.
                if (event.getAction()!=MotionEvent.ACTION_DOWN){ // nur ACTION_DOWN auswerten
                    return true;
                }

                main.hapFeedback();                             // wir haben was angefasst->vibrieren
                Lokfunktion f1 = (Lokfunktion) v;

                f = f1.getFuncIndex();

                // Indices outside 0..9 type no digit; of those only 11 toggles edit mode, and 10
                // does nothing here.
                if ((f < 0) || (f > 9)) {
                    if (f == 11) {
                        setEdit(!editAddr);
                    }
                    return true; // nicht editierbar
                }

                if (!editAddr) {
                    // F0 schaltet alle Bits aus, F9 alle an
                    if ((f == 0) || (f == 9)) {
                        for (int i = 0; i <= 7; i++) {
                            SchaltB[i+1].SetFunktion(f == 9);
                        }
                    }
                    else {
                        f1.SetFunktion(!f1.onOff);
                    }

                    // bitwert mit den einträgen zusammensammeln und setzen

                    int value=0;

                    // Example: buttons 1 and 3 on give 1 + 4 = 5, sent to the current slot's bus
                    // and address.
                    for (int i = 0; i <= 7; i++) {
                        value=value+(SchaltB[i+1].onOff?(1<<i):0);
                    }

                    main.setSXValue(main.SchaltBus[main.SchaltCurAddr],main.SchaltAddr[main.SchaltCurAddr],value);
                } else {
                    // wir wolln editieren. Eingabe von F/Mi gilt für Adresse
                   switch (editPos) {
                       case 0: // Bus
                           if (f>1) return true;
                           main.SchaltBus[main.SchaltCurAddr]=f;
                           break;
                       case 1: // Adress 100er
                           if (f>1) return true;
                           // Keeps tens and ones: address 45 with key 1 gives 45 % 100 + 100 =
                           // 145, which the clamp below cuts to 111.
                           main.SchaltAddr[main.SchaltCurAddr]=(main.SchaltAddr[main.SchaltCurAddr]%100)+f*100;
                           break;
                       case 2: // Adress 10er
                           // Keeps hundreds and ones: 105 with key 3 gives 100 + 5 + 30 = 135,
                           // also clamped to 111.
                           main.SchaltAddr[main.SchaltCurAddr]=(main.SchaltAddr[main.SchaltCurAddr]/100)*100+(main.SchaltAddr[main.SchaltCurAddr]%10)+f*10;
                           break;
                       case 3: // Adress 1er
                           // Replaces the ones digit: 87 with key 2 gives 80 + 2 = 82.
                           main.SchaltAddr[main.SchaltCurAddr]=(main.SchaltAddr[main.SchaltCurAddr]/10)*10+f;
                           break;
                   }

                    if (main.SchaltAddr[main.SchaltCurAddr]>111) main.SchaltAddr[main.SchaltCurAddr]=111;
                    if (++editPos>3) {
                        editPos=0;
                    }
                    refreshAdresse(main.SchaltCurAddr);
                }
                return true;
            }
        };

        for (int i=0;i<=11;i++) {
            SchaltB[i].setOnTouchListener(ButtonListener);
        }

        // Each button gets its array index and loses its background before the first refreshAll
        // fills the rows.
        for (int i=0;i<=11;i++) {
            SchaltB[i].setSchaltIndex(i);
            SchaltB[i].setBackgroundResource(0);
        }
        refreshAll();
    }

    /**
     * Switching mode restarts typing at the bus digit and turns blink off, so all digits show
     * before the buttons learn the new mode.
     */
    private void setEdit(boolean aEdit) {
        editAddr=aEdit;
        editPos=0;
        blink=false;
        refreshAll();
        for (int i=0;i<=11;i++) {
            SchaltB[i].setEditMode(editAddr);
        }
    }

    /**
     * Redraws every slot set to this bus and address; two slots on the same pair are both redrawn,
     * and none if no slot matches.
     */
    public void newSXValue(int bus, int addr) {
        for (int i=0;i<=2;i++) {
            if ((bus==main.SchaltBus[i])&&(addr==main.SchaltAddr[i])) {
                refreshAdresse(i);
            }
        }
    }

    public void refreshAll() {
        for (int i = 0; i<=2;i++) {
            refreshAdresse(i);
        }
    }

    /**
     * Example: current slot, bus 0, address 45, value 5, bit digits on gives
     * "*0:045!10100000!005"; bits run from bit 0 on the left, and the second marker is "*" only
     * for the current slot while editing.
     */
    public void refreshAdresse(int adrIndex) {
        // bus adresse bits
        // 0:000:11110000
        String hr;
        // aktuelle Adresse mit Sternchen markieren
        hr=(adrIndex == main.SchaltCurAddr ? "*" : "!");

        if (blink && editAddr && (editPos == 0)) {
            hr=hr+"_";
        } else {
            hr=hr+String.format("%d",main.SchaltBus[adrIndex]);
        }

        hr=hr+":";

        // Padding to three digits lets the substrings below pick hundreds, tens and ones.
        String ad = String.format("%03d",main.SchaltAddr[adrIndex]);

        if (blink && editAddr && (editPos == 1)) {
            hr=hr+"_";
        } else {
            hr=hr+ad.substring(0,1);
        }

        if (blink && editAddr && (editPos == 2)) {
            hr=hr+"_";
        } else {
            hr=hr+ad.substring(1,2);
        }

        if (blink && editAddr && (editPos == 3)) {
            hr=hr+"_";
        } else {
            hr=hr+ad.substring(2,3);
        }

        // jetzt noch die bits!

         hr=hr+ ((editAddr && (adrIndex == main.SchaltCurAddr))  ? "*" : "!");

        int value =  main.getSXValue(main.SchaltBus[adrIndex],main.SchaltAddr[adrIndex]);

        for (int i = 0; i <= 7; i++) {
            if (main.showBitDigits) {
                hr = hr + ( ((1 << i) & value)>0 ? "1" : "0");
            } else {
                hr = hr + ( ((1 << i) & value)>0 ? "/" : "-");
            }
        }

        hr=hr+"!";
        hr=hr+String.format("%03d",value);

        AddrSelect [adrIndex].setText(hr);

        // The buttons are set from the value read back from main, not from the taps, so they show
        // what is stored for that address.
        if (adrIndex == main.SchaltCurAddr) {
            for (int i = 0; i <= 7; i++) {
                SchaltB[i + 1].SetFunktion(((1<<i)&value)>0);
            }
        }
    }

    public void reshow() {
        refreshAll();
    }


    /**
     * Creates a new Timer on each call because a cancelled Timer cannot schedule again.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //schedule the timer, after the first 100ms the TimerTask will run every 1000ms
        timer.schedule(timerTask, 100, 1000);
    }

    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The task runs on the Timer's thread, so it posts the view work to handler, which belongs to
     * the thread that built this fragment; outside edit mode each tick does nothing.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                //use a handler to update the display on the UI thread
                handler.post(new Runnable() {
                    public void run() {
                        if (editAddr) {
                            // jede Sekunde der Blink
                            blink=!blink;
                            refreshAdresse(main.SchaltCurAddr);
                        }
                    }
                });
            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stoptimertask();
    }

}
