/*
 * Controls one locomotive from a tab: it shows the selected address and name, a speed seek bar,
 * direction and stop buttons, and up to 32 function buttons, and turns their state into hex
 * command strings that MainActivity sends. Status coming back from MainActivity through
 * extLokEvent and newSXValue is written into the same widgets. A set of flags keeps those
 * programmatic widget changes from being sent back out. A 100 ms timer, running between onResume
 * and onPause, sends the command whenever forceSend has been set by a user speed change.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives the result of LokSettingDialog through onLokSelectedSubmit, because the dialog is
 * given this fragment as its target.
 */
public class LokControlTab extends Fragment implements LokSettingDialog.OnLokSelectedListener {
	/**
	 * True while the user's finger is on the seek bar, so extSpeedChange does not move the bar
	 * under the finger.
	 */
	boolean speedChangeActive = false;
	/**
	 * Set only for the duration of a programmatic setProgress, so onProgressChanged does not mark
	 * that change for sending.
	 */
	boolean extSpeedChangeActive = false;
	/**
	 * Set around SeekBar.setMax, which may clamp the progress and so fire onProgressChanged.
	 */
	boolean extSpeedMaxChange = false;
	/**
	 * Pending-send flag: set by user speed changes, polled by the timer task and cleared by
	 * SendLoco.
	 */
	boolean forceSend = false;
	/**
	 * True from SetLocoRequest until status for this loco arrives; until then progress changes are
	 * not marked for sending.
	 */
	boolean waitForStatus = false;
	
	Timer timer;
	TimerTask timerTask;

	MainActivity main = null;
	int MaxAdresse = 111;
	/**
	 * Current loco settings, loaded from and saved back to main.defaultLok.
	 */
	int CurAdresse = 5;
	int CurAdresse2 = 6;
	int maxFuncCount = 1;
	int LokTyp = 0;
	LinearLayout speedButtons = null;
	TextView lokAddrSelect = null;
	TextView lokAddrSelectBack = null;
	TextView lokNameSelect = null;
	TextView lokNameSelectBack = null;
	Button speedMinus = null;
	Button speedPlus = null;

	final Handler handler = new Handler();

	LokStop Halt = null;
	LokRichtung Richtung = null;
	SpeedSetter LokSpeed = null;
	/**
	 * Slot 0 holds F0; slots 1 to 32 are assigned function numbers by setFunctions according to
	 * orientation and maxFuncCount.
	 */
	Lokfunktion[] LokF = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
	/**
	 * Rows of the function button grid, shown or hidden by setFunctions.
	 */
	TableRow[] TabR = {null, null, null, null, null, null, null, null};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host activity must be MainActivity. The fragment registers itself there, so that
		// incoming events reach it.
		main = (MainActivity)context;
		main.lokControlTab = this;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {	
		return inflater.inflate(R.layout.lokcontroltab, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must run before setFunctions, SetAddressAnzeige and setMaxValues, which all read the
		// loaded address, type and function count.
		getDefaultLok();

        checkSpeedButtonsVisible();

        Richtung = getView().findViewById(R.id.Richtung);
		Halt = getView().findViewById(R.id.Halt);
		speedMinus = getView().findViewById(R.id.speedMinus);
		speedPlus = getView().findViewById(R.id.speedPlus);
        speedButtons = getView().findViewById(R.id.speedButtons);

		LokSpeed = getView().findViewById(R.id.lokSpeed);

		LokSpeed.requestFocus();

		// speedButtons has now been looked up, so this call can apply the volume-key setting.
		checkSpeedButtonsVisible();

		lokAddrSelect = getView().findViewById(R.id.lokAddrSelect);
		lokAddrSelectBack = getView().findViewById(R.id.lokAddrBack);
		lokNameSelect = getView().findViewById(R.id.lokNameSelect);
		lokNameSelectBack = getView().findViewById(R.id.lokNameBack);

		// In high-contrast mode the background text views behind the address and name are hidden.
		if (Utils.isHighContrast(main)) {
			lokAddrSelectBack.setVisibility(View.GONE);
			lokNameSelectBack.setVisibility(View.GONE);
		}

		// Opens the settings dialog preloaded with the current values; the chosen values return
		// through onLokSelectedSubmit.
		View.OnClickListener lokSelectClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LokSettingDialog dialog = new LokSettingDialog();
				dialog.setTargetFragment(LokControlTab.this, 0);
				Bundle args = new Bundle();
				args.putInt("ADDRESS", CurAdresse);
				args.putInt("ADDRESS2", CurAdresse2);
				args.putInt("LOKTYP", LokTyp);
				args.putInt("MAXFUNC", maxFuncCount);
				dialog.setArguments(args);
				dialog.show(getFragmentManager().beginTransaction(), LokSettingDialog.TAG);
			}
		};

		lokAddrSelect.setOnClickListener(lokSelectClickListener);
		lokNameSelect.setOnClickListener(lokSelectClickListener);

		LokF[0]  = getView().findViewById(R.id.LokF0);
		LokF[1]  = getView().findViewById(R.id.LokF1);
		LokF[2]  = getView().findViewById(R.id.LokF2);
		LokF[3]  = getView().findViewById(R.id.LokF3);
		LokF[4]  = getView().findViewById(R.id.LokF4);
		LokF[5]  = getView().findViewById(R.id.LokF5);
		LokF[6]  = getView().findViewById(R.id.LokF6);
		LokF[7]  = getView().findViewById(R.id.LokF7);
		LokF[8]  = getView().findViewById(R.id.LokF8);
		LokF[9]  = getView().findViewById(R.id.LokF9);
		LokF[10] = getView().findViewById(R.id.LokF10);
		LokF[11] = getView().findViewById(R.id.LokF11);
		LokF[12] = getView().findViewById(R.id.LokF12);
		LokF[13] = getView().findViewById(R.id.LokF13);
		LokF[14] = getView().findViewById(R.id.LokF14);
		LokF[15] = getView().findViewById(R.id.LokF15);
		LokF[16] = getView().findViewById(R.id.LokF16);
		LokF[17] = getView().findViewById(R.id.LokF17);
		LokF[18] = getView().findViewById(R.id.LokF18);
		LokF[19] = getView().findViewById(R.id.LokF19);
		LokF[20] = getView().findViewById(R.id.LokF20);
		LokF[21] = getView().findViewById(R.id.LokF21);
		LokF[22] = getView().findViewById(R.id.LokF22);
		LokF[23] = getView().findViewById(R.id.LokF23);
		LokF[24] = getView().findViewById(R.id.LokF24);
		LokF[25] = getView().findViewById(R.id.LokF25);
		LokF[26] = getView().findViewById(R.id.LokF26);
		LokF[27] = getView().findViewById(R.id.LokF27);
		LokF[28] = getView().findViewById(R.id.LokF28);
		LokF[29] = getView().findViewById(R.id.LokF29);
		LokF[30] = getView().findViewById(R.id.LokF30);
		LokF[31] = getView().findViewById(R.id.LokF31);
		LokF[32] = getView().findViewById(R.id.LokF32);

		TabR[0] = getView().findViewById(R.id.TableRow01);
		TabR[1] = getView().findViewById(R.id.TableRow02);
		TabR[2] = getView().findViewById(R.id.TableRow03);
		TabR[3] = getView().findViewById(R.id.TableRow04);
		TabR[4] = getView().findViewById(R.id.TableRow05);
		TabR[5] = getView().findViewById(R.id.TableRow06);
		TabR[6] = getView().findViewById(R.id.TableRow07);
		TabR[7] = getView().findViewById(R.id.TableRow08);
		
		// Needs LokF and TabR filled, as it sets visibility and function numbers on them.
		setFunctions();

		Richtung.initme();
		Halt.initme();

        Richtung.invalidate();

		// Order matters: the speed maximum for the type is set before SetLocoRequest builds
		// commands that clamp speed to it.
		SetAddressAnzeige();
		setMaxValues();
		SetLocoRequest();

		// Reacts only to ACTION_DOWN but returns true for every event, so the view consumes the
		// whole gesture.
		Richtung.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					TurnLoco();
				}
				return true;
			}
		});

		speedMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speedDown();
			}
		});

		speedPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speedUp();
			}
		});

		Halt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hapFeedback();
					StopLoco();
				}
				return true;
			}
		});

		// Each button flips its own state first, then the full command, which carries all
		// functions, is resent.
		for (int i=0; i<=32; i++) {
			LokF[i].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						hapFeedback();
						Lokfunktion LA = (Lokfunktion) v;
						int fi = LA.getFuncIndex();
						LA.SetFunktion(!LA.onOff);
						ToggleLocoFunction(fi);
					}
					return true;
				}
			});
		}

		// A drag sends once on release; other user changes (such as the plus and minus buttons)
		// only set forceSend, and the timer sends them within about 100 ms.
		LokSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				speedChangeActive = false;
				SendLoco();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				speedChangeActive = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Changes made by incoming status, by setMax, or while waiting for the first
				// status are not echoed back.
				if (extSpeedChangeActive || extSpeedMaxChange || waitForStatus) return;
				forceSend = true;
			}
		});
	}

    /**
     * Hides the on-screen plus and minus buttons when main.volKeys is set; does nothing until both
     * main and speedButtons exist.
     */
    public void checkSpeedButtonsVisible() {
		if (main != null && speedButtons != null) {
			speedButtons.setVisibility(main.volKeys ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Every button is first reset to function index -1, so buttons left unassigned match no
	 * function number in getLokFunktion and setLokFunktion.
	 */
	private void setFunctions() {
		for (int i=0; i<=32; i++) {
			LokF[i].setFuncIndex(-1, false);
			LokF[i].setBackgroundResource(0);
		}

		LokF[0].setFuncIndex(0, false);

		if (main.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			if (maxFuncCount <= -1) {
				int func = 0;
				for (int i=0; i<=7; i++) {
					LokF[4*i+1].setVisibility(View.VISIBLE);
					LokF[4*i+2].setVisibility(View.VISIBLE);
					LokF[4*i+3].setVisibility(View.GONE);
					LokF[4*i+4].setVisibility(View.GONE);
					if ((2 * i) < maxFuncCount) {
						TabR[i].setVisibility(View.VISIBLE);
						for (int j=1; j<=2; j++) {
							func++;
							// The second argument is true for functions 2 and up on type 1, the
							// type whose functions 2 to 9 are sent on the second address by
							// LocoCommand2.
							LokF[4*i+j].setFuncIndex(func, LokTyp == 1 && func >= 2);
							if (func > maxFuncCount) {
								LokF[4*i+j].setVisibility(View.INVISIBLE);
							}
						}
					} else {
						TabR[i].setVisibility(View.GONE);
					}
				}
			} else if (maxFuncCount <= 18) {
				// Three buttons per row. The first five rows are always shown, and any further row
				// only while 3*i < maxFuncCount. For example, maxFuncCount 8 shows rows 0 to 4,
				// assigns functions 1 to 15, and makes 9 to 15 INVISIBLE so the grid keeps its
				// spacing.
				int func = 0;
				for (int i=0; i<=7; i++) {
					LokF[4*i+1].setVisibility(View.VISIBLE);
					LokF[4*i+2].setVisibility(View.VISIBLE);
					LokF[4*i+3].setVisibility(View.VISIBLE);
					LokF[4*i+4].setVisibility(View.GONE);
					if (((3 * i) < maxFuncCount) || (i < 5)) {
						TabR[i].setVisibility(View.VISIBLE);
						for (int j=1; j<=3; j++) {
							func++;
							LokF[4*i+j].setFuncIndex(func, LokTyp == 1 && func >= 2);
							if (func > maxFuncCount) {
								LokF[4*i+j].setVisibility(View.INVISIBLE);
							}
						}
					} else {
						TabR[i].setVisibility(View.GONE);
					}
				}
			} else {
				// Four buttons per row, with button i carrying function i. A row is shown while
				// 4*i < maxFuncCount; for 20, rows 0 to 4 are shown.
				for (int i=0; i<=7; i++) {
					if ((4 * i) < maxFuncCount) {
						TabR[i].setVisibility(View.VISIBLE);
					} else {
						TabR[i].setVisibility(View.GONE);
					}
				}
				for (int i=1; i<=32; i++) {
					LokF[i].setFuncIndex(i, LokTyp == 1 && i >= 2);
					LokF[i].setVisibility(i <= maxFuncCount ? View.VISIBLE : View.INVISIBLE);
				}
			}
		} else {
			// In landscape only the first four rows are used, eight functions each. For example,
			// maxFuncCount 10 shows rows 0 and 1.
			TabR[4].setVisibility(View.GONE);
			TabR[5].setVisibility(View.GONE);
			TabR[6].setVisibility(View.GONE);
			TabR[7].setVisibility(View.GONE);

			for (int i=0; i<=3; i++) {
				if ((8 * i) < maxFuncCount) {
					TabR[i].setVisibility(View.VISIBLE);
				} else {
					TabR[i].setVisibility(View.GONE);
				}
			}
			for (int i=1; i<=32; i++) {
				LokF[i].setFuncIndex(i, LokTyp == 1 && i >= 2);
				LokF[i].setVisibility(i <= maxFuncCount ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}


	private void getDefaultLok() {
		CurAdresse = main.defaultLok.adresse;
		CurAdresse2 = main.defaultLok.adresse2;
		LokTyp = main.defaultLok.loktyp;
		maxFuncCount = main.defaultLok.maxfunc;
	}

	private void setDefaultLok() {
		main.defaultLok.adresse = CurAdresse;
		main.defaultLok.adresse2 = CurAdresse2;
		main.defaultLok.loktyp = LokTyp;
		main.defaultLok.maxfunc = maxFuncCount;
	}

	/**
	 * Applies the dialog result in the same order as onViewCreated, then saves it as the default
	 * loco.
	 */
	@Override
	public void onLokSelectedSubmit(int adr, int typ, int maxadr, int func, int adr2) {
		CurAdresse = adr;
		CurAdresse2 = adr2;
		LokTyp = typ;
		MaxAdresse = maxadr;
		maxFuncCount = func;
		setFunctions();
		SetAddressAnzeige();
		setMaxValues();
		SetLocoRequest();
		setDefaultLok();
	}

	/**
	 * The first run comes after 100 ms and then every 100 ms; a cancelled Timer cannot be reused,
	 * so a new one is created on each resume.
	 */
	public void startTimer() {
		//set a new Timer
		timer = new Timer();

		//initialize the TimerTask's job
		initializeTimerTask();

		timer.schedule(timerTask, 100, 100);
	}

	public void stoptimertask() {
		//stop the timer, if it's not already null
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's thread; posting moves the check and SendLoco onto
				// the handler's looper thread, where the views can be touched.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (forceSend) {
							  SendLoco();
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

	/**
	 * Builds both display fields as exactly 16 characters, with spaces replaced by '!'. For
	 * example, type 1 with addresses 5 and 6 gives the type prefix, then "005/006", padded with
	 * '!'.
	 */
	private void SetAddressAnzeige() {
		String addr = "";
		String name = "";
		
		String[] dectyp = getResources().getStringArray(R.array.dectyp);
		if (LokTyp < dectyp.length) {
			addr = dectyp[LokTyp] + " ";
		}
		if (LokTyp <= 1) {
			addr += String.format("%03d", CurAdresse);
			if (LokTyp == 1) {
				addr = addr + "/" + String.format("%03d", CurAdresse2);
			}
		} else {
			addr += String.format("%04d", CurAdresse);
		}
		// new char[16] is sixteen '\0' characters, so this yields sixteen '8's for the background
		// fields.
		lokAddrSelectBack.setText(new String(new char[16]).replace('\0', '8'));
		lokNameSelectBack.setText(lokAddrSelectBack.getText());
		addr = addr.replace(' ', '!');
		if (addr.length() > 16) {
			addr = addr.substring(0, 16);
		} else if (addr.length() < 16) {
			addr = addr + new String(new char[16-addr.length()]).replace('\0', '!');
		}
		lokAddrSelect.setText(addr);
		lokAddrSelect.invalidate();
		
		// The search starts at index 1 of LokDB and takes the first record matching address and
		// type; with no match the name stays empty and shows as sixteen '!'.
		for (int i=1; i<main.LokDB.size(); i++)
		{
			LokDBRecord LR = main.LokDB.get(i);
			if (LR.equals(CurAdresse, LokTyp)) {
				name = LR.name;
				break;
			}
		}
		name = name.replace(' ', '!');
		if (name.length() > 16) {
			name = name.substring(0, 16);
		} else if (name.length() < 16) {
			name = name + new String(new char[16-name.length()]).replace('\0', '!');
		}
		lokNameSelect.setText(name);
		lokNameSelect.invalidate();
	}

	@Override
	public void onPause() {
		super.onPause();
	
		stoptimertask();
	}
	
	private void ReShowLoco() {
		if (Richtung.Direction.equals("f")) {
			Richtung.SetRichtung("f");
		} else {
			Richtung.SetRichtung("r");
		}	
	}

	/**
	 * Steps by one within 0..max; setProgress fires onProgressChanged, which sets forceSend, and
	 * the timer then sends.
	 */
	public void speedUp() {
		if (LokSpeed.getProgress() < LokSpeed.getMax()) {
			LokSpeed.setProgress(LokSpeed.getProgress() + 1);
		}
	}
	
	public void speedDown() {
		if (LokSpeed.getProgress() > 0) {
			LokSpeed.setProgress(LokSpeed.getProgress() - 1);
		}
	}

	/**
	 * LocoCommand2 is empty unless the type is 1 with a second address below 111.
	 */
	private void SendLoco() {
		main.sendCommand(LocoCommand(true));
		main.sendCommand(LocoCommand2(true));
		forceSend = false;
	}

	/**
	 * The button state was already flipped by its touch listener, so a resend of the full state
	 * carries the change.
	 */
	private void ToggleLocoFunction(int fi) {
		SendLoco();
	}

	/**
	 * Sends at once instead of waiting for the timer; the forceSend set by setProgress is cleared
	 * by SendLoco.
	 */
	private void StopLoco() {
		LokSpeed.setProgress(0);
		SendLoco();
	}
	
	/**
	 * Reversing always zeroes the speed, and both are sent together.
	 */
	private void TurnLoco() {
		if (Richtung.Direction.equals("f")) {
			Richtung.SetRichtung("r");
		} else {
			Richtung.SetRichtung("f");
		}
		LokSpeed.setProgress(0);
		SendLoco();
	}

	private void hapFeedback() {
		main.hapFeedback();
	}
	
	/**
	 * A type outside 0..8 leaves the current maximum unchanged.
	 */
	private void setMaxValues() {
		extSpeedMaxChange = true;
		switch (LokTyp) {
			case 0:	LokSpeed.setMax(31); MaxAdresse = 111; break;
			case 1:	LokSpeed.setMax(31); MaxAdresse = 111; break;
			case 2:	LokSpeed.setMax(127); MaxAdresse = 9999; break;
			case 3:	LokSpeed.setMax(14); MaxAdresse = 9999; break;
			case 4:	LokSpeed.setMax(28); MaxAdresse = 9999; break;
			case 5:	LokSpeed.setMax(126); MaxAdresse = 9999; break;
			case 6:	LokSpeed.setMax(14); MaxAdresse = 9999; break;
			case 7:	LokSpeed.setMax(28); MaxAdresse = 9999; break;
			case 8:	LokSpeed.setMax(126); MaxAdresse = 9999; break;
		}
		extSpeedMaxChange = false;
	}
	
	/**
	 * Registers the status-request forms of both commands with MainActivity and blocks sending of
	 * speed changes until the matching status arrives.
	 */
	private void SetLocoRequest() {
		waitForStatus = true;
		main.setLokStatRequest(LocoCommand(false));
		main.setLokStatRequest2(LocoCommand2(false));
	}

	/**
	 * Second address of a type-1 loco: the header is "0655" plus "81" to send or "01" to request,
	 * then "00", the address byte, and a byte whose bit i is function i+2. For example, address 6
	 * with F2 and F4 on gives "065581000605".
	 */
	private String LocoCommand2(boolean tocentral) {
		if (LokTyp != 1) return "";
		if (CurAdresse2 >= 111) return "";

		String s = "";
		if (tocentral) {
			s = s + "0655";
			s = s + "81";
		} else {
			s = s + "0655";
			s = s + "01";
		}
		s = s + "00";
		s = s + String.format("%02X", CurAdresse2);
		int i, k, b;
		k=0;
		b=1;
		for (i=0; i<=7; i++) {
			if (getLokFunktion(i+2)) {
				k = k | b;
			}
			b = b << 1;
		}
		s = s + String.format("%02X", k);

		// In request form the value MainActivity already holds for that address is applied to the
		// widgets.
		if (!tocentral) {
			newSXValue(0, CurAdresse2);
		}
		return s;
	}

	/**
	 * SX types 0 and 1 use one byte: bits 0 to 4 are speed, 0x20 is reverse, 0x40 is F0 and 0x80
	 * is F1. For example, speed 10 in reverse with F0 on gives 0x6A.
	 */
	private String LocoCommand(boolean tocentral) {
		String s = "";
		int sxcmd = 3;
		int lc = 0;
		int speed = LokSpeed.getProgress();
		if (speed>LokSpeed.getMax()) {
			speed = LokSpeed.getMax();
		}
		switch (LokTyp) {
			case 0:
			case 1: {
				// SX loco: speed, direction, F0 and F1 packed into one byte
				if (tocentral) {
					s = s + "0655";
					s = s + "81";
				} else {
					s = s + "0655";
					s = s + "01";
				}
				s = s + "00";
				s = s + String.format("%02X", CurAdresse);
				int k = speed & 0x1f;
				if (Richtung.Direction.equals("r")) {
					k = k | 0x20;
				}
				if (getLokFunktion(0)) {
					k = k | 0x40;
				}
				if (getLokFunktion(1)) {
					k = k | 0x80;
				}
				s = s + String.format("%02X", k);
				if (!tocentral) {
					newSXValue(0, CurAdresse);
				}
				return s;
			}
			case 2:	sxcmd=4; lc=0; break;
			// For types 3 to 8 a nonzero speed is sent one higher; extLokEvent takes the same one
			// off again.
			case 3:	sxcmd=1; lc=1; if (speed>0) speed++; break;
			case 4:	sxcmd=1; lc=0; if (speed>0) speed++; break;
			case 5:	sxcmd=5; lc=0; if (speed>0) speed++; break;
			case 6:	sxcmd=3; lc=1; if (speed>0) speed++; break;
			case 7:	sxcmd=3; lc=0; if (speed>0) speed++; break;
			case 8:	sxcmd=7; lc=0; if (speed>0) speed++; break;
			default:
				return "";
		}

		if (tocentral) {
			s = s + "0B55";
			s = s + "94";
		} else {
			s = s + "0B55";
			s = s + "14";
		}
		s = s + String.format("%02X", sxcmd);
		int a, b;
		// For sxcmd 4 the address is split in decimal: 1234 gives a = (12<<1) + bit 6 of 34 = 0x18
		// and b = 34*4 = 0x88. Otherwise it is split in binary: 100 gives a = 1 and b = 36*4 + lc
		// = 0x90 + lc.
		if (sxcmd==4) {
			a = (CurAdresse / 100) << 1;
			a = a + (((CurAdresse % 100) & 0x40) / 0x40);
			b = ((CurAdresse % 100) & 0x3F) * 4;
		} else {
			a = CurAdresse / 0x40;
			b = (CurAdresse & 0x3F) * 4 + lc;
		}
		// Bit 0x02 of the second address byte carries F0; bits 0 and 1 stay clear of the address
		// because it is multiplied by 4.
		if (tocentral && LokF[0].onOff) {
			b = b + 0x02;
		}

		s = s + String.format("%02X", a);
		s = s + String.format("%02X", b);
		if (tocentral) {
			int k, i;
			k = 0;
			i = 0;
			// Speed byte: bit 0x80 is reverse and the low bits are speed. It is followed by four
			// bytes holding functions 1 to 32, where bit i is function base+i.
			if (Richtung.Direction.equals("r")) {
				i=0x80;
			}			
			k = i + speed;
			s = s + String.format("%02X", k);
			k = 0;
			i=0;
			while (i<=7) {
				if (getLokFunktion(i+1)) {
					k = k + (1 << i);
				}
				i++;
			}
			s = s + String.format("%02X", k); // Funktionen 1-8
			k = 0;
			i = 0;
			while (i<=7) {
				if (getLokFunktion(i+9)) {
					k = k + (1 << i);
				}
				i++;
			}
			s = s + String.format("%02X", k); // Funktionen 9-16
			k = 0;
			i = 0;
			while (i<=7) {
				if (getLokFunktion(i+17)) {
					k = k + (1 << i);
				}
				i++;
			}
			s = s + String.format("%02X", k); // Funktionen 17-24
			k = 0;
			i = 0;
			while (i<=7) {
				if (getLokFunktion(i+25)) {
					k = k + (1 << i);
				}
				i++;
			}
			s = s + String.format("%02X", k); // Funktionen 25-32
		} else {
			// The request form ends with five zero bytes in place of speed and functions.
			s = s + "0000000000";
		}
		return s;
	}

	/**
	 * Applies central status for DCC-style types only. The event is ignored when sxcmd does not
	 * match the type, when bit 0 of a2 does not match the type's lc value, or when the address
	 * bytes differ from those LocoCommand would build.
	 */
	public void extLokEvent(int sxcmd, int a1, int a2, int speed, int F_0_7, int F_8_15, int F_16_23, int F_24_31)	{
		int s = 0;
		switch (LokTyp) {
			case 0:	return;
			case 1:	return;
			case 2:	if (sxcmd!=4) return; break;
			case 3:	if (sxcmd!=1) return; s = -1; if ((a2 & 0x01) != 1) return; break;
			case 4:	if (sxcmd!=1) return; s = -1; if ((a2 & 0x01) != 0) return; break;
			case 5:	if (sxcmd!=5) return; s = -1; break;
			case 6:	if (sxcmd!=3) return; s = -1; if ((a2 & 0x01) != 1) return; break;
			case 7:	if (sxcmd!=3) return; s = -1; if ((a2 & 0x01) != 0) return; break;
			case 8:	if (sxcmd!=7) return; s = -1; break;
			default: return;
		}
		int a, b;
		if (sxcmd==4) {
			a = (CurAdresse / 100) << 1;
			a = a + (((CurAdresse % 100) & 0x40) / 0x40);
			b = ((CurAdresse % 100) & 0x3F) * 4;
		} else {
			a = CurAdresse / 0x40;
			b = (CurAdresse & 0x3F) * 4;
		}
		if (a!=a1) return;
		// The low two bits of a2 are masked off because they hold lc and F0, not address.
		if (b!=(a2 & 0xfc)) return;

		waitForStatus = false;
		setLokFunktion(0, (a2 & 0x02) > 0);
		
		if ((speed & 0x80) > 0) {
			Richtung.SetRichtung("r");
		} else {
			Richtung.SetRichtung("f");
		}
		// For example, speed 0x8B on type 4 means reverse, and 11 minus the offset of one gives
		// progress 10.
		speed = speed & 0x7f;
		if (speed > 0) speed = speed + s;
		extSpeedChange(speed);

		// The byte named F_0_7 holds functions 1 to 8 (bit i is function i+1), matching the send
		// layout.
		for (int i=0; i<=7; i++) {
			b = (1 << i);
			setLokFunktion(i+1,  (F_0_7 & b)  > 0);
			setLokFunktion(i+9,  (F_8_15 & b) > 0);
			setLokFunktion(i+17, (F_16_23 & b) > 0);
			setLokFunktion(i+25, (F_24_31 & b) > 0);
		}
	}

	/**
	 * Clamps to the bar's maximum and leaves the bar alone while the user is dragging it; the flag
	 * keeps this change from being sent back.
	 */
	private void extSpeedChange(int progress) {
		if (progress>LokSpeed.getMax()) {
			progress = LokSpeed.getMax();
		}
		if (!speedChangeActive&(progress != LokSpeed.getProgress())) {
			extSpeedChangeActive = true;
			LokSpeed.setProgress(progress);
			extSpeedChangeActive = false;
		}
	}

	/**
	 * Decodes the SX byte that MainActivity holds, using the layout of LocoCommand for the main
	 * address. For the second address of type 1, bits 0 to 7 map to functions 2 to 9.
	 */
	public void newSXValue(int lc, int adr) {
		if (LokTyp != 0 && LokTyp != 1) return;
		int m;
		if (lc == 0 && CurAdresse == adr) {
			m = main.getSXValue(lc, adr);

			waitForStatus = false;
			extSpeedChange(m & 0x1f);
			if ((m & 0x20) > 0) {
				Richtung.SetRichtung("r");
			} else {
				Richtung.SetRichtung("f");
			}
			setLokFunktion(0, (m & 0x40) > 0);
			setLokFunktion(1, (m & 0x80) > 0);
		} else if (lc == 0 && CurAdresse2 == adr && LokTyp == 1) {
			m = main.getSXValue(lc, adr);
			for (int i=0; i<=7; i++)
			{
				int b = (1 << i);
				setLokFunktion(i+2,  (m & b)  > 0);
			}
		}
	}

	/**
	 * Linear search by assigned function number; returns false when no button carries that
	 * function.
	 */
	private boolean getLokFunktion(int func) {
		for (int i=0; i<=32; i++) {
			if (LokF[i].getFuncIndex() == func) return LokF[i].onOff;
		}
		return false;
	}

	/**
	 * Sets the first button carrying that function number; does nothing when none does.
	 */
	private void setLokFunktion(int func, boolean onOff) {
		for (int i=0; i<=32; i++) {
			if (LokF[i].getFuncIndex() == func) {
				LokF[i].SetFunktion(onOff);
				return;
			}
		}
	}
}
