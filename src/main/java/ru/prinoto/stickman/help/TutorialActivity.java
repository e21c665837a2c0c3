/*
 * Runs the intro tutorial: a ViewPager of seven ImgFragment pages supplied by TutorialAdapter,
 * with a circle indicator and a skip button. onCreate first copies a demo scene from the assets
 * into SAVED_DIR, because the "fluid" page loads it into a looping PreviewWidget. While the user
 * scrolls, onPageScrolled passes each visible page's fraction to the adapter, which moves that
 * page's picture and fades its texts. Skip, back and the last page's button each start
 * NewLandingActivity3 and log an analytics event.
 */
package ru.prinoto.stickman.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.BaseRoboActivity;
import ru.prinoto.stickman.NewLandingActivity3;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.PreviewWidget;

public class TutorialActivity extends BaseRoboActivity{

	private final static String TAG = "TutorialActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		
		Log.d(TAG, "Launch time: " + System.currentTimeMillis() / 1000);
		
		try {
			// This must happen before the pager creates its pages. A failed copy is only printed
			// here, and the fluid page then finishes the activity when the scene fails to load.
			IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(), "demos/~white.ats", StickmanApp.SAVED_DIR + "/~white.ats");
		} catch (IOException e) {
			e.printStackTrace();
		}

		final TutorialAdapter adapter = new TutorialAdapter(getSupportFragmentManager());
		final View pager2 = findViewById(com.lansatro.newvp.R.id.pager2);
		final Button skip = (Button) findViewById(com.lansatro.newvp.R.id.tut_skip);
		Fonts.setFont(skip, 1);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchLandingActivity();
				// The event label is the current page's name, for example "faces" at index 3.
				Analytics.event("intro_tutorial", "intro_tutorial_skipped", adapter.mPages[((ViewPager)pager2).getCurrentItem()]);
			}
		});
		((ViewPager)pager2).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the page at the left of the viewport, and positionOffset (0 to 1) is
				// how far it has scrolled towards the next page. The next page gets 1 - offset, so
				// each page is at 0 when fully shown. Example: at 0.25 between pages 2 and 3, page
				// 2 gets 0.25 and page 3 gets 0.75. On the last page there is no next index, which
				// would be outside mPages.
				if (position != adapter.getCount() - 1) {
					adapter.onPositionChanged(position + 1, 1 - positionOffset);
				}
				adapter.onPositionChanged(position, positionOffset);
			}
			
			@Override
			public void onPageSelected(int position) {
				// The skip button is hidden on the last page, whose small text serves as the
				// finish button.
				if (position == adapter.getCount() - 1) {
					skip.setVisibility(View.INVISIBLE);
				} else {
					skip.setVisibility(View.VISIBLE);
				}
			}
		});
		((ViewPager)pager2).setAdapter(adapter);
		((CirclePageIndicator)findViewById(com.lansatro.newvp.R.id.landing_tab_indicator)).setViewPager((ViewPager)pager2);
		((ViewPager)pager2).setOffscreenPageLimit(3);
		

		Analytics.event("intro_tutorial", "intro_tutorial_created", "");
	}
	
	private void launchLandingActivity() {
		Intent intent = new Intent(this, NewLandingActivity3.class);
		// Passes a first-launch flag set to true to the landing screen.
		intent.putExtra("extra_first_launch", true);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// The landing activity is started before super.onBackPressed finishes this one, so back
		// leads there instead of out of the app.
		launchLandingActivity();
		Analytics.event("intro_tutorial", "intro_tutorial_back_pressed", "");
		super.onBackPressed();
	}

	/**
	 * Left empty without calling super, so fragment state is not saved. ImgFragment has only a
	 * one-argument constructor, which could not be used to restore it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}


	/**
	 * One tutorial page. It builds its layout from mPageName and keeps the MovingView and the two
	 * texts that TutorialAdapter moves and fades. The lint suppression covers the constructor that
	 * takes an argument.
	 */
	@SuppressLint("ValidFragment")
	public static class ImgFragment extends Fragment {
		
		MovingView mMovingView;
		TextView mLargeText;
		TextView mSmallText;
		
		String mPageName;
		
		public ImgFragment(String pageName) {
			super();
			mPageName = pageName;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
			View result = null;
			
			// The fluid page uses a demo layout that holds both the static picture and a live
			// PreviewWidget showing the copied scene.
			if (mPageName.equals("fluid")) {
				result = inflater.inflate(R.layout.tutorial_page_demo, null);
				mMovingView = MovingView.getInstance(getActivity(), mPageName);
				((FrameLayout)result.findViewById(R.id.tut_pic_cont)).addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				mLargeText = (TextView) result.findViewById(R.id.tut_msg_large);
				mSmallText = (TextView) result.findViewById(R.id.tut_msg_small);
				Fonts.setFont(mLargeText, 2);
				Fonts.setFont(mSmallText, 1);
			
				mLargeText.setText(getString(R.string.intro_fluid_1));
				mSmallText.setText(getString(R.string.intro_fluid_2));
				
				final PreviewWidget pw = new PreviewWidget(getActivity());
				FrameLayout cont = (FrameLayout) result.findViewById(R.id.tut_demo_cont);
				cont.addView(pw);
				Scene scene = null;
				try {
					// This reads the file copied in onCreate. On failure the activity is finished
					// and an empty View is returned, so the pager still gets a view.
					scene = SceneManager.getInstance().getSceneFromPath(StickmanApp.SAVED_DIR + "/~white.ats");
				} catch (Exception e) {
					e.printStackTrace();
					((Activity) getActivity()).finish();
					return new View(getActivity());
				}
				// Each frame's background is set to the page colour so the preview blends into the
				// page.
				for (Frame f : scene.getFrames()) {
					f.setBg("#206194");
				}
				pw.setScene(scene);
				pw.setCycled(true);
				pw.preparePreview(scene);
				// Scales the preview to 60% of its default on tablets and 40% on phones.
				pw.mDefaultMultiplier *= EnvUtils.isTablet() ? 0.6 : 0.4;
				// Puts the scaled scene's right edge 15 scaled units from the screen's right edge
				// and centres it vertically. Example: screen width 1280, scene width 1000 and
				// multiplier 0.4 give x = 1280 - 400 - scale(15).
				pw.resetViewport(ScrProps.screenWidth - (int)(scene.mSize.w * pw.mDefaultMultiplier) - ScrProps.scale(15), ScrProps.screenHeight / 2 - (int)(scene.mSize.h * pw.mDefaultMultiplier / 2));
				pw.playVideo(0);
				pw.setHandler(new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// restart the demo so it keeps looping
						if (msg.what == 2) {
							pw.playVideo(0);
						}
						// Returning true marks every message as handled, including those other
						// than 2.
						return true;
					}
				}));
				result.setBackgroundColor(Color.parseColor("#206194"));
			} else {
				// All other pages share the horizontal layout and differ only in picture, texts
				// and background.
				result = inflater.inflate(R.layout.tutorial_page_horiz, null);
				mLargeText = (TextView) result.findViewById(R.id.tut_msg_large);
				mSmallText = (TextView) result.findViewById(R.id.tut_msg_small);
				mLargeText.setTypeface(Fonts.getTypeface(2));
				mSmallText.setTypeface(Fonts.getTypeface(1));
				FrameLayout cont = (FrameLayout) result.findViewById(R.id.tut_pic_cont);
				
				// Each name in TutorialAdapter.mPages has a branch here. A new page name needs one
				// too, because the adapter uses mMovingView and both texts of every page.
				if (mPageName.equals("welcome")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					mLargeText.setText(getString(R.string.intro_welcome_1) + "\n" + getString(R.string.appname));
					mSmallText.setText(getString(R.string.intro_welcome_2));
					result.setBackgroundColor(Color.parseColor("#1f97e1"));
				} else if (mPageName.equals("create_char")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					mLargeText.setText(getString(R.string.intro_create_char_1));
					mSmallText.setText(getString(R.string.intro_create_char_2));
					result.setBackgroundColor(Color.parseColor("#1f97e1"));
				} else if (mPageName.equals("faces")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					mLargeText.setText(getString(R.string.intro_faces_1));
					mSmallText.setText(getString(R.string.intro_faces_2));
					result.setBackgroundColor(Color.parseColor("#1f97e1"));
				} else if (mPageName.equals("audio")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					mLargeText.setText(getString(R.string.intro_voice_1));
					mSmallText.setText(getString(R.string.intro_voice_2));
					result.setBackgroundColor(Color.parseColor("#1f97e1"));
				} else if (mPageName.equals("share")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					mLargeText.setText(getString(R.string.intro_share_1));
					mSmallText.setText(getString(R.string.intro_share_2));
					result.setBackgroundColor(Color.parseColor("#1f97e1"));
				} else if (mPageName.equals("start")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					mLargeText.setText(getString(R.string.intro_start_1));
					mSmallText.setText(getString(R.string.intro_start_2));
					// On the last page the small text becomes a white button with 10 scaled units
					// of padding, using the background colour as its text colour.
					mSmallText.setTypeface(Fonts.getTypeface(3));
					int bgColor = Color.parseColor("#1f97e1");
					mSmallText.setBackgroundColor(Color.WHITE);
					int padding = ScrProps.scale(10);
					mSmallText.setPadding(padding, padding, padding, padding);
					mSmallText.setTextColor(bgColor);
					// Tapping it finishes the tutorial the same way skip does, but logs a
					// "finished" event.
					mSmallText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((TutorialActivity)getActivity()).launchLandingActivity();
							Analytics.event("intro_tutorial", "intro_tutorial_finished", "");
						}
					});
					result.setBackgroundColor(bgColor);
				}				
			}
			
			return result;
		}
		
		void onPositionChanged(float pos) {
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
		}
	}

	
	/**
	 * Supplies the pages in a fixed order and caches one ImgFragment per name. onPositionChanged
	 * calls getItem as well, and the cache makes it reach the same fragment the pager shows
	 * instead of a new one without views.
	 */
	class TutorialAdapter extends FragmentPagerAdapter {
		
		/**
		 * This order fixes the page indices. The last entry, "start", is the page that hides skip
		 * and offers the finish button.
		 */
		String[] mPages = new String[]{"welcome", "fluid", "create_char", "faces", "audio", "share", "start"};
		private Map<String, ImgFragment> mCache; 

		public TutorialAdapter(FragmentManager fm) {
			super(fm);
			mCache = new HashMap<String, TutorialActivity.ImgFragment>();
		}

		@Override
		public int getCount() {
			return mPages.length;
		}

		@Override
		public ImgFragment getItem(int position) {
			String pageName = mPages[position];
			ImgFragment fragment;
			if (mCache.containsKey(pageName)) {
				fragment = mCache.get(pageName);
			} else {
				fragment = new ImgFragment(pageName);
				mCache.put(pageName, fragment);
			}
			return fragment;
		}
		
		/**
		 * pos 0 means the page is fully shown. The texts fade 1.5 times as fast as the scroll: at
		 * pos 0.4 the alpha is 0.4, and it reaches 0 at pos 2/3. The fragment's view must already
		 * exist, because the fields are set only in onCreateView.
		 */
		void onPositionChanged(int index, float pos) {
			ImgFragment frag = getItem(index);
			frag.mMovingView.onPositionChanged(pos);
			frag.mSmallText.setAlpha(1 - pos * 1.5f);
			frag.mLargeText.setAlpha(1 - pos * 1.5f);
		}
	}

}
