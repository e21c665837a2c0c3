/*
 * Renders the editor's command stack onto a screen canvas through two screen-sized offscreen
 * bitmaps that share one reusable working canvas. When the current tool edits a command on the
 * stack, commands below it are rasterised into the primary bitmap, the tool's shape is drawn
 * directly on screen, and the commands above it go into the secondary bitmap, which is layered on
 * top. The tool's controls are painted last. Otherwise drawCommandsOnly runs every visible command
 * into the primary bitmap. initialiseNewBitmaps must run before any drawing, because both draw
 * paths read the bitmaps' sizes.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

public class CommandDrawer {
	
	/**
	 * Used both to blit the initial bitmap and, in drawCommandsOnly, as the fill paint for the
	 * background rectangle, so its colour changes between frames.
	 */
	private Paint mOpsPaint = new Paint();
	
	public Bitmap mPrimaryBitmap;
	public Bitmap mSecondaryBitmap;
	
	/**
	 * Retargeted with setBitmap before each batch of commands, so commands always draw into
	 * whichever bitmap was set last.
	 */
	private Canvas mWorkingBitmapCanvas = new Canvas();

	private void drawInitialBitmapIfNeeded(CommandsManager cm) {
		// Nothing is drawn when there is no background object or it carries no initial bitmap.
		Bitmap initial = cm.getState().mBackground == null ? null : cm.getState().mBackground.mInitialBitmap;
		if (initial != null) {
			mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
			mWorkingBitmapCanvas.drawBitmap(initial, 0, 0, mOpsPaint);
		} 
	}
	
	/**
	 * Main drawing method
	 * @param screenCanvas
	 */
	public void draw(CommandsManager commandsManager, Canvas screenCanvas){
		
		// tmp bitmaps
		if (commandsManager.hasOpacity()) {
			// TODO put clear code inside a method
			mPrimaryBitmap.eraseColor(Color.TRANSPARENT);
			mSecondaryBitmap.eraseColor(Color.TRANSPARENT);
		}
		
		// draw bitmap instead
		drawInitialBitmapIfNeeded(commandsManager);
		
		// The clip keeps the fill colour and the blits within the bitmap area when the screen
		// canvas is larger.
		if (!commandsManager.mNoClip) {
			screenCanvas.clipRect(new Rect(0, 0, mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight()));
		}
		screenCanvas.drawColor(commandsManager.getState().getFillColor());
		
		if (commandsManager.stack().isEmpty()){
			screenCanvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
			return;
		}

		// -1 means the tool has no command attached; in that case the whole stack is drawn without
		// any split around the tool.
		int currentControlIndex = ToolsManager.getCurrentTool().mCommand == null ? -1 : commandsManager.findCommandIndexById(ToolsManager.getCurrentTool().mCommand.id);

		if (currentControlIndex == -1) {
			drawCommandsOnly(commandsManager, screenCanvas);
			return;
		} 

		mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
		
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < currentControlIndex ; i++) {
			BaseCommand cr = commandsManager.getCommand(i);
			sb.append(cr.id + ":");
			if (cr.mVisible) {
				cr.run(mWorkingBitmapCanvas, mPrimaryBitmap);
			}
		}
		
		screenCanvas.drawBitmap(mPrimaryBitmap, 0, 0, null);

		// The first tool pass draws only the shape, so the commands stacked above can cover it.
		ToolsManager.getCurrentTool().mDrawControls = false;
		ToolsManager.getCurrentTool().mDrawShape = true;
		ToolsManager.getCurrentTool().draw(screenCanvas);
		
		sb.append(String.format("TOOL(%s)", ToolsManager.getCurrentTool().getType()));

		mWorkingBitmapCanvas.setBitmap(mSecondaryBitmap);
		// Starts one past the tool's index; for a stack of 5 with the tool at 2, indices 3 and 4
		// go to the secondary bitmap.
		for (int i = currentControlIndex + 1; i < commandsManager.stack().size(); i++){
			BaseCommand bc = commandsManager.getCommand(i); 
			if (bc.mVisible){
				sb.append(bc.id + ":");
				bc.run(mWorkingBitmapCanvas, mSecondaryBitmap);
			}
		}
		
		screenCanvas.drawBitmap(mSecondaryBitmap, 0, 0, null);

		// The second pass draws only the controls, so handles stay visible above every command.
		ToolsManager.getCurrentTool().mDrawShape = false;
		ToolsManager.getCurrentTool().mDrawControls = true;
		ToolsManager.getCurrentTool().draw(screenCanvas);
		
	}
	
	public void drawCommandsOnly(CommandsManager commandsManager, Canvas screenCanvas) {
		drawInitialBitmapIfNeeded(commandsManager);

		// draw current bg
		mOpsPaint.setColor(commandsManager.getState().getFillColor());
		// Paints the fill colour onto the target canvas before the commands' bitmap is laid over
		// it.
		screenCanvas.drawRect(0, 0, mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight(), mOpsPaint);

		if (commandsManager.stack().isEmpty()){
			screenCanvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
			return;
		}

		mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
		for (int i = 0; i < commandsManager.stack().size(); i++){
			BaseCommand bc = commandsManager.getCommand(i);
			if (bc.mVisible) {
				bc.run(mWorkingBitmapCanvas, mPrimaryBitmap);
			}
		}
		screenCanvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
	}
	
	void initialiseNewBitmaps(){
		mPrimaryBitmap = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
		// A mutable copy gives the secondary bitmap the same size and config as the primary.
		mSecondaryBitmap = mPrimaryBitmap.copy(Bitmap.Config.ARGB_8888, true);
	}
	
	void resetBitmaps(){
		mPrimaryBitmap.eraseColor(Color.TRANSPARENT);
		mSecondaryBitmap.eraseColor(Color.TRANSPARENT);
	}
}
