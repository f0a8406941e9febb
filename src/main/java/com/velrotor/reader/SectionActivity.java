/*
 * Shows a catalog's sections as an image gallery and opens a spread at the chosen section.
 * onCreate reads the catalog and start page from the intent or saved state and builds the gallery
 * fragment. Each onResume adds that fragment again, because onPause destroys and removes it.
 * onResume then loads the catalog's sections from the database on a background thread and posts a
 * task to the main thread that selects the section containing the current page. Clicks open the
 * spread at the section's first page, and asking for the current page number moves the stored page
 * to the selected section's start.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SpinnerAdapter;

import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionActivity extends AbstractReaderActivity implements ImageContainerParent {
  private static final String TAG = SectionActivity.class.toString();
  private ImageGalleryFragment imageGalleryFragment;

  /**
   * Required; onCreate finishes the activity when neither the intent nor the saved state holds
   * one, and onSaveInstanceState stores it for restoration.
   */
  private CatalogID catalogID = null;
  /**
   * Page used to choose which section to select; it starts at 1, is read in onCreate, and is
   * overwritten with the selected section's first page whenever getSelectedSectionPageNumber runs.
   */
  private int page = 1;
  private final DisplayMetrics displayMetrics = new DisplayMetrics();
  /**
   * Created on the thread that builds the activity, so the runnable posted from the loader thread
   * in onResume runs there.
   */
  private final Handler handler = new Handler();

  /**
   * Read from a boolean resource; it decides whether drawables get a reflection and which height
   * fraction setupGallery uses.
   */
  private boolean createReflectedBitmaps = false;
  /**
   * Handed to the gallery fragment when it is created; this class never adds to it itself, and
   * loaded sections go in through addImageContainers instead.
   */
  private final List<Serializable> sections = new ArrayList<Serializable>();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    catalogID = (CatalogID) ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.catalog");
    if (catalogID == null) {
      finish();
    }
    setContentView(R.layout.section_view);

    // Must run before setupGallery, which sizes the gallery from heightPixels.
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // The current value 1 is the fallback when neither the intent nor the saved state has a page.
    page = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.page", page);

    createReflectedBitmaps = getResources().getBoolean(R.bool.use_reflections_in_section);

    Compatibility.get().setupActionBar(this, getString(R.string.empty));

    setupGallery();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Added on every resume and removed on every pause in removeGalleryFragment.
    addGalleryFragment();

    // Sections are read from the database off the main thread; selection is posted back through
    // the handler only after addImageContainers returns, so the adapter already holds the
    // sections.
    new Thread(new Runnable() {
      @Override
      public void run() {
        DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
        List<Section> sections = helper.getSections(catalogID);
        imageGalleryFragment.addImageContainers(new ArrayList<ImageContainer>(sections));
        //Select the right element.
        handler.post(new Runnable() {

          @Override
          public void run() {
            selectRightElement();
          }

        });
      };
    }).start();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean ret = super.onCreateOptionsMenu(menu);
    MenuItem menuItem = menu.findItem(R.id.menu_sections);
    Compatibility.get().disableMenuButton(menuItem);
    return ret;
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    // Stored under the same key that ActivityUtility.get reads in onCreate, so a recreated
    // activity gets the same catalog.
    outState.putSerializable("com.velrotor.reader.catalog", catalogID);
    super.onSaveInstanceState(outState);
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Destroy and remove pair with addGalleryFragment in onResume, so the same fragment instance
    // can be added again on the next resume.
    imageGalleryFragment.destroy();
    removeGalleryFragment();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  ArchiveSearchResultSet getResultSet() {
    return null;
  }

  @Override
  public final int getCurrentPageNumber() {
    // Has the side effect of updating page to the selected section's first page.
    return getSelectedSectionPageNumber();
  }

  @Override
  public final CatalogID getCatalogID() {
    return catalogID;
  }

  @Override
  public Drawable createDrawable(Bitmap bitmap) {
    // Fraction of the bitmap used for the reflection, read with base 1; it is only used when
    // reflections are enabled.
    float reflectionFraction = getResources().getFraction(R.dimen.section_size_of_reflection, 1, 1);
    return createReflectedBitmaps ? BitmapHelper.createReflectedBitmap(getResources(), bitmap, reflectionFraction)
        : new BitmapDrawable(getResources(), bitmap);
  }

  @Override
  public void setLayoutParams(View image) {
    //Do nothing
  }

  @Override
  public void setLayoutParams(View image, ImageContainer imageContainer) {
    //Do nothing
  }

  @Override
  public void onItemClick(ImageContainer imageContainer) {
    startSpreadViewActivity((Section) imageContainer);
  }

  @Override
  public boolean onItemLongClick(ImageContainer imageContainer) {
    boolean active = false;
    if (getResources().getBoolean(R.bool.activate_long_click_in_section_activity)) {
      active = true;
      startSpreadViewActivity((Section) imageContainer);
    }
    return active;
  }

  /**
   * Not used in this activity.
   * {@inheritDoc}
   */
  @Override
  public void reached(End end, ImageContainer imageContainer) {
  }

  /**
   * Get the pagenumber at which the selected section begins.
   * @return Pagenumber at which the selected section begins.
   */
  private int getSelectedSectionPageNumber() {
    int pageNumber;
    // Null when the gallery has nothing selected, in which case page 1 is returned and stored.
    Section section = (Section) imageGalleryFragment.getGallery().getSelectedItem();

    pageNumber = 1;
    if (section != null)  {
      pageNumber = section.getFirst();
    }
    page = pageNumber;
    return pageNumber;
  }

  /**
   * Start the spread associated with the section the user has selected.
   * @param section - The selected section.
   */
  private void startSpreadViewActivity(Section section) {
    Log.d(TAG, "Open Spread on page " + section.getFirst());
    // Opens the spread at the section's first page with clear-top and single-top flags and passes
    // FINISH as the action for this activity.
    SpreadActivity.startSpreadViewActivity(SectionActivity.this, catalogID, section.getFirst(),
        ActivityUtility.ActivityAction.FINISH, Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  /**
   * Initialize image gallery.
   *
   */
  private void setupGallery() {
    int galleryHeight;
    if (createReflectedBitmaps) {
      float galleryImageHeight = getResources().getFraction(R.dimen.kiosk_image_fraction, 1, 1);
      // Gallery height is a resource fraction of the screen height, e.g. 1000 px × 0.5 gives 500
      // px.
      galleryHeight = (int) (displayMetrics.heightPixels * galleryImageHeight);
    } else {
      float galleryImageHeight = getResources().getFraction(R.dimen.image_size_when_no_reflection_landscape, 1, 1);
      galleryHeight = (int) (displayMetrics.heightPixels * galleryImageHeight);
    }

    // The cast makes this a float division so the thumb's height-to-width ratio is not truncated;
    // dividing the height by it keeps that aspect ratio, e.g. height 500 with a 400×300 thumb
    // gives scale 1.33 and width 375.
    float scale = (float)getResources().getInteger(R.integer.default_catalog_thumb_height) / getResources().getInteger(R.integer.default_catalog_thumb_width);
    int galleryWidth = (int) (galleryHeight / scale);

    boolean showTitle = getResources().getBoolean(R.bool.section_show_title);
    boolean reverseGallery = getResources().getBoolean(R.bool.reverse_section_gallery);
    imageGalleryFragment = ImageGalleryFragment.newInstance(sections, galleryWidth, galleryHeight, showTitle, reverseGallery);
  }

  /**
   * Initialize the gallery.
   */
  private void addGalleryFragment() {
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    // The tag is how removeGalleryFragment finds this fragment again.
    fragmentTransaction.add(R.id.gallery_fragment, imageGalleryFragment, "com.reader.velrotor.gallery_fragment");
    fragmentTransaction.commit();
  }

  /**
   * Remove the gallery to clean up memory.
   */
  private void removeGalleryFragment() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.reader.velrotor.gallery_fragment");
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.remove(fragment);
    fragmentTransaction.commit();
  }

  /**
   * Find the right section in the image gallery.
   */
  private void selectRightElement() {
    SpinnerAdapter adapter = imageGalleryFragment.getGallery().getAdapter();
    // Linear scan that selects the first section whose inclusive range first..last contains page,
    // e.g. page 7 with sections 1–4 and 5–10 selects index 1; if none matches, the selection stays
    // unchanged.
    for (int i = 0; i < adapter.getCount(); ++i) {
      Section section = (Section) adapter.getItem(i);
      if (section.getFirst() <= page && page <= section.getLast()) {
        imageGalleryFragment.getGallery().setSelection(i);
        break;
      }
    }
  }

  /**
   * Starts a SectionActivity.
   * @param currentActivity - The activity to switch from.
   * @param catalogID - The catalog to read.
   * @param page - The page to open.
   * @param flags - The flags to add to the SectionActivity.
   * @param action - The behavior of the current activity.
   * @throws NullPointerException if catalogID is null.
   */
  public static void startSectionActivity(Activity currentActivity, CatalogID catalogID, int page, int flags, ActivityUtility.ActivityAction action) throws NullPointerException {
    // Checked before any intent is built, so nothing starts for a null catalog.
    if (catalogID == null) {
      throw new NullPointerException("Catalog is null");
    }

    Intent intent;
    intent = new Intent(currentActivity, SectionActivity.class);

    intent.putExtra("com.velrotor.reader.catalog", catalogID);
    // Pages below 1 are clamped, e.g. 0 or -3 become 1.
    intent.putExtra("com.velrotor.reader.page", page < 1 ? 1 : page);
    // Flags are added only when positive; zero leaves the intent's flags untouched.
    if (flags > 0) {
      intent.addFlags(flags);
    }
    currentActivity.startActivity(intent);
    // Applies the requested action to the calling activity after the new one has been started.
    ActivityUtility.ActivityAction.fulfill(currentActivity, action);
  }
}
