/*
 * Holds a scene's frames, the current-frame pointer, the shared unit assets and the per-unit
 * animation and speed settings, and gives the UI its editing and navigation operations. Loading
 * parses the model, then loads the assets it names, then updates bounding boxes. Frame edits
 * resize the speed pivot points whenever the frame count changes. generateMovie builds a separate
 * movie Scene that shares assets, size and audio with its source. It fills it with frames
 * interpolated between each pair of neighbouring source frames, then cycles the asset state of
 * animated units.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.google.inject.Inject;
import com.google.inject.internal.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import roboguice.util.Ln;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioData;
import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.interpolator.ConstantLengthInterpolator;

/**
 * This class allows access to the model by the UI layer.
 */
public class Scene {
    
    /**
     * Message code sent to the generateMovie handler: arg1 is the source frame index just started,
     * arg2 the number of source intervals.
     */
    public static final int SIGNAL_FRAME_COMPLETED = 101;
    
    @Inject
    public SceneManager mSceneManager;
    
    // this is the context the scene is running in
    private StickmanApp mApp = StickmanApp.sInstance;
    
    /**
     * Held by reference; every position is found again with indexOf, so a frame that is not in
     * mFrames yields index -1.
     */
    private Frame mCurrentFrame;
    
    private UndoManager mUndoManager = new UndoManager(this);
    
    public List<Frame> mFrames = new ArrayList<Frame>();
    public SceneSize mSize = SceneSize.getDefault();
    
    public SceneMetadata mMetadata = new SceneMetadata();
    public AudioData mAudioData = new AudioData();
    
    public HashMap<String, UnitAnimation> mUnitAnimations = new HashMap<String, UnitAnimation>();
    /**
     * Speed multipliers indexed by source frame; empty by default, so getSpeedMod returns 1 for
     * every index until generateMovie fills a movie's copy.
     */
    private float[] mSpeedMods = new float[] {};
    
    private boolean mIsMovie = false;
    
    /**
     * Default taken from element 1 of the settings array; multiplied by the speed modifier to get
     * the number of in-between frames per interval.
     */
    public int mInterframesNum = StickmanApp.getSettings().INTERFRAMES_NUMBER[1];
    
    /**
     * Empty means no exclusive unit, and then isUnitLocked is false for every unit.
     */
    private String mUnlockedUnitName = "";

    
    public UnitAssets mUnitsAssets = new UnitAssets();
    
    /**
     * Set only on a movie; translateSrcRangeToMovieRange reads its frame count for the whole-range
     * default.
     */
    private Scene mSource;
    public String mLastSavedName;
    /**
     * Resized by updateSpeedPoints after each frame add, insert or removal, and turned into speed
     * multipliers by generateMovie.
     */
    public VariableSpeedFragment.PivotPoint[] mPivotPoints;
    
    /**
     * Built over the asset container this scene holds when it is constructed.
     */
    FaceSet mFaces = new FaceSet(mUnitsAssets);
    
    /**
     * Loads the frames from the stream and the drawables they require.
     * @throws Exception
     */
    public void load(InputStream stream) throws Exception {
        // Order matters: parsing fills mFrames and returns the item names in use, assets for those
        // names are loaded next, and bounding boxes are updated last, once both are in place.
        Set<String> involved = loadModel(stream);
        loadResources(involved, true);
        
        for (Frame f : mFrames) {
            f.updateBoundingBoxes();
        }
    }

    /**
     * Returns the text after the first colon, e.g. "pack:arm" gives "arm"; a name without a colon
     * is returned unchanged.
     */
    public static String extractOwnName(String fullName) {
        if (fullName.contains(":")) {
            return fullName.split(":")[1];
        }
        return fullName;
    }
    
    /**
     * Returns the prefix before the first colon, e.g. "pack:arm" gives "pack". A name without a
     * colon gives an empty string, and null gives "<null>".
     */
    public static String extractSceneName(String fullName) {
        if (fullName == null) {
            return "<null>";
        }
        if (fullName.contains(":")) {
            String[] comps = fullName.split(":");
            return comps[0];
        }
        return "";
    }
    
    public UndoManager getUndoManager() {
        return mUndoManager;
    }
        
    /**
     * One more than the highest existing id, e.g. ids 3 and 7 give 8; an empty list gives 1.
     */
    private int generateFrameId() {
        int id = 0;
        for (Frame f : mFrames) {
            if (f.getId() > id) {
                id = f.getId();
            }
        }
        return ++id;
    }

    /**
     * Each unit's internal state is refreshed before its frame instantiates attachments.
     */
    private void instantiateLinks() {
        for (Frame frame : mFrames) {
            for (Unit unit : frame.getUnits()) {
                unit.updateInternalState();
            }
            frame.instantiateAttachments();
        }
    }

    /**
     * Whether a given entity's name has no scene prefix
     */
    public static boolean isItemCommon(String name) {
        return !name.contains(":");
    }
    
    public static boolean isItemCustom(String name) {
        return name.startsWith("@:");
    }
    
    /**
     * Requires a dot before a colon, with text on every side, e.g. "a.b:arm" matches while
     * "pack:a.b" does not.
     */
    public static boolean isItemFromExternalPack(String name) {
        return name.matches(".+\\..+:.+");
    }
    
    /**
     * Whether the a given scene name is from some external package.
     * @param sceneName
     * @return true if the scene name contains a dot
     */
    public static boolean isSceneExternal(String sceneName) {
        return sceneName.contains(".");
    }

    /**
     * Throws IndexOutOfBoundsException when the parsed model has no frames, because the first
     * frame becomes current.
     */
    private Set<String> loadModel(InputStream ins) throws Exception {
        Set<String> involved = SceneHelper.parseSceneModel(this, ins);
        instantiateLinks();
        setCurrentFrame(mFrames.get(0));
        return involved;
    }
    
    private void loadResources(Set<String> involved, boolean clean) throws Exception {
        UnitAssets.loadAssets(mUnitsAssets, involved, clean);    
    }
        
    /**
     * Length of this movie in milliseconds
     */
    public static long playtimeInMs(Scene movie) {
        // Passes the last index, so the length covers frame-to-frame steps, e.g. 61 frames give 60
        // * 16 = 960 ms.
        return Scene.playtimeInMs(movie, movie.getFramesNumber() - 1);
    }
    
    /**
     * Returns a length of a movie until a specified frame, not inclusive.
     */
    public static long playtimeInMs(Scene movie, int untilExclusive) {
        // Fails with IllegalArgumentException for a non-movie scene or an index past the last
        // frame.
        Preconditions.checkArgument(movie.isMovie());
        Preconditions.checkArgument(untilExclusive <= movie.getFramesNumber() - 1);
        StickmanApp.getSettings().getClass();
        // each frame lasts 16 ms
        return (long) ((float) untilExclusive * 16);
    }
    
    /**
     * Reorders each unit for interpolation; callers restore layer order with sortEdgesByLayer once
     * interpolation is done.
     */
    private void sortEdgesByProximity() {
        for (Frame frame: getFrames()) {
            for (Unit unit : frame.getUnits()) {
                unit.sortByProximity();
            }
        }
    }
    
    /**
     * Maps source frame indices to the first movie frame whose mStartParentIndex equals each of
     * them. Passing -1 for both means the whole source, which needs mSource. The range must
     * satisfy to > from, or IllegalArgumentException is thrown. A bound with no matching movie
     * frame falls back to the first or last movie index.
     */
    private int[] translateSrcRangeToMovieRange(int from, int to) {
        Preconditions.checkArgument(isMovie());
        if (to == -1 && from == -1) {
            from = 0;
            to = mSource.getFramesNumber() - 1;
        }
        Preconditions.checkArgument(to > from);
        
        int[] adjRange = new int[] {-1, -1};
        for (int i = 0; i < getFramesNumber(); i++) {
            if (adjRange[0] == -1 && getFrameByIndex(i).mStartParentIndex == from) {
                adjRange[0] = i;
            }
            if (adjRange[1] == -1 && getFrameByIndex(i).mStartParentIndex == to) {
                adjRange[1] = i;
            }
        }
        
        // no matching frame found, fall back to the movie bounds
        if (adjRange[0] == -1) {
            adjRange[0] = 0;
        }
        if (adjRange[1] == -1) {
            adjRange[1] = getFramesNumber() - 1;
        }
        return adjRange;
    }

    /**
     * This is conversion from source scene to Movie, creating
     * interpolated frames.
     * 
     * @param handler - receives a progress message for every source frame, may be null
     * @return the movie, or null if there is only one frame or generation was interrupted
     */
    public Scene generateMovie(Handler handler) {
        
        if (mFrames.size() == 1) {
            return null;
        }
        
        // The movie gets the same asset, size and audio objects by reference; only the animation
        // map itself is new, and its values are shared.
        Scene movie = new Scene();
                        
        movie.mIsMovie = true;
        movie.mUnitsAssets = mUnitsAssets;
        movie.mSize = mSize;
        movie.mInterframesNum = mInterframesNum;
        movie.mAudioData = mAudioData;
        movie.mSource = this;
        
        movie.mUnitAnimations.putAll(mUnitAnimations);
        
        movie.mSpeedMods = VariableSpeedFragment.getSpeedValues(mPivotPoints, getFramesNumber());
        
        // The source is reordered by proximity for interpolation and put back in layer order after
        // the loop.
        sortEdgesByProximity();
        
        for (int i = 0; i < mFrames.size(); i++) {
            
            // The last frame has no successor to interpolate towards. With 4 frames, messages
            // carry arg1 0, 1 and 2, each with arg2 3.
            if (i == mFrames.size() -1) {
                continue;
            }
            
            if (handler != null) {
                Message mess = handler.obtainMessage(SIGNAL_FRAME_COMPLETED);
                mess.arg1 = i;
                mess.arg2 = mFrames.size() -1;
                mess.sendToTarget();
            }
            
            final Frame srcMyFrame = getFrameByIndex(i);
            final Frame srcNext = getFrameByIndex(i + 1);
            
            // note that movie generation can be interrupted
            int fillingNum = (int)(mInterframesNum * movie.getSpeedMod(i));
            if (fillingNum == 0) {
                fillingNum = 1;
            }
            List<Frame> interpolated = new ConstantLengthInterpolator().interpolate(srcMyFrame, i, srcNext, fillingNum, movie);
            // Thread.interrupted also clears the interrupt flag; an interrupt or a null result
            // discards the partly built movie.
            if( Thread.interrupted() || (interpolated == null) ) {
                Ln.i("Interruped!");
                return null;
            }
            
            movie.mFrames.addAll(interpolated);
        }
        

        sortEdgesByLayer();

        movie.setCurrentFrame(movie.getFrameByIndex(0));
        
        // TODO - is this needed?
        movie.sortEdgesByLayer();
        
        // Only frames with transparency get their bounding boxes recomputed here.
        for (int i = 0; i < movie.getFrames().size(); i++) {
            Frame f = movie.getFrameByIndex(i);
            if (f.hasTransparency()) {
                f.updateBoundingBoxes();
            }
        }
        
        // now that we have all frames interpolated, let's make them cycle
        for (String unitName : mUnitAnimations.keySet()) {
            // Each unit's cycle starts from state 0, not looping.
            Pair<Integer, Boolean> cycledState = new Pair<Integer, Boolean>(0, false);
            UnitAnimation values = mUnitAnimations.get(unitName);
            if (values == null) {
                continue;
            }
            
            // original range
            int frameFrom = values.startFrame;
            int frameTo = values.endFrame;
            
            // range adjusted to movie scale
            int[] adjRange = movie.translateSrcRangeToMovieRange(frameFrom, frameTo);
            // The source range must have endFrame > startFrame, or the translation throws.
            int adjFrom = adjRange[0];
            int adjTo = adjRange[1];
            
            for (int i = adjFrom; i < adjTo; i++ ) {
                Frame f = movie.getFrameByIndex(i);
                Unit u = f.findUnitByExactName(unitName);
                if (u == null) {
                    continue;
                }
                // changing asset every ith frame
                if (i % values.period == 0) {
                    cycledState = u.nextState(cycledState, values.loop);
                } else {
                    u.mAssetsState = cycledState.first;
                }
            }
        }
        
        return movie;
    }

    /**
     * Resizes the pivot points to the current number of frames
     */
    private void updateSpeedPoints() {
        mPivotPoints = VariableSpeedFragment.changeLength(mPivotPoints, getFramesNumber());
    }
    
    /**
     * Adds a frame to frameset, between current and the next, the next grows
     * @param newFrame
     */
    public void addFrame(Frame newFrame) {
        // The frame goes right after the current one; if the current frame is not in the list, pos
        // is -1 and it goes first. This overload does not check the frame limit.
        int pos = mFrames.indexOf(currentFrame()); 
        newFrame.mScene = this;
        // a fresh id keeps the new frame distinct from existing ones
        newFrame.setId(generateFrameId());
        newFrame.updateUnits();
        mFrames.add(pos + 1, newFrame);
        
        // resize points to the new length
        updateSpeedPoints();
        
        // The current frame is still the old one, so this moves it onto the inserted frame.
        showNext();
        
        // Only unit names the manifest knows are collected; load failures are printed and the
        // frame stays in the scene.
        try {
            Set<String> involved = new HashSet<>();
            for (Unit u : newFrame.getUnits()) {
                Manifest.Item item = Manifest.getInstance().findItemByFullName(u.getName());
                if (item != null) {
                    involved.add(item.makeFullName());
                }
            }
            loadResources(involved, false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /***
     * Adds a frame after the current one
     * @return - whether adding was performed
     */
    public boolean addFrame() {
        
        if (getFramesNumber() >= StickmanApp.getSettings().mMaxFrames) {
            return false;
        }
        
        int pos = mFrames.indexOf(currentFrame());
        
        // With no frames, pos is -1 and the current frame is not in the list, so showNext below
        // moves to this new frame at index 0.
        if (mFrames.isEmpty()) {
            mFrames.add(new Frame(this, 0));
        } 
        else if (isEnd()) {
            // At the last frame, a clone of it with a fresh id is appended.
            Frame nextFrame = currentFrame().clone();
            nextFrame.setId(generateFrameId());
            mFrames.add(pos + 1, nextFrame);
        }
        else {
            // Between frames, one frame is interpolated towards the next, then given the current
            // frame's state via copyState and a fresh id.
            Frame next = mFrames.get(getCurrentIndex() + 1);
            sortEdgesByProximity();
            List<Frame> interpoatedTmp = new ConstantLengthInterpolator().interpolate(currentFrame(), pos, next, 1, this);
            sortEdgesByLayer();
            
            Frame interpolated = interpoatedTmp.get(0);
            interpolated.setId(generateFrameId());
            currentFrame().copyState(interpolated);
            interpolated.updateUnits();
            mFrames.add(pos + 1, interpolated);
        }
        
        // resize points to the new length
        updateSpeedPoints();

        showNext();
        
        return true;
    }

    public Frame currentFrame() {
        return mCurrentFrame;
    }
    
    public FaceSet faces() {
        return mFaces;
    }

    public void ffToEnd() {
        setCurrentFrame(mFrames.get(mFrames.size() - 1));
    }

    public void ffToStart() {
        setCurrentFrame(mFrames.get(0));        
    }
    
    public void finishMove(UPoint p) {
        if (p == null || p.getHostUnit() == null) {
            return;
        }
        
       p.getHostUnit().onFinishMove();
    }

    public List<Frame> getActiveFrames() {
        List<Frame> res = new LinkedList<>();
        // Inclusive bounds, so the default {0, 0} yields just the first frame; indices outside the
        // list throw.
        for (int i = getActiveRange()[0]; i <= getActiveRange()[1]; i++) {
            res.add(getFrameByIndex(i));
        }
        return res;
    }

    public int[] getActiveRange() {
        // Returns the live array, so changes made through setActiveRange show up in earlier
        // results.
        return mActiveRange;
    }

    public Context getContext() {
        return mApp;
    }

    public int getCurrentIndex() {
        return mFrames.indexOf(currentFrame());
    }

    public UnitAssets.EdgeAsset getDrawable(UnitAssets.EdgeKey key, int color) {
        return mUnitsAssets.getDrawable(key, color);
    }

    public int getEdgeWeight(String drawableName, int color, int scaleX, int scaleY, boolean reverseX) {
        return mUnitsAssets.getEdgeWeight(drawableName, color, scaleX, scaleY, reverseX);
    }

    public Frame getFrameByIndex(int i) {
        return mFrames.get(i);
    }
    
    public List<Frame> getFrames() {
        return mFrames;
    }

    public int getFramesNumber() {
        return mFrames.size();
    }

    public int getIndexOf(Frame f) {
        return mFrames.indexOf(f);
    }

    /**
     * Returns all units with exact name in the range. The units are from concrete frames
     * @param fullUnitName
     */
    public List<Unit> getInstancesFromActiveFrames(String fullUnitName) {
        List<Unit> result = new LinkedList<>();
        for (Frame f : getActiveFrames()) {
            Unit fu = f.findUnitByExactName(fullUnitName);
            if (fu != null) {
                result.add(fu);
            }
        }
        return result;
    }

    /**
     * Names without a colon contribute an empty string; the set removes duplicates.
     */
    public Set<String> getInvolvedPacks() {
        Set<String> res = new HashSet<String>();
        for (Frame f : getFrames()) {
            for (Unit u : f.getUnits()) {
                res.add(extractSceneName(u.getName()));
            }
        }
        return res;
    }

    public Frame getPreviousFrame() {
        int pos = mFrames.indexOf(currentFrame());
        if (pos > 0) {
            return mFrames.get(pos - 1);
        }
        return null;
    }

    public float getSpeedMod(int index) {
        return index >= mSpeedMods.length ? 1 : mSpeedMods[index];
    }
    public String getUnlockedUnitName() {
        return mUnlockedUnitName;
    }
    
    /**
     * At the frame limit the frame is silently not added, but the speed points are still resized.
     */
    public void insertFrame(Frame f, int position) {
        if (getFramesNumber() < StickmanApp.getSettings().mMaxFrames) {
            mFrames.add(position, f);
        }
        
        // resize points to the new length
        updateSpeedPoints();
    }

    /**
     * Add one more object of a given item into the given frame at the position.
     * 
     * @param item
     * @param position (absolute!)
     * @return the new unit, or null if it couldn't be loaded
     */
    public Unit instantiateItem(Manifest.Item item, UPoint position, Frame frame) {
        // Custom and external items go through SceneHelper; other types are parsed natively, with
        // common-asset loading only for COMMON. Any exception yields null.
        Unit newUnit;
        try {
            if (item.mType == Manifest.Item.TYPE.CUSTOM || item.mType == Manifest.Item.TYPE.EXTERNAL) {
                newUnit = loadCustomUnit(item, frame);
            } else {
                newUnit = loadNativeUnit(item, frame, item.mType == Manifest.Item.TYPE.COMMON ? true : false);
            }
            frame.addUnit(newUnit, position);
            // Placed one arrange level above the frame's top, so the frame's re-sort puts it on
            // top.
            newUnit.setArrange(frame.getTopArrange() + 1);
            newUnit.scaleBy(item.mScale, true);
            newUnit.updateBoundingBox();
            frame.sortUsingArrange();
        }
        catch (Exception ex) {
            newUnit = null;
            ex.printStackTrace();
        }
        
        return newUnit;
    }

    /**
     * Instantiates units on all frames, returns unit on current frame
     * @param item
     * @param position
     */
    public Unit instantiateItemOnFrames(Manifest.Item item, UPoint position, List<Frame> frames) {
        // Returns null if no frame in the list is current or that frame's instantiation failed.
        Unit result = null;
        for (Frame f: frames) {
            Unit newUnit = instantiateItem(item, position, f);
            if (f.isCurrent()) {
                result = newUnit;
            }
        }
        return result;
    }

    public boolean isCurrentFrameActive() {
        return getCurrentIndex() >= getActiveRange()[0] && getCurrentIndex() <= getActiveRange()[1];
    }

    public boolean isEmpty() {
        // True only for exactly one frame with no units; with zero frames the short-circuit gives
        // false.
        return getFramesNumber() == 1 && mFrames.get(0).getUnits().isEmpty();
    }

    public boolean isEnd() {
        return mFrames.indexOf(currentFrame()) == mFrames.size() - 1;
    }

    public boolean isItemUsed(String fullUnitName) {
        boolean used = false;
        for (Frame f : mFrames) {
            if (!f.findInstancesOfUnitByName(fullUnitName).isEmpty()) {
                used = true;
                break;
            }
        }
        
        return used;
    }

    public boolean isMovie() {
        return mIsMovie;
    }

    public boolean isStart() {
        return mFrames.indexOf(currentFrame()) == 0;
    }
    
    public boolean isUnitLocked(Unit u) {
        // Locked when an unlocked name is set and the unit's root master has another name, e.g.
        // with "pack:arm" unlocked, a unit whose root master is "pack:leg" is locked.
        return !TextUtils.isEmpty(getUnlockedUnitName()) && !(u.getRootMaster().getName().equals(getUnlockedUnitName())); 
    }
    
    /**
     * Creates a unit of a custom or external item in the given frame
     * @param item
     * @throws Exception
     */
    public Unit loadCustomUnit(Manifest.Item item, Frame frame) throws Exception {
        Unit unit = SceneHelper.instantiateItem(frame, item);
        unit.setName(frame.generateUnitNameWithNumber(unit));
        unit.updateInternalState();
        
        return unit;
    }

    /**
     * Read everything from model and create "ready-to-use"
     * entity.
     * 
     * @param isCommon - whether the assets are loaded as common item assets
     * @throws Exception
     */
    public Unit loadNativeUnit(Manifest.Item item, Frame frame, boolean isCommon) throws Exception {
        // The model is read from app assets at the item path plus "/model.xml".
        String modelFile = item.getFullPath() + "/model.xml";
        
        Unit unit = SceneHelper.parseItemModel(getContext().getAssets().open(modelFile), frame);
        String unitName = unit.getName();
        String newName = frame.generateUnitNameWithNumber(unit);
        unit.setName(newName);
        
        // Assets are looked up and loaded under the name from the model, before renaming, and only
        // when the new name has no "#" and they aren't loaded yet.
        if (!newName.contains("#")) {
            if (!mUnitsAssets.isItemAssetsLoaded(unitName)) {
                
                if (isCommon) {
                    mUnitsAssets.loadCommonItemAssets(unitName);
                }
                else {
                    mUnitsAssets.loadOwnItemAssets(unitName);
                }
            }
        }
        unit.updateInternalState();
        return unit;
    }
    
    public void reloadAssetsForUnit(String unitName) {
        try {
            mUnitsAssets.loadCustomItemAssets(unitName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The last remaining frame is never removed.
     */
    public boolean removeCurrentFrame() {
        if (getFramesNumber() == 1) {
            return false;
        }
        
        int pos = mFrames.indexOf(currentFrame());
        
        // when deleting the first frame move forward, otherwise back
        if (pos == 0) {
            showNext();
        }
        else {
            showPrevious();
        }

        // The undo entry records the frame and its position before removal.
        getUndoManager().addUndoDeleteFrame(mFrames.get(pos), pos);
        mFrames.remove(pos);
        
        // resize points to the new length
        updateSpeedPoints();
        
        return true;
    }
    
    public void resetAssetsForUnit(String unitName) {
        // Throws NullPointerException when the current frame has no unit with that exact name.
        Unit u = currentFrame().findUnitByExactName(unitName);
        u.mFaceId = -1;
    }
    
    public void resetBackgroundMoves() {
        for (Frame f : mFrames) {
            f.mBgMove.reset();
        }
    }

    // range is inclusive
    transient int[] mActiveRange = new int[] { 0, 0};
    /**
     * Writes into the existing array without checking the bounds against the frame count.
     */
    public void setActiveRange(int start, int end) {
        mActiveRange[0] = start;
        mActiveRange[1] = end;
    }

    public void setCurrentFrame(Frame currentFrame) {
        mCurrentFrame = currentFrame;
    }

    /**
     * Only the upper end is clamped, e.g. 10 with 4 frames gives 3; a negative index still throws.
     */
    public void setCurrentIndex(int index) {
        // clamp to the last frame
        if (index >= getFramesNumber()) {
            index = getFramesNumber() - 1;
        }
        setCurrentFrame(getFrameByIndex(index));
    }

    /* This method doesn't consider active range */
    public void setFrame(int index) {
        // Out-of-range indices are ignored and the current frame is left as it was.
        if (index >= 0 && index < mFrames.size()) {
            setCurrentFrame(mFrames.get(index));
        }
    }

    public void setUnlockedUnitName(String lockedUnitName) {
        // Null is stored as an empty string, which unlocks every unit.
        mUnlockedUnitName = lockedUnitName == null ? "" : lockedUnitName;
    }

    /**
     * Switches to next frame, if possible
     * @return true if state changed
     */
    public boolean showNext() {
        // Returns false at the last frame; a current frame not in the list (pos -1) moves to the
        // first frame.
        int pos = mFrames.indexOf(currentFrame());
        if (pos < mFrames.size() - 1) {
            setCurrentFrame(mFrames.get(pos + 1));
            return true;
        }
        return false;
    }

    /**
     * Switches to previous frame, if possible
     * @return true if state changed
     */
    public boolean showPrevious() {
        int pos = mFrames.indexOf(currentFrame());
        if (pos > 0) {
            setCurrentFrame(mFrames.get(pos - 1));
            return true;
        }
        return false;
    }

    public void sortEdgesByLayer() {
        for (Frame f : getFrames()) {
            for (Unit u: f.getUnits()) {
                u.sortByLayer();
            }
        }
    }

    /**
     * Serializes the model to save it
     * @throws Exception
     **/
    public void writeSceneToXml(OutputStream os) throws Exception {
        // The model is serialized fully to a string first, then written with the platform default
        // charset. The writer is flushed but not closed, so the caller still owns the stream.
        StringWriter serialized = SceneHelper.serialize(this);
        OutputStreamWriter writer = new OutputStreamWriter(os);
        writer.write(serialized.toString());
        writer.flush();
    }

    public void writeUndo() {
        getUndoManager().addUndoFrame(currentFrame());
    }
}
