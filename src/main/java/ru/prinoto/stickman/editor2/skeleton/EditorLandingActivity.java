/*
 * Builds the editor's start screen: a horizontal RecyclerView of template thumbnails and a
 * SlotsFragment listing saved items, and each of them opens SkeletonActivity. Templates come from
 * the bundled raw zip. The adapter unpacks that zip into the templates folder when its version.txt
 * number is higher than the local one, then lists the files by their .ati names. A template
 * outside the free set is drawn pale with a lock and leads to the purchase screen unless mUnlocked
 * is set; that flag is read in onCreate and again in onActivityResult. The context menu passes a
 * view's tag through each item's Intent to the slot actions.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.BaseActivity;

public class EditorLandingActivity extends BaseActivity {

  /**
   * Found in onCreate from the layout; onStart, onActivityResult and the menu actions all assume
   * it was found.
   */
  private SlotsFragment mSlots; 
  /**
   * Minimum side in pixels for each template cell, read from a dimension resource in onCreate
   * before the adapter first binds.
   */
  private int TEMPLATES_COL_WIDTH;

  private RecyclerView mGridTemplates;
  private TemplatesAdapter mTemplatesAdapter;
  
  public static final String ACTION_RESTORED_BACKUP = "restored";
  public static final String EXTRA_RESTORED_BACKUP = "extra_restored";
  
  /**
   * True when the purchases interface reports the app unlocked; then every template opens, not
   * only the free names.
   */
  private boolean mUnlocked;
  
  /**
   * Leaves the flag unchanged when no purchases interface is set. The adapter null check matters
   * because onCreate calls this before the adapter exists; later calls redraw the cells so lock
   * icons follow the new flag.
   */
  private void updateTemplatesState() {
    if (Stuff.sPurchasesInterface != null) {
      mUnlocked = Stuff.sPurchasesInterface.isUnlocked("");
      if (mTemplatesAdapter != null) {
        mTemplatesAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Runs after any returned activity, such as the purchase screen, so both the templates and the
    // slots pick up a purchase made there; the request code and result are not inspected.
    updateTemplatesState();
    mSlots.updatePurchasesState();
  }
  
  private class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.ViewHolder> {

    /**
     * File names of templates that open without a purchase; they are matched against names listed
     * from the templates folder, so the .ati suffix must be included.
     */
    private HashSet<String> mUnlockedTemplates = new HashSet<>();
    private File mTemplatesDir = new File(AppStatic.TEMPLATES_DIR);
    private List<String> mTemplates = new LinkedList<String>();
    
    /**
     * Unpacking comes before update() so a first launch lists the freshly unpacked files rather
     * than an empty or missing folder.
     */
    private TemplatesAdapter() {
      copyTemplatesIfNeeded();
      update();
      // free templates
      mUnlockedTemplates.add("aaa_sword.ati");
      mUnlockedTemplates.add("ab_simple.ati");
      mUnlockedTemplates.add("color2.ati");
      mUnlockedTemplates.add("snowman.ati");
      mUnlockedTemplates.add("naked.ati");
      mUnlockedTemplates.add("stone_dummy.ati");
    }    
    
    /**
     * Compares the integer at the start of version.txt inside the raw zip with the one in the
     * templates folder, and copies and unpacks the zip only when the archive number is greater. A
     * missing local stamp counts as 0, so archive 3 unpacks on a first launch, while local 3
     * against archive 3 skips. If reading the archive stamp fails, archiveVersion stays 0 and
     * nothing is unpacked.
     */
    private void copyTemplatesIfNeeded() {
      InputStream is = null; 
      int archiveVersion = 0, dirVersion = 0;
      try {
        is = getResources().openRawResource(R.raw.templates);
        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(is, "version.txt");
        archiveVersion = new Scanner(bos.toString()).nextInt();
        File localStamp = new File(mTemplatesDir, "version.txt");
        if (!localStamp.exists()) {
          dirVersion = 0;
        } else {
          dirVersion = new Scanner(localStamp).nextInt();
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        IOUtils.closeQuietly(is);
      }
      
      if (archiveVersion <= dirVersion) {
        Log.d("templates", "skipping "+archiveVersion+" "+dirVersion);
        return;
      }
      
      if (!mTemplatesDir.exists()) {
        mTemplatesDir.mkdirs();
      }

      File f = new File(mTemplatesDir, "templates.zip");
      // The resource is opened a second time because the first stream was read while looking up
      // version.txt and then closed.
      InputStream str = getResources().openRawResource(R.raw.templates);
      try {
        IOUtils.copyLarge(str, new FileOutputStream(f));
        // The zip is first written to a file because unpackAll takes a path; if copying or
        // unpacking throws, templates.zip stays in the folder.
        ZipUtils.unpackAll(f.getAbsolutePath(), mTemplatesDir.getAbsolutePath());
        f.delete();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        IOUtils.closeQuietly(str);
      }
    }
    
    /**
     * Check if the .version in the resource is newer than the one in templates dir
     */
    private boolean needToUnpack() {
      if (!mTemplatesDir.exists() || !mTemplatesDir.isDirectory()) {
        return true;
      }
      
      File[] vers = mTemplatesDir.listFiles(new FileFilter() {
        
        @Override
        public boolean accept(File file) {
          return file.getName().endsWith(".version");
        }
      });
      
      if (vers == null || vers.length == 0) {
        return true;
      } else {
        int templatesVersion = Integer.parseInt(vers[0].getName().replace(".version", ""));
        Log.i("Editor templates", "local: "+templatesVersion);
        
        InputStream str = getResources().openRawResource(R.raw.templates);
        try {
          Set<String> files = ZipUtils.findWithExtension(str, ".version");
          int archiveVersion = 0;
          if (!files.isEmpty()) {
            archiveVersion = Integer.parseInt(files.iterator().next().replace(".version", ""));
            Log.i("Editor templates", "archive: "+archiveVersion);
          }
          return archiveVersion > templatesVersion;
        } catch (Exception e) {
          e.printStackTrace();
          return true;
        } finally {
          IOUtils.closeQuietly(str);
        }
      }
    }
    
    /**
     * Rebuilds the list from the .ati file names in the templates folder; File.list returns null
     * when the folder is missing or unreadable, which leaves the list empty. Entries keep the
     * order File.list gives, which is not sorted.
     */
    private void update() {
      mTemplates.clear();
      try {
        String[] files = mTemplatesDir.list();
        if (files == null)
          return;
        for (String file : files) {
          if (file.endsWith(".ati")) {
            mTemplates.add(file);
          }
        }
        
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public int getItemCount() {
      return mTemplates.size();
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int position) {
      // Sizes are set on every bind since views are recycled; the lock overlay gets the same
      // minimum so it covers the whole cell.
      h.itemView.setMinimumHeight(TEMPLATES_COL_WIDTH);
      h.itemView.setMinimumWidth(TEMPLATES_COL_WIDTH);
      h.mLock.setMinimumHeight(TEMPLATES_COL_WIDTH);
      h.mLock.setMinimumWidth(TEMPLATES_COL_WIDTH);
      
      final String template = mTemplates.get(position);

      try {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // On phones each thumbnail side is decoded at half size, a quarter of the pixels; tablets
        // decode at full size.
        if (!EnvUtils.isTablet()) {
          opts.inSampleSize = 2;
        }
        Bitmap bmp = ZipUtils.getBitmap(mTemplatesDir + "/" + template, "thumb.png", opts);

        ImageView container = h.mImg;
        final boolean locked;
        // Locked only when the app is not unlocked and the name is outside the free set: with
        // mUnlocked false, snowman.ati opens and any other .ati leads to purchase.
        if (!mUnlocked && !mUnlockedTemplates.contains(template)) {
          locked = true;
        } else {
          locked = false;
        }
        
        container.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        container.setImageBitmap(bmp);
        // The listener, lock visibility and pale filter are all set on each bind, so a recycled
        // view gets values for the template now bound.
        container.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            if (locked) {
              Intent intent = new Intent();
              // The purchase screen is started by a class-name string within this package rather
              // than by a class reference.
              intent.setClassName(getPackageName(), "checkout.app.PurchaseActivity3");
              startActivity(intent);
            } else {
              openTemplate(template);              
            }
          }
        });
        h.mLock.setVisibility(locked ? View.VISIBLE : View.GONE);
        container.setColorFilter(locked? GraphicUtils.sPaleFilter : null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
      LayoutInflater inflater = LayoutInflater.from(EditorLandingActivity.this);
      // Inflated without a parent, so layout params on the root of template_item are not applied;
      // the minimum sizes set in onBindViewHolder size the cell.
      View layout = inflater.inflate(R.layout.template_item, null);
      ViewHolder h = new ViewHolder(layout);
      h.mImg = (ImageView) layout.findViewById(R.id.template_icon);
      h.mLock = (ImageView) layout.findViewById(R.id.template_lock);
      return h;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
      ImageView mImg;
      ImageView mLock;
      public ViewHolder(View v) {
        super(v);        
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The slot name travels in the Intent attached in onCreateContextMenu; ids 0 to 3 must match
    // the order the items are added there.
    String name = item.getIntent().getStringExtra("name");
    switch (item.getItemId()) {
      case 0:
        mSlots.delete(name);
        break;
      case 1:
        mSlots.copy(name);
        break;
      case 2:
        mSlots.share(name);
        break;
      case 3:
        mSlots.rename(name);
        break;
    }
    // Returns true for any id, including unhandled ones, so the event counts as consumed.
    return true;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) { 
    super.onCreate(savedInstanceState);
    UIUtils.basicWindowSetup(this);

    setContentView(R.layout.landing_editor);

    // Called before the adapter exists so the first bind already uses the right lock state.
    updateTemplatesState();
    
    TEMPLATES_COL_WIDTH = (int) getResources().getDimension(R.dimen.template_icon_size);
    mTemplatesAdapter = new TemplatesAdapter();
    mGridTemplates = new RecyclerView(this);
    ((FrameLayout)findViewById(R.id.rv_container)).addView(mGridTemplates, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    mGridTemplates.setAdapter(mTemplatesAdapter);
    mGridTemplates.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

    // The fragment is declared in landing_editor, so it can be found only after setContentView
    // above.
    mSlots = (SlotsFragment) getFragmentManager().findFragmentById(R.id.open_item_frag);
    final File initDir = new File(AppStatic.CUSTOM_ITEMS_DIR);
    final File roDir = new File(AppStatic.CUSTOM_ITEMS_DIR_RO);
    
    mSlots.setup(initDir, roDir, new SlotsFragment.OnSlotClickListener() {
    
      @Override
      public void onSlotLongClick(int pos) {
      }
      
      @Override
      public void onSlotClick(int pos) {
      }
      
      @Override
      public void onItemLongClick(int slot, String path, String fName) {
      }
      
      @Override
      public void onItemClick(int slot, String path, String fName) {
        Intent intent = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
        intent.setAction("load");
        // The file to load is built from initDir and the clicked file name.
        intent.putExtra("load_path", new File(initDir, fName).getAbsolutePath());
        startActivity(intent);
      }
    }, true);
    
    // Fills the slot list once after setup; onStart runs after onCreate and updates it again each
    // time the screen comes back into view.
    mSlots.update();
    
    Button btnNew = (Button) findViewById(R.id.land_editor_new);
    // The button takes no clicks or focus, so taps fall through to its container, which holds the
    // click listener; on phones its label is cleared.
    btnNew.setFocusable(false);
    btnNew.setClickable(false);
    if (!EnvUtils.isTablet()) {
      btnNew.setText("");
    }
    findViewById(R.id.land_editor_new_cont).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        Analytics.event("constructor", "constructor_from_scratch", "");
        Intent intent = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
        intent.setAction("new");
        startActivity(intent);
      }
    });
    
    Button offer = (Button) findViewById(R.id.offer_purchase);
    offer.setText(Html.fromHtml(getString(R.string.offer_full_slots)));
    
    // When the screen is started with the restored action, the names in the extra are handed to
    // the slots fragment; a missing list is ignored.
    if (ACTION_RESTORED_BACKUP.equals(getIntent().getAction())) {
      ArrayList<String> list = getIntent().getStringArrayListExtra(EXTRA_RESTORED_BACKUP);
      if (list != null) {
        mSlots.addFilledSlots(list);
      }
    }

    Analytics.screenView("editorMenu");
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    Intent intent = new Intent();
    // Each view that opens this menu must carry a non-null tag holding the item name, since
    // toString is called on it.
    intent.putExtra("name", v.getTag().toString());
    
    menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.delete)).setIntent(intent);
    menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.copy)).setIntent(intent);
    menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.share)).setIntent(intent);
    menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.rename)).setIntent(intent);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // Refreshes the slots each time the screen becomes visible, so items saved in SkeletonActivity
    // appear on return.
    mSlots.update();
  }
  
  /**
   * Starts SkeletonActivity with the load action and the template's bare file name as
   * load_template, while saved items use load_path with a full path.
   */
  public void openTemplate(String name) {
    Analytics.event("constructor", "constructor_template_chosen", name);
    Intent intent = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
    intent.setAction("load");
    intent.putExtra("load_template", name);
    startActivity(intent);
  }
}
