/*
 * Draws one day cell of a team calendar as a custom view. setup() records the day's status, the
 * shape of each edge and the selection, picks a fill colour and asks for a redraw. onDraw either
 * floods the whole cell with that colour or builds the cell from three filled paths: a left edge
 * piece, a middle block and a right edge piece. Every shape is written in percent coordinates of
 * the right half; the left edge reuses the same path rotated 180 degrees about the centre.
 * onSizeChanged must run first to supply the pixel size those percentages scale against.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TeamCalendarShape extends View {

	/**
	 * Request states, paired with WORKING and NON_WORKING below as the values setup() accepts for
	 * status.
	 */
	public static final int REQUESTED = 0;
	public static final int APPROVED = 1;

	/**
	 * These are negative so they never collide with REQUESTED and APPROVED. UNDETERMINED, ENDED
	 * and ARROWED are a separate set of values for the left and right edge settings, so
	 * UNDETERMINED sharing 0 with REQUESTED causes no clash.
	 */
	public static final int NON_WORKING = -1;
	public static final int WORKING = -2;
	public static final int UNDETERMINED = 0;
	public static final int ENDED = 1;
	public static final int ARROWED = 2;
	
	/**
	 * Edge direction passed to the draw helpers; only LEFT changes anything, by triggering the
	 * 180-degree rotation.
	 */
	private static final int LEFT = -1;
	private static final int RIGHT = 1;
	
	/**
	 * Horizontal sizes in percent of the view width, converted by convertToX; only x1, x2, x3, x4,
	 * x5 and x7 are referenced below.
	 */
	private static final int x1 = 25;
	private static final int x2 = 15;
	private static final int x3 = 5;
	private static final int x4 = 5;
	private static final int x5 = 25;
	private static final int x6 = 5;
	private static final int x7 = 16;
	private static final int x8 = 4;

	/**
	 * Vertical sizes in percent of the view height, converted by convertToY.
	 */
	private static final int y1 = 35;
	private static final int y2 = 10;
	private static final int y3 = 5;

	/**
	 * Until setup() runs, onDraw takes the flat-colour branch with fillColor still 0, which
	 * Android treats as fully transparent.
	 */
	private int status = NON_WORKING;
	private int leftSetting = UNDETERMINED;
	private int rightSetting = UNDETERMINED;

	/**
	 * Stay 0 until onSizeChanged, so any path built before layout collapses to a single point.
	 */
	private int width;
	private int height;

	private int fillColor;

	private boolean isSelected = false;
	
	private Paint paint = new Paint();
	
	/**
	 * This two-argument constructor is the one used when the view is inflated from XML.
	 */
	public TeamCalendarShape(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.FILL);
	}

	
	/**
	 * Must be called for every cell, because the edge settings and the status only change here. An
	 * unknown status reaches the default branch and throws IllegalStateException.
	 */
	public void setup(int leftSetting, int rightSetting, boolean isSelected, int status) {
		this.status = status;
		this.leftSetting = leftSetting;
		this.rightSetting = rightSetting;
		this.isSelected = isSelected;
		switch (status) {
		case WORKING:
			fillColor = getResources().getColor(
					R.color.team_calendar_working_bg_color);
			break;
		case NON_WORKING:
			fillColor = getResources().getColor(
					R.color.team_calendar_non_working_bg_color);
			break;
		case REQUESTED:
			fillColor = getResources().getColor(
					R.color.team_calendar_requested_fill);
			break;
		case APPROVED:
			fillColor = getResources().getColor(
					R.color.team_calendar_approved_fill);
			break;
		default:
			throw new IllegalStateException();
		}
		// Selection replaces whichever status colour was chosen, so a selected approved day and a
		// selected requested day look the same.
		if (isSelected) {
			fillColor = getResources().getColor(
					R.color.team_calendar_selected_edge);
		}
		// Only queues a redraw; onDraw runs later on the UI thread.
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Working and non-working days carry no request, so the whole cell is one solid colour.
		if (status == NON_WORKING || status == WORKING) { // non working day or working day
			canvas.drawColor(fillColor);
		} else {
			// The flag is cleared while the three pieces are drawn, so each helper gets false and
			// skips its selected-edge outline. The stored value is restored at the end, so a later
			// setup or redraw still sees the selection.
			boolean isSelectedWhenStarted = isSelected;
			isSelected = false;
			if (leftSetting == ARROWED)
				drawArrow(canvas, LEFT, isSelected);
			else if (leftSetting == ENDED)
				drawEnd(canvas, LEFT, isSelected);
			else
				drawUndetermined(canvas, LEFT, isSelected);
			drawMiddle(canvas, isSelected);
			if (rightSetting == ARROWED)
				drawArrow(canvas, RIGHT, isSelected);
			else if (rightSetting == ENDED)
				drawEnd(canvas, RIGHT, isSelected);
			else
				drawUndetermined(canvas, RIGHT, isSelected);
			isSelected = isSelectedWhenStarted;
		}
	}

	/**
	 * The piece spans from x 75% to the right border and from y 15% to 85%, with its bottom edge
	 * continuing left to x 25% and overlapping the middle block.
	 */
	private void drawUndetermined(Canvas canvas, int direction, boolean margin) {
		// undetermined shape
		Path path = null;
		if (margin) {
			path = new Path();
			path.reset();
			paint.setColor(getResources().getColor(
					R.color.team_calendar_selected_edge));
			path.moveTo(convertToX(75), convertToY(y3));
			path.rLineTo(convertToX(x1), convertToY(0));
			path.rLineTo(convertToX(0), convertToY(90));
			path.rLineTo(convertToX(-x1), convertToY(0));
			path.close();
            // Rotating 180 degrees about the centre (50%, 50%) mirrors a point: (75, 5) becomes
            // (25, 95), which moves the right-hand shape onto the left side.
            if (direction == LEFT) {
                Matrix matrix = new Matrix();
                matrix.setRotate(180,convertToX(50), convertToY(50));
                path.transform(matrix);
            }
			canvas.drawPath(path, paint);
		}

		path = new Path();
		path.reset();
		paint.setColor(fillColor);
		path.moveTo(convertToX(75), convertToY(15));
		path.rLineTo(convertToX(x1), convertToY(0));
		path.rLineTo(convertToX(0), convertToY(70));
		path.rLineTo(convertToX(-75), convertToY(0));
		path.close();
        if (direction == LEFT) {
            Matrix matrix = new Matrix();
            matrix.setRotate(180,convertToX(50), convertToY(50));
            path.transform(matrix);
        }
		canvas.drawPath(path, paint);
	}


	/**
	 * A plain rectangle from x 25% to 75% and y 15% to 85%. It is symmetric, so it needs no
	 * direction.
	 */
	private void drawMiddle(Canvas canvas, boolean margin) {
		// middle shape
		Path path = null;
		if (margin) {
			path = new Path();
			path.reset();
			paint.setColor(getResources().getColor(
					R.color.team_calendar_selected_edge));
			path.moveTo(convertToX(75), convertToY(y3));
			path.rLineTo(convertToX(0), convertToY(90));
			path.rLineTo(convertToX(-50), convertToY(0));
			path.rLineTo(convertToX(0), convertToY(-90));
			path.close();
			canvas.drawPath(path, paint);
		}

		path = new Path();
		path.reset();
		paint.setColor(fillColor);
		path.moveTo(convertToX(75), convertToY(15));
		path.rLineTo(convertToX(0), convertToY(70));
		path.rLineTo(convertToX(-50), convertToY(0));
		path.rLineTo(convertToX(0), convertToY(-70));
		path.close();
		canvas.drawPath(path, paint);
	}
	
	
	/**
	 * A five-sided arrow: a 5% strip from x 75% to 80%, then a point reaching x 96% at mid-height
	 * (80 plus x7 = 16).
	 */
	private void drawArrow(Canvas canvas, int direction, boolean margin) {
		// arrow shape
		Path path = null;
		if (margin) {
			path = new Path();
			path.reset();
			paint.setColor(getResources().getColor(
					R.color.team_calendar_selected_edge));
			path.moveTo(convertToX(75), convertToY(y3));
			path.rLineTo(convertToX(x3), convertToY(0));
			path.rLineTo(convertToX(x5 - 5), convertToY(45));
			path.rLineTo(convertToX(-(x5 - 5)), convertToY(45));
			path.rLineTo(convertToX(-(x3)), convertToY(0));
			path.close();

			 if (direction == LEFT) {
	             Matrix matrix = new Matrix();
	             matrix.setRotate(180,convertToX(50), convertToY(50));
	             path.transform(matrix);
	         }

			canvas.drawPath(path, paint);
		}

		path = new Path();
		path.reset();
		paint.setColor(fillColor);
		// Traced in percent: (75,15), (80,15), (96,50), (80,85), (75,85), then closed back to the
		// start.
		path.moveTo(convertToX(75), convertToY(15));
		path.rLineTo(convertToX(x4), convertToY(0));
		path.rLineTo(convertToX(x7), convertToY(y1));
		path.rLineTo(convertToX(-(x7)), convertToY(y1));
		path.rLineTo(convertToX(-(x4)), convertToY(0));
		path.close();

		 if (direction == LEFT) {
             Matrix matrix = new Matrix();
             matrix.setRotate(180,convertToX(50), convertToY(50));
             path.transform(matrix);
         }

		canvas.drawPath(path, paint);
	}

	
	/**
	 * A square end cap from x 75% to 90% (x2 = 15) across the same 15% to 85% band used by the
	 * middle.
	 */
	private void drawEnd(Canvas canvas, int direction, boolean margin) {
		// end shape
		Path path = null;
		if (margin) {
			path = new Path();
			path.reset();
			paint.setColor(getResources().getColor(
					R.color.team_calendar_selected_edge));
			path.moveTo(convertToX(75), convertToY(y3));
			path.rLineTo(convertToX(20), convertToY(0));
			path.rLineTo(convertToX(0), convertToY(90));
			path.rLineTo(convertToX(-20), convertToY(0));
			path.close();
			 if (direction == LEFT) {
	             Matrix matrix = new Matrix();
	             matrix.setRotate(180,convertToX(50), convertToY(50));
	             path.transform(matrix);
	         }
			canvas.drawPath(path, paint);
		}

		path = new Path();
		path.reset();
		paint.setColor(fillColor);
		path.moveTo(convertToX(75), convertToY(15));
		path.rLineTo(convertToX(x2), convertToY(0));
		path.rLineTo(convertToX(0), convertToY(70));
		path.rLineTo(convertToX(-x2), convertToY(0));
		path.close();
		 if (direction == LEFT) {
             Matrix matrix = new Matrix();
             matrix.setRotate(180,convertToX(50), convertToY(50));
             path.transform(matrix);
         }
		canvas.drawPath(path, paint);
	}

	

	/**
	 * Maps a 0–100 percent value to pixels. With width 200, x = 75 gives 150.0; the float division
	 * keeps fractional pixels.
	 */
	private float convertToX(int x) {
		return (width * x) / 100.0f;
	}

	private float convertToY(int y) {
		return (height * y) / 100.0f;
	}

	
	/**
	 * Stores the new pixel size so that the next onDraw builds every path from the current
	 * dimensions.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
	}
	
	
}
