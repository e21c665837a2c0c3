/*
 * Manages custom backgrounds stored as zip archives. It builds and caches thumbnails, copies or
 * writes archives into either a read-only or a regular custom directory, and reads optional JSON
 * metadata from pack archives. Two thumbnail caches sit side by side: one loads asynchronously and
 * sends a broadcast, the other loads synchronously and downsamples on non-tablets. Archives are
 * named after a crc or output name plus ".zip", and isCached looks only in the read-only
 * directory.
 */
package ru.prinoto.stickman.background;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.LruCache;

import com.lansatro.commons.utils.AsyncLruCache;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundData;

public class BackgroundUtils {

  public static final int THUMB_SIZE = 90;

  /**
   * Transparent placeholder owned by the async cache. The static block below clears it before
   * first use.
   */
  public static Bitmap sStubBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);

  public final static String ACTION_ITEM_BROADCAST = "bg_thumb_loaded";

  static {
    sStubBitmap.eraseColor(Color.TRANSPARENT);
  }

  /**
   * Loads a background thumbnail asynchyonously, sends a broadcast when it's done.
   */
  public static AsyncLruCache<String, Bitmap> sAsyncThumbsCache = new AsyncLruCache<String, Bitmap>(Integer.MAX_VALUE, ACTION_ITEM_BROADCAST) {
    // Every key gets this same shared bitmap object as its stub.
    @Override
    public Bitmap createStub(String key) {
      return sStubBitmap;
    }

    @Override
    public Bitmap createValue(String key) {
      // Passing null options decodes the thumbnail without downsampling. On an IOException the
      // shared placeholder is returned instead of null.
      Bitmap thumb = null;
      try {
        thumb = BackgroundData.getThumb(key, null);
      } catch (IOException e) {
        e.printStackTrace();
        thumb = sStubBitmap;
      }

      return thumb;
    }
  };


  /**
   * On a miss, LruCache calls create synchronously. Its default sizeOf counts each entry as 1, so
   * with a limit of Integer.MAX_VALUE entries are effectively never evicted.
   */
  public static LruCache<String, Bitmap> sThumbsCache = new LruCache<String, Bitmap>(Integer.MAX_VALUE) {
    // This cache's own transparent placeholder, kept separate from sStubBitmap.
    private Bitmap mStubBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
    {
      mStubBitmap.eraseColor(Color.TRANSPARENT);
    }

    @Override
    protected Bitmap create(String key) {
      Bitmap thumb = null;
      try {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 2 halves width and height, so a 180x180 thumbnail decodes as 90x90 on
        // phones and stays full size on tablets.
        opts.inSampleSize = EnvUtils.isTablet() ? 1 : 2;
        thumb = BackgroundData.getThumb(key, opts);
      } catch (IOException e) {
        e.printStackTrace();
        thumb = mStubBitmap;
      }

      return thumb;
    }
  };

  /**
   * Copies the file to <dir>/<crc>.zip, where rofs selects the read-only directory. Returns the
   * absolute target path, or null if the copy threw an IOException.
   */
  public static String copyArchiveToCustomsDir(String fromPath, String crc, boolean rofs) {
    String dir = rofs ? StickmanApp.CUSTOM_BG_DIR_RO : StickmanApp.CUSTOM_BG_DIR;
    String res = new File(dir, crc + ".zip").getAbsolutePath();
    try {
      FileUtils.copyFile(fromPath, res, true);
    } catch (IOException e) {
      e.printStackTrace();
      res = null;
    }

    return res;
  }

  /**
   * Returns null for non-pack backgrounds, a missing archive, an archive without bgmeta.txt, or
   * any exception while reading.
   */
  public static BgMeta getMeta(String bgid) {
    BgMeta res = null;
    if (BackgroundData.getBgType(bgid) == BackgroundData.BG_TYPE.BG_PACK) {
      try {
        File archive = new File(BackgroundData.pathToExternalPackZip(bgid));
        if (!archive.exists()) return null;

        if (!ZipUtils.hasFile(archive.getAbsolutePath(), "bgmeta.txt")) return null;

        String meta_json = (String) ZipUtils.fromZip(archive, "bgmeta.txt", new ZipUtils.ICreator() {
          @Override
          public Object create(InputStream stream) {
            try {
              return IOUtils.toString(stream);
            } catch (IOException e) {
              e.printStackTrace();
              // A read error yields an empty string, which the emptiness check below treats as no
              // metadata.
              return "";
            } finally {
              IOUtils.closeQuietly(stream);
            }
          }
        });

        if (!TextUtils.isEmpty(meta_json)) {
          res = BgMeta.fromJson(meta_json);
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return res;
  }

  public static boolean isCached(String bgid) {
    return new File(StickmanApp.CUSTOM_BG_DIR_RO, bgid + ".zip").exists();
  }

  /**
   * @return bgid
   */
  public static String wrapBitmapIntoArchive(Bitmap bg, Bitmap thumb, String outName, boolean rofs, Bitmap.CompressFormat jpeg) {
    Bitmap thumbBmp = null;
    if (thumb == null) {
      thumbBmp = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
      thumbBmp.eraseColor(Color.WHITE);
      Matrix mtx = new Matrix();
      // The shorter side is scaled to THUMB_SIZE. For example, a 1080x1920 image gets scale
      // 90/1080, becomes 90x160, and the canvas keeps its top 90x90 over a white fill.
      float scale = ((float)THUMB_SIZE)/Math.min(bg.getWidth(), bg.getHeight());
      mtx.setScale(scale, scale);
      Canvas on = new Canvas(thumbBmp);
      on.drawBitmap(bg, mtx, null);
    } else {
      thumbBmp = thumb;
    }

    String dir = rofs ? StickmanApp.CUSTOM_BG_DIR_RO : StickmanApp.CUSTOM_BG_DIR;
    File outFile = new File(dir, outName + ".zip");

    ZipOutputStream out = null;
    try {
      // An existing archive with the same name is replaced.
      if (outFile.exists()) {
        outFile.delete();
      }
      outFile.createNewFile();
      out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));

      // PNG is lossless, so its quality value is ignored. Any non-PNG format uses quality 80 and
      // the entry name bg.jpg.
      int quality = jpeg == Bitmap.CompressFormat.PNG ? 100 : 80;
      String entryName = jpeg == Bitmap.CompressFormat.PNG ? "bg.png" : "bg.jpg";

      ZipEntry imageEntry = new ZipEntry(entryName);
      out.putNextEntry(imageEntry);
      bg.compress(jpeg, quality, out);
      out.closeEntry();

      ZipEntry thumbEntry = new ZipEntry("thumb.png");
      out.putNextEntry(thumbEntry);
      // The thumbnail is encoded with the same format and quality as the background.
      thumbBmp.compress(jpeg, quality, out);
      out.closeEntry();

      return "usermade:" + outName;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      // Runs on both the success and failure paths. Closing the stream writes the zip's central
      // directory.
      IOUtils.closeQuietly(out);
    }

  }

  /**
   * Gson fills these fields by their names. Fields absent from the JSON keep their empty-string
   * defaults.
   */
  public static class BgMeta {
    String name = "";
    String author = "";
    public static BgMeta fromJson(String json) {
      BgMeta res = null;
      try {
        // If parsing throws, a BgMeta with empty fields is returned instead of null.
        res = Stuff.sGson.fromJson(json, BgMeta.class);
      } catch (Exception e) {
        e.printStackTrace();
        res = new BgMeta();
      }
      return res;
    }

    public String toJson() {
      return Stuff.sGson.toJson(this);
    }
  }
}
