package com.sytazo.staerzsx_app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends AppCompatActivity {

    // we need that to keep communication alive
    // timer continuously requests the state of the complete SX-Bus from the adapter
   Timer timer;
   TimerTask timerTask;
   int CommState=-1;

   int LokSort=0;

   public boolean volKeys=false;

   // We use these to make sure we have recieved valid answers
   // The timer task keeps requesting them until they have arrived
   public boolean verReceived=false;
   public boolean busReceived=false;

   final Handler handler = new Handler();   // necessary to have the timer task called in the main thread

   int TrackOn=-1;
    boolean vibrate=true;                   // provide haptic feedback or not?
    long LastSendTime = 0;

   // Maintain tabs
   TabLayout tabLayout=null;



   String LastCommand = "";


    CheckBox checki;
    FloatingActionButton fab;

   public String AdapterVersion = "";

    private CustomViewPager mViewPager;
    MenuItem StopGo;
    MenuItem connState;

    // adapter address
    String ip = "192.168.0.111";   // default
    int port  = 21105;           // default
   int SlowDown=0;

   boolean horizSwipeOK=false;  // indicates whether you can swipe between screens

    boolean doubleBackToExitPressedOnce=false;




    public int curDS=0;           // this is the last inspected DS for quick cycling display

   boolean keepScreenOn=false;

   UDP_Server Server;

    public int SchaltScrollPos=0;    // current location of the SchaltTab as offset to the currentaddress
    public int SchaltScrollTop=0;    // current position (top pixel coordinate) at this offset

    public int[] SchaltBus = {0,0,0};      // most recently used preset bus numbers
    public int[] SchaltAddr = {0,0,0};      // most recently address preset numbers
    public int SchaltCurAddr=0;            // currently selected Schalt address

    public EinstellungenDialog dialog = null;  // this is the MainActivity's Einstellungendialog thing


    public ArrayList<LokDBRecord> LokDB;

    public ArrayList<Drehscheibe> DSDB;

    // Fragments
    private SectionsPagerAdapter mSectionsPagerAdapter;

    LokControlTab lokControlTab;        // This is our LokController instance

   SXMonitorTab sxMonitorTab;

   SXSchaltTab sxSchaltTab;

   DSTab dsTab;



    public LokDBRecord defaultLok = new LokDBRecord(this);  // It is visible in the settings and allows some preset values

   public Drehscheibe defaultDS  = new Drehscheibe(this);  // default values for a new DS

    public boolean showBitDigits=false;              // indicates if the numbers for bits are to be shown

    Queue<String> qe = new LinkedList<>( );

    int RequestNumber=0;   // Make certain requests cycle

    String LokStatRequest="";      // holds the corresponding request
    String LokStatRequest2="";

    public String getLokStatRequest2() {return LokStatRequest2; }
    public String getLokStatRequest() {return LokStatRequest; }
    public void setLokStatRequest(String s) {LokStatRequest=s;}
    public void setLokStatRequest2(String s) {LokStatRequest2=s;}

    int[][] SXArray=new int[2][112];

    Vibrator vibr = null;
    PowerManager pm = null;

    public boolean isHorizSwipeOK() {
        return horizSwipeOK;
    }

    public void setHorizSwipeOK(boolean hSOK) {
        horizSwipeOK=hSOK;
        if (mViewPager!=null)
            mViewPager.setPagingEnabled(hSOK);
    }

    public boolean isTablet() {

       return getResources().getBoolean(R.bool.isTablet);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int bus,nr;

        for (bus=0;bus<=1;bus++)
            for (nr=0; nr<=111; nr++)
                SXArray[bus][nr]=0;      // clear

        if (!isTablet()) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        load();


        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        if (LokDB==null) LokDB =new ArrayList();
        if (DSDB==null)  DSDB = new ArrayList();


        restartServer();


        checki = (CheckBox)findViewById(R.id.checki);
        fab = (FloatingActionButton)findViewById(R.id.fab);


        LastCommand="";
        StartupCom();


        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);
        for (int i=0; i<tabLayout.getTabCount(); i++) {
            switch (i) {
                case 0 :
                    tabLayout.getTabAt(i).setIcon(R.drawable.lok);
                    break;

                case 1 :
                    tabLayout.getTabAt(i).setIcon(R.drawable.dialpad);
                    break;

                case 2 :
                    tabLayout.getTabAt(i).setIcon(R.drawable.list);
                    break;

                case 3 :
                    tabLayout.getTabAt(i).setIcon(R.drawable.ds);
                    break;

                default:
                    tabLayout.getTabAt(i).setIcon(R.drawable.list);


            }
            tabLayout.getTabAt(i).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }



        mViewPager.setPagingEnabled(horizSwipeOK);


        mViewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Do nothing
            }


        });



        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    /**
     * A port of -1 keeps the server untouched. The comm and track states are reset to unknown
     * either way, so the icons turn white until a reply arrives.
     */
    private void restartServer() {
        if (port != -1) {
            if (Server == null) {
                Server = new UDP_Server(this, port);
                Server.setIp(ip);
                Server.runUdpServer();

            } else {
                Server.setPort(port);
                Server.setIp(ip);
            }
        }
        updateCommState(-1);
        TrackOn=-1;
    }

    public void hapFeedback()
        {
            if (vibr==null)            return;

            if (vibrate==true) vibr.vibrate(50);   // short blub
        }


    // used  for startup and for updating after some configuration has been requested
    // or changed
    public void StartupCom()
        {
            // Sent directly, not queued, so it goes out even while the queue still holds commands.
            SendMessage("0800500003000009");         // Request directly, no queueing here.



            // Cleared after sending, so the timer requests version and full bus again until valid
            // replies set the flags.
            verReceived=false;
            busReceived=false;
            // Repeat requests a bit later, so the data arrives...

            Handler handler = new Handler();
            // Asks for the version once more after 500 ms.
            handler.postDelayed(new Runnable() {
                public void run() {
                    requestVersion();
                }
            }, 500);


        }


    /**
     * Out-of-range input (bus outside 0..1, address outside 0..111, value outside 0..255) is
     * ignored without sending.
     */
    public void setSXValue(int bus, int nr, int value)
    {
        if (bus>1 || nr>111 || bus<0 || nr<0 || value<0 || value>255)    return;

        // Example: bus 1, address 12, value 200 gives "065581010CC8".
        sendCommand( "065581" + String.format("%02X", bus) +
                String.format("%02X", nr) + String.format("%02X", value));

        // The local copy is updated right away, so the UI does not wait for the adapter's echo,
        // which is then suppressed.
        checkSXValueChange(bus, nr, value);

    }

    /**
     * Commands shorter than 2 characters are dropped silently; all others are queued in order and
     * sent one per reply or timeout.
     */
    public void sendCommand(String command) {
        if (command.length()<2)  return;

        qe.add(command);
        checkSendDirect();
    }


    /**
     * At most one message is in flight: while LastSendTime is non-zero nothing is sent, and the
     * reply handler or the 1000 ms timeout resets it to 0.
     */
    public boolean checkSendDirect()
    {
        if (LastSendTime >0) return false;

        if (qe.size()>0) {
            SendMessage (qe.poll());
            return true;
        }
        return false;
    }

    /**
     * Listeners are notified only on a real change, so repeated identical values from the periodic
     * bus dump cause no redraws.
     */
    public void checkSXValueChange(int bus, int nr, int value)
    {
        if (bus>1 || nr>111 || bus<0 || nr<0 || value<0 || value>255)    return;

        if (value != SXArray[bus][nr]) {
            SXArray[bus][nr]=value;

            if (sxMonitorTab!=null)  sxMonitorTab.newSXValue(bus,nr);
            if (sxSchaltTab!=null)   sxSchaltTab.newSXValue(bus,nr);   // Inform if existent
            if (lokControlTab!=null)   lokControlTab.newSXValue(bus,nr);   // Inform if existent
            if (dsTab!=null)     dsTab.    newSXValue(bus,nr);   // Inform if existent
        }
    }

    /**
     * Returns -1 for an out-of-range bus or address, so callers must check before using the result
     * as a byte.
     */
    public int getSXValue(int bus, int addr){
        if (bus>1 || addr>111 || bus<0 || addr<0 )    return -1;
        return SXArray[bus][addr];

    }

    /**
     * Read-modify-write on the cached byte; with old value 0x05, setting bit 3 gives 0x0D and
     * clearing bit 0 gives 0x04. Nothing is sent when the bit already has the wanted state.
     */
    public void setSXBit(int bus, int nr, int nrbit, boolean value) {
        int oldvalue, newvalue;
        if (bus > 1 || nr > 111 || bus < 0 || nr < 0 || nrbit<0 || nrbit>7  )    return;

        oldvalue = SXArray[bus][nr];

        if (value == true) {    // Shift 1 to bit position
            newvalue = (1 << nrbit) | oldvalue;
        } else {                // Shift 0 to bit position
            newvalue = ~(1 << nrbit) & oldvalue;
        }
        // The complement in the clear case sets all high bits of the int; masking keeps the result
        // within 0..255 so it passes the range check in setSXValue.
        newvalue=newvalue&255;  //  trim to 0.255

        if (newvalue != oldvalue) {
            setSXValue(bus, nr, newvalue);
        }
    }

    public void setSelectedSXAddress(int bus, int nr)
    {
        if (sxMonitorTab!=null)   sxMonitorTab.setSelectedSXAddress(bus,nr);
    }


    // The volume keys can change the speed on the lok controller tab
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int action = event.getAction();       // speed change only on key down

        int keyCode = event.getKeyCode();
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys are taken over only when enabled and the lok tab (page 0) is
                // showing; key up is consumed too, so the system volume does not change.
                if (volKeys==true && lokControlTab != null && mViewPager.getCurrentItem()==0) {
                                if( action == KeyEvent.ACTION_DOWN) {
                                    lokControlTab.speedUp();
                                }
                                return true;
                }
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volKeys==true && lokControlTab != null && mViewPager.getCurrentItem()==0) {
                                if( action == KeyEvent.ACTION_DOWN) {
                                    lokControlTab.speedDown();
                                }
                                return true;
                }
                return super.dispatchKeyEvent(event);
            default: return super.dispatchKeyEvent(event);
        }
    }


    // This should be called whenever a message has been received
    // It updates the GUI parts from within the main thread
    // and should therefore not cause time consuming tasks, just display stuff
    public void updateUI(final byte[] message, final int length){

        // Called from the UDP receiver thread; posting runs parsing and view updates on the main
        // thread.
        handler.post(new Runnable(){
            public void run(){

                int num1;
                int i;
                int[] mess = new int[length];
                int nr;
                int bus,nrb,data;

                // The length is checked inside the runnable, after it has been posted, so an empty
                // packet does not touch LastSendTime.
                if (length==0) return;

                // Any reply, even a malformed one, clears the pending-send mark so the next queued
                // command may go out on the next timer tick.
                LastSendTime =0;   // reset the sending procedure, now we got a message
                for (i=0; i<length; i++)
                {

                    // Java bytes are signed; a raw 0xC8 arrives as -56 and becomes 200 after
                    // adding 256, so all later comparisons work on 0..255.
                    if (message[i]<0) {  // the most significant bit is set, so the value is actually higher
                        mess[i] = message[i];
                        mess[i]=mess[i]+256;   // make positive
                    }
                    else mess[i] = message[i];
                }

                // Every branch below reads at least bytes 0..4.
                if (mess.length<5) {
                    updateCommState(1);
                    return;  // too short
                }

                if (mess[1]==0x54) {  // SX bus messages
                    switch (mess[3]) {
                        case 1 :  // single SX value:    next 3 Bytes: bus, address, value
                            if (mess.length<7) {updateCommState(1); return;}   // too short; ignore

                            // While commands are still queued, incoming state may be older than
                            // what is about to be sent, so it is ignored; the next poll will bring
                            // fresh values.
                            if (qe.size()>0) break;
                            handleZE(mess[2] & 1);  // Handle ZE Status

                            bus = mess[4];         // bus nr
                            nrb = mess[5];         // address
                            data = mess[6];        // value

                            // mess[3] is already 1 in this case, so only the address range check
                            // can trigger here.
                            if (mess[3] > 4 || nrb > 111) {updateCommState(1); return;}   // strange

                            // Own writes are echoed back by the adapter; if the reply matches
                            // LastCommand byte for byte ("065581" + bus, address, value in hex),
                            // it is skipped so the UI does not re-apply a value it already set.
                            if (LastCommand.equals("065581" + String.format("%02X", mess[4])
                                    + String.format("%02X", mess[5])  + String.format("%02X", mess[6])))
                                break;   // answer to our own last command

                            checkSXValueChange(bus, nrb, data);

                            break;
                        case 3 :  // set SX values of whole bus:    next 224  Bytes: SX array 2*112
                            // 4 header bytes + 2*112 value bytes = 228.
                            if (mess.length<228) {updateCommState(1); return;}   // too short; ignore
                            if (qe.size()>0) break;
                            handleZE(mess[2] & 1);  // Handle ZE Status

                            // Great, everything is in place, update the values
                            for (bus=0; bus<=1; bus++)

                                for (nr=0; nr<=111; nr++) {
                                    // The bus dump is laid out bus 0 first: byte 4 holds bus 0
                                    // address 0, byte 4+112 = 116 holds bus 1 address 0, byte 227
                                    // holds bus 1 address 111; hence the 228-byte minimum.
                                    checkSXValueChange(bus, nr, mess[4+bus*112 + nr]);
                                }
                                busReceived=true;
                            break;

                        case 34 :  // This is a description of the SX-Bus driver version
                            if (mess.length>=7) {
                                AdapterVersion=String.format("%d",mess[4]) + "." +
                                        String.format("%d",mess[5]) + "." +
                                        String.format("%d",mess[6]);
                                verReceived=true;
                            }
                            break;

                        // Case 37 deliberately has no break: after handing byte 6 to the open
                        // settings dialog, the same frame is also processed as a lok status reply,
                        // so it needs the 12-byte minimum checked below.
                        case 37 :
                            if (mess.length>=7 && dialog!=null)   dialog.refreshDataF(mess[6]);          // send data to dialog
                            // falls through to the lok status handling

                        case 20 :  // lok status
                            // Bytes 4..11 are read below, so 12 bytes are the minimum.
                            if (mess.length<12) {updateCommState(1); return;}   // too short; ignore
                            if (qe.size()>0) break;   // commands still pending

                            handleZE(mess[2] & 1);  // Handle ZE Status

                            if ( lokControlTab!=null) {  // skip the answer to our own last command
                                // Same echo suppression as for single values: "0B5594" plus the
                                // eight status bytes in hex must match LastCommand exactly,
                                // otherwise the lok tab is told about an external change.
                                if (!(LastCommand.equals("0B5594"
                                        + String.format("%02X", mess[4])
                                        + String.format("%02X", mess[5])
                                        + String.format("%02X", mess[6])
                                        + String.format("%02X", mess[7])
                                        + String.format("%02X", mess[8])
                                        + String.format("%02X", mess[9])
                                        + String.format("%02X", mess[10])
                                        + String.format("%02X", mess[11]))))
                                    lokControlTab.extLokEvent(mess[4], mess[5], mess[6], mess[7], mess[8], mess[9], mess[10], mess[11]);
                            }

                            break;

                        default : updateCommState(1); return;
                    }  // switch in SX-Bus Messages

                } else {

                    // Little-endian length: bytes 0x07,0x00 give 7, bytes 0x10,0x01 give 272.
                    num1 = mess[0] + (mess[1] << 8);  // length field

                    // Only frames of this header with a length above 4 carry the track-power
                    // opcode at byte 4 and its argument at byte 5.
                    if (mess[2] == 64 && mess[3] == 0 && num1 > 4)
                        switch (mess[4]) {
                            case 0x61 :
                                if (mess[5] == 0) GleisAUS();
                                else if (mess[5] == 1) GleisAN();
                                break;

                            case 0x62 :
                                if (mess[5] == 0x22) {  // Track Status answer, bit 1 set means track off
                                    // Bit 1 of the status byte means track off, so 0x02 maps to
                                    // ze=0 and anything without it to ze=1.
                                    handleZE((mess[6] & 0x02) > 0 ? 0 : 1);
                                }
                                break;
                        }
               }
                updateCommState(1);
            }
        });
    }

    /**
     * Redraws only on a real change of track state; a TrackOn of -1 (unknown) always leads to a
     * redraw.
     */
    private void handleZE(int ze)
    {
        if (ze==0 && TrackOn != 0) GleisAUS(); else
        if (ze!=0 && TrackOn != 1) GleisAN();
    }

    /**
     * Returns before storing the state if the menu is not built yet, so the first call after the
     * menu exists still tints the icon.
     */
    private void updateCommState(int state) {

        if (CommState==state) return;  // have there been any changes at all? --> nothing to do
        if (connState==null)
            return;


        CommState = state;  // update  button graphics;
        // 1 = replies arriving (green), 0 = send timed out (red), anything else = unknown (white,
        // as set by restartServer).
        if (CommState == 1) Utils.tintMenuIcon(this,connState,R.color.colorGreen);
        else if (CommState == 0) Utils.tintMenuIcon(this,connState,R.color.colorRed);
        else Utils.tintMenuIcon(this,connState,R.color.colorWhite);
    }

    /**
     * Uses checki, fab and StopGo; StopGo is only set in onCreateOptionsMenu, so like
     * updateCommState both return before storing the state while the menu is not built yet, and
     * the first status after it exists still redraws.
     */
    private void GleisAN()
    {
        if (StopGo==null) return;
        TrackOn = 1;
        checki.setChecked(true);
        fab.setBackgroundTintList(ColorStateList.valueOf(0xff00ff00));
        StopGo.setIcon(android.R.drawable.presence_online);
    }

    private void GleisAUS()
    {
        if (StopGo==null) return;
        TrackOn = 0;
        checki.setChecked(false);
        fab.setBackgroundTintList(ColorStateList.valueOf(0xffff0000));
        StopGo.setIcon(android.R.drawable.presence_busy);
    }

    /**************************************************************************
     * Other methods
     *************************************************************************/
    private void screenOn(boolean b)  // b: keep the screen on if the setting allows it
    {
        // The flag is set only when the caller wants it and the setting allows it; otherwise it is
        // always cleared.
        if (b && keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Timer and server are stopped in pause and rebuilt in resume; setting Server to null
        // makes restartServer create a new one.
        stoptimertask();
        screenOn(false);
        Server.stop_UDP_Server();
        Server= null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after the first 100 ms, then every 10 ms, always on the main thread via handler.
        startTimer();
        screenOn(true);
        restartServer();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        save();      // save settings when the activity is stopped
    }


        // This is the main timer of the app. It is invoked initially
        // and then every 10 millisecs
        // All pending transmissions are processed first.
        // If nothing has to be sent for some time, a request for information from the SX-Bus is sent once in a while


    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, at 10 ms intervals.
        timer.schedule(timerTask, 100, 10);
    }


    /**
     * A cancelled Timer cannot be rescheduled, so startTimer always creates a new one.
     */
    public void stoptimertask() {

        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Bypasses the queue; LastCommand is kept for echo suppression and LastSendTime blocks further
     * sends until a reply or a timeout. While the link is down (onPause to onResume) nothing is sent.
     */
    public void SendMessage(String msg)   {
        if (Server == null) return;

        LastCommand=msg;
        LastSendTime = System.currentTimeMillis();
        Server.NachrichtSenden(msg);
    }

    public void requestVersion() {SendMessage(     "065522000000");}

    public void requestCompleteBus() { SendMessage("065503030000");}

    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {
                // run a thread containing the general program loop
                handler.post(new Runnable() {
                    public void run() {

                        // A send without a reply for 1000 ms marks the link as faulty (red) and
                        // frees the channel again.
                        int MinTime = 1000;

                        // update comm alive button (maybe)

                        if (LastSendTime >0) {
                            // if the value if LastSendTime is too old, the last send command probably was not processed properly

                            if (Math.abs(System.currentTimeMillis() - LastSendTime) < MinTime)  return;

                            // Mark the communication channel as being faulty  (== non-operational)
                            LastSendTime = 0;
                            updateCommState(0);
                        }


                            // Queued commands are sent before any poll.
                            if (checkSendDirect()) return;


                            // send a status request only every few timer ticks
                            SlowDown++;

                            // Poll pace: 70 ticks (about 700 ms) on the lok tab, 40 ticks (about
                            // 400 ms) elsewhere. SlowDown is not reset while version or bus data
                            // are still missing, so those requests are repeated every tick until a
                            // reply sets the flags.
                            if (mViewPager.getCurrentItem() == 0) {if (SlowDown < 70) return;}  // on the lok controller sheet
                            else                                  if (SlowDown < 40) return;


                            if (verReceived==false) {
                                requestVersion();
                                return;
                            }


                            if (busReceived==false) {
                                requestCompleteBus();
                                return;
                            }

                            SlowDown=0;

                            // In the following, we place several requests in sequence; each case
                            // picks the next one, and only the first round starts here.

                            if (RequestNumber==0) {
                                if (mViewPager.getCurrentItem()==0 && LokStatRequest2.length()==0)
                                    RequestNumber=3;         // We are on the lok page, LokStatus 2 non-existent
                                else
                                    RequestNumber=2;
                            }

                            switch (RequestNumber) {
                                case 1 : SendMessage("07004000212405");
                                    if (mViewPager.getCurrentItem()==0 && LokStatRequest2.length()==0)
                                        RequestNumber=3;         // We are on the lok page, LokStatus 2 non-existent
                                    else
                                        RequestNumber=2;
                                    break;
                                case 2 :
                                    requestCompleteBus();
                                    RequestNumber=1;
                                    break;
                                case 3 :
                                    if (LokStatRequest.length()>0)  // depending on what is selected on the lokControlTab
                                        SendMessage(LokStatRequest);

                                    if (LokStatRequest2.length()>0)  // depending on what is selected on the lokControlTab
                                        RequestNumber=4;    // one more round with LokStat 2
                                    else
                                        RequestNumber=1;    // next, next...

                                    break;

                                case 4 :
                                    if (LokStatRequest2.length()>0)  // depending on what is selected on the lokControlTab
                                        SendMessage(LokStatRequest2);

                                    RequestNumber=1;          // next
                                    break;

                                default: RequestNumber=1; break;
                                }

                    }
                });
            }
        };
    }

    // Settings menu - connection options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        StopGo=menu.findItem(R.id.StopGo);
        StopGo.setIcon(android.R.drawable.presence_offline);

        connState=menu.findItem(R.id.connState);
        connState.setIcon(R.drawable.communication);

        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            dialog = new EinstellungenDialog();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            dialog.show(ft, EinstellungenDialog.TAG);
            return true;
        }

        if (id == R.id.StopGo) {
            hapFeedback();
            if (TrackOn==1)  sendCommand("070040002180A1");
            else             sendCommand("070040002181A0");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Here, we pass the Einstellungen Settings to the MainActivity
    public void onEinstellungenSelectedSubmit(String iip, int pport, boolean bitDigits, boolean scon) {
        // ip is compared by reference, so an equal but new string also restarts the server; that
        // only costs a reconnect.
        if (ip != iip || port != pport) {
            ip = iip;
            port = pport;
            restartServer();
        }

        if (bitDigits !=showBitDigits) {  // Then someone changed the value, lets redraw

            showBitDigits=bitDigits;
            if (sxMonitorTab!=null)  sxMonitorTab.reshow();
        }

        if (lokControlTab!=null)  lokControlTab.checkSpeedButtonsVisible();

        // screenOn(true) applies the new setting both ways, since it clears the flag when
        // keepScreenOn is false.
        if (scon!=keepScreenOn) {
           keepScreenOn=scon;
           screenOn(true);
        }

    }



    //
    // This class is used to serve as the pagerAdapter
    // (returns a fragment that corresponds to one of the tabs)
    //
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter keeps the created fragments, so each getItem case runs once per
         * page while the adapter lives.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                default:               return null;
                case 0:                return new LokControlTab();
                case 1:                return new SXSchaltTab();
                case 2:                return new SXMonitorTab();
                case 3:                return new DSTab();
            }
        }


        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }


        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

    }

    @Override
    //
    // Override Back button press -> Confirms close by second press if pressed twice in succession
    //
    public void onBackPressed() {
        // A second press within 2000 ms closes; the delayed runnable rearms the first-press state.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getText(R.string.backtwice).toString(), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }


    /**
     * Returns true also for read-only mounted storage.
     */
    public Boolean StorageExists() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable || mExternalStorageWriteable) {
            return true;
        } else return false;
    }

    public Boolean FileExists(String s) {
        File root = DataDirectory();
        File file = new File(root, s);

        if (file.exists()) return true;
        else return false;
    }

    // App-internal data directory
    public File DataDirectory() {
        return getFilesDir();
    }


    public void checkLoad() {
        if (LokDB==null) load();
    }

    /**
     * Rebuilds both lists from defaults before reading the file: entry 0 of LokDB is the "No Loco"
     * record with address -1, which save() skips.
     */
    public void load() {

        String fileName="settings.xml";

        if (LokDB==null)      LokDB= new ArrayList<>();
        if (DSDB==null)       DSDB =new ArrayList<>();

        DSDB.clear();
        LokDB.clear();

        // Set standard entries
        LokDBRecord lokRec = new LokDBRecord(this);
        lokRec.adresse = -1;   // this will be the No Loco entry
        LokDB.add(lokRec);

        defaultLok.adresse=5;
        defaultLok.adresse2=6;
        defaultLok.loktyp=0;
        defaultLok.maxfunc=1;

        vibrate=true;      // Default; user may turn it off in settings!

        curDS=0; SchaltScrollPos=0; SchaltScrollTop=0;

        File root = DataDirectory();
        // create data dir
        if (!root.exists()) root.mkdirs();

        // The built-in turntable is added here but cleared again when the settings file exists, so
        // it remains only without a file.
        Drehscheibe dreh = new Drehscheibe(this);
        dreh.steueradresse = 0x55;
        dreh.meldeadresse=0;
        dreh.bus = 0;
        dreh.DSTyp = 0;
        dreh.Abgaenge=48;
        dreh.name=getResources().getText(R.string.dsTyp0).toString();
        DSDB.add(dreh);


        settingsFile:
        if (FileExists(fileName)) {

            File file = new File(root, fileName);


            FileInputStream fis = null;   // Open the settings file and parse the Document
            try {
                fis = new FileInputStream(file.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = null;
            try {
                db = dbf.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            InputSource is = new InputSource(fis);

            Document document = null;
            try {
                document = db.parse(is);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An unreadable file leaves document null; the defaults set above then stay.
            if (document == null) break settingsFile;
            document.getDocumentElement().normalize();


            // get simple elements
            NodeList simple = document.getElementsByTagName("ip");
            if (simple.getLength() > 0) {
                ip = simple.item(0).getTextContent();
            }

            simple = document.getElementsByTagName("port");
            if (simple.getLength() > 0) {
                // Setting values must be plain decimal integers; other text makes parseInt throw
                // NumberFormatException.
                port = Integer.parseInt(simple.item(0).getTextContent());
            }

            simple = document.getElementsByTagName("showBitDigits");
            if (simple.getLength() > 0) {
                showBitDigits = Integer.parseInt(simple.item(0).getTextContent()) != 0;
            }

            // Shall the Tabs be horizontally swiped?
            simple = document.getElementsByTagName("horizSwipeOK");
            if (simple.getLength() > 0) {
                horizSwipeOK = Integer.parseInt(simple.item(0).getTextContent()) != 0;
            }


            // Use volume keys to change the lok speed
            simple = document.getElementsByTagName("volKeys");
            if (simple.getLength() > 0) {
                volKeys = Integer.parseInt(simple.item(0).getTextContent()) != 0;
            }

            // Use haptic feedback?
            simple = document.getElementsByTagName("vibrate");
            if (simple.getLength() > 0) {
                vibrate= Integer.parseInt(simple.item(0).getTextContent()) != 0;
            }




            // Keep screen on?
            simple = document.getElementsByTagName("keepScreenOn");
            if (simple.getLength() > 0) {
                keepScreenOn= Integer.parseInt(simple.item(0).getTextContent()) != 0;
            }

            simple = document.getElementsByTagName("defaultLokadresse");
            if (simple.getLength() > 0) {
                defaultLok.adresse = Integer.parseInt(simple.item(0).getTextContent());
            }

            simple = document.getElementsByTagName("defaultLokadresse2");
            if (simple.getLength() > 0) {
                defaultLok.adresse2 = Integer.parseInt(simple.item(0).getTextContent());
            }

            simple = document.getElementsByTagName("defaultLokloktyp");
            if (simple.getLength() > 0) {
                defaultLok.loktyp = Integer.parseInt(simple.item(0).getTextContent());
            }

            simple = document.getElementsByTagName("defaultLokmaxfunc");
            if (simple.getLength() > 0) {
                defaultLok.maxfunc = Integer.parseInt(simple.item(0).getTextContent());
            }

            simple = document.getElementsByTagName("curDS");
            if (simple.getLength() > 0) {
                curDS = Integer.parseInt(simple.item(0).getTextContent());
            }

            simple = document.getElementsByTagName("SchaltScrollPos");
            if (simple.getLength() > 0) {
                SchaltScrollPos = Integer.parseInt(simple.item(0).getTextContent());
            }

            simple = document.getElementsByTagName("SchaltScrollTop");
            if (simple.getLength() > 0) {
                SchaltScrollTop = Integer.parseInt(simple.item(0).getTextContent());
            }

            simple = document.getElementsByTagName("SchaltCurAddr");
            if (simple.getLength() > 0) {
                SchaltCurAddr= Integer.parseInt(simple.item(0).getTextContent());
            }


            NodeList complex = document.getElementsByTagName("loks");
            if (complex.getLength() > 0)

            {
                simple = complex.item(0).getChildNodes();
                for (int k = 0; k < simple.getLength(); k++) {
                    Node n = simple.item(k);
                    if (!(n.getNodeName().equals("lok")))
                        continue;                     // we found separators or whitespace ;-)
                    Element element = (Element) n;

                    LokDBRecord lokRec2 = new LokDBRecord(this);
                    lokRec2.adresse = Integer.parseInt(element.getAttribute("adresse"));

                    if (element.hasAttribute("adresse2"))        // Older entries have no second address
                        lokRec2.adresse2 = Integer.parseInt(element.getAttribute("adresse2"));
                    else {
                        // Example: address 111 gives 112, which is out of the 0..111 range and
                        // becomes 0.
                        lokRec2.adresse2 = lokRec2.adresse + 1;  // Standard is next address after primary one
                        if (lokRec2.adresse2 > 111) lokRec2.adresse2 = 0;
                    }

                    lokRec2.maxfunc = Integer.parseInt(element.getAttribute("maxfunc"));
                    lokRec2.loktyp = Integer.parseInt(element.getAttribute("loktyp"));
                    lokRec2.name = element.getAttribute("name");

                    LokDB.add(lokRec2);
                }
            }

            // The "No Loco" record has address -1, so sorting by address keeps it first.
            SortLokList();


            DSDB.clear();
            complex = document.getElementsByTagName("drehscheiben");
            if (complex.getLength() > 0)

            {
                simple = complex.item(0).getChildNodes();
                for (int k = 0; k < simple.getLength(); k++) {
                    Node n = simple.item(k);
                    if (!(n.getNodeName().equals("ds")))
                        continue;                     // we found separators or whitespace ;-)
                    Element element = (Element) n;

                    Drehscheibe dreh2 = new Drehscheibe(this);
                    dreh2.steueradresse = Integer.parseInt(element.getAttribute("steueradresse"));
                    dreh2.meldeadresse = Integer.parseInt(element.getAttribute("meldeadresse"));
                    dreh2.bus = Integer.parseInt(element.getAttribute("bus"));
                    dreh2.DSTyp = Integer.parseInt(element.getAttribute("DSTyp"));
                    dreh2.Abgaenge= Integer.parseInt(element.getAttribute("Abgaenge"));
                    dreh2.name = element.getAttribute("name");

                    DSDB.add(dreh2);
                }

            }

            complex = document.getElementsByTagName("SchaltAddr");
            if (complex.getLength() > 0)

            {
                simple = complex.item(0).getChildNodes();
                // nbr counts child nodes, not found "adresse" elements; whitespace text nodes
                // between elements use up indices, and the node index is also the array slot.
                for (int nbr = 0; nbr<simple.getLength() && nbr<=2; nbr++) {
                    Node n = simple.item(nbr);
                    if (!(n.getNodeName().equals("adresse")))
                        continue;                     // we found separators or whitespace ;-)
                    Element element = (Element) n;
                    SchaltBus[nbr] = Integer.parseInt(element.getAttribute("bus"));
                    SchaltAddr[nbr] = Integer.parseInt(element.getAttribute("nr"));
                }
            }



        }


        // Swiping always starts off, whatever the file says; the saved value is only written back.
        horizSwipeOK=false;   // !!!

        // The trailing empty turntable has steueradresse -1, so save() leaves it out and load()
        // re-adds it each time.
        addEmptyDS();      // And add one empty dreh-scheibe. The ID -1 means that this will not be stored.
    }


    public void addEmptyDS() {

        // And add one empty dreh-scheibe. The ID -1 means that this will not be stored.
        Drehscheibe dreh = new Drehscheibe(this);
        dreh.steueradresse = -1;
        DSDB.add(dreh);
    }

    /**
     * The whole document is built in memory first and then written to the file, which is truncated
     * when opened.
     */
    public void save() {
        String fileName="settings.xml";

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try { serializer.setOutput(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            serializer.startDocument("UTF-8", true);    // parameter true, refering to standalone=yes
            serializer.startTag("", "settings");   // Element tag Object name, no namespace


            serializer.startTag("", "ip");
            serializer.text ( ip);
            serializer.endTag("", "ip");
            serializer.startTag("", "port");
            serializer.text(String.format("%d",port));
            serializer.endTag("", "port");

            serializer.startTag("", "showBitDigits");
            serializer.text(String.format("%d",(showBitDigits ? 1 :0)));
            serializer.endTag("", "showBitDigits");

            serializer.startTag("", "horizSwipeOK");
            serializer.text(String.format("%d",(horizSwipeOK ? 1 :0)));
            serializer.endTag("", "horizSwipeOK");

            serializer.startTag("", "volKeys");
            serializer.text(String.format("%d",(volKeys ? 1 :0)));
            serializer.endTag("", "volKeys");

            serializer.startTag("", "vibrate");
            serializer.text(String.format("%d",(vibrate ? 1 :0)));
            serializer.endTag("", "vibrate");

            serializer.startTag("", "keepScreenOn");
            serializer.text(String.format("%d",(keepScreenOn ? 1 :0)));
            serializer.endTag("", "keepScreenOn");

            serializer.startTag("", "defaultLokadresse");
            serializer.text(String.format("%d", defaultLok.adresse));
            serializer.endTag("", "defaultLokadresse");
            serializer.startTag("", "defaultLokadresse2");
            serializer.text(String.format("%d", defaultLok.adresse2));
            serializer.endTag("", "defaultLokadresse2");
            serializer.startTag("", "defaultLokloktyp");
            serializer.text(String.format("%d", defaultLok.loktyp));
            serializer.endTag("", "defaultLokloktyp");
            serializer.startTag("", "defaultLokmaxfunc");
            serializer.text(String.format("%d", defaultLok.maxfunc));
            serializer.endTag("", "defaultLokmaxfunc");

            // LokDatenbank
            serializer.startTag("", "loks");

            // Records with negative addresses, such as the "No Loco" entry, are not saved; load()
            // re-creates that entry.
            for (int l=0; l<LokDB.size();l++) {     // no save for the empty loks, they have negative addresses to indicate that anyway

                if (LokDB.get(l).adresse>=0) {
                    serializer.startTag("", "lok");
                    serializer.attribute("", "adresse", String.format("%d", LokDB.get(l).adresse));
                    serializer.attribute("", "adresse2", String.format("%d", LokDB.get(l).adresse2));
                    serializer.attribute("", "loktyp", String.format("%d", LokDB.get(l).loktyp));
                    serializer.attribute("", "maxfunc", String.format("%d", LokDB.get(l).maxfunc));
                    serializer.attribute("", "name", LokDB.get(l).name);
                    serializer.endTag("", "lok");
                }
            }

            serializer.endTag("", "loks");

            // DrehScheibeDatenbank
            serializer.startTag("", "drehscheiben");

            for (int l=0; l<DSDB.size();l++) {    // no save for empty entries, they have negative addresses to indicate that anyway

                if (DSDB.get(l).steueradresse>=0) {
                    serializer.startTag("", "ds");
                    serializer.attribute("", "steueradresse", String.format("%d", DSDB.get(l).steueradresse));
                    serializer.attribute("", "meldeadresse", String.format("%d", DSDB.get(l).meldeadresse));
                    serializer.attribute("", "bus", String.format("%d", DSDB.get(l).bus));
                    serializer.attribute("", "DSTyp", String.format("%d", DSDB.get(l).DSTyp));
                    serializer.attribute("", "Abgaenge", String.format("%d", DSDB.get(l).Abgaenge));
                    serializer.attribute("", "name", DSDB.get(l).name);
                    serializer.endTag("", "ds");
                }
            }

            serializer.endTag("", "drehscheiben");


            // current DS
            serializer.startTag("", "curDS");
            serializer.text(String.format("%d", curDS));
            serializer.endTag("", "curDS");

            // Current Schalt addresses
            serializer.startTag("", "SchaltCurAddr");
            serializer.text(String.format("%d", SchaltCurAddr));
            serializer.endTag("", "SchaltCurAddr");

            serializer.startTag("", "SchaltAddr");

            // Always writes exactly three entries, matching the fixed arrays and the three slots
            // load() fills.
            for (int nbr = 0; nbr <= 2; nbr++) {
                    serializer.startTag("", "adresse");
                    serializer.attribute("", "bus", String.format("%d", SchaltBus[nbr]));
                    serializer.attribute("", "nr", String.format("%d", SchaltAddr[nbr]));
                    serializer.endTag("", "adresse");
                }

            serializer.endTag("", "SchaltAddr");


            // Schalt ScrollPosition and ScrollOffset

            if (sxMonitorTab!=null)
                sxMonitorTab.saveScrollPos();

            serializer.startTag("", "SchaltScrollPos");
            serializer.text(String.format("%d", SchaltScrollPos));
            serializer.endTag("", "SchaltScrollPos");

            serializer.startTag("", "SchaltScrollTop");
            serializer.text(String.format("%d", SchaltScrollTop));
            serializer.endTag("", "SchaltScrollTop");



            serializer.endTag("", "settings");  // end document
            serializer.endDocument();

        } catch (IOException e) {
            e.printStackTrace();
        }

        File root = DataDirectory();
        // create data dir
        if (!root.exists()) root.mkdirs();
        File file = new File(root, fileName);
        FileOutputStream outputStream = null;
        try {
            file.createNewFile();

            outputStream = new FileOutputStream(file);
            OutputStreamWriter writ = new OutputStreamWriter(outputStream);
            writ.append(writer.toString());
            writ.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // used when loading
    public void SortLokList() {    // We create our own list sort comparisons...

        if (LokSort == 0) {  // sort by address
            Collections.sort(LokDB, new Comparator() {
                public int compare (Object ao, Object bo)
                {
                    LokDBRecord a = (LokDBRecord) ao;
                    LokDBRecord b = (LokDBRecord) bo;
                    // Addresses lie in a small range (from -1 upward), so the subtraction cannot
                    // overflow.
                    return Integer.signum(a.adresse - b.adresse);
                 }
            });
        }

        else if (LokSort == 1) { // sort by alphabet
            Collections.sort(LokDB, new Comparator() {
                public int compare (Object ao, Object bo)
                {
                    LokDBRecord a = (LokDBRecord) ao;
                    LokDBRecord b = (LokDBRecord) bo;
                    // Throws if a name is null.
                    return a.name.compareTo(b.name);
                 }
            });

        }

        else {
            // sort by the formatted name
                Collections.sort(LokDB, new Comparator() {
                    public int compare (Object ao, Object bo)
                    {
                        LokDBRecord a = (LokDBRecord) ao;
                        LokDBRecord b = (LokDBRecord) bo;
                        return a.sortFormat().compareTo(b.sortFormat());
                    }
                });
            }
    }



    public int getOrientation() {
        return this.getResources().getConfiguration().orientation;
    }

    public String versionName() {
        try {
            return  getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = rootView.findViewById(R.id.section_label);
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }
}
