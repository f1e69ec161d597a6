/*
 * Fragment that shows the turntable list from MainActivity.DSDB in a spinner and operates the
 * selected entry through a DSIndicator view. onAttach registers it as main.dsTab, and newSXValue
 * refreshes the indicator when an SX value arrives for the selected entry's bus and address. The
 * selected position is kept in main.curDS. The edit button opens DSSettingDialog with this
 * fragment as its target, and OnDSSelectedSubmit then redraws the list and reselects. Touches on
 * the indicator either press a button, signalled by a negative code from getAbgang, or drag a
 * destination exit.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class DSTab  extends Fragment implements AdapterView.OnItemSelectedListener,DSSettingDialog.OnDSSelectedListener {
    MainActivity main = null;
    Spinner DSSelect = null;
    DSAdapter DSListAdapter =null;
    Button dsEdit = null;
    DSIndicator dsIndic = null;
    /**
     * Entry currently selected in the spinner. It is null when there is none, and every indicator
     * update depends on it.
     */
    Drehscheibe selDS = null;
    /**
     * Set on a step press in modus 0, so that ACTION_UP calls ReleaseButton.
     */
    boolean waitForUp = false;
    /**
     * Code under the finger at ACTION_DOWN. A value of 0 or more means an exit drag is in
     * progress. Any value below -1 is folded to -1.
     */
    int startpos = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        main =(MainActivity) context;
        // Gives MainActivity a reference to this tab, presumably so it can call newSXValue on it.
        main.dsTab = this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dstab, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DSSelect = getView().findViewById(R.id.savedDS);
        // The adapter is backed directly by main.DSDB, so edits from the dialog or deletes from
        // DSAdapter show after notifyDataSetChanged.
        DSListAdapter = new DSAdapter(getContext(), R.layout.spinner_item, main.DSDB) ;
        DSListAdapter.setDropDownViewResource(R.layout.spinnerrowdelete);
        DSSelect.setAdapter(DSListAdapter);
        DSSelect.setOnItemSelectedListener(this);
        dsEdit = getView().findViewById(R.id.dsEdit);
        dsEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DSSettingDialog dssd = new DSSettingDialog();
                // Needed because DSSettingDialog.onCreate casts its target fragment to
                // OnDSSelectedListener.
                dssd.setTargetFragment(DSTab.this, 0);
                Bundle args = new Bundle();
                args.putInt("dsNummer",DSSelect.getSelectedItemPosition());
                dssd.setArguments(args);
                dssd.show(getFragmentManager().beginTransaction(), DSSettingDialog.TAG);
            }
        });
        dsIndic = getView().findViewById(R.id.dsIndic);
        dsIndic.setOnTouchListener(new DrehscheibenListener());
        // Restores the last selection. setSelectedDS is called directly because the spinner
        // delivers onItemSelected only later.
        DSSelect.setSelection(main.curDS);
        setSelectedDS();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the spinner's selection changes main.curDS.
        if(parent.equals(DSSelect))
        {
            main.curDS= DSSelect.getSelectedItemPosition();
            setSelectedDS();
        }
    }

    /**
     * Hides the indicator when nothing is selected. For the blank entry (negative steueradresse)
     * it shows the indicator but hides dsData. Otherwise it sets the exit count first, so
     * positions can be checked against it. A position only counts if it lies from 1 to Abgaenge,
     * so with 48 exits the values 0 and 49 are skipped.
     */
    private void setSelectedDS() {
        LinearLayout l;

        selDS = (Drehscheibe)DSSelect.getSelectedItem();
        if(selDS!=null) {
            dsIndic.setVisibility(View.VISIBLE);
            l = getView().findViewById(R.id.dsData);
            if(selDS.steueradresse<0){
                l.setVisibility(View.GONE);
            }else {
                l.setVisibility(View.VISIBLE);
                dsIndic.setAbgaenge(selDS.Abgaenge);
                int pos = selDS.getCurPos();
                if (pos > 0 && pos <= selDS.Abgaenge) {
                    dsIndic.setCurrent(pos);
                    dsIndic.setDest(pos);
                }
                // setIstPos sets current and destination again, using -1 where a position is out
                // of range.
                setIstPos();
                checkSyncVisible();
                checkTurnVisible();
                checkStopVisible();
                checkAutoAktiv();
                checkRunning();
            }
        } else {
            dsIndic.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the stop button and the greyed state, the two parts of the view that follow the
     * running state.
     */
    private void checkActive() {
        checkStopVisible();
        checkRunning();
    }

    private void checkStopVisible(){
        dsIndic.setDsStopVisible(selDS.stopVisible());
    }

    private void checkSyncVisible(){
        dsIndic.setDsSyncVisible(selDS.syncVisible());
    }

    private void checkTurnVisible(){dsIndic.setDsSingleTurn(selDS.singleTurnVisible());}

    private void checkRunning(){
        // The buttons are greyed only while Running() returns 1.
        dsIndic.setGreyButtons(selDS.Running()==1);
    }


    /**
     * Negative values from getAbgang (the DSIndicator.DS* codes) are buttons, values of 0 or more
     * are exits; a drag from an exit changes only the destination, and DSGOTO sends the move.
     */
    class DrehscheibenListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Every event is consumed, even with no selection, so the indicator never passes
            // touches on.
            if(selDS==null)return true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // negative Werte von getAbgang sind Buttons, positive Abgaenge
                    startpos= dsIndic.getAbgang(event.getX(), event.getY(), true);
                    waitForUp=false;
                    switch(startpos) {
                        //Schritt links
                        case DSIndicator.DS1LE:
                            selDS.stepLeft();
                            main.hapFeedback();
                            // Only in modus 0 is the step followed by ReleaseButton when the
                            // finger lifts. In other modes lifting the finger sends nothing.
                            waitForUp = (selDS.dsModus() == 0);
                            break;
                        //Schritt rechts
                        case DSIndicator.DS1RE:
                            selDS.stepRight();
                            main.hapFeedback();
                            waitForUp = (selDS.dsModus() == 0);
                            break;
                        //Drehen links
                        case DSIndicator.DS180LI:
                            selDS.TurnLeft();
                            main.hapFeedback();
                            break;
                        //Drehen rechts
                        case DSIndicator.DS180RE:
                            selDS.TurnRight();
                            main.hapFeedback();
                            break;
                        //Stop DS
                        case DSIndicator.DSSTOP:
                            selDS.Stop();
                            main.hapFeedback();
                            break;
                        //Sync DS
                        case DSIndicator.DSSYNC:
                            selDS.Sync();
                            main.hapFeedback();
                            break;
                        //Zum gewaehlten Abgang fahren
                        case DSIndicator.DSGOTO:
                            // Sends the destination shown on the indicator, which was set by a
                            // drag or by setIstPos.
                            selDS.sendToAnschluss(dsIndic.getDest());
                            main.hapFeedback();
                            checkActive();
                            break;
                        //Automatik umschalten
                        case DSIndicator.DSAUTO:
                            // Any modus other than 1 switches automatic mode on, and modus 1
                            // switches it off.
                            if(selDS.dsModus()!=1) {
                                selDS.setAuto(true);
                            }
                            else{
                                selDS.setAuto(false);
                            }
                            checkTurnVisible();
                            checkActive();
                            setIstPos();
                            main.hapFeedback();
                            break;
                    }
                    // Button codes below -1 become -1, so MOVE and UP treat the gesture as no exit
                    // drag.
                    if(startpos<-1)startpos=-1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves the destination marker only when the drag began on an exit.
                    if(startpos>=0) {
                        int abgang = dsIndic.getAbgang(event.getX(), event.getY(), false);
                        dsIndic.setDest(abgang);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // An exit drag ends by setting the destination only; the move is not sent
                    // until the DSGOTO button is pressed.
                    if(startpos>=0) {
                        int abgang = dsIndic.getAbgang(event.getX(), event.getY(), false);
                        dsIndic.setDest(abgang);
                    }else if(waitForUp){
                        waitForUp=false;
                        selDS.ReleaseButton();
                    }
                    // Reset so the next gesture starts without a drag.
                    startpos=-1;
                break;
            }
            return true;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if(parent.equals(DSSelect))
        {
            // With nothing selected, setSelectedDS finds a null item and hides the indicator.
            setSelectedDS();
        }
    }

    /**
     * Reacts only when the bus matches and x equals the control or feedback address. For example,
     * with bus 0 and steueradresse 85, a value for (0, 85) refreshes the view and one for (1, 85)
     * is ignored.
     */
    public void newSXValue(int bus, int x) {
        if(selDS!=null)
            if((selDS.bus==bus) && (selDS.steueradresse==x || selDS.meldeadresse==x)){
                setIstPos();
                checkAutoAktiv();
                checkTurnVisible();
                checkActive();
                checkNoResponse();
            }
    }

    private void checkAutoAktiv() {
        int i = selDS.dsModus ();
        // A negative modus leaves the auto indicator as it was, and setIstPos hides the auto
        // button in that case.
        if(i>=0){
            dsIndic.setDsAutoState(i==1);
        }
    }

    private void checkNoResponse(){
        dsIndic.setNoResponse(selDS.noResponse());
    }

    /**
     * Current and destination positions outside 1..Abgaenge are shown as -1.
     */
    public void setIstPos() {
        if(selDS!=null){
            int pos = selDS.getCurPos();
            if(pos >0 && pos <= selDS.Abgaenge) {
                dsIndic.setCurrent(pos);
            }
            else {
                dsIndic.setCurrent(-1);
            }
            pos = selDS.getDestPos();
            if(pos > 0 && pos<=selDS.Abgaenge){
                dsIndic.setDest(pos);
            }else {
                dsIndic.setDest(-1);
            }
            if( selDS.dsModus() < 0){
                dsIndic.setDsAutoVisible(false);
            }else {
                dsIndic.setDsAutoVisible(true);
            }
        }
    }

    @Override
    public void OnDSSelectedSubmit(int position) {
        // The entry object was changed in place, so a redraw of the adapter is enough before the
        // edited position is reselected.
        DSListAdapter.notifyDataSetChanged();
        DSSelect.setSelection(position);
        setSelectedDS();
    }
}
