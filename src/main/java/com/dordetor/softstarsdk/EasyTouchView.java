/*
 * Shows a small floating button as an application window through WindowManager. A tap on it opens
 * a centred popup grid of feature buttons, and a drag moves it and snaps it to the nearest screen
 * edge. The grid is built once from "Float_*" flags in the "Preference" SharedPreferences, and
 * each grid button dismisses the popup, hides the floating view and opens a page with
 * startActivityForResult. While the popup is open the floating view is removed from the window,
 * and the popup's dismiss listener adds it back. A 100 ms timer watches the popup, and Handler
 * posts slide the icon half off its edge five seconds after setup or release.
 */
package com.dordetor.softstarsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

// floating ImageView
public class EasyTouchView extends View {
	/**
	 * Icon inside the inflated floating layout; it carries the edge-slide animations and is the
	 * badge's target.
	 */
	private ImageView mIconImageView = null;
	private WindowManager mWManager = null;
	/**
	 * Refers to the same LayoutParams object as wmParams (see the assignment in
	 * initEasyTouchViewEvent); with LEFT|TOP gravity, x and y are the window's pixel offsets from
	 * the top-left corner.
	 */
	private WindowManager.LayoutParams mWMParams = null;
	private WindowManager.LayoutParams wmParams;
	private View mTouchView = null;
	/**
	 * midX/midY are half the real screen size and height/width the full size in pixels, and
	 * popupwinlength is the popup's side length. mTag becomes 1 on any move event and returns to 0
	 * only on a release treated as a drag.
	 */
	private int midX, midY, height, width, popupwinlength, mTag = 0;
	/**
	 * Window position captured at release; the popup's dismiss listener re-adds the floating view
	 * here.
	 */
	private int newOffsetX, newOffsetY, mOldOffsetX, mOldOffsetY;
	/**
	 * Non-null only while the popup-polling timer runs; the tap handler starts a new one only when
	 * this is null.
	 */
	private Timer mTimer = null;
	private TimerTask mTask = null;
	/**
	 * Touch point relative to the view at ACTION_DOWN, subtracted from raw coordinates when
	 * snapping so the view keeps its offset under the finger.
	 */
	private float mTouchStartX, mTouchStartY;

	private LinearLayout layout;
	/**
	 * Both badges are created only when the "hasMessage" preference is true, so every use is
	 * null-checked.
	 */
	private BadgeView badge, serviceBadge;
	/**
	 * A new PopupWindow is built on each tap; the click handlers dismiss whichever is current.
	 */
	private PopupWindow mPopuWin;
	/**
	 * Inflated once and reused as the content of every popup created later.
	 */
	private View mSettingTable;
	private Context mContext;
	private SharedPreferences settings;
	private ServiceListener mServiceListener;
	/**
	 * Request code shared by every page opened from the grid.
	 */
	private static final int REQUEST_MENU_PAGE = 1;
	/**
	 * Holds delayed slide animations; the code clears all its pending callbacks before a drag,
	 * before a new release slide, and in stopButtonThread.
	 */
	public Handler buttonMoveHandler;

	private String GameID, server_id, chaname;
	/**
	 * show_setting_table holds a layout resource id, and the other fields hold grid button ids
	 * from 1 to 9. A button field stays 0 when its feature was not placed in the grid, and that 0
	 * skips its setup below.
	 */
	private int show_setting_table, show_accountmanager_button,
			show_orderrecords_button, show_service_button, show_fanspage_button,
			show_newspage_button, show_rewardspage_button,
			show_othergame_button, show_hami_button;

	/**
	 * Raw screen point of the last ACTION_DOWN; hideSettingTable moves the window here.
	 */
	private int backPointX = 0;
	private int backPointY = 0;

	// notified when the touch view is closed
	public interface ServiceListener {
		/**
		 * quitTouchView calls this with true after removing the floating view.
		 */
		void OnCloseService(boolean isQuit);
	}

	/**
	 * Only stores the context, listener and preferences; no window is created until
	 * initTouchViewEvent runs.
	 */
	public EasyTouchView(Context context, ServiceListener listener) {
		super(context);
		mContext = context;
		mServiceListener = listener;
		settings = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
	}

	/**
	 * Must run before any touch, since it creates mTouchView and the grid that a tap shows; the
	 * floating view is built first, then the popup content.
	 */
	public void initTouchViewEvent() {
		initEasyTouchViewEvent();
		initSettingTableView();
	}

	/**
	 * Measures the screen, inflates the icon layout, adds it as a window and schedules the first
	 * edge slide.
	 */
	private void initEasyTouchViewEvent() {

		mWManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// The context must be an Activity, or this cast throws ClassCastException.
		Display display = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		Point sizeInPx = new Point();
		// getRealSize, on API 17 and later, measures the whole display including system bars, so
		// edge snapping uses full-screen coordinates.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(sizeInPx);
		} else {
			display.getSize(sizeInPx);
		}
		midX = sizeInPx.x / 2;
		midY = sizeInPx.y / 2;
		height = sizeInPx.y;
		width = sizeInPx.x;

		// The popup side is two thirds of the shorter screen side, e.g. 1080x1920 gives 1080 * 2 /
		// 3 = 720.
		if (height > width) {
			popupwinlength = width * 2 / 3;
		} else {
			popupwinlength = height * 2 / 3;
		}

		// Resources are looked up by name in the host package; getIdentifier returns 0 when a name
		// is missing.
		int easy_touch_view = mContext
				.getResources()
				.getIdentifier("easy_touch_view", "layout",
						mContext.getPackageName());
		int easy_touch_view_imageview = mContext
				.getResources()
				.getIdentifier("easy_touch_view_imageview", "id",
						mContext.getPackageName());

		mTouchView = LayoutInflater.from(mContext).inflate(easy_touch_view,
				null);
		mIconImageView = (ImageView) mTouchView
				.findViewById(easy_touch_view_imageview);

		// The badge always reads "1"; it only flags that a message exists.
		if (settings.getBoolean("hasMessage", false) == true) {
			badge = new BadgeView(mContext, mIconImageView);
			badge.setText("1");
			badge.show();
		}

		mTouchView.setBackgroundColor(Color.TRANSPARENT);
		mTouchView.setOnTouchListener(mTouchListener);

		// NOT_FOCUSABLE leaves key input with the activity, and NOT_TOUCH_MODAL passes touches
		// outside the button to windows behind it.
		wmParams = new WindowManager.LayoutParams();
		mWMParams = wmParams;
		mWMParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		mWMParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mWMParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		mWMParams.gravity = Gravity.LEFT | Gravity.TOP; // 調整懸浮顯示的位置
		mWMParams.x = 0;
		mWMParams.y = 0;

		float scale = getResources().getDisplayMetrics().density;
		// The side is a third of 100 dp, doubled on large screens; at density 3.0 that is 100 px
		// on a phone and 200 px on a tablet.
		if (isTablet(mContext)) {
			mWMParams.width = (int) ((2 * 100.0f * scale) / 3);
			mWMParams.height = (int) ((2 * 100.0f * scale) / 3);
		} else {
			mWMParams.width = (int) ((100.0f * scale) / 3);
			mWMParams.height = (int) ((100.0f * scale) / 3);
		}

		mWMParams.format = PixelFormat.TRANSLUCENT; // 背景透明

		// From here mTouchListener receives this window's touches.
		mWManager.addView(mTouchView, mWMParams);

		if (mContext != null && mTouchView != null) {
			buttonMoveHandler = new Handler();
			// After 5 s the icon slides up by half its height and, with fillAfter, stays there
			// until a touch clears the animation.
			buttonMoveHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					TranslateAnimation translateAnimation = new TranslateAnimation(
							0, 0, 0,
							0 - mIconImageView.getHeight() * 1 / 2);
					translateAnimation.setFillAfter(true);
					translateAnimation.setDuration(1000);
					mIconImageView.startAnimation(translateAnimation);
					if (badge != null) {
						badge.startAnimation(translateAnimation);
					}
				}
			}, 5000);
		}
	}

	/**
	 * Builds a 3x3 grid of buttons in the popup content and wires the enabled ones to their pages.
	 */
	@SuppressLint("NewApi")
	private void initSettingTableView() {
		show_setting_table = mContext.getResources().getIdentifier(
				"show_setting_table", "layout", mContext.getPackageName());

		int setting_table = mContext.getResources().getIdentifier(
				"setting_table", "id", mContext.getPackageName());

		mSettingTable = LayoutInflater.from(mContext).inflate(
				show_setting_table, null);

		// Flags are checked in a fixed order, which sets the order of the grid cells. A flag
		// counts only when its value is the string "1", and a missing key reads as "". At most
		// seven names can be added here, so at least the last two cells stay placeholders.
		ArrayList<String> tableviewList = new ArrayList<String>();
		if (settings.getString("Float_Acc", "").equals("1")) {
			tableviewList.add("show_accountmanager_button");
		}
		if (settings.getString("Float_Order", "").equals("1")) {
			tableviewList.add("show_orderrecords_button");
		}
		if (settings.getString("Float_Service", "").equals("1")) {
			tableviewList.add("show_service_button");
		}
		if (settings.getString("Float_Fans", "").equals("1")) {
			tableviewList.add("show_fanspage_button");
		}
		if (settings.getString("Float_News", "").equals("1")) {
			tableviewList.add("show_newspage_button");
		}
		if (settings.getString("Float_Award", "").equals("1")) {
			tableviewList.add("show_rewardspage_button");
		}
		if (settings.getString("Float_Award_Hami", "").equals("1")) {
			tableviewList.add("show_hami_button");
		}

		// Example: with only Float_Acc and Float_Service set to "1", the array is [account,
		// service], giving ids 1 and 2, and cells 3 to 9 stay hidden.
		String[] tableViewsetting = tableviewList.toArray(new String[tableviewList.size()]);

		layout = (LinearLayout) mSettingTable.findViewById(setting_table);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		// CREATE ROWS FOR THIS TABLE LAYOUT
		for (int i = 0; i < (3); i++) {
			// Each row gets weight 1 so the three rows share the popup height; the top and bottom
			// rows get extra outer margin.
			LinearLayout row = new LinearLayout(mContext);
			LinearLayout.LayoutParams rowlayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			row.setOrientation(LinearLayout.HORIZONTAL);

			if (i == 0) {
				row.setGravity(Gravity.CENTER | Gravity.TOP);
				rowlayoutParams.setMargins(10, 20, 10, 0);
			} else if (i == 1) {
				row.setGravity(Gravity.CENTER);
				rowlayoutParams.setMargins(10, 10, 10, 10);
			} else if (i == 2) {
				row.setGravity(Gravity.CENTER | Gravity.BOTTOM);
				rowlayoutParams.setMargins(10, 0, 10, 20);
			}
			row.setLayoutParams(rowlayoutParams);

			// CREATE COLUMNS FOR ROWS
			for (int j = 0; j < (3); j++) {
				// MATCH_PARENT with weight 1 gives the three buttons in a row equal widths.
				Button btnTag = new Button(mContext);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				layoutParams.setMargins(10, 10, 10, 10);
				btnTag.setLayoutParams(layoutParams);
				btnTag.setGravity(Gravity.CENTER);

				// Cell index is i * 3 + j, filled left to right and top to bottom; a cell is used
				// only while the feature list still has an entry for it.
				if (tableViewsetting.length > (i * 3 + j)) {
					// The id is the cell index plus one, so it is never 0; that keeps 0 free to
					// mean "not placed" in the show_* fields.
					btnTag.setId(j + 1 + (i * 3));
					if (tableViewsetting[i * 3 + j]
							.equals("show_accountmanager_button"))
						show_accountmanager_button = btnTag.getId();
					if (tableViewsetting[i * 3 + j]
							.equals("show_orderrecords_button"))
						show_orderrecords_button = btnTag.getId();
					if (tableViewsetting[i * 3 + j]
							.equals("show_service_button"))
						show_service_button = btnTag.getId();
					if (tableViewsetting[i * 3 + j]
							.equals("show_fanspage_button"))
						show_fanspage_button = btnTag.getId();
					if (tableViewsetting[i * 3 + j]
							.equals("show_newspage_button"))
						show_newspage_button = btnTag.getId();
					if (tableViewsetting[i * 3 + j]
							.equals("show_rewardspage_button"))
						show_rewardspage_button = btnTag.getId();
					if (tableViewsetting[i * 3 + j].equals("show_hami_button")) {
						show_hami_button = btnTag.getId();
					}
					if (tableViewsetting[i * 3 + j].equals("show_othergame")) {
						show_othergame_button = btnTag.getId();
					}

				} else {
					// Unused cells are INVISIBLE rather than GONE, so they still take their share
					// of space and the visible buttons keep their grid positions.
					btnTag.setText("Button " + (j + 1 + (i * 3)));
					btnTag.setId(j + 1 + (i * 3));
					btnTag.setVisibility(View.INVISIBLE);
				}

				row.addView(btnTag);
			}
			layout.addView(row);
		}

		// The grid buttons were created in code with numeric ids, so they are found by those ids
		// inside mSettingTable.
		if (show_accountmanager_button != 0) {

			Button accountmanagerButton = (Button) mSettingTable
					.findViewById(show_accountmanager_button);

			Drawable accountmanagerbg = ResourcesCompat.getDrawable(
					getResources(), mContext
							.getResources()
							.getIdentifier("touch_account", "drawable",
									mContext.getPackageName()), null);

			// setBackground exists only from API 16, so older versions use the deprecated setter.
			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				accountmanagerButton.setBackgroundDrawable(accountmanagerbg);
			} else {
				accountmanagerButton.setBackground(accountmanagerbg);
			}

			// Dismissing first fires the popup's dismiss listener, which re-adds the floating
			// view. The view is then made invisible so it stays hidden while the page is open;
			// show() makes it visible again.
			accountmanagerButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mPopuWin.dismiss();
					mTouchView.setVisibility(View.INVISIBLE);
					Intent myIntent = new Intent(mContext, AccountManager.class);
					((Activity) mContext).startActivityForResult(myIntent,
							REQUEST_MENU_PAGE);

				}
			});
		}

		if (show_orderrecords_button != 0) {
			Button orderrecordButton = (Button) mSettingTable
					.findViewById(show_orderrecords_button);
			Drawable orderrecordbg = ResourcesCompat.getDrawable(
					getResources(), mContext
							.getResources()
							.getIdentifier("touch_order", "drawable",
									mContext.getPackageName()), null);

			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				orderrecordButton.setBackgroundDrawable(orderrecordbg);
			} else {
				orderrecordButton.setBackground(orderrecordbg);
			}
			orderrecordButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopuWin.dismiss();
					mTouchView.setVisibility(View.INVISIBLE);
					Intent myIntent = new Intent(mContext, OrderRecords.class);
					// Preferences are read at click time, so values stored after setup are the
					// ones passed.
					GameID = settings.getString("GameID", "");
					myIntent.putExtra("GAME_ID", GameID);
					((Activity) mContext).startActivityForResult(myIntent,
							REQUEST_MENU_PAGE);

				}
			});
		}

		if (show_service_button != 0) {

			Button serviceButton = (Button) mSettingTable
					.findViewById(show_service_button);
			// Mirrors the icon badge on the service button when the "hasMessage" preference is
			// set.
			if (settings.getBoolean("hasMessage", false) == true) {
				serviceBadge = new BadgeView(mContext, serviceButton);
				serviceBadge.setText("1");
				serviceBadge.setBadgeMargin(10);
				serviceBadge.show();
			}

			Drawable servicebg = ResourcesCompat.getDrawable(

			getResources(), mContext.getResources()
					.getIdentifier("touch_service", "drawable",
							mContext.getPackageName()), null);

			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				serviceButton.setBackgroundDrawable(servicebg);
			} else {
				serviceButton.setBackground(servicebg);
			}
			serviceButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hides the service badge when the service page opens; the stored "hasMessage"
					// flag is left as it is.
					if (serviceBadge != null) {
						serviceBadge.hide();
					}
					mPopuWin.dismiss();
					mTouchView.setVisibility(View.INVISIBLE);
					Intent myIntent = new Intent(mContext, sdk_service.class);
					GameID = settings.getString("GameID", "");
					server_id = settings.getString("server_id", "");
					chaname = settings.getString("chaname", "");

					myIntent.putExtra("GAME_ID", GameID);
					myIntent.putExtra("server_id", server_id);
					myIntent.putExtra("chaname", chaname);
					((Activity) mContext).startActivityForResult(myIntent,
							REQUEST_MENU_PAGE);
				}
			});
		}

		if (show_fanspage_button != 0) {
			Button fansButton = (Button) mSettingTable
					.findViewById(show_fanspage_button);

			Drawable fansbg = ResourcesCompat
					.getDrawable(getResources(), mContext
							.getResources()
							.getIdentifier("touch_fans", "drawable",
									mContext.getPackageName()), null);

			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				fansButton.setBackgroundDrawable(fansbg);
			} else {
				fansButton.setBackground(fansbg);
			}

			fansButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopuWin.dismiss();
					mTouchView.setVisibility(View.INVISIBLE);
					// Fans and news open the same page; the extra "fansflag" marks the fans
					// request.
					Intent myIntent = new Intent(mContext, NewsPage.class);
					GameID = settings.getString("GameID", "");
					myIntent.putExtra("GAME_ID", GameID);
					myIntent.putExtra("fansflag", "fansflag");
					((Activity) mContext).startActivityForResult(myIntent,
							REQUEST_MENU_PAGE);

				}
			});
		}

		if (show_newspage_button != 0) {
			Button newsButton = (Button) mSettingTable
					.findViewById(show_newspage_button);
			Drawable newsbg = ResourcesCompat.getDrawable(getResources(),
					mContext.getResources().getIdentifier("touch_announcement",
							"drawable", mContext.getPackageName()), null);

			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				newsButton.setBackgroundDrawable(newsbg);
			} else {
				newsButton.setBackground(newsbg);
			}

			newsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopuWin.dismiss();
					mTouchView.setVisibility(View.INVISIBLE);
					Intent myIntent = new Intent(mContext, NewsPage.class);
					GameID = settings.getString("GameID", "");
					myIntent.putExtra("GAME_ID", GameID);
					((Activity) mContext).startActivityForResult(myIntent,
							REQUEST_MENU_PAGE);
				}
			});
		}

		if (show_rewardspage_button != 0) {
			Button rewardsButton = (Button) mSettingTable
					.findViewById(show_rewardspage_button);
			Drawable rewardsbg = ResourcesCompat.getDrawable(getResources(),
					mContext.getResources().getIdentifier("touch_reward",
							"drawable", mContext.getPackageName()), null);

			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				rewardsButton.setBackgroundDrawable(rewardsbg);
			} else {
				rewardsButton.setBackground(rewardsbg);
			}
			rewardsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopuWin.dismiss();
					mTouchView.setVisibility(View.INVISIBLE);
					Intent myIntent = new Intent(mContext, RewardPage.class);
					GameID = settings.getString("GameID", "");
					server_id = settings.getString("server_id", "");
					myIntent.putExtra("GAME_ID", GameID);
					myIntent.putExtra("server_id", server_id);
					((Activity) mContext).startActivityForResult(myIntent,
							REQUEST_MENU_PAGE);
				}
			});
		}
		
		if (show_hami_button != 0) {
			Button hamiButton = (Button) mSettingTable
					.findViewById(show_hami_button);
			Drawable hamibg = ResourcesCompat.getDrawable(getResources(),
					mContext.getResources().getIdentifier("touch_hami",
							"drawable", mContext.getPackageName()), null);

			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				hamiButton.setBackgroundDrawable(hamibg);
			} else {
				hamiButton.setBackground(hamibg);
			}
			hamiButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopuWin.dismiss();
					mTouchView.setVisibility(View.INVISIBLE);
					Intent myIntent = new Intent(mContext, HamiWebview.class);
					GameID = settings.getString("GameID", "");
					server_id = settings.getString("server_id", "");
					myIntent.putExtra("GAME_ID", GameID);
					myIntent.putExtra("server_id", server_id);
					((Activity) mContext).startActivityForResult(myIntent,
							REQUEST_MENU_PAGE);
				}
			});
		}

		if (show_othergame_button != 0) {

			Button othergameButton = (Button) mSettingTable
					.findViewById(show_othergame_button);

			Drawable othergamebg = ResourcesCompat.getDrawable(
					getResources(), mContext
							.getResources()
							.getIdentifier("ic_launcher", "drawable",
									mContext.getPackageName()), null);

			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				othergameButton.setBackgroundDrawable(othergamebg);
			} else {
				othergameButton.setBackground(othergamebg);
			}
			othergameButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mPopuWin.dismiss();
					mTouchView.setVisibility(View.INVISIBLE);
					// The boolean result of openApp is ignored, so nothing opens when the target
					// package has no launch intent.
					openApp(mContext, "com.velmerex.mpal");

				}
			});
		}
	}

	/**
	 * Returns true for every event so this view receives the whole gesture, down through up.
	 */
	private OnTouchListener mTouchListener = new OnTouchListener() {
		// lastX/lastY hold the raw touch point and paramX/paramY the window position at
		// ACTION_DOWN; moves are measured from them.
		float lastX, lastY;
		int paramX, paramY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			float x = event.getRawX();
			float y = event.getRawY();

			// While mTag is 0 the window position is recorded as the gesture's starting offset.
			if (mTag == 0) {
				mOldOffsetX = mWMParams.x;
				mOldOffsetY = mWMParams.y;
			}
			// Clears any slide so the icon sits at its real window position while touched.
			mIconImageView.clearAnimation();

			if (badge != null) {
				badge.clearAnimation();
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// getX/getY are relative to the view, unlike the raw coordinates passed to the
				// helpers.
				mTouchStartX = event.getX();
				mTouchStartY = event.getY();

				motionActionDownEvent(x, y);

				break;
			case MotionEvent.ACTION_MOVE:

				motionActionMoveEvent(x, y);

				break;
			case MotionEvent.ACTION_UP:

				motionActionUpEvent(x, y);

				// The edge slide is scheduled after every release, a tap included.
				if (mTouchView != null) {
					motionActionDefaultEvent(x, y);
				}
				break;
			default:
				break;
			}
			return true;
		}

		// Picks the slide from the release point by the same rules as the drag snap. Within 200 px
		// of the top it slides up, within 200 px of the bottom down, otherwise left or right by
		// which half x is in, each by half the icon's size. A release exactly at y == height / 2
		// matches no branch and schedules no slide.
		private void motionActionDefaultEvent(final float x, final float y) {
			if (mContext != null && mTouchView != null) {
				if (buttonMoveHandler != null) {
					// Dropping pending callbacks keeps only the slide for the latest release.
					buttonMoveHandler.removeCallbacksAndMessages(null);
				}

				buttonMoveHandler = new Handler();
				buttonMoveHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						// Example: height 1920 and a release at y 150 means 150 < 960 and 150 <
						// 200, so the icon slides up.
						if (y < height / 2) {
							if (y < 200) {
								TranslateAnimation translateAnimation = new TranslateAnimation(
										0, 0, 0,
										0 - mIconImageView.getHeight() * 1 / 2);
								translateAnimation.setFillAfter(true);
								translateAnimation.setDuration(1000);
								mIconImageView
										.startAnimation(translateAnimation);

								if (badge != null && badge.isShown() == true) {
									badge.startAnimation(translateAnimation);
								}

							} else if (x < width / 2) {
								TranslateAnimation translateAnimation = new TranslateAnimation(
										0, 0
												- mIconImageView.getWidth() * 1
												/ 2, 0, 0);
								translateAnimation.setFillAfter(true);
								translateAnimation.setDuration(1000);
								mIconImageView
										.startAnimation(translateAnimation);

								if (badge != null && badge.isShown() == true) {
									badge.startAnimation(translateAnimation);
								}

							} else {
								TranslateAnimation translateAnimation = new TranslateAnimation(
										0, mIconImageView.getWidth() * 1 / 2, 0,
										0);
								translateAnimation.setFillAfter(true);
								translateAnimation.setDuration(1000);
								mIconImageView
										.startAnimation(translateAnimation);

								if (badge != null && badge.isShown() == true) {
									badge.startAnimation(translateAnimation);
								}

							}

						} else if (y > height / 2) {
							// Example: height 1920 and y 1800 give 1920 - 1800 = 120, under 200,
							// so the icon slides down.
							if ((height - y) < 200) {
								TranslateAnimation translateAnimation = new TranslateAnimation(

								0, 0, 0,
										mIconImageView.getHeight() * 1 / 2);
								translateAnimation.setFillAfter(true);
								translateAnimation.setDuration(1000);
								mIconImageView
										.startAnimation(translateAnimation);

								if (badge != null && badge.isShown() == true) {
									badge.startAnimation(translateAnimation);
								}

							} else if (x < width / 2) {
								TranslateAnimation translateAnimation = new TranslateAnimation(
										0, 0
												- mIconImageView.getWidth() * 1
												/ 2, 0, 0);
								translateAnimation.setFillAfter(true);
								translateAnimation.setDuration(1000);
								mIconImageView
										.startAnimation(translateAnimation);

								if (badge != null && badge.isShown() == true) {
									badge.startAnimation(translateAnimation);
								}

							} else {
								TranslateAnimation translateAnimation = new TranslateAnimation(
										0, mIconImageView.getWidth() * 1 / 2, 0,
										0);
								translateAnimation.setFillAfter(true);
								translateAnimation.setDuration(1000);
								mIconImageView
										.startAnimation(translateAnimation);

								if (badge != null && badge.isShown() == true) {
									badge.startAnimation(translateAnimation);
								}

							}
						}
					}
				}, 5 * 1000);
			}
		}

		private void motionActionDownEvent(float x, float y) {
			lastX = x;
			lastY = y;
			paramX = mWMParams.x;
			paramY = mWMParams.y;

			backPointX = (int) x;
			backPointY = (int) y;
		}

		// Stops any pending slide, then moves the window by the finger's travel since ACTION_DOWN.
		private void motionActionMoveEvent(float x, float y) {
			if (buttonMoveHandler != null) {
				buttonMoveHandler.removeCallbacksAndMessages(null);
			}
			// Example: a down at raw (100, 500) with the window at (0, 480), then a move to (160,
			// 540), gives dx 60 and dy 40 and places the window at (60, 520).
			int dx = (int) (x - lastX);
			int dy = (int) (y - lastY);
			mWMParams.x = paramX + dx;
			mWMParams.y = paramY + dy;
			// Marks a drag so the starting offset is not recaptured on later events of this
			// gesture.
			mTag = 1;
			mWManager.updateViewLayout(mTouchView, mWMParams);
		}

		// Treats the release as a tap when the window ended within 20 px of its down position on
		// both axes; otherwise it snaps to an edge.
		private void motionActionUpEvent(float x, float y) {
			newOffsetX = mWMParams.x;
			newOffsetY = mWMParams.y;
			// The bounds are strict, so with paramX 0 a final x of 15 is a tap and 20 is a drag.
			if (paramX - 20 < newOffsetX && paramX + 20 > newOffsetX
					&& paramY - 20 < newOffsetY && paramY + 20 > newOffsetY) {

				if (badge != null) {
					badge.hide();
				}
				// Centres the floating view, which is then removed while the popup is open.
				mWMParams.x = midX;
				mWMParams.y = midY;
				mWManager.updateViewLayout(mTouchView, mWMParams);
				mPopuWin = new PopupWindow(mSettingTable, popupwinlength,
						popupwinlength);
				mPopuWin.setOutsideTouchable(true);
				mPopuWin.setTouchable(true);
				// A non-null background lets a PopupWindow close on outside touches on older
				// platform versions.
				mPopuWin.setBackgroundDrawable(new BitmapDrawable());
				// On an outside touch, hideSettingTable dismisses the popup, and the dismiss
				// listener re-adds the view at the release offset. hideSettingTable then moves it
				// to backPointX/backPointY, the raw point of the touch-down.
				mPopuWin.setTouchInterceptor(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							hideSettingTable();
							return true;
						}
						return false;
					}
				});

				mPopuWin.setContentView(mSettingTable);

				// Limits the gesture-start offsets to half the screen in each direction, e.g. with
				// midX 540 an offset of 900 becomes 540 and -900 becomes -540.
				if (Math.abs(mOldOffsetX) > midX) {
					if (mOldOffsetX > 0) {
						mOldOffsetX = midX;
					} else {
						mOldOffsetX = -midX;
					}
				}
				if (Math.abs(mOldOffsetY) > midY) {
					if (mOldOffsetY > 0) {
						mOldOffsetY = midY;
					} else {
						mOldOffsetY = -midY;
					}
				}

				// A missing style name yields 0, which leaves the default popup animation.
				int AnimationPreview = mContext
						.getResources()
						.getIdentifier("AnimationPreview", "style",
								mContext.getPackageName());

				mPopuWin.setAnimationStyle(AnimationPreview);
				// Focusable lets the popup take key events such as back and receive touches
				// outside its bounds.
				mPopuWin.setFocusable(true);
				mPopuWin.update();

				if (mPopuWin != null) {
					mPopuWin.showAtLocation(mSettingTable, Gravity.CENTER, 0, 0);
				}
				// The floating view is detached while the popup shows; the dismiss listener adds
				// it back, so it is never added twice.
				mWManager.removeView(mTouchView);

				// Only one polling timer is created. clearTimerThread nulls mTimer, so a later
				// popup can start a new timer.
				if (null == mTimer) {
					catchSettingTableDismiss();
				}

				// Restores the floating view at the position it had on release.
				mPopuWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						mWMParams.x = newOffsetX;
						mWMParams.y = newOffsetY;
						mWManager.addView(mTouchView, mWMParams);
					}
				});

			} else {
				// A drag release: clears the drag mark and snaps the window to the top or bottom
				// edge near those edges, or else to the left or right edge.
				mTag = 0;

				// Example: width 1080, height 1920, release at raw (300, 900) with touch start
				// (40, 50). 900 < 960, 900 >= 200 and 300 < 540, so the window goes to x 0, y 850.
				if (y < height / 2) {
					if (y < 200) {
						mWMParams.x = (int) (x - mTouchStartX);
						mWMParams.y = 0;
					} else if (x < width / 2) {
						mWMParams.x = 0;
						mWMParams.y = (int) (y - mTouchStartY);
					} else {
						mWMParams.x = width;
						mWMParams.y = (int) (y - mTouchStartY);
					}

				} else if (y > height / 2) {
					if ((height - y) < 200) {
						mWMParams.x = (int) (x - mTouchStartX);
						mWMParams.y = height;
					} else if (x < width / 2) {
						mWMParams.x = 0;
						mWMParams.y = (int) (y - mTouchStartY);
					} else {
						mWMParams.x = width;
						mWMParams.y = (int) (y - mTouchStartY);
					}
				}

				mWManager.updateViewLayout(mTouchView, mWMParams);
			}
		}
	};

	/**
	 * Detaches the floating view, tells the listener and stops the polling timer.
	 */
	public void quitTouchView() {
		if (null != mTouchView) {
			try {
				// removeView throws when the view is not attached, as while the popup is open; the
				// exception is logged, mTouchView keeps its value and the listener is still
				// notified.
				mWManager.removeView(mTouchView);
				mTouchView = null;
			} catch (Exception e) {
				Log.d("", e.toString());
			}
		}

		// The listener must be non-null, since it is called without a check.
		mServiceListener.OnCloseService(true);
		clearTimerThread();
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds this view; the timer thread only posts messages to it.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 0 means the popup has closed, so the icon drawable is reset and polling
			// stops. Message 1 means it is still showing, so the same drawable is set and polling
			// goes on.
			if (msg.what == 0) {
				int touch_ic = mContext
						.getResources()
						.getIdentifier("box_n", "drawable",
								mContext.getPackageName());
				mIconImageView.setBackgroundDrawable(getResources()
						.getDrawable(touch_ic));
				clearTimerThread();
			} else if (msg.what == 1) {
				int touch_ic = mContext
						.getResources()
						.getIdentifier("box_n", "drawable",
								mContext.getPackageName());
				mIconImageView.setBackgroundDrawable(getResources()
						.getDrawable(touch_ic));
			}
		}
	};

	/**
	 * Timer tasks run on the Timer's own thread, so the task only reports popup state through the
	 * handler.
	 */
	private void catchSettingTableDismiss() {
		mTimer = new Timer();
		mTask = new TimerTask() {

			@Override
			public void run() {
				if ((mPopuWin != null) && (mPopuWin.isShowing())) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		};
		// Runs at once and then every 100 ms until clearTimerThread cancels it.
		mTimer.schedule(mTask, 0, 100);
	}

	/**
	 * Nulling both fields lets the next tap start a fresh timer.
	 */
	private void clearTimerThread() {
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * One toast is reused, so repeated calls replace its text instead of queueing new toasts.
	 */
	private Toast mToast;

	public void showToast(Context context, String text) {
		if (mToast == null) {
			mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * Dismisses the popup first, then shows the message.
	 */
	private void hideSettingTable(String content) {
		hideSettingTable();
		showToast(mContext, content);
	}

	/**
	 * Does nothing before the first tap. Dismissing runs the dismiss listener first, and then the
	 * window is moved to the last touch-down point.
	 */
	private void hideSettingTable() {
		if (null != mPopuWin) {
			mPopuWin.dismiss();
			mWMParams.x = backPointX;
			mWMParams.y = backPointY;
			if (null != mTouchView) {
				mWManager.updateViewLayout(mTouchView, mWMParams);
			}
		}
	}

	/**
	 * Large and xlarge screen-size classes both count as tablets.
	 */
	private static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Cancels only pending slide animations; the popup-polling timer keeps running.
	 */
	public void stopButtonThread() {
		if (buttonMoveHandler != null) {
			buttonMoveHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * GONE hides the view without removing its window; calling this before initTouchViewEvent, or
	 * after quitTouchView cleared mTouchView, throws NullPointerException.
	 */
	public void hide() {
		mTouchView.setVisibility(View.GONE);
	}

	public void show() {
		mTouchView.setVisibility(View.VISIBLE);
	}

	/**
	 * Launches another installed app by package name and reports whether a launch intent existed.
	 */
	private static boolean openApp(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		Intent i = manager.getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity.
		if (i == null) {
			return false;

		}
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		context.startActivity(i);
		return true;
	}
}
