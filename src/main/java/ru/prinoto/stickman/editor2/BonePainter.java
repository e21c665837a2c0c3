/*
 * Edits the vector drawing for one edge and hands back a cropped image of it. onCreate binds the
 * buttons, installs listeners on the static ToolsManager and SelectorTool, initializes the shared
 * CommandsManager, then replays the edge's commands stored in the static CommandsHeap map. Apply
 * clears that stored list, screenshots the canvas, cuts it to the joined bounding box of all
 * commands, writes a PNG to external storage and returns its path plus the crop offset from the
 * edge's first drawing point.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandsHeap;
import ru.prinoto.stickman.editor2.skeleton.BitmapCropper.Crop;
import ru.prinoto.stickman.editor2.tools.BaseTool;
import ru.prinoto.stickman.editor2.tools.BaseTool.OnSelectionChanged;
import ru.prinoto.stickman.editor2.tools.SelectorTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.ToolsManager.OnToolChangedListener;
import ru.prinoto.stickman.editor2.tools.ToolsManager.TOOL;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.ManagerTools;
import ru.prinoto.stickman.editor2.widget2.ColorButton;

public class BonePainter extends Activity implements OnClickListener
{

	private Button mUndo, 
		  mApply, 
		  mLevelUp,
		  mLevelDown,
		  mDelete, 
		  mTest, 
		  mMakeChar;
	
	/**
	 * Static handle to the most recently created instance, assigned in onCreate and never cleared
	 * here.
	 */
	public static BonePainter sInstance;
	public DrawingSurface mDrawingSurface;
	DrawingSurfaceListener mListener;
		
	private ColorButton mStrokeButton, mFillButton;
	private ToolListener mToolListener;
	private ImageButton mSelector, mBezier, mOval, mPolygon, mFreeHand;
	private Button mCopy;
	
	private List<ImageButton> mToolBtns = new LinkedList<ImageButton>();
	

	public static String EXTRA_EDGE_LENGTH = "edge_length";
	public static String EXTRA_HEAP_ID = "commands_heap_id";
	public static String EXTRA_EDGE_ID = "edge_id";
	
	/**
	 * Key into CommandsHeap.sCommands; stays -1 unless the start intent carries the edge-id extra,
	 * in which case it is read from the heap-id extra.
	 */
	private int mEdgeId = -1;
	
	/**
	 * Commits each command stored under mEdgeId, in list order, to CommandsManager; nothing is
	 * loaded when the map has no entry for it.
	 */
	private void loadCommandsHeap(int heapId) {
		if (CommandsHeap.sCommands.containsKey(mEdgeId)) {
			for (BaseCommand command : CommandsHeap.sCommands.get(mEdgeId)) {
				CommandsManager.sInstance.commitCommand(command);
			}
		}
	}
	
	/**
	 * Resets the stored commands of the current edge to an empty list
	 */
	private void saveCommands() {
		
		// Called first on apply, so reopening the same edge later replays nothing.
		CommandsHeap.sCommands.put(mEdgeId, new LinkedList<BaseCommand>());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ScrProps.initialize(this);
		setContentView(R.layout.painter);
		
        mDrawingSurface = (DrawingSurface) findViewById(R.id.surface);
        mApply = (Button) findViewById(R.id.sf_apply);
        mUndo = (Button) findViewById(R.id.sf_undo);
        mTest = (Button) findViewById(R.id.sf_test);
        mMakeChar = (Button) findViewById(R.id.makechar);
        
        mApply.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        mTest.setOnClickListener(this);
        mMakeChar.setOnClickListener(this);
        
        mLevelUp = (Button) findViewById(R.id.level_up);
        mLevelDown = (Button) findViewById(R.id.level_down);
        mLevelUp.setOnClickListener(this);
        mLevelDown.setOnClickListener(this);
        
        mCopy = (Button) findViewById(R.id.copy);
        mCopy.setOnClickListener(this);
        
        mDelete = (Button) findViewById(R.id.delete);
        mDelete.setOnClickListener(this);
        
        mStrokeButton = (ColorButton) findViewById(R.id.tool_stroke);
        mFillButton = (ColorButton) findViewById(R.id.tool_fill);
        
        sInstance = this;

		mFillButton.setType(ColorButton.TYPE.FILL);
		mStrokeButton.setType(ColorButton.TYPE.STROKE);

		mFillButton.setColor(Color.RED);
		mStrokeButton.setColor(Color.BLUE);
		
		mSelector = (ImageButton) findViewById(R.id.tool_sel);
		mBezier = (ImageButton) findViewById(R.id.tool_bezier);
		mOval = (ImageButton) findViewById(R.id.tool_oval);
		mPolygon = (ImageButton) findViewById(R.id.tool_rectangle);
		mFreeHand = (ImageButton) findViewById(R.id.tool_freehand);
		
		mToolBtns.add(mSelector);
		mToolBtns.add(mBezier);
		mToolBtns.add(mOval);
		mToolBtns.add(mPolygon);
		mToolBtns.add(mFreeHand);
		
		mToolListener = new ToolListener();
		
		// Static listener on ToolsManager: it clears all five buttons, then lights the one for the
		// new tool; RECTANGLE maps to the button held in mPolygon, and a tool type not listed
		// leaves all off.
		ToolsManager.mOnToolChangedListener = new OnToolChangedListener()
		{
			@Override
			public void onToolSelected(TOOL tool) {
				
				for (ImageButton btn : mToolBtns) 
				{
					switchButton(btn, false);
				}
				
				switch (tool)
				{
					case SELECTOR: switchButton(mSelector, true);
									break;
					case BEZIER: switchButton(mBezier, true);
									break;
					case FREEHAND: switchButton(mFreeHand, true);
									break;
					case RECTANGLE: switchButton(mPolygon, true);
									break;
					case OVAL: switchButton(mOval, true);
									break;
				
				}
			}
		};
		
		// Every tool button shares one ToolListener and starts unlit before the selector is made
		// the initial tool.
		for (ImageButton ib : mToolBtns) {
			ib.setOnClickListener(mToolListener);
			switchButton(ib, false);
		}
		
		ToolsManager.setTool(TOOL.SELECTOR);

        mListener = new DrawingSurfaceListener();
        CommandsManager.sInstance.init();
        
        if (getIntent().hasExtra(EXTRA_EDGE_ID)) {
        	Bundle extras = getIntent().getExtras();
        	mEdgeId = extras.getInt(EXTRA_HEAP_ID);
        	extras.getInt(EXTRA_EDGE_LENGTH);
        	loadCommandsHeap(extras.getInt(EXTRA_HEAP_ID));
        }
        
        setToolsListeners();
	}
	
	/**
	 * Enables level-down and level-up only when something is selected and CommandsManager reports
	 * the move is possible; a null selection disables both.
	 */
	private void setToolsListeners() {
		SelectorTool selTool = (SelectorTool)ToolsManager.getTool(TOOL.SELECTOR);
		selTool.mListener = new OnSelectionChanged()
		{
			@Override
			public void onSelected(BaseCommand newSelection) {
				boolean canDown = newSelection != null && CommandsManager.sInstance.canGoDown(newSelection);
				mLevelDown.setEnabled(canDown);
				
				boolean canUp = newSelection != null && CommandsManager.sInstance.canGoUp(newSelection);
				mLevelUp.setEnabled(canUp);
			}
		};
	}
	
    /**
     * Level 0 shows the on state and 1 the off state; the button's drawable must be a
     * LevelListDrawable or the cast throws ClassCastException.
     */
    private void switchButton(ImageButton button, boolean on)
    {
        	LevelListDrawable d = (LevelListDrawable) button.getDrawable();
        	d.setLevel(on ? 0 : 1);
    }
	
	/**
	 * Clears all five highlights, then switches only when the clicked tool differs from the
	 * current one: preToolChange runs before setTool, and bezier, rectangle and freehand then
	 * create and commit a new command at once. Clicking the active tool or the oval button only
	 * clears highlights.
	 */
	private class ToolListener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			
			switchButton(mFreeHand, false);
			switchButton(mOval, false);
			switchButton(mSelector, false);
			switchButton(mPolygon, false);
			switchButton(mBezier, false);
			
			if (v.getId() == R.id.tool_sel) {

				
				if (ToolsManager.getCurrentTool().getType() != TOOL.SELECTOR) {
					
					CommandsManager.sInstance.preToolChange();
					ToolsManager.setTool(TOOL.SELECTOR);
					
				}
				
			} else if (v.getId() == R.id.tool_bezier) {
				
				if (ToolsManager.getCurrentTool().getType() != TOOL.BEZIER) {
					
					CommandsManager.sInstance.preToolChange();
					ToolsManager.setTool(TOOL.BEZIER);
					
					ToolsManager.getCurrentTool().createNewCommand();												
					ToolsManager.getCurrentTool().commitNewCommand();
					
				}
				
			} else if (v.getId() == R.id.tool_rectangle) {
				
				if (ToolsManager.getCurrentTool().getType() != TOOL.RECTANGLE) {
					
					CommandsManager.sInstance.preToolChange();
					ToolsManager.setTool(TOOL.RECTANGLE);
					
					ToolsManager.getCurrentTool().createNewCommand();												
					ToolsManager.getCurrentTool().commitNewCommand();
					
				} 				
				
			} else if (v.getId() == R.id.tool_oval) {
				
				// the oval tool does nothing
				if (ToolsManager.getCurrentTool().getType() != TOOL.OVAL) {
				}
				
			} else if (v.getId() == R.id.tool_freehand) {
				
				if (ToolsManager.getCurrentTool().getType() != TOOL.FREEHAND) {
					
					CommandsManager.sInstance.preToolChange();
					ToolsManager.setTool(TOOL.FREEHAND);
					
					ToolsManager.getCurrentTool().createNewCommand();												
					ToolsManager.getCurrentTool().commitNewCommand();
					
				} 
			}
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.sf_undo) {
			// Undo goes to the current tool, then the whole canvas is redrawn from
			// CommandsManager.
			ToolsManager.sCurrentTool.undo();
			CommandsManager.sInstance.redraw();
		} else if (v.getId() == R.id.sf_apply) {
			
			saveCommands();
			
			Bitmap screen = ManagerTools.screenshot();
			
			// The float box is truncated to int below: left 10.7, top 20.2, width 50.9, height
			// 30.5 give a 50 by 30 crop at x 10, y 20; createBitmap throws
			// IllegalArgumentException if the box leaves the screenshot or is empty.
			RectF bb = CommandsManager.sInstance.calculateJoinedBB();
				
			Bitmap crop = Bitmap.createBitmap(screen, (int) bb.left, (int) bb.top, (int) bb.width(), (int) bb.height());
			
			// Margins from each screen edge, also truncated: with a 480-pixel-high screenshot and
			// bb.bottom 300.6, mCropBottom is 179.
			Crop crp = new Crop();
			crp.mBm = crop;
			crp.mCropTop = (int) bb.top;
			crp.mCropBottom = (int) (screen.getHeight() - bb.bottom);
			crp.mCropLeft = (int) bb.left;
			crp.mCropRight = (int) (screen.getWidth() - bb.right);
			
			Log.e("CROP1", crp.toString());
				
			new Matrix();
			Intent returnData = new Intent();
			if (screen != null) {
				
				FileOutputStream fos = null;
				
				// Fixed file name, so each apply overwrites the previous image; its absolute path
				// is what the caller receives.
				File dst = new File(Environment.getExternalStorageDirectory(), "~pic.png");
				
				try {
					fos = new FileOutputStream(dst);
					crop.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					setResult(RESULT_CANCELED);
		            finish();
		            return;
		            
				} finally {
					IOUtils.closeQuietly(fos);
				}
				
				// The first drawing point of the edge is the reference: the pads are the crop's
				// top-left minus that point, so crop left 120, top 80 with point (100, 100) gives
				// xPadLeft 20 and yPadTop -20; edgePoints must have at least one element.
				Point[] edgePoints = mDrawingSurface.edgeDrawingPoints();
				
				int yPadTop = crp.mCropTop - edgePoints[0].y;
				int xPadLeft = crp.mCropLeft - edgePoints[0].x;
				
				Log.e(">>>", yPadTop + " " + xPadLeft);
				
				// Result extras: the PNG path under "bm" and the two pads under "xpad_left" and
				// "ypad_top".
				returnData.putExtra("bm", dst.getAbsolutePath());
				returnData.putExtra("xpad_left", xPadLeft);
				returnData.putExtra("ypad_top", yPadTop);
				
	            setResult(RESULT_OK, returnData);
			} else { 
				setResult(RESULT_CANCELED, returnData);
			}
			
            finish();
		} else if (v.getId() == R.id.sf_test) {
			ToolsManager.sCurrentTool.commit();
			mDrawingSurface.invalidate();
			
		} else if (v.getId() == R.id.level_down) {
			// Level buttons act on the selector tool's command even when another tool is active;
			// after a move down, up is enabled outright and down only if the command can still go
			// lower.
			SelectorTool tool = (SelectorTool)ToolsManager.getTool(TOOL.SELECTOR);
			
			CommandsManager.sInstance.goDown(tool.mCommand);
			boolean canDown = CommandsManager.sInstance.canGoDown(tool.mCommand);
			mLevelDown.setEnabled(canDown);
			mLevelUp.setEnabled(true);
		} else if (v.getId() == R.id.level_up) {
			SelectorTool tool = (SelectorTool)ToolsManager.getTool(TOOL.SELECTOR);
			
			CommandsManager.sInstance.goUp(tool.mCommand);
			boolean canUp = CommandsManager.sInstance.canGoUp(tool.mCommand);
			mLevelUp.setEnabled(canUp);
			mLevelDown.setEnabled(true);
			
		} else if (v.getId() == R.id.copy) {
			CommandsManager.sInstance.copyCurrent(null);
		} else if (v.getId() == R.id.delete) {
			
			// Deletes the command held by the current tool, if any, then redraws and ends editing
			// on that tool; with no command the click does nothing.
			BaseTool tool = ToolsManager.getCurrentTool();
			BezierCommand bezier = tool.mCommand;
			
			if (bezier != null) {
				CommandsManager.sInstance.deleteCommand(bezier);
				CommandsManager.sInstance.redraw();
				ToolsManager.getCurrentTool().stopEditCommand();
			}
			
		} else if (v.getId() == R.id.makechar) {
			// Writes a crop of the surface to src.png and starts an activity in another package by
			// explicit class name, passing the path as "src"; if the file cannot be opened the
			// trace is printed and the activity still starts.
			Bitmap crop = mDrawingSurface.crop();
		
			File dst = new File(Environment.getExternalStorageDirectory(), "src.png");
			try {
				crop.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(dst));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			Intent i = new Intent();
			i.setClassName("com.lansatro.rigid", "com.lansatro.rigid.CharMaker");
			i.putExtra("src", dst.getAbsolutePath());
			
			startActivity(i);
		}
	}
	
}
