/*
 * Shows the users on the blacklist held by ComplaintUtils in a list, with a header, an empty-state
 * view and a footer holding a clear-all button. bindViews stores the views and then runs setup,
 * which loads the list synchronously, attaches a BlacklistAdapter with three click handlers (user
 * info, messages and a per-user context menu) and styles the header and button. Later reloads come
 * from refresh or handleMessage: they build the new list on the calling thread and swap it into
 * the adapter's list on the UI thread. updateVisibility ties the empty view, footer and clear-all
 * row to the current number of entries.
 */
package ru.talvovan.app_288000059642.marks;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.BlacklistAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ComplaintUtils;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class UserListPanel
{
    /**
     * The adapter receives this list object. reload changes it in place with clear and addAll and
     * then notifies the adapter.
     */
    private ArrayList<Element> items = new ArrayList<Element>();
    private BlacklistAdapter adapter;
    private BaseActivity activity = null;
    private LinearLayout footerLayout, clearAllLayout;
    private TextView clearAllButton;
    private ListView listView;
    private LinearLayout emptyLayout;
    private LinearLayout headerLayout;
    private TextView titleView;


    /**
     * No views are bound yet; bindViews must be called before the panel shows anything.
     */
    public UserListPanel(BaseActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Runs from bindViews. reload(false) fills items synchronously before the adapter exists, so
     * there is nothing to notify yet. p is the header padding and stays 0 without a title view.
     */
    private void setup()
    {
        int p = 0;
        reload(false);

        // Each of the three listeners reads the clicked view's tag. The first opens user info for
        // an Element, the second opens messages for a Contact, and the third builds a context menu
        // for a Contact. The type checks make a click on a view with any other tag do nothing.
        adapter = new BlacklistAdapter(activity, items, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null) { return; }
                final Object tagObj = v.getTag();
                // Skipped when the activity is no longer active, so no screen is opened from a
                // finished activity.
                if (tagObj != null && tagObj instanceof Element && BaseActivity.isActive(activity))
                    BaseActivity.showUserInfo(activity, (Element) tagObj);
            }
        },  new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null) { return; }
                final Object tagObj = v.getTag();
                if (tagObj != null && tagObj instanceof Contact && BaseActivity.isActive(activity))
                    BaseActivity.openMessages(activity, ((Contact) tagObj).getId());
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null) { return; }
                final Object tagObj = v.getTag();
                if (tagObj != null && tagObj instanceof Contact)
                {
                    final Contact contact = (Contact)tagObj;
                    final int userId = contact.getId();

                    final ArrayList<MenuEntry> menuItems = new ArrayList<MenuEntry>();

                    // The removal entry is offered only when the blacklist state for this id is
                    // positive.
                    final int state = ComplaintUtils.blacklistState(contact.getId());
                    if (state > 0)
                    {
                        menuItems.add(new MenuEntry(
                                "@drawable;vmg_empty;vmg_context_menu_black_list",
                                "Убрать из черного списка",
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // The state is read again on tap because it may have
                                        // changed between building the menu and the tap; if the
                                        // user is no longer listed, nothing happens.
                                        final int state = ComplaintUtils.blacklistState(contact.getId());
                                        if (state <= 0)
                                            return;

                                        // The dialog reports the choice as an int, and only result
                                        // 2, the first code passed here, removes the user.
                                        final ChoiceSet choice = new ChoiceSet("\"Черный список\"",
                                                "Убрать пользователя из черного списка?",
                                                2, -3);

                                        DialogActivity.showDialog(activity, choice,
                                                new ChoiceSet.OnChoiceListener()
                                                {
                                                    @Override
                                                    public void onChoice(ChoiceSet s, int result)
                                                    {
                                                        // Removal goes through ComplaintUtils; this panel
                                                        // updates its own list only through refresh or
                                                        // handleMessage.
                                                        if (result == 2)
                                                            ComplaintUtils.updateBlacklistUser(contact.getId(), false);
                                                    }
                                                }, false);
                                    }
                                }));
                    }

                    // ---------------- Write message

                    menuItems.add(new MenuEntry(
                            "@drawable;vmg_empty;vmg_new_messages",
                            StringUtils.getString(R.string.action_messages_name),
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    BaseActivity.openMessages(activity, contact.getId());
                                }
                            }));

                    // ---------------- Forum

                    if (contact.isFeedEnabled())
                        menuItems.add(new MenuEntry(
                                "@drawable;vmg_empty;vmg_forums_white",
                                StringUtils.getString(R.string.action_show_user_forum),
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        BaseActivity.showUserForum(activity, contact);
                                    }
                                }));
                    // ---------------- User marks

                    menuItems.add(new MenuEntry(
                            "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                            StringUtils.getString(R.string.action_show_user_marks),
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    BaseActivity.showUserMarks(activity, contact, false);
                                }
                            }));

                    // ---------------- User info

                    menuItems.add(new MenuEntry(
                            "@drawable;vmg_empty;vmg_context_menu_info",
                            StringUtils.getString(R.string.action_show_user_info),
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    BaseActivity.showUserInfo(activity, contact);
                                }
                            }));

                    // ----------------- Complaint

                    if (userId > 0 && userId != NClient.getRvsId())
                    {
                        menuItems.add(new MenuEntry(
                                "@drawable;vmg_empty;vmg_context_menu_complaint",
                                StringUtils.getString(R.string.action_user_complain),
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        if (userId > 0 && userId != NClient.getRvsId())
                                            ComplaintUtils.showComplaintDialog(activity, contact, true, null, "ms_user");
                                    }
                                }));
                    }

                    // The screen size is passed to the menu. This p is a local Point inside the
                    // listener, separate from the padding int in setup.
                    final Point p = activity.getScreenSize();

                    ContextMenus.showMenu(menuItems, activity, v, p.x, p.y,
                            activity.getMenuBackgroundColor(), activity.getMenuTextColor(), false);
                }
            }
        });

        if (listView != null)
        {
            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            listView.setScrollbarFadingEnabled(false);
            listView.setDivider(null);

            ListViewUtils.styleListView(listView, activity, true);
            listView.setAdapter(adapter);
        }

        if (clearAllButton != null)
        {
            final Drawable drawable =
                    DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (drawable != null)
            {
                // Copies the drawable from its constant state and mutates it, so recoloring it
                // does not alter other uses of the same resource.
                final Drawable drawableCopy = drawable.getConstantState().newDrawable().mutate();

                WebCompat.setBackgroundCompat(clearAllButton, drawableCopy);

                // A second mutable copy of the background gets the navigation color. The cast
                // requires the resource to be a GradientDrawable; any other type throws
                // ClassCastException.
                Drawable drawableCopy2 =
                        clearAllButton.getBackground().getConstantState().newDrawable().mutate();

                ((GradientDrawable) drawableCopy2).setColor(
                        DrawableUtils.getColor(activity,
                                R.color.talvovanNavigationColor));

                WebCompat.setBackgroundCompat(clearAllButton, drawableCopy2);
            }

            TextStyleUtils.applyFont(clearAllButton, activity);
            clearAllButton.setTextColor(Color.parseColor("#FFFFFF"));
            TextStyleUtils.setTextSize(clearAllButton, FontSettingsController.getContactsUserNameSize());
            clearAllButton.setTypeface(clearAllButton.getTypeface(), Typeface.BOLD);

            // The button and its row share one listener, so a tap anywhere on the row asks for
            // confirmation before the whole blacklist is cleared.
            final View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final ChoiceSet choice = new ChoiceSet("\"Черный список\"",
                            "Убрать всех пользователей из черного списка?",
                            2, -3);

                    DialogActivity.showDialog(activity, choice, new ChoiceSet.OnChoiceListener()
                    {
                        @Override
                        public void onChoice(ChoiceSet s, int result)
                        {
                            // Only result 2 clears the blacklist; any other result leaves it
                            // unchanged.
                            if (result == 2)
                                ComplaintUtils.clearBlacklist();
                        }
                    }, false);
                }
            };

            clearAllButton.setOnClickListener(listener);

            if (clearAllLayout != null)
                clearAllLayout.setOnClickListener(listener);

            // Gives 5 dp of vertical and 20 dp of horizontal padding.
            final int buttonPadding = TextStyleUtils.dpToPx(5.0f, activity);
            clearAllButton.setPadding(buttonPadding*4, buttonPadding, buttonPadding*4, buttonPadding);
        }

        if (titleView != null)
        {
            TextStyleUtils.applyFont(titleView, activity);
            final float textSize = FontSettingsController.getContactsUserNameSize();
            TextStyleUtils.setTextSize(titleView, textSize);
            titleView.setIncludeFontPadding(false);
            TextStyleUtils.applyTextColor(titleView,
                    activity);
            // The title's text size in pixels becomes the header padding on all sides, e.g. a 16
            // px title gives 16 px padding; without a title view the padding stays 0.
            p = (int)titleView.getTextSize();
        }

        if (headerLayout != null)
        {
            headerLayout.setPadding(p, p, p, p);
            headerLayout.setBackground(null);
        }

        updateVisibility();
    }

    /**
     * The empty view shows only with no entries, the footer with one or more, and the clear-all
     * row only with two or more; e.g. a single blacklisted user shows the footer but hides
     * clear-all.
     */
    private void updateVisibility()
    {
        final boolean hasItems = items.size() > 0;
        final boolean hasMultipleItems = items.size() > 1;

        if (emptyLayout != null)
            emptyLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);

        if (clearAllLayout != null)
            clearAllLayout.setVisibility(hasMultipleItems ? View.VISIBLE : View.GONE);

        if (footerLayout != null)
            footerLayout.setVisibility(hasItems ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the blacklist ids into a local list first, so the lookups iterate a snapshot rather
     * than ComplaintUtils' shared list. Each non-null id is then mapped through
     * Catalog.getElement.
     */
    private void reload(boolean canNotify)
    {
        final ArrayList<Element> loaded = new ArrayList<Element>();
        final ArrayList<Integer> _loaded = new ArrayList<Integer>();
        final ArrayList<Integer> blacklist = ComplaintUtils.blacklist;
        if (blacklist != null)
            _loaded.addAll(blacklist);

        if (_loaded.size() > 0)
            for (Integer id: _loaded)
                if (id != null)
                    loaded.add(Catalog.getElement(id, 2));

        // With canNotify, the swap into items and the adapter notification are posted to the UI
        // thread, because items backs the adapter; the lookups themselves stay on the calling
        // thread.
        if (canNotify)
        {
            BaseActivity.runOnUi(activity, new Runnable()
            {
                @Override
                public void run()
                {
                    items.clear();
                    items.addAll(loaded);

                    // Redraw list
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    updateVisibility();
                }
            });
        }
        else
        {
            // Synchronous path, used by setup before an adapter exists.
            items.clear();
            items.addAll(loaded);
            updateVisibility();
        }
    }

    /**
     * Message 153 rebuilds the list from the blacklist, and 3 and 86 only redraw the existing
     * rows. Always returns false.
     */
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 153:
                reload(true);
                break;
            case 3:
            case 86:
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        return false;
    }

    public void onStart()
    {

    }

    /**
     * Reloads asynchronously; changes appear once the posted UI task runs.
     */
    public void refresh()
    {
        reload(true);
    }

    public void onPause()
    {

    }

    public void onStop()
    {

    }

    /**
     * Any view may be null, since setup and updateVisibility check each one before use. Calling
     * again runs setup again and creates a new adapter.
     */
    public void bindViews(LinearLayout footerLayout,
                          LinearLayout clearAllLayout,
                          TextView clearAllButton,
                          ListView listView,
                          LinearLayout emptyLayout,
                          LinearLayout headerLayout,
                          TextView titleView)
    {
        this.footerLayout  = footerLayout;
        this.clearAllLayout = clearAllLayout;
        this.clearAllButton = clearAllButton;
        this.listView = listView;
        this.emptyLayout = emptyLayout;
        this.headerLayout = headerLayout;
        this.titleView = titleView;

        setup();
    }
}
