/*
 * Reads and writes stickman scenes, both as XML models and as zip archives. Loading goes through
 * performLoadingFromPath: it copies embedded item and background files out of the archive, hands
 * model.xml to Scene.load, then attaches the background, audio, faces, unit animations and
 * metadata, and sorts last. performSaveToPath writes the same kinds of entries back, taking
 * model.xml from scene.writeSceneToXml. serialize and parseSceneModel use the same
 * scene/frame/unit/point tags and attributes, and the point helpers are shared by both directions.
 * Audio and background bitmaps go through the AudioManager and BackgroundBitmapsHeap singletons,
 * so loading a scene changes that shared state.
 */
package ru.prinoto.stickman.units;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import roboguice.util.Ln;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.utils.AudioUtils;

public class SceneHelper {
	
  public static final String AUTOSAVED = "aaa_autosaved";
  private static final String TAG = "stickman:SceneHelper";

  /**
   * Copies the values of the map into an array for Gson, in the map's iteration order.
   * setSceneAnimations rebuilds the map from such an array, keyed by each animation's unitname.
   */
  private static UnitAnimation[] getSceneAnimations(Scene scene) {
    ArrayList<UnitAnimation> list = new ArrayList<UnitAnimation>(
        scene.mUnitAnimations.size());
    list.addAll(scene.mUnitAnimations.values());
    return list.toArray(new UnitAnimation[]{});
  }
	
	/**
	 * Reads model.xml out of the item's pack archive, parses it into a unit bound to the frame,
	 * and loads assets for CUSTOM or EXTERNAL items into the scene's asset store. Other item types
	 * get no asset loading here.
	 */
	public static Unit instantiateItem(Frame frame, Manifest.Item item) throws Exception {
    Scene scene = frame.getScene(); 
		String packPosition = item.getFullPath();
		
		// search for the file with model.xml
		ByteArrayOutputStream metadataStream = ZipUtils.fetchFileAsByteArray(packPosition, "model.xml");
		// The whole entry is buffered in memory, then re-wrapped as a stream for the pull parser.
		Unit model = parseItemModel(new ByteArrayInputStream(metadataStream.toByteArray()), frame);

    if (item.mType == Manifest.Item.TYPE.CUSTOM) {
      scene.mUnitsAssets.loadCustomItemAssets(item.getFullName());
    } else if (item.mType == Manifest.Item.TYPE.EXTERNAL) {
      scene.mUnitsAssets.loadExternalPackAssets(item.getFullName());
    }
    
    // units just added to the scene must have "@:" prefix
    if (!model.getName().contains(":")) {
      // A bare name such as "hat" becomes "@:hat". A name that already holds any ':' is left as it
      // is.
      model.setName("@:"+model.getName());
    }
    
		return model;
	}

  public static Bitmap makeDefaultThumb() {
    return Bitmap.createBitmap(70, 70, Bitmap.Config.RGB_565);
  }

  /**
   * Each unit tag creates a new unit and replaces the current reference, so with several unit tags
   * only the last one is returned. Point tags attach to whichever unit is current. The result is
   * null when the stream holds no unit tag.
   */
  static Unit parseItemModel(InputStream is, Frame frame) throws XmlPullParserException, IOException {
    
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(is, null);
    
    Unit unit = null;
    
    // iterate through stream
    int eventType  = parser.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT){
        switch (eventType){
            case XmlPullParser.START_TAG:
              String tagName = parser.getName();
              if (tagName.equalsIgnoreCase("unit")) {
                String unitName = parser.getAttributeValue("", "name");
                String type = parser.getAttributeValue("", "type");
                // The unit is created with the caller's frame. It is not added to that frame here;
                // the caller decides where it goes.
                unit = UnitsFactory.createInstance(type, frame);
                
                String meta = parser.getAttributeValue("", "meta");
                if (!TextUtils.isEmpty(meta)) {
                  // Decodes the UTF-8 URL encoding that serialize applies to meta, so "+" turns
                  // back into a space.
                  String decodedMeta = URLDecoder.decode(meta, "UTF-8");
                  unit.setMetadata(decodedMeta);
                }
                
                unit.setName(unitName);
              } else if ("point".equalsIgnoreCase(tagName)) {
                UPoint p = parsePointData(parser, unit);
                unit.addPoint(p);
              }
        }
        eventType = parser.next();
    }
    
    return unit;
  }

  /**
   * x, y and id are required. Integer.parseInt throws NumberFormatException when one of them is
   * missing, because the value is then null. Missing boolean attributes parse as false.
   */
  private static UPoint parsePointData(XmlPullParser parser, Unit unit) {
    int x = Integer.parseInt(parser.getAttributeValue("", "x"));
    int y = Integer.parseInt(parser.getAttributeValue("", "y"));
    int id = Integer.parseInt(parser.getAttributeValue("", "id"));
    
    UPoint p = new UPoint(x, y);
    p.setId(id);
    p.setOwnUnit(unit);
    
    p.mFixed = Boolean.parseBoolean(parser.getAttributeValue("", "fixed"));
    
    String attachable = parser.getAttributeValue("", "attachable");
    if (!TextUtils.isEmpty(attachable)) {
      // 1 - master, 2 - slave
      if (attachable.equals("master")) {
        p.mAttachable = 1;
      } else {
        p.mAttachable = 2;
      }
      String atatched = parser.getAttributeValue("", "attached");
      
      if (!TextUtils.isEmpty(atatched)) {
        // The expected form is "<unitName>&<pointId>". For example, "@:hat&5" gives unit "@:hat"
        // and point 5. Anything other than exactly two parts makes checkState throw
        // IllegalStateException.
        String[] parts = atatched.split("&");
        
        Preconditions.checkState(parts.length == 2);
        
        p.mAttachedId = Integer.parseInt(parts[1]);
        p.mAttachedUnitName = parts[0];
      }
    }
    
    boolean isBase = Boolean.parseBoolean(parser.getAttributeValue("", "base"));
    // A point is either the base or has a parent. Non-base points need a numeric "par" attribute,
    // or parsing fails.
    if (isBase) {
      p.setBase(isBase);
    } else {
      p.mParentId = Integer.parseInt(parser.getAttributeValue("", "par"));
    }
    
    String semantics = parser.getAttributeValue("", "name");
    if (!TextUtils.isEmpty(semantics)) {
      p.mSemanticName = semantics;
    }
    
    return p;
  }

  /**
   * Rebuilds scene.mFrames from scratch. It tracks the current frame and unit while walking the
   * events, and returns the unit names with their "#" suffix removed. For example, "common:man#3"
   * is recorded as "common:man".
   */
  static Set<String> parseSceneModel(Scene scene, InputStream is) throws XmlPullParserException, IOException {

    Set<String> itemTypes = new HashSet<String>();
    
    Frame frame = null;
    Unit unit = null;

    scene.mFrames = new ArrayList<Frame>();

    // create a pull parser
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(is, null);

    // iterate through stream
    int eventType = parser.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
      case XmlPullParser.START_TAG:
        String tagName = parser.getName();
        if ("unit".equalsIgnoreCase(tagName)) {
          String type = parser.getAttributeValue("", "type");
          // The unit is created against the frame currently open. That is null if a unit tag
          // appears outside any frame.
          unit = UnitsFactory.createInstance(type, frame);
          String unitName = parser.getAttributeValue("", "name");
          // When no scene part can be extracted from the name, the unit is placed under "common:".
          if (TextUtils.isEmpty(Scene.extractSceneName(unitName))) {
            unitName = "common:"+unitName;
          }

          unit.setName(unitName);
          itemTypes.add(removeNumber(unitName));
          
          String meta = parser.getAttributeValue("", "meta");
          if (!TextUtils.isEmpty(meta)) {
          	meta = URLDecoder.decode(meta, "UTF-8");
          	unit.setMetadata(meta);
          }

          String alpha = parser.getAttributeValue("", "alpha");
          if (!TextUtils.isEmpty(alpha)) {
            unit.mAlpha = Float.parseFloat(alpha);
          }
          String scale = parser.getAttributeValue("", "scale");
          if (!TextUtils.isEmpty(scale)) {
          	unit.mScale = Float.parseFloat(scale);
          }
          String faceId = parser.getAttributeValue("", "faceId");
          if (!TextUtils.isEmpty(faceId)) {
          	int fid = Integer.parseInt(faceId);
          	// A faceId of -1 is ignored and the unit keeps its default. serialize leaves the
          	// attribute out in that case.
          	if (fid != -1) {
          		unit.mFaceId = fid;
          	}
          }
        
          String arr = parser.getAttributeValue("", "arrange");
          if (!TextUtils.isEmpty(arr)) {
            unit.setArrange(Integer.parseInt(arr));
          } 
          
          // Boolean.parseBoolean returns false for a missing attribute, so flipped is always set
          // explicitly, even when it is absent.
          boolean flipped = Boolean.parseBoolean(parser.getAttributeValue("", "flipped"));
          unit.setFlipped(flipped);
          
          String assetsState = parser.getAttributeValue("", "state");
          if (!TextUtils.isEmpty(assetsState)) {
            unit.mAssetsState = Integer.parseInt(assetsState);
          }
          
          // a state of -1 is read as state 0, flipped
          if (unit.mAssetsState == -1) {
            unit.mAssetsState = 0;
            unit.setFlipped(true);
          }
          
        } else if ("point".equalsIgnoreCase(tagName)) {
          UPoint p = parsePointData(parser, unit);
          unit.addPoint(p);
        } else if ("frame".equalsIgnoreCase(tagName)) {
          // The frame id is required. The bg and camera strings are the ones produced by
          // mBgMove.serialize and mCameraMove.serialize.
          int id = Integer.parseInt(parser.getAttributeValue("", "id"));
          frame = new Frame(scene, id);
          String bgMove = parser.getAttributeValue("", "bg");
          if (!TextUtils.isEmpty(bgMove)) {
            frame.mBgMove.deserialize(bgMove);
          }
          String camera = parser.getAttributeValue("", "camera");
          if (!TextUtils.isEmpty(camera)) {
            frame.mCameraMove.deserialize(camera);
          }
          String bgName = parser.getAttributeValue("", "bg_name");
          if (!TextUtils.isEmpty(bgName)) {
            frame.setBg(bgName);
          }
        } else if ("scene".equalsIgnoreCase(tagName)) {
          String w = parser.getAttributeValue("", "w");
          String h = parser.getAttributeValue("", "h");
          // The size is only replaced when both w and h are present. Otherwise scene.mSize keeps
          // its previous value.
          if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h)) {
            scene.mSize = SceneSize.findSize(Integer.parseInt(w), Integer.parseInt(h));
          }
          
          String interframes = parser.getAttributeValue("", "interframes");
          if (TextUtils.isEmpty(interframes)) {
            // A missing value falls back to the second entry of the settings' INTERFRAMES_NUMBER
            // array.
            scene.mInterframesNum = StickmanApp.getSettings().INTERFRAMES_NUMBER[1];
          } else {
            scene.mInterframesNum = Integer.parseInt(interframes);
          }
          
          String fix = parser.getAttributeValue("", "pivot_points");
          if (!TextUtils.isEmpty(fix)) {
            // A JSON array written by serialize, and only written there when the array is
            // non-empty.
            scene.mPivotPoints = StickmanApp.sGson.fromJson(fix, VariableSpeedFragment.PivotPoint[].class);
          }
        }
        break;
      // Units are added to their frame when the unit tag closes, so all of the unit's points are
      // already attached. Frames join the scene in document order when their tag closes.
      case XmlPullParser.END_TAG:
        tagName = parser.getName();
        if (tagName.equalsIgnoreCase("unit")) {
          frame.addUnit(unit);
          unit = null;
        } else if (tagName.equalsIgnoreCase("frame")) {
          scene.mFrames.add(frame);
          frame = null;
        }

      }
      eventType = parser.next();
    }
    
    return itemTypes;
  }
  
  /**
   * Clears the internal audio directory, then loads scenes/<sceneName>/model.xml from assets. Any
   * failure is printed and rethrown as a RuntimeException carrying a fixed message.
   */
  public static void performLoadingFromAssets(AssetManager assets,
      final Scene scene, String sceneName) {
    try {
      FileUtils.cleanDirectory(StickmanApp.INTERNAL_AUDIO_DIR);
      InputStream is = assets.open("scenes/"+sceneName+"/model.xml");
      scene.load(is);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("Cannot load a model");
    }
  }
  
  // entry names with ".." segments would be written outside of the target directory
  private static boolean isUnsafeEntryName(String name) {
    // Splits on both '/' and '\'. For example, "a\..\b" and "../x" are rejected, while "..foo"
    // passes because only exact ".." segments count.
    for (String part : name.split("[/\\\\]")) {
      if ("..".equals(part)) {
        return true;
      }
    }
    return false;
  }
  
  @SuppressWarnings("unchecked")
  public static void performLoadingFromPath(Scene scene, String path) throws Exception {
    if (!FileUtils.exists(path)) {
      throw new FileNotFoundException("There is no " + path);
    }
    
    ZipFile zip = new ZipFile(path);
    Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zip.entries();
    while (entries.hasMoreElements()) {
      ZipEntry ze = entries.nextElement();
      if (isUnsafeEntryName(ze.getName())) {
        continue;
      }
      if (ze.getName().endsWith(".ati")) {
        // Keeps the entry's relative path. For example, "pack/items/tree.ati" lands under the
        // read-only custom items directory with its parent folders created.
        File customItem = new File(StickmanApp.getCustomROItemsDir(), ze.getName());
        customItem.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(customItem);
        // Each entry's bytes are fetched again by name through ZipUtils rather than streamed from
        // the open ZipFile.
        ByteArrayOutputStream sourceItem = ZipUtils.fetchFileAsByteArray(path, ze.getName());
        IOUtils.copy(new ByteArrayInputStream(sourceItem.toByteArray()), out);
        IOUtils.closeQuietly(out);
      } else if (ze.getName().endsWith(".zip") &&
          ze.getName().startsWith("_bgs/")) {
        // user-made bg, copy it and parse it later
        File bg = new File(StickmanApp.CUSTOM_BG_DIR_RO, ze.getName().replace("_bgs/", ""));
        bg.delete();
        bg.createNewFile();
        FileOutputStream out = new FileOutputStream(bg);
        ByteArrayOutputStream sourceBg = ZipUtils.fetchFileAsByteArray(path, ze.getName());
        IOUtils.copy(new ByteArrayInputStream(sourceBg.toByteArray()), out);
        IOUtils.closeQuietly(out);
      } 
    }
    
    // search for the file with model.xml
    ByteArrayOutputStream model = ZipUtils.fetchFileAsByteArray(path, "model.xml");
    scene.load(new ByteArrayInputStream(model.toByteArray()));
    
    //load bg always from the "bg.png" file, but it will be treated further as usual background
    Bitmap system = ZipUtils.getBitmap(path, "bg.png");
    if (system != null) {
      // The image is wrapped into a new archive named after the current millisecond time and
      // cached under that bare name. Every frame then gets "usermade:<time>", replacing any
      // bg_name read from the model.
      String newName = System.currentTimeMillis()+"";
      BackgroundUtils.wrapBitmapIntoArchive(system, null, newName, 
          true, Bitmap.CompressFormat.PNG);
      BackgroundBitmapsHeap.getInstance().put(newName, system);
      newName = "usermade:" + newName;
      
      for (Frame f : scene.getFrames()) {
        f.setBg(newName);
      }
    }
        
    // audio
    AudioManager audioMan = AudioManager.getInstance();
    // A recorded voice takes precedence over music. Without either, the scene is switched to
    // no-audio mode.
    if (ZipUtils.hasFile(path, "voice.wav")) {
      Log.i(TAG, "loading voice");
      audioMan.loadRecordedVoice(path, "voice.wav", scene.mAudioData);
    } else {
      Set<String> musics = new HashSet<String>();
      for (String ext : AudioUtils.SUPPORTED_FORMATS) {
        // Collects entries matching every supported extension. If several match, the HashSet
        // yields one of them, and both iterator().next() calls on the unchanged set return that
        // same name.
        musics.addAll(ZipUtils.findWithExtension(path, ext));
      }
      
      if (musics.isEmpty()) {
        audioMan.setModeNoAudio(scene.mAudioData);
      } else {
        Log.i(TAG, "loading music " + musics.iterator().next());
        audioMan.loadMusicFromArchive(path, musics.iterator().next(), scene.mAudioData);
      }
    }
    
    // Runs in all three audio cases, pushing the scene's audio data to the shared manager.
    audioMan.setData(scene.mAudioData);
    
    //  faces
    if (ZipUtils.hasFile(path, "faces/faces.json")) {
      ByteArrayOutputStream facesXml = ZipUtils.fetchFileAsByteArray(path, "faces/faces.json");
      // Decoded with the platform default charset, as performSaveToPath encodes it. Each face then
      // gets its bitmap from faces/<id>.png before being registered.
      Face[] faces = StickmanApp.sGson.fromJson(
          new String(facesXml.toByteArray(), Charset.defaultCharset()), Face[].class);
      
      for (Face f : faces) {
        f.mBitmap = ZipUtils.getBitmap(path, "faces/"+f.mId+".png");
        scene.faces().registerFace(f);
      }
    }
    
    // unit animations, if any
    if (ZipUtils.hasFile(path, "animations.txt")) {
      ByteArrayOutputStream anims = ZipUtils.fetchFileAsByteArray(path, "animations.txt");
      UnitAnimation[] uas = StickmanApp.sGson.fromJson(
          new String(anims.toByteArray()), UnitAnimation[].class);
      // Gson yields null for empty content, which is why the result is checked before use.
      if (uas != null) {
        setSceneAnimations(scene, uas);
      }
    }
    
    // metadata
    if (ZipUtils.hasFile(path, "metadata.txt")) {
      ByteArrayOutputStream metaData = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
      // The text is decoded with the platform default charset. It is the SceneMetadata.toString
      // output that performSaveToPath writes.
      scene.mMetadata = SceneMetadata.create(new String(metaData.toByteArray()));
    }
    
    // отсортировать эджи
    for (Frame f : scene.getFrames()) {
      // This runs last so it covers the units that Scene.load placed in the frames and any state
      // applied after it. Each frame is ordered by arrange value first, then the scene's edges are
      // sorted by layer.
      f.sortUsingArrange();
    }
    scene.sortEdgesByLayer();
  }

  public static String performSave(String rawName, Bitmap smallThumb, Bitmap bigThumb, Scene scene, boolean nobadgApp) throws Exception {
    // Resolves the archive path from the raw scene name and delegates the actual writing.
    return performSaveToPath(StickmanApp.getSaveArchiveName(rawName), smallThumb, bigThumb, scene, nobadgApp);
  }
  
  /**
   * Overwrites any existing archive and returns its absolute path. The zip stream is closed in the
   * finally block whether or not writing succeeds. The entry layout matches what
   * performLoadingFromPath reads back.
   */
  public static String performSaveToPath(String zipName, Bitmap smallThumb,
                                         Bitmap bigThumb, Scene scene, boolean nobadgApp) throws Exception {
    
    File f = new File(zipName);
    if (f.exists()) {
      Ln.d("Warning: overriding");
      f.delete();
    }

    // open zip stream
    ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(f));

    try {
      ZipEntry e = new ZipEntry("model.xml");
      zs.putNextEntry(e);
      // write model.xml
      scene.writeSceneToXml(zs);
      zs.closeEntry();

      // write thumb.png
      e = new ZipEntry("thumb.png");
      zs.putNextEntry(e);
      // smallThumb is compressed unconditionally, so it must be non-null. bigThumb is optional.
      smallThumb.compress(Bitmap.CompressFormat.PNG, 100, zs);
      zs.closeEntry();
      
      if (bigThumb != null) {
        e = new ZipEntry("thumb_big.png");
        zs.putNextEntry(e);
        bigThumb.compress(Bitmap.CompressFormat.PNG, 100, zs);
        zs.closeEntry();        
      }
      
      // write sounds
      AudioManager audioMan = AudioManager.getInstance();
      
      // write voice.wav
      if (!nobadgApp && audioMan.hasVoiceRecorded()) {
        e = new ZipEntry("voice.wav");
        zs.putNextEntry(e);
        audioMan.writeAudioBuffer(zs);
        zs.closeEntry();
      } else if (!nobadgApp && audioMan.hasMusicSelected()) {
        String ext = AudioManager.getMusicFormat(scene.mAudioData);
        
        e = new ZipEntry("music" + ext);
        zs.putNextEntry(e);
        audioMan.writeMusic(zs, scene.mAudioData);
        zs.closeEntry();
      }

      Set<String> bgsToSave = new HashSet<String>();
      // The set removes duplicates when several frames share a background. Only user-made
      // backgrounds are embedded, as _bgs/<name>, which the loader copies back out.
      for (Frame frame : scene.getFrames()) {
        bgsToSave.add(frame.getBg());
      }
      
      for (String usermade : bgsToSave) {
        if (BackgroundData.getBgType(usermade) == BackgroundData.BG_TYPE.BG_USER_MADE) {
          File archive = BackgroundData.findArchiveOfUsermade(usermade);
          e = new ZipEntry("_bgs/" + Scene.extractOwnName(archive.getName()));
          zs.putNextEntry(e);
          IOUtils.copy(new FileInputStream(archive), zs);
          zs.closeEntry();
        }
      }
      
      // write faces
      if (!scene.faces().mSet.isEmpty()) {
        // write metadata
        String facesXml = scene.faces().makeJsonDescription();
        e = new ZipEntry("faces/faces.json");
        zs.putNextEntry(e);
        zs.write(facesXml.getBytes(Charset.defaultCharset()));
        zs.closeEntry();
        
        // and write bitmaps
        for (Face face : scene.mFaces.mSet) {
          e = new ZipEntry("faces/"+face.mId+".png");
          zs.putNextEntry(e);
          face.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zs);
          zs.closeEntry(); 
        }               
      }
      
      // write items into meta packs
      Set<String> customItemsNames = new HashSet<String>();
      Set<String> externalItemsNames = new HashSet<String>();
      // Units whose scene part is "@" count as custom items, keyed by their own name without the
      // "#" suffix. Scene parts containing '.' count as external items, keyed by the full name
      // without the suffix. Every other unit contributes no file.
      for (Frame frame : scene.mFrames) {
        for (Unit u : frame.getUnits()) {
          String fullUnitName = u.getName();
          String unitSceneName = Scene.extractSceneName(fullUnitName);
          // local names are simple: [@:***[#id]], ids don't matter
          String packName = removeNumber(Scene.extractOwnName(fullUnitName));
          if ("@".equals(unitSceneName)) {
            customItemsNames.add(packName);
          } else if (unitSceneName.contains(".")) {
            externalItemsNames.add(removeNumber(fullUnitName));
          }
        }
      }

      // units
      for (String atiName : customItemsNames) {
        // Checks the writable custom items directory first, then the read-only one where loaded
        // archives extract their items. A missing file is logged and skipped, so the save goes on.
        File customItem = new File(StickmanApp.getCustomItemsDir(), 
            atiName + ".ati");
        if (!customItem.exists()) {
          customItem = new File(StickmanApp.getCustomROItemsDir(), 
              atiName + ".ati");
          if (!customItem.exists()) {
            Log.e(TAG, "custom item not found: " + atiName);
            continue;
          }
        }
        ZipEntry entry = new ZipEntry(atiName + ".ati");
        zs.putNextEntry(entry);
        IOUtils.copy(new FileInputStream(customItem), zs);
        zs.closeEntry();
      }
      
      // external units
      for (String externalMetaPath : externalItemsNames) {
        String pack = Scene.extractSceneName(externalMetaPath);
        String atiName = Scene.extractOwnName(externalMetaPath);
        // Stored as "<pack>/items/<name>.ati". On load, every .ati entry is extracted into the
        // read-only custom items directory keeping that relative path.
        File externalItem = new File(ExternalPack.getPath(pack, ExternalPack.ASSET.ITEMS),
            atiName + ".ati");
        if (!externalItem.exists()) {
          Log.e(TAG, "ext item not found: " + externalMetaPath);
          continue;
        }
        ZipEntry entry = new ZipEntry( pack+"/items/" + 
            atiName + ".ati");
        zs.putNextEntry(entry);
        IOUtils.copy(new FileInputStream(externalItem), zs);
        zs.closeEntry();
      }

      // unit animations
      if (!scene.mUnitAnimations.isEmpty()) {
        UnitAnimation[] anims = getSceneAnimations(scene);
        e = new ZipEntry("animations.txt");
        zs.putNextEntry(e);
        // Encoded with the platform default charset via getBytes(), matching the new String(bytes)
        // decoding on load.
        String json = StickmanApp.sGson.toJson(anims, UnitAnimation[].class);
        IOUtils.copy(new ByteArrayInputStream(json.getBytes()), zs);
        zs.closeEntry(); 
      }
      
      // Metadata is only built from the scene when none exists, so a scene loaded from an archive
      // keeps the metadata that came with it. metadata.txt is written in every case.
      if (scene.mMetadata == null) {
        scene.mMetadata = new SceneMetadata();
        scene.mMetadata.update(scene);
      }
      
      Log.d("Scene metadata", scene.mMetadata.toString());
      
      String metadata = scene.mMetadata.toString();
      e = new ZipEntry("metadata.txt");
      zs.putNextEntry(e);
      IOUtils.copy(new ByteArrayInputStream(metadata.getBytes()), zs);
      zs.closeEntry(); 

      return f.getAbsolutePath();
    } finally {
      zs.close();
    }

  }

  /**
   * Keeps the text before the first '#'. For example, "man#3" becomes "man", "a#b#c" becomes "a",
   * and "man" is returned unchanged.
   */
  public static String removeNumber(String name) {
    return name.contains("#") ? name.split("#")[0] : name; 
  }

  /**
   * Builds the XML in memory. Its attributes mirror those read by parseSceneModel, except
   * version_code, which is written here but not read there. The caller gets the StringWriter and
   * takes its text.
   */
  public static StringWriter serialize(Scene scene) throws IllegalArgumentException,
      IllegalStateException, IOException {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    serializer.setOutput(writer);
    serializer.startDocument("UTF-8", true);
    serializer.startTag("", "scene");
    serializer.attribute("", "version_code", EnvUtils.getVersionCode()+"");
    serializer.attribute("", "w", scene.mSize.w+"");
    serializer.attribute("", "h", scene.mSize.h+"");
    serializer.attribute("", "interframes", scene.mInterframesNum+"");
    if (scene.mPivotPoints != null && scene.mPivotPoints.length != 0) {
      Log.d(TAG, StickmanApp.sGson.toJson(scene.mPivotPoints));
      serializer.attribute("", "pivot_points", StickmanApp.sGson.toJson(scene.mPivotPoints));
    }
    
    for (Frame frame : scene.getFrames()) {
      // Frames with id -1 are left out, so they do not survive a save and reload.
      if (frame.getId() == -1) {
        continue;
      }
      serializer.startTag("", "frame");
      serializer.attribute("", "id", frame.getId()+"");
      serializer.attribute("", "bg", frame.mBgMove.serialize());
      serializer.attribute("", "camera", frame.mCameraMove.serialize());
      serializer.attribute("", "bg_name", frame.getBg());
      
      for (Unit unit : frame.getUnits()) {
        serializer.startTag("", "unit");
        serializer.attribute("", "name", unit.getName());
        // Meta is URL-encoded as UTF-8 so it can sit safely in an attribute value. For example, a
        // space becomes "+", and the parser decodes it back.
        String meta = unit.mMeta == null ? null : unit.mMeta.toString();
        if (!TextUtils.isEmpty(meta)) {
        	serializer.attribute("", "meta", URLEncoder.encode(meta, "UTF-8"));
        }
        String type = unit.getType();
        if (!TextUtils.isEmpty(type)) {
          serializer.attribute("", "type", type);
        }
        serializer.attribute("", "flipped", unit.mFlipped+"");
        serializer.attribute("", "arrange", unit.mArrange+"");
        serializer.attribute("", "scale", unit.mScale+"");        
        serializer.attribute("", "alpha", unit.mAlpha+"");
        serializer.attribute("", "state", unit.mAssetsState + "");
        // Left out when -1, matching the parser, which ignores -1.
        if (unit.mFaceId != -1) {
        	serializer.attribute("", "faceId", unit.mFaceId + "");
        }
        for (UPoint p : unit.getPoints()) {
          serialize(serializer, p);
        }
        serializer.endTag("", "unit");
      }
      serializer.endTag("", "frame");
    }
    serializer.endTag("", "scene");
    serializer.endDocument();
    
    return writer;
  }
  
	/**
	 * Coordinates are truncated by the int cast, so 12.7 is written as 12, and parsePointData
	 * reads them back as integers. Exactly one of base or par is written.
	 */
	private static void serialize(XmlSerializer serializer, UPoint p) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "point");
    serializer.attribute("", "id", p.getId()+"");
    serializer.attribute("", "x", (int)p.x + "");
    serializer.attribute("", "y", (int)p.y + "");
    if (p.isBase()) {
      serializer.attribute("", "base", "true");
    } else {
    	serializer.attribute("", "par", p.mParentId + "");
    }
    if (p.mFixed) {
      serializer.attribute("", "fixed", "true");
    }
    // 0 writes nothing and 2 writes slave. Every other non-zero value writes master.
    if (p.mAttachable != 0) {
      if (p.mAttachable == 2) {
        serializer.attribute("", "attachable", "slave");
        UPoint master = p.getAttached();
        if (master != null) {
          // The attached master's id must equal the stored mAttachedId, or IllegalStateException
          // is thrown. A slave without a master gets no attached attribute.
          Preconditions.checkState(master.getId() == p.mAttachedId);
          serializer.attribute("", "attached", master.getHostUnit().getName() + "&" + p.mAttachedId);
        }
      }
      else serializer.attribute("", "attachable", "master");      
    }
    if (!TextUtils.isEmpty(p.mSemanticName)) {
      serializer.attribute("", "name", p.mSemanticName);
    }
    serializer.endTag("", "point");
    
	}

	/**
	 * Adds each animation keyed by unitname. A later entry with the same name replaces an earlier
	 * one, and entries already in the map under other names are kept.
	 */
	private static void setSceneAnimations(Scene scene, @NonNull UnitAnimation[] uas) {
  	for (UnitAnimation ua : uas) {
  		scene.mUnitAnimations.put(ua.unitname, ua);
  	}
  }
}
