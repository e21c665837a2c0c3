/*
 * Keeps the app's single editing scene in a process-wide singleton built in a static block,
 * together with an LRU bitmap thumbnail cache and a copy/paste buffer holding one unit and one
 * frame. Loading a scene from a path, or starting an empty one, replaces the current scene, passes
 * its audio data to AudioManager, sets or clears the manifest's current config, empties the paste
 * buffer and warms the thumbnail cache. Static helpers save scenes under generated "~" labels,
 * build the Intent for FramesGeneratorService, and collect pack and background names from assets,
 * external packs and a custom folder. The shape of a cache key decides where its thumbnail is read
 * from.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.share.FramesGeneratorService;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanViewUtils;

public class SceneManager {
	
	public static final String SCENES_DIR = "scenes";
	public static final String ITEMS_DIR = "items";

	
    private static final String DEFAULT_SCENE = "stickman";

    /**
     * Assigned once in the static initializer, so getInstance never returns null and never builds
     * a second instance.
     */
    private static SceneManager sInstance;
    
    private ThumbsCache mThumbsCache;
    
    private CopyPasteBuffer mCPBuffer;
    
    private Scene mCurrentScene;

    // ===    
    
    private int CACHE_SIZE = 1024*1024*12;
    
    static {
        sInstance = new SceneManager();
    }
    
    private SceneManager() {
    	mThumbsCache = new ThumbsCache(CACHE_SIZE);
    	mCPBuffer = new CopyPasteBuffer();
    }

    public static synchronized SceneManager getInstance() {
        return sInstance;
    }

    /**
     * If getSceneFromPath throws, nothing after it runs, so the previous current scene, audio and
     * buffer stay as they were. The involved packs feed both the config and preloadThumbs, so
     * their thumbnails are warm before the editor asks for them.
     */
    public synchronized void loadFromPath(String path) throws Exception {
    	Scene scene = SceneManager.getInstance().getSceneFromPath(path);
    	getInstance().setCurrentScene(scene);
        AudioManager.getInstance().setData(scene.mAudioData);
        
        Set<String> packs = scene.getInvolvedPacks();
        Manifest.getInstance().mCurrentConfig.setConfig(packs);
        
        mCPBuffer.clear();
        
        preloadThumbs(packs);
    }
    
    /**
     * The config clear is posted to the manifest's handler instead of run inline, so it happens
     * after this call and after loadFromPath has set the config from the intro's packs.
     */
    public synchronized void loadIntroTutorial() throws Exception {
    	String path = StickmanApp.getSaveArchiveName("~intro");
    	SceneManager.getInstance().loadFromPath(path);
    	SceneManager.getInstance().getCurrentScene().ffToStart();
    	
    	Manifest.getInstance().handler().post(new Runnable() {
			@Override
			public void run() {
				Manifest.getInstance().mCurrentConfig.clear(true);
			}
    	});
    }
    
    /**
     * Builds a fresh Scene filled by SceneHelper and leaves the current scene untouched.
     */
    public Scene getSceneFromPath(String path) throws Exception {
    	Scene scene = new Scene();
        SceneHelper.performLoadingFromPath(scene, path);
    	return scene;
    }
    
    /**
     * LruCache.get calls create on a miss, so looking each pack up is enough to load and cache its
     * poster.
     */
    public void preloadPackPosters() {
    	for (String pack : SceneManager.getAvailablePacks()) {
    		mThumbsCache.get(pack);
    	}
    }

    /**
     * Keys are item full names, which take the manifest branch in ThumbsCache.create; packs the
     * manifest does not know are skipped.
     */
    public void preloadThumbs(Collection<String> packs) {
    	for (String pack : packs) {
    		Manifest.Pack p = Manifest.getInstance().getPack(pack);
    		if (p != null) {
    			for (Manifest.Item item : p.mItems) {
    				mThumbsCache.get(item.makeFullName());
    			}
    		}
    	}
    }

    /**
     * Deleting is allowed only while the current scene keeps at least one frame afterwards.
     */
    public boolean canDelete() {
        return getInstance().getCurrentScene().getFramesNumber() > 1;
    }
    
    /**
     * Native packs come first, then external ones, and hidden packs are removed. getNativePacks
     * returns a new list each call, so these changes never reach later results.
     */
    public static List<String> getAvailablePacks() {
    	List<String> res = SceneManager.getNativePacks();
    	res.addAll(ExternalPack.getPacks());
    	res.removeAll(ExternalPack.sHiddenPacks);
    	return res;
    }

    /**
     * Holds exactly one frame, so canDelete starts out false for it.
     */
    public Scene getDefaultScene() {
        Scene scene = new Scene();
        scene.addFrame();
        return scene;
    }

    public void loadEmptyScene() {
    	Scene scene = getInstance().getDefaultScene();
    	getInstance().setCurrentScene(scene);

        AudioManager.getInstance().setData(scene.mAudioData);
        Manifest.getInstance().mCurrentConfig.clear();
        mCPBuffer.clear();
        
        preloadPackPosters();
    }
    
    /**
     * Draws labels until no archive with that name exists. For example, a suffix of 417 gives "~"
     * plus the cleaned "<my_cartoon> 417". Because the Context is null, the save gets blank
     * thumbnails. Returns the label and the path reported by doSave.
     */
    public static Pair<String, String> autoSave() throws Exception {
    	String saveLabel = null;
    	do {
    		saveLabel = "~" + FileUtils.cleanFilename(generateSaveName());
    		//это не совсем random, но нам пофиг.
    	} while (new File(StickmanApp.getSaveArchiveName(saveLabel)).exists());
    	String path = doSave(saveLabel, null);

    	return new Pair<String, String>(saveLabel, path);
    }
    
    public static String doSave(String shortName, Context ctx) throws Exception {
    	return doSave(SceneManager.getInstance().getCurrentScene(), shortName, ctx);
    }
    
    /**
     * With no Context, blank RGB_565 bitmaps of 80x80 and 100x150 are used. Otherwise a thumb 80
     * wide and an icon sized from the dimension resources are rendered from the scene. Spaces
     * become underscores before saving, so "My cartoon 5" is saved as "My_cartoon_5".
     */
    public static String doSave(Scene scene, String shortName, Context ctx)
    		throws Exception {
    	Bitmap[] thumbs;
    	if (ctx == null) {
    		thumbs = new Bitmap[] { Bitmap.createBitmap(80, 80, Bitmap.Config.RGB_565), Bitmap.createBitmap(100, 150, Bitmap.Config.RGB_565)};
    	} else {
	    	Bitmap thumb = StickmanViewUtils.makeThumb(ctx, scene, 80);
	    	Bitmap icon = StickmanViewUtils.makeBigIcon(ctx, scene, 
					    			(int)ctx.getResources().getDimension(R.dimen.saved_scene_thumb_width),
					    			(int)ctx.getResources().getDimension(R.dimen.saved_scene_thumb_height));
	    	thumbs = new Bitmap[] { thumb, icon };
    	}
    	return SceneHelper.performSave(shortName.replace(' ', '_'), thumbs[0], thumbs[1], scene, false);
    }

    /**
     * The suffix is the current time in milliseconds modulo 1000, so it is always 0 to 999. For
     * example, ...123 ms gives "123".
     */
    public static String generateSaveName() {
        return StickmanApp.sInstance.getString(R.string.my_cartoon) + " " +
                System.currentTimeMillis() % 1000;
    }
    
    /**
     * Setting fresh drops the cached entry, so the following get rebuilds it through
     * ThumbsCache.create.
     */
    public Bitmap getCachedItemThumb(String path, boolean fresh) {
    	if (fresh) {
    		mThumbsCache.remove(path);
    	}
    	return mThumbsCache.get(path);
    }
    
    public Bitmap getSceneThumb(String path, boolean fresh) {
    	return mThumbsCache.get(path);
    }

    public void clearBitmapsCache() {
    	mThumbsCache.evictAll();
	}
    
    /**
     * Auto-saves the current scene first and returns null if the save fails, so callers must check
     * the result. The "name" extra has every "~" removed, and the share bundle fixes the
     * destination to "sdcard".
     */
    public static Intent getConvertingIntent() {
    	Intent serviceIntent = new Intent(StickmanApp.sInstance, FramesGeneratorService.class);
    	Pair<String, String> saveResult = null;
		try {
			saveResult = SceneManager.autoSave();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    	serviceIntent.putExtra("path", saveResult.second);
    	serviceIntent.putExtra("name", saveResult.first.replace("~", ""));
    	
    	Bundle data = new Bundle();
    	data.putString("com.lansatro.rigid.share.yt.destination", "sdcard");
    	
    	serviceIntent.putExtra("share_data", data);
    	return serviceIntent;
    }
    
    /**
     * Creates the one-frame default scene on first access, so callers never get null.
     */
    public Scene getCurrentScene() {
    	if (mCurrentScene == null) {
    		mCurrentScene = getDefaultScene();
    	}
        return mCurrentScene;
    }
    
    public void setCurrentScene(Scene aScene) {
        mCurrentScene = aScene;
    }

    public static List<String> getNativePacks() {
        List<String> r = new LinkedList<String>();
        r.add("christmas");
        r.add("jungle");
        r.add("newstickman");
        r.add("puppet");
        r.add("stickman");
        return r;
    }
    
    /**
     * The order is external pack backgrounds, common ones, native pack backgrounds, then user-made
     * ones. Every entry is a "prefix:name" string.
     */
    public static List<String> getAllBackgrounds() {
    	List<String> res = new LinkedList<String>();

    	res.addAll(getPacksBackgrounds());
    	res.addAll(getCommonBackgrounds());
    	
    	for (String pack : getNativePacks()) {
    		res.addAll(getSceneBackgrounds(pack));
    	}
    	
    	res.addAll(getUsermadeBackgrounds());
    	
    	return res;
    }
    
    /**
     * Lists only .zip files and strips the extension, so "sky.zip" becomes "usermade:sky". A
     * missing folder or a null listing gives an empty list.
     */
    private static List<String> getUsermadeBackgrounds() {
    	List<String> res = new LinkedList<String>();
    	
    	File dir = new File(StickmanApp.CUSTOM_BG_DIR);
    	if (dir.exists()) {
    		String[] arr = dir.list(new FilenameFilter() {
    		    @Override
    		    public boolean accept(File dir, String filename)
    		    { return filename.endsWith(".zip"); }
    		});
    		if (arr != null && arr.length > 0) {
    			for (String s : arr) {
    				res.add("usermade:" + s.replaceAll("\\.zip$", ""));
    			}
    		}
    	}
    	return res;
    }
    
    /**
     * If listing bgs/common throws IOException, the error is printed and an empty list is
     * returned.
     */
    public static List<String> getCommonBackgrounds() {
    	AssetManager am = StickmanApp.sInstance.getAssets();
    	List<String> res = new LinkedList<String>();
    	try {
			String[] list = am.list("bgs/common");
			for (String img : list) {
				res.add("common" + ":" + img);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return res;
    }
    
    public static List<String> getPacksBackgrounds() {
    	List<String> res = new LinkedList<String>();
    	
    	for (String pack : ExternalPack.getPacks()) {
    		List<String> list = ExternalPack.getPackBgs(pack);
    		res.addAll(list);
    	}
    	return res;
    }
    
    /**
     * External scenes take their list from ExternalPack. Built-in ones first check that a folder
     * named after the scene exists under assets "bgs", so a scene without backgrounds gives an
     * empty list.
     */
    private static List<String> getSceneBackgrounds(String sceneName) {
    	List<String> res = new LinkedList<String>();

    	if (Scene.isSceneExternal(sceneName)) {
    		res = ExternalPack.getPackBgs(sceneName);
    	} else {
    		AssetManager am = StickmanApp.sInstance.getAssets();
    		try {
    			String[] list = am.list("bgs");
    			boolean found = false;
    			for (String pack : list) {
    				if (sceneName.equals(pack)) {
    					found = true;
    					break;
    				}
    			}

    			if (found) {
    				list = am.list("bgs/" + sceneName);
    				for (String img : list) {
    					res.add(sceneName + ":" + img);
    				}
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	 
    	return res;
    }

	/**
	 * Stores a clone, not the caller's unit. A null unit leaves the slot as it was.
	 */
	public void copyUnitIntoBuffer(Unit unit) {
		if (unit != null)
			mCPBuffer.mUnitSlot = unit.clone();
	}
	
	/**
	 * Clones again on every paste, so repeated pastes add separate units. Assets are reloaded for
	 * the unit's name in the target scene, and the copy is arranged at one above the frame's
	 * current top.
	 */
	public void pasteUnitIntoFrame(Frame frame) {
		if (mCPBuffer.mUnitSlot != null) {
			Unit copy = mCPBuffer.mUnitSlot.clone();
			frame.getScene().reloadAssetsForUnit(copy.getName());
			copy.setArrange(frame.getTopArrange()+1);
			frame.addUnit(copy);
		}
	}
	
	public boolean hasUnitToPaste() {
		return SceneManager.getInstance().mCPBuffer.mUnitSlot != null;
	}


	public boolean hasFrameToPaste() {
		return SceneManager.getInstance().mCPBuffer.mFrameSlot != null;
	}
	
	/**
	 * Each paste appends a new clone of the stored frame, so the same buffer can be pasted many
	 * times.
	 */
	public void pasteFrameIntoScene(Scene scene) {
		if (mCPBuffer.mFrameSlot != null) {
			scene.addFrame(mCPBuffer.mFrameSlot.clone());
		}
	}

	/**
	 * Replaces only the frame slot; a copied unit stays in place.
	 */
	public void copyFrameIntoBuffer(Frame frame) {
		mCPBuffer.mFrameSlot = frame.clone();
	}
	
	/**
	 * Keys take three shapes: containing ":" means an item full name, containing "." means an
	 * external pack, and anything else means a built-in scene folder.
	 */
	private class ThumbsCache extends LruCache<String, Bitmap> {

    	/**
    	 * Shared by every decode in create, with default options.
    	 */
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	
		public ThumbsCache(int size) {
			super(size);
		}
		
		protected int sizeOf(String key, Bitmap value) {
	        return value.getByteCount();
	     }
		
		/**
		 * LruCache also calls this for explicit remove, evictAll and replacements, so the log line
		 * covers more than size evictions.
		 */
		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			Log.d("!!", "evicted " + key);
		}

		/**
		 * Manifest thumbnails are returned as they are. Pack and scene images are scaled to a
		 * height of 256 with the aspect kept, so a 400x200 image becomes 512x256. A failed decode
		 * gives a blank 256x256 bitmap. An IOException returns null, which LruCache does not
		 * store, so the next get tries again.
		 */
		@Override
		protected Bitmap create(String itemPath) {
			
			Bitmap b = null;
			try {
				if (itemPath.contains(":")) {
					//fullname
					b = Manifest.getInstance().getThumb(itemPath);
				} else { 
					if (itemPath.contains(".")) {
						//pack
						b = BitmapFactory.decodeFile(ExternalPack.getPath(itemPath, ExternalPack.ASSET.THUMB), opts);
					} else {
						//scene
						InputStream is = StickmanApp.sInstance.getAssets().open(SCENES_DIR + '/' + itemPath + "/thumb_hdpi.png");
		        		b = BitmapFactory.decodeStream(is, null, opts);
		        		IOUtils.closeQuietly(is);
					}
					
					if (b == null) {
		        		b = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
		        	} else {
		        		b = Bitmap.createScaledBitmap(b, (int)(256*((float)b.getWidth()/b.getHeight())), 256, true);
		        	}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return b;
		}
		
	}
	
	/**
	 * Both slots are cleared whenever a scene is loaded or an empty scene is started.
	 */
	private class CopyPasteBuffer {
		Unit mUnitSlot;
		Frame mFrameSlot;
		
		public void clear() {
			mUnitSlot = null;
			mFrameSlot = null;
		}
	}

}
