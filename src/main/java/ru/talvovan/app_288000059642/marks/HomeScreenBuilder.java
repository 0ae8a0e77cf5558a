/*
 * Builds the home screen's menu column inside views handed over by bind: a stack of link rows,
 * taken from the homepage configuration or else a fixed set of six default rows, with an optional
 * banner of the current group inserted at its top. refreshMenu rebuilds the rows and measures
 * their height into menuHeight, then calls showBanner, which uses that height to size the banner's
 * bottom padding. Each row comes from createLinkRow, whose click listener reads the URL from the
 * clicked view's tag and opens it either in WebAppUrlActivity or through LinkClickHandler. Call
 * bind before the other methods, since they work on the views and activity it stores.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.WebAppUrlActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.LinkClickHandler;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent.HomepageConfig;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent.HomepageLink;
import ru.talvovan.app_288000059642.utils.UrlRoutes;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class HomeScreenBuilder {
	private BaseActivity activity = null;
	private LinearLayout rootLayout = null;
	private ScrollView scrollView = null;
	private LinearLayout contentLayout = null;
	/**
	 * Holds the link rows and, at index 0, the banner when one is shown.
	 */
	private LinearLayout menuLayout = null;
	/**
	 * Current banner container, kept so showBanner can remove the previous banner before adding a
	 * new one.
	 */
	private LinearLayout bannerLayout = null;

	/**
	 * Measured height in pixels of the menu after the last refreshMenu; stays 0 when no row was
	 * added or no menu layout is bound.
	 */
	public int menuHeight = 0;

	/**
	 * Replaces all bound views and clears any rows left in the menu from an earlier binding.
	 */
	public void bind(@NonNull BaseActivity activity, @NonNull LinearLayout rootLayout, @NonNull ScrollView scrollView, @NonNull LinearLayout contentLayout, @NonNull LinearLayout menuLayout) {
		this.activity = activity;
		this.rootLayout = rootLayout;
		this.scrollView = scrollView;
		this.menuLayout = menuLayout;
		this.contentLayout = contentLayout;
		this.resetViews();
	}

	/**
	 * Keeps the scrollbar permanently visible and empties the menu.
	 */
	private void resetViews() {
		if (scrollView != null) {
			scrollView.setScrollbarFadingEnabled(false);
		}
		if (menuLayout != null) {
			menuLayout.removeAllViews();
		}
	}

	/**
	 * A null bitmap falls back to the bundled clouds drawable; does nothing before bind.
	 */
	public void setBackgroundBitmap(Bitmap backgroundBitmap) {
		if (this.scrollView == null) {
			return;
		}
		Drawable backDrawable = DrawableUtils.getDrawable(activity, R.drawable.clouds);
		if (backgroundBitmap != null) {
			backDrawable = new BitmapDrawable(DrawableUtils.getResources(), backgroundBitmap);
		}
		WebCompat.setBackgroundCompat(scrollView, backDrawable);
	}

	public void refreshMenu() {
		this.menuHeight = 0;

		if (this.menuLayout != null) {
			this.menuLayout.removeAllViews();

			// Source order: a homepage config of type 0 supplies the links, otherwise the loaded
			// HomepageManager links are used; a type-0 config with no links leaves the list empty
			// and so leads to the default rows below.
			ArrayList<HomepageLink> menuItems = new ArrayList<>();

			HomepageConfig homepageConfig = UnauthorizedContent.getHomepage();
			if ((homepageConfig != null) && (homepageConfig.getType() == 0)) {
				ArrayList<HomepageLink> l = homepageConfig.getLinks();
				if ((l != null) && (l.size() > 0)) {
					menuItems.addAll(l);
				}
			} else if (HomepageManager.isLoaded() && (HomepageManager.getLinks().size() > 0)) {
				ArrayList<HomepageLink> l = HomepageManager.getLinks();
				menuItems.addAll(l);
			}

			int visibleCount = 0;
			if (menuItems.size() > 0) {
				this.menuLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				// req_visibility becomes 1 after the first row is added, so only later rows get a
				// top padding. Example: links [A, null, B] give A with no top padding, skip the
				// null, and give B a top padding. These rows pass corner_visible false, so they
				// stretch to full width on a rounded primary-colored background.
				for (int i = 0, req_visibility = 0; i < menuItems.size(); i++) {
					HomepageLink next_item = menuItems.get(i);
					if (next_item != null) {
						View item_view = createLinkRow(next_item.name, next_item.url, null, (req_visibility != 0), false, false, next_item.openInApp);
						if (item_view != null) {
							visibleCount++;
							this.menuLayout.addView(item_view);
							req_visibility = 1;
						}
					}
				}
			}

			// Fallback when no configured row was produced, because the list was empty or every
			// entry was null or had neither name nor URL. These rows use corner_visible true:
			// transparent, content-wide, with dark text, left aligned.
			if (visibleCount == 0) {
				this.menuLayout.setGravity(Gravity.LEFT);
				boolean req_visibility = false;

				// An explicit icon name is passed here, so the URL-based icon lookup in
				// createLinkRow is skipped.
				View contacts = createLinkRow("Контакты", UrlRoutes.getContactsUrl(), "vmg_main_menu_item_contact", false, false, true, false);
				if (contacts != null) {
					this.menuLayout.addView(contacts);
					visibleCount++;
					req_visibility = true;
				}

				View pmessages = createLinkRow("Переписка", UrlRoutes.getDialogsUrl(), "vmg_main_menu_item_messages", req_visibility, false, true, false);
				if (pmessages != null) {
					this.menuLayout.addView(pmessages);
					visibleCount++;
					req_visibility = true;
				}

				// createMenuItem is createLinkRow with showInWebApp false.
				View forums = createMenuItem("Каналы", UrlRoutes.getFeedsUrl(), "vmg_main_menu_item_forums", req_visibility, false, true);
				if (forums != null) {
					this.menuLayout.addView(forums);
					visibleCount++;
					req_visibility = true;
				}

				View adds = createMenuItem("Сервисы", UrlRoutes.getAppsUrl(), "vmg_main_menu_item_apps", req_visibility, false, true);
				if (adds != null) {
					this.menuLayout.addView(adds);
					visibleCount++;
					req_visibility = true;
				}

				View marks = createMenuItem("Пометки", UrlRoutes.getMarksUrl(), "vmg_main_menu_item_marks_group_dark", req_visibility, false, true);
				if (marks != null) {
					this.menuLayout.addView(marks);
					visibleCount++;
					req_visibility = true;
				}

				View search = createMenuItem("Поиск", UrlRoutes.getSearchUrl(), "vmg_main_menu_item_search", req_visibility, false, true);
				if (search != null) {
					this.menuLayout.addView(search);
					visibleCount++;
				}
			}

			if (visibleCount > 0) {
				// UNSPECIFIED in both directions gives the rows' natural height, independent of
				// the parent's current size.
				this.menuLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				this.menuHeight = this.menuLayout.getMeasuredHeight();
			}
		}

		// Runs even without a bound menu; showBanner then returns at once.
		showBanner(false);
	}

	/**
	 * Pixel sizes for 15dp and 5dp, computed on the first createLinkRow call from its activity and
	 * shared by every instance; -1 means not yet computed.
	 */
	private static int paddingLarge = -1;
	private static int paddingSmall = -1;

	public @Nullable View createMenuItem(@Nullable String text,
											@Nullable String url,
											@Nullable String backImgName,
											boolean topPadding,
											boolean bottomPadding,
											boolean corner_visible) {
		return createLinkRow(text, url, backImgName, topPadding, bottomPadding, corner_visible, false);
	}

	/**
	 * Returns null when both caption and URL are empty or the activity is not alive. The outer
	 * layout carries the top and bottom padding; the inner cell holds the icon and the caption and
	 * takes the clicks.
	 */
	public @Nullable View createLinkRow(@Nullable final String caption,
										@Nullable final String url,
										@Nullable String backImgName,
										final boolean topPadding,
										final boolean bottomPadding,
										final boolean corner_visible,
										final boolean showInWebApp) {
		final String TAG = "BHPContr";
		final boolean text_visible = ((caption != null) && (caption.length() > 0));
		final boolean url_visible = (url != null) && (url.length() > 0);
		if (!url_visible && !text_visible) {
			AppLogger.logWarning(TAG, "getViewForUrl ! no url and caption");
			return null;
		}

		if (!BaseActivity.isAlive(activity)) {
			return null;
		}

		LinearLayout pager_item = new LinearLayout(activity);
		LinearLayoutCompat.LayoutParams pager_item_prm = new LinearLayoutCompat.LayoutParams(corner_visible ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pager_item.setGravity(Gravity.CENTER_HORIZONTAL);
		pager_item.setOrientation(LinearLayout.HORIZONTAL);
		pager_item.setLayoutParams(pager_item_prm);
		if (paddingLarge < 0) {
			paddingLarge = TextStyleUtils.dpToPx(15.0f, activity);
		}
		if (paddingSmall < 0) {
			paddingSmall = TextStyleUtils.dpToPx(5.0f, activity);
		}
		pager_item.setPadding(0, (topPadding ? paddingLarge : 0), 0, (bottomPadding ? paddingLarge : 0));

		// Without an explicit icon name, the first URL predicate that matches picks the icon, so
		// the order of these checks decides ties; a URL matching none gets the default link image.
		if (backImgName == null) {
			if (UrlRoutes.isDialogUrl(url)) {
				backImgName = "vmg_main_menu_item_messages_inverted";
			} else if (UrlRoutes.isFeedUrl(url)) {
				backImgName = "vmg_main_menu_item_forums_inverted";
			} else if (UrlRoutes.isAppUrl(url)) {
				backImgName = "vmg_main_menu_item_apps_inverted";
			} else if (UrlRoutes.isInfoUrl(url)) {
				backImgName = "vmg_new_info";
			} else if (UrlRoutes.isContactsUrl(url)) {
				backImgName = "vmg_main_menu_item_contact_inverted";
			} else if (UrlRoutes.isDialogsUrl(url)) {
				backImgName = "vmg_main_menu_item_messages_inverted";
			} else if (UrlRoutes.isFeedsUrl(url)) {
				backImgName = "vmg_main_menu_item_forums_inverted";
			} else if (UrlRoutes.isAppsUrl(url)) {
				backImgName = "vmg_main_menu_item_apps_inverted";
			} else if (UrlRoutes.isMarksUrl(url)) {
				backImgName = "vmg_main_menu_item_marks_inverted";
			} else if (UrlRoutes.isSettingsUrl(url)) {
				backImgName = "vmg_main_menu_item_settings_inverted";
			} else if (UrlRoutes.isSearchUrl(url)) {
				backImgName = "vmg_main_menu_item_search_inverted";
			} else {
				backImgName = "vmg_default_link_img";
			}
		}

		// Example: backImgName "vmg_default_link_img" gives
		// "@drawable;vmg_empty_scale=2f;vmg_default_link_img", which DrawableUtils.getDrawable
		// resolves.
		String strIconUrl = String.format("@drawable;vmg_empty_scale=2f;%s", backImgName);

		LinearLayout url_cell = new LinearLayout(activity);
		if (!corner_visible) {
			Drawable item_bg = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
			if (item_bg != null) {
				// mutate on a fresh copy gives this row its own state, so setColor does not
				// recolor other drawables loaded from the same resource; the cast expects the
				// resource to be a shape drawable.
				item_bg = item_bg.getConstantState().newDrawable().mutate();
				((GradientDrawable) item_bg).setColor(DrawableUtils.getColor(activity, R.color.colorPrimary));
				WebCompat.setBackgroundCompat(url_cell, item_bg);
			}
		} else {
			url_cell.setBackgroundColor(Color.TRANSPARENT);
		}
		LinearLayoutCompat.LayoutParams url_cell_prm = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		url_cell.setGravity(Gravity.CENTER_VERTICAL);
		url_cell.setOrientation(LinearLayout.HORIZONTAL);
		url_cell.setLayoutParams(url_cell_prm);
		// Vertical padding is half the horizontal, using integer division: at 45px, the sides get
		// 45 and the top and bottom get 22.
		url_cell.setPadding(paddingLarge, paddingLarge / 2, paddingLarge, paddingLarge / 2);

		ImageView url_image = new ImageView(activity);
		Drawable icon_drawable = DrawableUtils.getDrawable(strIconUrl);
		if (icon_drawable != null) {
			// Copied for the same reason as the background, so one row's icon state is not shared
			// with others.
			icon_drawable = icon_drawable.getConstantState().newDrawable().mutate();
		}
		url_image.setImageDrawable(icon_drawable);

		TextView text_view = new TextView(activity);
		text_view.setPadding(paddingSmall, 0, 0, 0);
		// White text on the colored background when corner_visible is false, colorPrimaryDark on
		// the transparent cell otherwise.
		text_view.setTextColor((corner_visible ? DrawableUtils.getColor(activity, R.color.colorPrimaryDark) : Color.parseColor("#FFFFFF")));
		TextStyleUtils.applyTextSize(text_view, activity);
		text_view.setTypeface(text_view.getTypeface(), Typeface.BOLD);
		TextStyleUtils.applyFont(text_view);
		text_view.setSingleLine(true);
		text_view.setEllipsize(TextUtils.TruncateAt.END);
		text_view.setText(caption);

		// A single listener serves the cell, icon and caption. It reads the URL from the view's
		// tag at click time, so a row built with a null URL shows its caption but ignores clicks.
		final View.OnClickListener show_on_click = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == null) {
					return;
				}
				Object defUrlViewTag = view.getTag();
				if (defUrlViewTag == null) {
					return;
				}
				if (defUrlViewTag instanceof String) {
					final String request = (String) defUrlViewTag;
					boolean opened = false;

					// Web-app path: the URL is normalized, gets auth_token and run_mode=app
					// parameters, and opens in WebAppUrlActivity titled with the caption or a
					// default title. opened is set true whether or not the start succeeds.
					if (showInWebApp) {
						String processedUrl = StringUtils.addUrlParam(StringUtils.normalizeUrl(request), "auth_token", SessionManager.getAuthToken());
						processedUrl = StringUtils.addUrlParam(processedUrl, "run_mode", "app");

						Intent intent = new Intent(activity, WebAppUrlActivity.class);
						BundleUtils.putString(intent, "web_app_title_param", StringUtils.orDefault(caption, "Приложение"));
						BundleUtils.putString(intent, "web_app_start_url_param", processedUrl);
						BundleUtils.putBoolean(intent, "web_app_back_is_arrow_param", false);
						BaseActivity.startActivitySafely(activity, intent, String.format("%s:homepage_url_click=%s", TAG, processedUrl));
						opened = true;
					}

					// default url処理
					if (!opened) {
						// Otherwise LinkClickHandler gets the raw URL; if it reports failure, the
						// URL is logged and a toast is shown while the activity is alive.
						opened = LinkClickHandler.openUrlInternal(request, activity, null, -1, -1, false, caption);
						if (!opened) {
							AppLogger.logWarning(TAG, String.format("not processed url =\"%s\"", StringUtils.orDefault(request, "(null)")));
							if (BaseActivity.isAlive(activity)) {
								String strWrongUrl = String.format("Не удалось обработать ссылку \"%s\"", StringUtils.orDefault(request, ""));
								Toast.makeText(activity, strWrongUrl, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

			}
		};

		// Every clickable part carries the same URL tag, so a click anywhere in the row resolves
		// to one target.
		url_cell.setTag(url);
		url_cell.setOnClickListener(show_on_click);
		url_image.setTag(url);
		url_image.setOnClickListener(show_on_click);
		text_view.setTag(url);
		text_view.setOnClickListener(show_on_click);

		url_cell.addView(url_image);
		url_cell.addView(text_view);

		pager_item.addView(url_cell);

		return pager_item;
	}

	/**
	 * Returns a banner only when the app is branded with a group and that group's largest avatar
	 * is available from ImageCache. SessionManager.setUserFlags runs with the current group, even
	 * a null one, before the bitmap is read.
	 */
	public @Nullable Drawable loadBannerDrawable() {
		if (!GroupSeeder.isBrandedWithGroup()) {
			return null;
		}

		Element group = GroupSeeder.getCurrentGroup();
		SessionManager.setUserFlags(group);
		Bitmap profile_bitmap = null;
		if (group != null) {
			String profile_image_url = group.getMaxAvatarTag();
			if (profile_image_url != null) {
				profile_bitmap = ImageCache.getBitmap(null, profile_image_url);
			}
		}

		Drawable result = null;
		// The bitmap is only scaled down, never up, keeping its aspect ratio: height first to at
		// most 20% of display height, then width to at most 80% of display width. Example: on a
		// 1080x1920 display the limits are 864 and 384; a 1000x500 avatar becomes 768x384, and 768
		// already fits the width limit.
		if ((profile_bitmap != null) && (activity != null)) {
			Point display_size = activity.getDisplaySize();
			int max_bm_w = (int) (((float) display_size.x) * 0.8f);
			float bm_w = profile_bitmap.getWidth();
			float bm_h = profile_bitmap.getHeight();
			float bm_ih = (float) ((int) (((float) display_size.y) * 0.2f));

			if ((bm_h > bm_ih) || (bm_w > max_bm_w)) {
				if (bm_h > bm_ih) {
					bm_w *= (bm_ih / bm_h);
					bm_h = bm_ih;
				}
				if (bm_w > max_bm_w) {
					bm_h *= ((float) max_bm_w / bm_w);
					bm_w = max_bm_w;
				}
				profile_bitmap = Bitmap.createScaledBitmap(profile_bitmap, (int) bm_w, (int) bm_h, true);
			}

			result = new BitmapDrawable(DrawableUtils.getResources(), profile_bitmap);
		}

		return result;
	}

	/**
	 * Removes any previous banner and centers the content. Without a banner drawable it stops
	 * there; with one, the banner goes to the top of the menu and the content is aligned to the
	 * top, centered horizontally.
	 */
	public void showBanner(boolean visible) {
		if ((this.rootLayout == null) || (this.menuLayout == null)) {
			return;
		}

		if (this.bannerLayout != null) {
			this.menuLayout.removeView(this.bannerLayout);
			this.bannerLayout = null;
		}
		if (this.contentLayout != null) {
			this.contentLayout.setGravity(Gravity.CENTER);
		}
		Drawable banner = loadBannerDrawable();
		if (banner == null) {
			return;
		}

		int screen_height = this.activity.getScreenHeight();
		int offset = TextStyleUtils.dpToPx(15.0f, this.activity);
		// loadBannerDrawable only ever returns a BitmapDrawable, which this cast relies on.
		int banner_height = ((BitmapDrawable) banner).getBitmap().getHeight();
		// off_height is half of the screen height left after the menu and two offsets; a banner
		// that fits gets a bottom padding that fills the gap, never below offset. Example: screen
		// 1920, menu 600, offset 45 gives off_height 615; a 384px banner gets padding max(231, 45)
		// = 231, while a 700px banner keeps 45.
		int off_height = (screen_height - this.menuHeight - offset * 2) / 2;
		if (off_height >= banner_height) {
			offset = Math.max(off_height - banner_height, offset);
		}

		this.bannerLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.bannerLayout.setOrientation(LinearLayout.VERTICAL);
		this.bannerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		this.bannerLayout.setLayoutParams(prm);
		this.bannerLayout.setPadding(0, 0, 0, offset);

		ImageView banner_image = new ImageView(this.activity);
		banner_image.setImageDrawable(banner);
		this.bannerLayout.addView(banner_image);
		// The current group is looked up again at click time, so the tap opens whatever group is
		// current then.
		banner_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Element group = GroupSeeder.getCurrentGroup();
				if (group != null) {
					BaseActivity.openGroup(activity, group);
				}
			}
		});
		// Index 0 puts the banner above every menu row.
		this.menuLayout.addView(this.bannerLayout, 0);
		this.contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	}
}
