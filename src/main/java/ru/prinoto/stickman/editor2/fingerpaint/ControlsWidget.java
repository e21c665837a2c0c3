/*
 * Toolbar view for the finger-paint screen. It inflates its buttons and forwards each click to the
 * FingerPaint in mFingerpaint, keeping the button states in step. The shape tools sit in a
 * collapsible row. A long click on one of them shows them all, while picking a tool or touching
 * the widget itself collapses the row back to the marked tool. rearrangeToolsString sets the order
 * of that row. mFingerpaint must be assigned before init or any click, since both call into it.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.DRAW_MODE;

public class ControlsWidget extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener{
	
	/**
	 * Null until assigned from outside, and every click handler calls it.
	 */
	public FingerPaint mFingerpaint;
	
	/**
	 * In this widget a tool's selected state is inverted: true means inactive and false marks the
	 * active tool.
	 */
	private ToolStringButton mBrush, mFill, mCircle, mSquare, mCut, mLine, mEraseAll, mCPicker;
	private ToolStringButton mBg;
	private ImageButton mEraser, mMove;
	private ImageButton mUndo;
	
	private ImageButton mDoCreate;
	/**
	 * While true, the background button is never added to the row or shown by onLongClick.
	 */
	public boolean mHideBg = true;
	
	private LinearLayout mToolsString;
	
	private Paint mBgPaint = new Paint();
	
	public ControlsWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(getContext()).inflate(R.layout.fingerpaint_controls, this);
		
		setupViews();
		
		mBgPaint.setColor(Color.DKGRAY);
		// ViewGroups skip onDraw by default, and this turns drawing back on.
		setWillNotDraw(false);
	}
	
	/**
	 * Rebuilds the row from scratch in a fixed order: bg if shown, then picker, erase-all, cut,
	 * line, circle, square, fill. It then clears the triangle on the five shape tools before the
	 * switch. Example: CIRCLE gives picker, erase-all, cut, line, square, fill, circle. A mode
	 * outside the five cases keeps the fixed order with no triangle.
	 */
	private void rearrangeToolsString(DRAW_MODE forWhat) {
		mToolsString.removeAllViews();
		if (!mHideBg) {
			mToolsString.addView(mBg);
		}
		mToolsString.addView(mCPicker);
		mToolsString.addView(mEraseAll);
		mToolsString.addView(mCut);
		mToolsString.addView(mLine);
		mToolsString.addView(mCircle);
		mToolsString.addView(mSquare);
		mToolsString.addView(mFill);
		mFill.mShowTriangle = false;
		mSquare.mShowTriangle = false;
		mCircle.mShowTriangle = false;
		mLine.mShowTriangle = false;
		mCPicker.mShowTriangle = false;
		
		// the selected tool is moved to the end of the string and marked
		switch (forWhat) {
		case FILL:
			mToolsString.removeView(mFill);
			mToolsString.addView(mFill);
			mFill.mShowTriangle = true;
			break;
		case CIRCLE:
			mToolsString.removeView(mCircle);
			mToolsString.addView(mCircle);
			mCircle.mShowTriangle = true;
			break;
		case SQUARE:
			mToolsString.removeView(mSquare);
			mToolsString.addView(mSquare);
			mSquare.mShowTriangle = true;
			break;
		case LINE:
			mToolsString.removeView(mLine);
			mToolsString.addView(mLine);
			mLine.mShowTriangle = true;
			break;
		case CPICKER:
			mToolsString.removeView(mCPicker);
			mToolsString.addView(mCPicker);
			mCPicker.mShowTriangle = true;
			break;
		}
	}
	
	private void setupViews() {
		mBrush = (ToolStringButton) findViewById(R.id.raster_brush);
		mBrush.setOnClickListener(this);
		// A long click on the brush opens a dialog for the brush offset instead of expanding the
		// row.
		mBrush.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.brush_offset, null);
				final SeekBar seek = (SeekBar) dialogLayout.findViewById(R.id.precise_brush_progress);
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
				// The saved offset maps linearly onto the slider, so an offset of half
				// MAX_BRUSH_OFFSET puts the slider at half its max.
				int last_offset = preferences.getInt("last_brush_offset", 0);
				float percent = (float)last_offset / FingerDrawView.MAX_BRUSH_OFFSET;
				seek.setProgress((int)(percent * seek.getMax()));
				builder.setView(dialogLayout);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reverse of that mapping. The int casts truncate, so the saved offset can
						// come out a little below the exact proportion. It is saved so the next
						// dialog opens at this position.
						float percent = (float)seek.getProgress() / seek.getMax();
						float val = FingerDrawView.MAX_BRUSH_OFFSET * percent;
						preferences.edit().putInt("last_brush_offset", (int)val).apply();
						mFingerpaint.setBrushOffset((int)val);
					}
				});
				builder.create().show();
				return true;
			}
		});
		
		// The shape tools use this widget's onLongClick to expand the row. Cut, eraser, bg and
		// erase-all get no long click.
		mFill = (ToolStringButton) findViewById(R.id.raster_fill);
		mFill.setOnClickListener(this);
		mFill.setOnLongClickListener(this);
		
		mCircle = (ToolStringButton) findViewById(R.id.raster_circle);
		mCircle.setOnClickListener(this);
		mCircle.setOnLongClickListener(this);
		
		mLine = (ToolStringButton) findViewById(R.id.raster_line);
		mLine.setOnClickListener(this);
		mLine.setOnLongClickListener(this);
		
		mCPicker = (ToolStringButton) findViewById(R.id.raster_cpicker);
		mCPicker.setOnClickListener(this);
		mCPicker.setOnLongClickListener(this);
		
		mCut = (ToolStringButton) findViewById(R.id.raster_cut);
		mCut.setOnClickListener(this);
		
		mSquare = (ToolStringButton) findViewById(R.id.raster_square);
		mSquare.setOnClickListener(this);
		mSquare.setOnLongClickListener(this);
		
		mEraser = (ImageButton) findViewById(R.id.raster_erase);
		mEraser.setOnClickListener(this);
		
		mBg = (ToolStringButton) findViewById(R.id.raster_bg);
		mBg.setOnClickListener(this);
		
		mEraseAll = (ToolStringButton) findViewById(R.id.raster_erase_all);
		mEraseAll.setOnClickListener(this);
		
		mMove = (ImageButton) findViewById(R.id.raster_move);
		mMove.setOnClickListener(this);
		
		mUndo = (ImageButton) findViewById(R.id.raster_undo);
		mUndo.setOnClickListener(this);
		
		mDoCreate = (ImageButton) findViewById(R.id.do_create_item);
		mDoCreate.setOnClickListener(this);
		// rearrangeToolsString needs this, and the constructor finds it before init can run.
		mToolsString = (LinearLayout) findViewById(R.id.tools_string);
	}
	
	/**
	 * Sets every tool to selected=true, which is inactive here. Cut, bg, erase-all and undo keep
	 * their state.
	 */
	private void unselectAllButtons() {
		mBrush.setSelected(true);
		mEraser.setSelected(true);
		mFill.setSelected(true);
		mSquare.setSelected(true);
		mCircle.setSelected(true);
		mMove.setSelected(true);
		mLine.setSelected(true);
		mCPicker.setSelected(true);
	}
	
	/**
	 * Collapses the row to fill by hiding the other row tools and marks fill active. Fill's own
	 * visibility is left as it was, and brush, eraser and move stay visible.
	 */
	public void setFillMode() {
		unselectAllButtons();
		mSquare.setVisibility(View.GONE);
		mCircle.setVisibility(View.GONE);
		mCut.setVisibility(View.GONE);
		mBg.setVisibility(View.GONE);
		mEraseAll.setVisibility(View.GONE);
		mCPicker.setVisibility(View.GONE);
		mLine.setVisibility(View.GONE);
		mFill.setSelected(false);
	}
	
	/**
	 * Eraser, brush and move only change selection and leave the row as it is.
	 */
	public void setEraseMode() {
		unselectAllButtons();
		mEraser.setSelected(false);
	}
	
	public void setBrushMode() {
		unselectAllButtons();
		mBrush.setSelected(false);
	}
	
	public void setMoveMode() {
		unselectAllButtons();
		mMove.setSelected(false);
	}
	
	/**
	 * Same pattern as setFillMode, with circle as the one row tool left and marked active.
	 */
	public void setCircleMode() {
		unselectAllButtons();
		mSquare.setVisibility(View.GONE);
		mFill.setVisibility(View.GONE);
		mCut.setVisibility(View.GONE);
		mBg.setVisibility(View.GONE);
		mEraseAll.setVisibility(View.GONE);
		mLine.setVisibility(View.GONE);
		mCPicker.setVisibility(View.GONE);
		mCircle.setSelected(false);
	}
	
	public void setSquareMode() {
		unselectAllButtons();
		mFill.setVisibility(View.GONE);
		mCircle.setVisibility(View.GONE);
		mCut.setVisibility(View.GONE);
		mBg.setVisibility(View.GONE);
		mEraseAll.setVisibility(View.GONE);
		mLine.setVisibility(View.GONE);
		mCPicker.setVisibility(View.GONE);
		mSquare.setSelected(false);
	}
	
	public void setLineMode() {
		unselectAllButtons();
		mFill.setVisibility(View.GONE);
		mCircle.setVisibility(View.GONE);
		mSquare.setVisibility(View.GONE);
		mCut.setVisibility(View.GONE);
		mBg.setVisibility(View.GONE);
		mEraseAll.setVisibility(View.GONE);
		mCPicker.setVisibility(View.GONE);
		mLine.setSelected(false);
	}
	
	public void setColorPickerMode() {
		unselectAllButtons();
		mSquare.setVisibility(View.GONE);
		mFill.setVisibility(View.GONE);
		mCut.setVisibility(View.GONE);
		mBg.setVisibility(View.GONE);
		mEraseAll.setVisibility(View.GONE);
		mLine.setVisibility(View.GONE);
		mCircle.setVisibility(View.GONE);
		mCPicker.setSelected(false);
	}
	
	/**
	 * Image button that can draw a triangle bitmap near its lower-left corner to mark the tool at
	 * the end of the row.
	 */
	public static class ToolStringButton extends ImageButton {
		
		public boolean mShowTriangle = false;
		
		private Bitmap mTriangle;

		public ToolStringButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Each button decodes its own copy of the triangle.
			mTriangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.triangle);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			if (mShowTriangle) {
				// Example: height 64 and triangle height 16 give top 40, so the triangle's bottom
				// sits 8 px above the button's bottom, matching the 8 px left inset.
				int top = getHeight() - mTriangle.getHeight() - 8;
				canvas.drawBitmap(mTriangle, 8, top, null);
			}
		}

	}
	
	/**
	 * The brush click runs setBrushMode and FingerPaint.onClickBrush. The row is then ordered for
	 * FILL, which clears the fill triangle and sets it again. The brush triangle is never cleared
	 * by rearrangeToolsString.
	 */
	public void init() {
		mFill.mShowTriangle = true;
		mBrush.mShowTriangle = true;
		mBrush.performClick();
		rearrangeToolsString(DRAW_MODE.FILL);
	}
	
	/**
	 * Touches reaching the widget itself collapse an open row and are consumed. While the row is
	 * collapsed they return false and pass on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		if (isOpen()) {
			close();
			ret = true;
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		// Bg and cut collapse the row to fill and then make brush the active tool, so fill is
		// shown in the row while brush is selected.
		if (v.getId() == R.id.raster_bg) {
			setFillMode();
			setBrushMode();
			rearrangeToolsString(DRAW_MODE.FILL);
			mFingerpaint.onClickBg();
		}
		else if (v.getId() == R.id.raster_fill) {
			setFillMode();
			rearrangeToolsString(DRAW_MODE.FILL);
			mFingerpaint.onClickFill();
		}
		else if (v.getId() == R.id.raster_brush) {
			setBrushMode();
			mFingerpaint.onClickBrush();
		}
		else if (v.getId() == R.id.raster_erase) {
			setEraseMode();
			mFingerpaint.onClickErase();
		}
		else if (v.getId() == R.id.raster_undo) {
			mFingerpaint.onClickUndo();
		}
		else if (v.getId() == R.id.do_create_item) {
			mFingerpaint.onClickApply();
		}	
		else if (v.getId() == R.id.raster_circle) {
			// Row order is set before the mode setter, and either order gives the same views and
			// triangle.
			Analytics.event("ui", "tool_string", "circle");
			rearrangeToolsString(DRAW_MODE.CIRCLE);
			setCircleMode();
			mFingerpaint.onClickCircle();
		}
		else if (v.getId() == R.id.raster_square) {
			Analytics.event("ui", "tool_string", "square");
			rearrangeToolsString(DRAW_MODE.SQUARE);
			setSquareMode();
			mFingerpaint.onClickSquare();
		}
		else if (v.getId() == R.id.raster_line) {
			Analytics.event("ui", "tool_string", "line");
			rearrangeToolsString(DRAW_MODE.LINE);
			setLineMode();
			mFingerpaint.onClickLine();
		}
		else if (v.getId() == R.id.raster_move) {
			setMoveMode();
			mFingerpaint.onClickMove();
		}
		else if (v.getId() == R.id.raster_cut) {
			Analytics.event("ui", "tool_string", "cut");
			setFillMode();
			setBrushMode();
			rearrangeToolsString(DRAW_MODE.FILL);
			mFingerpaint.onClickCut();
		}
		else if (v.getId() == R.id.raster_erase_all) {
			// Erase-all only resets the row order to FILL. It neither collapses the row nor
			// changes selection.
			rearrangeToolsString(DRAW_MODE.FILL);
			mFingerpaint.onClickEraseAll();
		} else if (v.getId() == R.id.raster_cpicker) {
			rearrangeToolsString(DRAW_MODE.CPICKER);
			setColorPickerMode();
			mFingerpaint.onClickColorPicker();
		}
	}
	
	/**
	 * Open means circle and square are both visible. Each of the five mode setters hides at least
	 * one of them, so any collapse makes this false.
	 */
	public boolean isOpen() {
		return mCircle.getVisibility() == View.VISIBLE &&
				mSquare.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows every row tool, with bg only when mHideBg is false. Returning true consumes the long
	 * press, so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		Analytics.event("ui", "tool_string", "open");
		PrefUtils.cancel("fingerpaint.tools");
		mFill.setVisibility(View.VISIBLE);
		mCircle.setVisibility(View.VISIBLE);
		mLine.setVisibility(View.VISIBLE);
		mSquare.setVisibility(View.VISIBLE);
		mCut.setVisibility(View.VISIBLE);
		mCPicker.setVisibility(View.VISIBLE);
		mEraseAll.setVisibility(View.VISIBLE);
		if (!mHideBg) {
			mBg.setVisibility(View.VISIBLE);
		}
		return true;
	}
	
	/**
	 * Collapses to whichever tool has the triangle, checked in the order fill, circle, square,
	 * line, picker. If none is marked, the row stays open.
	 */
	public void close() {
		if (mFill.mShowTriangle) {
			setFillMode();
		}
		else if (mCircle.mShowTriangle) {
			setCircleMode();
		}
		else if (mSquare.mShowTriangle) {
			setSquareMode();
		}
		else if (mLine.mShowTriangle) {
			setLineMode();
		}
		else if (mCPicker.mShowTriangle) {
			setColorPickerMode();
		}
	}
}
