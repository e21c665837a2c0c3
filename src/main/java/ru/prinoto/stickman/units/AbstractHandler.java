/*
 * Handler units are on-screen grips with a single base point, and each one drives another unit
 * held in mControlled. Loading the class decodes the rotate, scale and move handler bitmaps once.
 * Dragging the base point through move measures the drag, moves the point, and hands the deltas to
 * the subclass's translateControlledUnit. Handle management, straying checks, slave-point exposure
 * and attaching are passed on to the controlled unit. Selecting and deleting do nothing here. Many
 * methods dereference mControlled, so a subclass must assign it before they are called.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.HandlerDrawer;

public abstract class AbstractHandler extends Unit {

	/**
	 * Shared by all handlers and used as a divisor in calculateBoundingBox: a value of 2 halves
	 * every handler's box half-size.
	 */
	public static float sSceneMatrixMult = 1f;

	protected Unit mControlled;

    public static final int DEF_OFFSET = 80;

    public boolean mIsVisible = true;

    public Unit getOwner() {
        return mControlled;
    }
	
	static {
        if (EnvUtils.isTablet())
        {
        }
		// Fills the static bitmap fields of the subclasses, so StickmanApp.sInstance must already
		// exist when this class is first loaded.
		RotateHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.rotator);
		ScaleHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.scaler);
		MoveHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.mover);
	}
	
	public AbstractHandler(Frame frame) {
		super(frame);
	}

    @Override
    public boolean isStraying() {
        return mControlled.isStraying();
    }

    /**
     * Builds the handler's only point, a fixed base at (0,0) with id 0, and adds it before
     * updateBoundingBox, because calculateBoundingBox reads the base point.
     */
    protected void init() {
		UPoint base = new UPoint(0,0);
        base.mFixed = true;
        base.setId(0);
        base.setBase(true);
        base.setOwnUnit(this);
		addPoint(base);
		
		updateBoundingBox();
		mType = UnitsFactory.TYPE.HANDLER; 
	}

	
	protected float[] getControlledCenter() {
		UPoint cntr = mControlled.getCenter();
		return new float[]{ cntr.x, cntr.y };
	}
	
	/**
	 * Drops every existing point, so the handler keeps exactly one point, which is the given base.
	 */
	public void setBasePoint(UPoint basePoint) {
		basePoint.setBase(true);
		basePoint.setOwnUnit(this);
		getPoints().clear();
		getPoints().add(basePoint);
		mBasePoint = basePoint;
	}

    @Override
    public AbstractDrawer getDrawer() {
        if (mUnitDrawer == null) {
            mUnitDrawer = new HandlerDrawer(this);
        }
        return mUnitDrawer;
    }

    @Override
	public void deleteItself() {
	}


	@Override
	public void select() {
    }
		

	
	@Override
	public void unselect() {
	}
	
	public abstract Bitmap getBitmap();
	
	/**
	 * @param deltaX
	 * @param deltaY actual deltas
	 */
	protected abstract void translateControlledUnit(float deltaX, float  deltaY);
	
	@Override
	public void calculateBoundingBox() {
		// Half-side of the square hit box around the base. For example, 80 / 1 / 1.5 ≈ 53.3 before
		// ScrProps.scale, giving a square about 107 units wide centred on the base.
		float half = ScrProps.scale(DEF_OFFSET / AbstractHandler.sSceneMatrixMult / 1.5f);
		UPoint base = getBasePoint();
		
		UPoint lt = new UPoint(base.x - half, base.y - half);
		UPoint rb = new UPoint(base.x + half, base.y + half);

		UPoint [] bb = new UPoint[2];
		bb[0] = lt;
		bb[1] = rb;
		mBoundingBox = bb;
	}

	@Override
	public void ensureHandlers() {
		mControlled.ensureHandlers();
	}

	@Override
	public void removeHandlers() {
		mControlled.removeHandlers();
	}

	@Override
	public void move(UPoint which, float newActualX, float newActualY) {
		// The deltas are taken from the point's position before super.move receives the new
		// coordinates, so they measure the drag from the old position.
		float deltaX = newActualX - which.x;
		float deltaY = newActualY - which.y;
		super.move(which, newActualX, newActualY);
		translateControlledUnit(deltaX, deltaY);
	}


	@Override
	public Unit getControlled() {
		return mControlled;
	}
	
	@Override
	public boolean isHandler() {
		return true;
	}

    @Override
    public float[] moveUnit(UPoint which, float deltaX, float deltaY,
            boolean divideSpeed) {
        // Always moves without speed division, whatever the caller passed, then calls
        // translateControlledUnit with zero deltas after the move.
        float[] result = super.moveUnit(which, deltaX, deltaY, false);
        translateControlledUnit(0, 0);
        return result;
    }

    @Override
    public void exposeSlavePoint(boolean add) {
        mControlled.exposeSlavePoint(add);
    }

    @Override
    public boolean attemptAttach() {
        return mControlled.attemptAttach();
    }

}
