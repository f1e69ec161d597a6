/*
 * Draws a ring of Abgaenge segments with the current segment in green and a pending destination as
 * a yellow wedge that reaches past the ring, plus status text, a goto bitmap and a stop oval in
 * the centre, a strip of bitmap buttons beside the ring and an auto/manual label at the top left.
 * onLayout sizes the ring and places the goto and stop rectangles; onDraw places the side-button
 * and label rectangles each time it paints. getAbgang hit-tests a touch against those rectangles
 * from the last layout and draw, so it only finds buttons after the first paint. It returns either
 * a negative button code or a 1-based segment number. Every setter stores its value and calls
 * invalidate to repaint.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class DSIndicator extends AppCompatImageView {
	/**
	 * Segment count; sweep is the angle of one segment and is only kept in step through
	 * setAbgaenge, e.g. 48 segments give 7.5 degrees.
	 */
	private int Abgaenge=48;
	float sweep = (float)(360.0 / Abgaenge);
	/**
	 * 1-based segment number; zero or less hides the green wedge and the "Ist" line.
	 */
	private int current=5;
	/**
	 * Pending target segment; values of zero or less mean none, and the stop button sets -1.
	 */
	private int dest=0;
	float size = 1;
	/**
	 * Null positions make LinearGradient space shaderColors evenly along the gradient.
	 */
	float[] positions = null;
	/**
	 * True when width <= height: the ring sits at the top with buttons in a row below; otherwise
	 * the ring is on the left with a button column to its right.
	 */
	boolean vertical=false;

	/**
	 * Codes returned by getAbgang; they stay apart from -1 ("nothing to do") and from segment
	 * numbers 1..Abgaenge.
	 */
	public final static int DSGOTO = -10;
	public final static int DS1LE = -11;
	public final static int DS1RE = -12;
	public final static int DS180LI = -13;
	public final static int DS180RE = -14;
	public final static int DSSYNC = -15;
	public final static int DSSTOP = -16;
	public final static int DSAUTO = -17;

	/**
	 * Scratch values reused by the spoke loop in onDraw.
	 */
	float startX;
	float startY;
	float stopX;
	float stopY;
	/**
	 * Ring centre in view coordinates, set in onLayout and shared by drawing and hit-testing.
	 */
	float xOffSet;
	float yOffSet;
	float destIndicRadius;
	float outerRadius;
	float innerRadius;
	double inRadians;

	String AutoText = "";
	String ManText = "";
	String txtNoResponse = "";

	private boolean greyButtons = false;
	private boolean noResponse = false;
	private boolean dsSingleTurn = false;
	private boolean dsAutoVisible = true;
	private boolean dsAutoState = true;
	private boolean dsGotoVisible = true;
	private boolean ds1leVisible = true;
	private boolean ds1reVisible = true;
	private boolean ds180leVisible = true;
	private boolean ds180reVisible = true;
	private boolean dsSyncVisible = true;
	private boolean dsStopVisible = true;

	Bitmap dsGoto = null;
	Bitmap ds1le = null;
	Bitmap ds1re = null;
	Bitmap ds180li = null;
	Bitmap ds180re = null;
	Bitmap dssync = null;
	Bitmap ds180 = null;

	/**
	 * All empty until onLayout or onDraw sets them, and RectF.contains is false for an empty
	 * rectangle, so early touches hit no button.
	 */
	RectF RectdsGoto = null;
	RectF Rectds1le = null;
	RectF Rectds1re = null;
	RectF Rectds180li = null;
	RectF Rectds180re = null;
	RectF Rectdssync = null;
	RectF Rectdsstop = null;
	RectF Rectdsauto = null;

	Paint pKreis = null;
	Paint pSegments = null;
	Paint pText =null;
	Paint pTextAuto =null;
	Paint pShader = null;
	Paint pBitmap = null;
	Paint pBitmapGrey = null;

	float buttonDia;

	/**
	 * Stays 0 until the first onLayout, which onDraw uses to skip painting.
	 */
	float diameter;

	int[] shaderColors;

	public void setNoResponse(boolean noResponse) {
		this.noResponse = noResponse;
		invalidate();
	}

	public boolean isGreyButtons() {
		return greyButtons;
	}
	public void setGreyButtons(boolean greyButtons) {
		this.greyButtons = greyButtons;
		invalidate();
	}

	public boolean isDsSingleTurn() {
		return dsSingleTurn;
	}

	public void setDsSingleTurn(boolean dsSingleTurn) {
		this.dsSingleTurn = dsSingleTurn;
		invalidate();
	}
	public boolean isDsAutoVisible() {
		return dsAutoVisible;
	}

	public void setDsAutoVisible(boolean dsAutoVisible) {
		this.dsAutoVisible = dsAutoVisible;
		invalidate();
	}

	public boolean isDsAutoState() {
		return dsAutoState;
	}

	public void setDsAutoState(boolean dsAutoState) {
		// Skips the repaint when the state does not change.
		if (this.dsAutoState == dsAutoState) return;
		this.dsAutoState = dsAutoState;
		invalidate();
	}

	public boolean isDsGotoVisible() {
		return dsGotoVisible;
	}

	public void setDsGotoVisible(boolean dsGotoVisible) {
		this.dsGotoVisible = dsGotoVisible;
		invalidate();
	}

	public boolean isDs1leVisible() {
		return ds1leVisible;
	}

	public void setDs1leVisible(boolean ds1leVisible) {
		this.ds1leVisible = ds1leVisible;
		invalidate();
	}

	public boolean isDs1reVisible() {
		return ds1reVisible;
	}

	public void setDs1reVisible(boolean ds1reVisible) {
		this.ds1reVisible = ds1reVisible;
		invalidate();
	}

	public boolean isDs180leVisible() {
		return ds180leVisible;
	}

	public void setDs180leVisible(boolean ds180leVisible) {
		this.ds180leVisible = ds180leVisible;
		invalidate();
	}

	public boolean isDs180reVisible() {
		return ds180reVisible;
	}

	public void setDs180reVisible(boolean ds180reVisible) {
		this.ds180reVisible = ds180reVisible;
		invalidate();
	}

	public boolean isDsSyncVisible() {
		return dsSyncVisible;
	}

	public void setDsSyncVisible(boolean dsSyncVisible) {
		this.dsSyncVisible = dsSyncVisible;
		invalidate();
	}

	public boolean isDsStopVisible() {
		return dsStopVisible;
	}

	public void setDsStopVisible(boolean dsStopVisible) {
		this.dsStopVisible = dsStopVisible;
		invalidate();
	}

	public int getAbgaenge() {
		return Abgaenge;
	}

	/**
	 * current and dest are not rescaled here, so callers must keep them within the new 1..abgaenge
	 * range.
	 */
	public void setAbgaenge(int abgaenge) {
		Abgaenge = abgaenge;
		sweep = (float)(360.0 / abgaenge);
		invalidate();
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}

	public int getDest() {
		return dest;
	}

	public void setDest(int dest) {
		this.dest = dest;
		invalidate();
	}

	/**
	 * Loads every bitmap, string and paint once per view, because the drawing and hit-test code
	 * dereferences them without null checks.
	 */
	private void initMe(){
		dsGoto = BitmapFactory.decodeResource(getResources(),R.drawable.dsgoto);
		ds1le = BitmapFactory.decodeResource(getResources(), R.drawable.ds1le);
		ds1re = BitmapFactory.decodeResource(getResources(),R.drawable.ds1re);
		ds180li = BitmapFactory.decodeResource(getResources(),R.drawable.ds180li);
		ds180re = BitmapFactory.decodeResource(getResources(),R.drawable.ds180re);
		dssync = BitmapFactory.decodeResource(getResources(),R.drawable.dssync);
		ds180 = BitmapFactory.decodeResource(getResources(),R.drawable.ds180);
		RectdsGoto = new RectF(0.0F,0.0F,0.0F,0.0F);
		Rectds1le = new RectF(0.0F,0.0F,0.0F,0.0F);
		Rectds1re = new RectF(0.0F,0.0F,0.0F,0.0F);
		Rectds180li = new RectF(0.0F,0.0F,0.0F,0.0F);
		Rectds180re = new RectF(0.0F,0.0F,0.0F,0.0F);
		Rectdssync = new RectF(0.0F,0.0F,0.0F,0.0F);
		Rectdsstop = new RectF(0.0F,0.0F,0.0F,0.0F);
		Rectdsauto = new RectF(0.0F,0.0F,0.0F,0.0F);
		pKreis = new Paint();
		pKreis.setColor(0xFFFFFFFF);
		pKreis.setStyle(Paint.Style.STROKE);
		pKreis.setDither(true);
		pKreis.setAntiAlias(true);
		pSegments = new Paint();
		pSegments.setDither(true);
		pSegments.setAntiAlias(true);
		pSegments.setStyle(Paint.Style.FILL);
		pSegments.setStrokeWidth(2);
		pText = new Paint();
		pText.setDither(true);
		pText.setAntiAlias(true);
		pText.setTextAlign(Paint.Align.CENTER);
		pTextAuto = new Paint();
		pTextAuto.setDither(true);
		pTextAuto.setAntiAlias(true);
		pTextAuto.setTextAlign(Paint.Align.LEFT);

		// White-to-red gradient colours used to fill the stop oval.
		shaderColors = new int[]{0xFFFFFFFF,0xFFFF0000,0xFFFF0000};
		pShader = new Paint();
		pShader.setStyle(Paint.Style.FILL);
		pShader.setDither(true);
		pShader.setAntiAlias(true);

		AutoText = getResources().getText(R.string.dsAutoText).toString();
		ManText = getResources().getText(R.string.dsManText).toString();
		txtNoResponse = getResources().getText(R.string.dsNoResponse).toString();
		pBitmap = new Paint();
		pBitmap.setDither(true);
		pBitmap.setAntiAlias(true);

		pBitmapGrey = new Paint();
		pBitmapGrey.setDither(true);
		pBitmapGrey.setAntiAlias(true);
		pBitmapGrey.setFilterBitmap(true);

		ColorMatrix cm = new ColorMatrix(new float[]
				{
						0.5f, 0.5f, 0.5f, 0.0f, 0.0f,
						0.5f, 0.5f, 0.5f, 0.0f, 0.0f,
						0.5f, 0.5f, 0.5f, 0.0f, 0.0f,
						0.0f, 0	  , 0	, 1.0f, 0.0f
				});

		// After setSaturation(0) the filter turns bitmaps drawn with pBitmapGrey into greyscale
		// while keeping alpha; greyButtons uses it for the disabled look.
		cm.setSaturation(0);

		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);

		pBitmapGrey.setColorFilter(cf);

	}

	public DSIndicator(Context context){
		super(context);
		initMe();
	}

	public DSIndicator(Context context, AttributeSet attrs){
		super(context, attrs);
		initMe();
	}

	 public DSIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		initMe(); 
    }

	/**
	 * With full true, buttons are checked first in a fixed priority and the touch must lie in the
	 * ring band; with full false, any point maps straight to the segment at its angle around the
	 * centre. Step buttons that are pressed while a different destination is pending move dest
	 * with manDestChange and return -1. For example, with 48 segments and dest 47, DS180RE gives
	 * 47+24=71, which wraps to 23.
	 */
	public int getAbgang(float x, float y, boolean full) {
		float hx = x - xOffSet;
		float hy = y - yOffSet;

		if (full) {
			// Stop is checked before the greyButtons cut-off, so it still works while the other
			// buttons are greyed; it also clears dest itself.
			if (dsStopVisible && !noResponse && Rectdsstop.contains(x,y)) {
				dest = -1;
				invalidate();
				return DSSTOP;
			}

			// The touch is scaled by 0.75 before the test, so the label answers over about 4/3 of
			// its drawn text box.
			if (dsAutoVisible && Rectdsauto.contains(x * 0.75f, y * 0.75f))
				return DSAUTO;

			if (greyButtons) return -1;

			if (dsGotoVisible && (current != dest) && (dest > 0) && RectdsGoto.contains(x,y))
				return DSGOTO;

			if (ds1leVisible && Rectds1le.contains(x,y)) {
				if (dest > 0 && current != dest) {
					manDestChange(-1);
					return -1;
				}
				return DS1LE;
			}

			if (ds1reVisible && Rectds1re.contains(x,y)) {
				if (dest > 0 && current != dest) {
					manDestChange(1);
					return -1;
				}
				return DS1RE;
			}

			// In single-turn mode this rectangle holds the ds180 bitmap, and the right 180 button
			// is ignored below.
			if ((ds180leVisible || dsSingleTurn) && Rectds180li.contains(x,y)) {
				if (dest > 0 && current != dest) {
					manDestChange(Abgaenge/2 * -1);
					return -1;
				}
				return DS180LI;
			}

			if (ds180reVisible && (!dsSingleTurn) && Rectds180re.contains(x,y)) {
				if (dest > 0 && current != dest) {
					manDestChange(Abgaenge / 2);
					return -1;
				}
				return DS180RE;
			}

			if (dsSyncVisible && Rectdssync.contains(x,y)) return DSSYNC;

			// Ring band check: accept only touches within the ring's square around the centre whose
			// distance from centre is within 20 % of size from radius size/2.
			if ((Math.abs(hx) > size / 2) || (Math.abs(hy) > size / 2)) return -1;

			double d = Math.sqrt((hx * hx) + (hy * hy));

			d = Math.abs(d - (size / 2));

			if ((d / size > 0.2)) return -1;
		}

		// In manual mode with the label shown, segment picks are refused even when full is false.
		if (dsAutoVisible && !dsAutoState) return -1;

		// atan2 is 0 at three o'clock; adding 90 puts 0 at the top and, because screen y grows
		// downward, angles increase clockwise. A touch straight up gives -90+90 = 0, which is
		// segment 1.
		float f = (float) Math.toDegrees((float) Math.atan2(hy,hx)) + 90;

		// Raw angles span -90..270, so the upper-left quadrant comes out negative and is wrapped
		// here.
		if (f < 0) f += 360;

		if (f > 360) f -= 360;

		// Rounding centres each segment on a multiple of sweep. For example, 90 degrees with 48
		// segments gives 12, so segment 13. 359 degrees rounds to 48 and wraps to segment 1.
		int r = Math.round((f * Abgaenge) / 360);

		if (r == Abgaenge) r = 0;

		return r+1;
	}

	/**
	 * One add or subtract wraps dest back into 1..Abgaenge, which holds while |chg| <= Abgaenge.
	 * For example, dest 1 with chg -1 gives 0 and then 48.
	 */
	private void manDestChange(int chg) {
		dest += chg;

		if (dest < 1) dest += Abgaenge;

		if (dest > Abgaenge) dest -= Abgaenge;

		invalidate();
	}

	/**
	 * size is the side of the ring square, shrunk where needed so the other axis keeps 1.2×size
	 * and leaves room for the buttons. For example, a 1000×1100 view gives size 1100/1.2 ≈ 916.7.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed,left,top,right,bottom);

		vertical = getWidth() <= getHeight();

		if (vertical) {
			size = getWidth();
			if (getHeight() < size * 1.2f) size = getHeight() / 1.2f;
			xOffSet = getWidth() / 2;
			yOffSet = size / 2;
		} else {
			size = getHeight();
			if (getWidth() < size * 1.2f) size = getWidth() / 1.2f;
			xOffSet = size / 2;
			yOffSet = getHeight() / 2;
		}

		// With size 1000: diameter 907, outer radius 453.5, destination radius ≈ 490.2, inner
		// radius ≈ 416.3, button diameter ≈ 172.3.
		diameter = size * 0.907f;

		outerRadius = diameter / 2;

		destIndicRadius = outerRadius * 1.081f;

		innerRadius = outerRadius * 0.918f;

		buttonDia =  diameter * 0.2f * 0.95f;

		// The goto button sits just below the centre, and stop is stacked directly under it.
		float y1 = (yOffSet - buttonDia/2) + (diameter / 13);

		RectdsGoto.set(xOffSet-buttonDia/2,y1,
				xOffSet+buttonDia/2,y1+buttonDia);

		Rectdsstop.set(xOffSet-buttonDia/2, y1+buttonDia,
				xOffSet+buttonDia/2, y1+(buttonDia*2));

		// The gradient runs over buttonDia in absolute y and is mirrored beyond that, so its bands
		// do not follow the stop oval's position.
		pShader.setShader(new LinearGradient(0, 0, 0, buttonDia, shaderColors, positions, Shader.TileMode.MIRROR));

		pTextAuto.setTextSize(diameter / 14);

	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing to draw before layout has produced a geometry.
		if (diameter == 0) return;

		pSegments.setColor(0xFF00FF00);

		// (n-1.5)·sweep is the leading edge of segment n centred at (n-1)·sweep from the top, and
		// the -90 turns the top-based angle into Canvas's three-o'clock zero.
		float start = (float)(360.0 * (current-1.5) / Abgaenge);
		if (current > 0)
			canvas.drawArc(new RectF(xOffSet - outerRadius, yOffSet - outerRadius,
							xOffSet + outerRadius, yOffSet + outerRadius),
					start - 90.0f, sweep, true, pSegments);

		// Both wedges are full pie slices drawn from the centre, and the black disc drawn next
		// covers their inner part; this order leaves only the ring band coloured and lets the
		// larger yellow wedge stick out past the ring.
		if (current != dest) {
			start = (float) (360.0 * (dest - 1.5) / Abgaenge);

			pSegments.setColor(0xFFFFFF00);

			if (dest > 0) canvas.drawArc(new RectF(xOffSet - destIndicRadius, yOffSet - destIndicRadius,
							xOffSet + destIndicRadius, yOffSet + destIndicRadius),
					start - 90.0f, sweep, true, pSegments);
		}

		pSegments.setColor(0xFF000000);

		canvas.drawOval(new RectF(xOffSet - innerRadius,
				yOffSet - innerRadius, xOffSet + innerRadius,
				yOffSet + innerRadius),
				pSegments);

		pKreis.setStrokeWidth((vertical)? 10.0f:5.0f);

		canvas.drawOval(new RectF(xOffSet - outerRadius,
				yOffSet - outerRadius, xOffSet + outerRadius,
				yOffSet + outerRadius),
				pKreis);

		canvas.drawOval(new RectF(xOffSet - innerRadius,
				yOffSet - innerRadius, xOffSet + innerRadius,
				yOffSet + innerRadius),
				pKreis);

		pKreis.setStrokeWidth(3);

		// Spokes fall at odd multiples of half a sweep from the vertical axis, which are the
		// borders between segments centred on whole multiples.
		for (int i = 0; i < Abgaenge; i++)
		{
			inRadians = 2.0 * Math.PI * (i + 0.5) / Abgaenge;

			startX = (float)(innerRadius * Math.sin(inRadians)) + xOffSet;
			startY = (float)(innerRadius * Math.cos(inRadians)) + yOffSet;
			stopX = (float)(outerRadius * Math.sin(inRadians)) + xOffSet;
			stopY = (float)(outerRadius * Math.cos(inRadians)) + yOffSet;

			canvas.drawLine(startX, startY, stopX, stopY, pKreis);
		}

		float txtSize;

		txtSize = diameter/9;

		// Status lines sit a quarter diameter above the centre, and the second line is one text
		// height lower.
		float adj = diameter/4;

		pText.setTextSize(txtSize);
		pText.setColor(0xFF00FF00);

		if (current > 0)
			canvas.drawText(String.format("Ist: %d", current), xOffSet, yOffSet-adj, pText);

		// When there is no response, the destination line shows txtNoResponse instead of the
		// target.
		if ((current != dest) || noResponse) {
			pText.setColor(0xFFFFFF00);

			if (noResponse) {
				canvas.drawText(txtNoResponse, xOffSet, yOffSet - adj + txtSize, pText);
			} else {
				if (dest > 0) canvas.drawText(String.format("Ziel: %d", dest),
						xOffSet, yOffSet - adj + txtSize, pText);
			}
		}

		// Same conditions as the goto hit test, so the button is only touchable when it is
		// visible.
		if (dsGotoVisible && (current != dest) && (dest > 0))
			canvas.drawBitmap(dsGoto, RectBitmap(dsGoto), RectdsGoto, greyButtons ? pBitmapGrey : pBitmap);

		if (dsStopVisible && !noResponse)
			canvas.drawOval(Rectdsstop, pShader);

		// Single-turn mode counts one ds180 button instead of the two 180 buttons; the clamp to 1
		// avoids dividing by zero when every button is hidden.
		int buttonCount = (ds1leVisible ? 1 : 0)
				+ (ds1reVisible ? 1 : 0)
				+ ((ds180leVisible && !dsSingleTurn) ? 1 : 0)
				+ ((ds180reVisible && !dsSingleTurn) ? 1 : 0)
				+ (dsSingleTurn ? 1 : 0)
				+ (dsSyncVisible ? 1 : 0);

		if (buttonCount < 1) buttonCount = 1;

		// shiftRight counts slots taken so far, so a hidden button gets the same slot as the next
		// visible one. Its rectangle overlaps that button but is never hit, because getAbgang
		// checks the same visibility flags.
		int syncPos = 0, shiftRight = 0;

		if (vertical) {
			// Each button is centred in an equal share of the width. For example, width 1000 with
			// 5 buttons gives centres at 100, 300, 500 and so on, placed just below the ring
			// square at y = size.
			float stepSize = getWidth() / buttonCount;

			Rectds1le.set((stepSize * 0.5f) - buttonDia/2, size,
					(stepSize * 0.5f) + buttonDia/2, size+buttonDia);

			if (ds1leVisible) shiftRight++;

			Rectds1re.set((stepSize * (0.5f + shiftRight)) - buttonDia/2, size,
					(stepSize * (0.5f + shiftRight)) + buttonDia/2, size+buttonDia);

			if (ds1reVisible) shiftRight++;

			Rectds180li.set((stepSize * (0.5f + shiftRight)) - buttonDia/2, size,
					(stepSize * (0.5f + shiftRight)) + buttonDia/2, size+buttonDia);

			if (ds180leVisible || dsSingleTurn) shiftRight++;

			Rectds180re.set((stepSize * (0.5f + shiftRight)) - buttonDia/2, size,
					(stepSize * (0.5f + shiftRight)) + buttonDia/2, size+buttonDia);

			// The sync slot comes after the right 180 button only when that button is shown.
			if (ds180reVisible && !dsSingleTurn) syncPos++;

			syncPos += shiftRight;

			Rectdssync.set((stepSize * (0.5f + syncPos)) - buttonDia/2, size,
					(stepSize * (0.5f + syncPos)) + buttonDia/2, size+buttonDia);

			if (dsSyncVisible) syncPos++;
		} else {
			// Landscape mirrors the row into a column at x = size, shared out over the height.
			float stepSize = getHeight() / buttonCount;

			Rectds1le.set(size,(stepSize * 0.5f) - buttonDia/2,
					size+buttonDia,(stepSize * 0.5f) + buttonDia/2);

			if (ds1leVisible) shiftRight++;

			Rectds1re.set(size, (stepSize * (0.5f + shiftRight)) - buttonDia/2,
					size+buttonDia, (stepSize * (0.5f + shiftRight)) + buttonDia/2);

			if (ds1reVisible) shiftRight++;

			Rectds180li.set(size, (stepSize * (0.5f + shiftRight)) - buttonDia/2,
					size+buttonDia, (stepSize * (0.5f + shiftRight)) + buttonDia/2);

			if (ds180leVisible || dsSingleTurn) shiftRight++;

			Rectds180re.set(size, (stepSize * (0.5f + shiftRight)) - buttonDia/2,
					size+buttonDia, (stepSize * (0.5f + shiftRight)) + buttonDia/2);

			if (ds180reVisible && !dsSingleTurn) syncPos++;

			syncPos += shiftRight;

			Rectdssync.set(size, (stepSize * (0.5f + syncPos)) - buttonDia/2,
					size+buttonDia, (stepSize * (0.5f + syncPos)) + buttonDia/2);

			if (dsSyncVisible) syncPos++;
		}

		if (ds1leVisible)
			canvas.drawBitmap(ds1le, RectBitmap(ds1le), Rectds1le, greyButtons ? pBitmapGrey : pBitmap);

		if (ds1reVisible)
			canvas.drawBitmap(ds1re, RectBitmap(ds1re), Rectds1re, greyButtons ? pBitmapGrey : pBitmap);

		if (ds180leVisible && !dsSingleTurn)
			canvas.drawBitmap(ds180li, RectBitmap(ds180li), Rectds180li, greyButtons ? pBitmapGrey : pBitmap);

		if (ds180reVisible && !dsSingleTurn)
			canvas.drawBitmap(ds180re, RectBitmap(ds180re), Rectds180re, greyButtons ? pBitmapGrey : pBitmap);

		if (dsSingleTurn)
			canvas.drawBitmap(ds180, RectBitmap(ds180), Rectds180li, greyButtons ? pBitmapGrey : pBitmap);

		if (dsSyncVisible)
			canvas.drawBitmap(dssync, RectBitmap(dssync), Rectdssync, greyButtons ? pBitmapGrey : pBitmap);

		// Green text means auto and grey means manual; the colour is set before measuring so the
		// label and its state stay in step.
		pTextAuto.setColor(dsAutoState ? 0xFF00FF00 : Color.rgb(128,128,128));

		Rect bounds = new Rect();

		if (dsAutoVisible)
		{
			if (dsAutoState)
				pTextAuto.getTextBounds(AutoText, 0, AutoText.length(), bounds);
			else
				pTextAuto.getTextBounds(ManText, 0, ManText.length(), bounds);

			// The label box sits at the top-left corner, and the text baseline is drawn at the box
			// bottom so the glyphs fill it.
			Rectdsauto.set(0.0f, 0.0f, bounds.width(), bounds.height());

			if (dsAutoState)
				canvas.drawText(AutoText, Rectdsauto.left, Rectdsauto.bottom, pTextAuto);
			else
				canvas.drawText(ManText, Rectdsauto.left, Rectdsauto.bottom, pTextAuto);
		}

	}

	/**
	 * Source rectangle covering the whole bitmap; right and bottom are exclusive, so they are the
	 * width and height.
	 */
	private Rect RectBitmap(Bitmap b) {
		return new Rect(0, 0, b.getWidth(), b.getHeight());
	}
}
