/*
 * Shows notes grouped by desktop: a tab strip (a TabStrip or a TabHost) lists desktops from
 * catalog -11, and a ViewPager2 shows the selected desktop's notes, laid out into sectors by
 * NoteGridBuilder, with one dot indicator per page. bindViews stores the views and runs
 * setupViews, and that must happen before any other call that touches views. Switching tabs sets
 * selectedDesktop and calls reloadNotes, which refills the shared notes list, rebuilds pageItems
 * and refreshes the pager adapter. Tapping a note, or a slot with no note, opens a popup to
 * recolor, delete or create a note; a deletion is sent to the server first and applied locally
 * when that request closes. handleMessage reacts to catalog and note change messages by refreshing
 * desktops, reloading notes or scheduling a syncer reload.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.DesktopSectorAdapter;
import ru.talvovan.app_288000059642.adapters.NoteGridBuilder;
import ru.talvovan.app_288000059642.adapters.NoteItem;
import ru.talvovan.app_288000059642.adapters.NoteListAdapter;
import ru.talvovan.app_288000059642.appinfo.NotesSyncer;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.callbacks.PointProvider;
import ru.talvovan.app_288000059642.callbacks.SectionFactory;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class NotesView {
    private BaseActivity activity;
    private NoteSelectListener noteSelectListener;
    private NoteIndexListener noteIndexListener;
    /**
     * Receives onItemAction(null, 7) from notifyTabsUpdated during setup.
     */
    private ItemCallback eventListener;

    /**
     * Holds the notes of the selected desktop only. The same list object is shared with
     * notesAdapter and refilled in place by reloadNotes, so the list adapter sees new contents
     * after notifyDataSetChanged.
     */
    private List<NoteItem> notes;
    private NoteListAdapter notesAdapter;
    private TabHost tabHost;

    private HorizontalScrollView tabsScroll;

    private ListView notesList;
    /**
     * Sector layout built by NoteGridBuilder.layoutNotes; each showPage and reloadNotes replaces
     * it rather than editing it.
     */
    private ArrayList<NoteGridBuilder.Sector> pageItems = new ArrayList<>();
    private DesktopSectorAdapter pagerAdapter = null;
    /**
     * Last page index passed to showPage. A value of -1 means no page has been chosen, which
     * showPage shows as page 0; tab switches reset it to -1.
     */
    private int currentPosition = -1;

    /**
     * Id of the selected desktop as a decimal string, taken from the first token of a tab tag. It
     * stays empty until setupViews picks the first desktop, and an unparsable value loads no
     * notes.
     */
    private String selectedDesktop = "";

    /**
     * Container for the TabStrip path; rebuildTabs hides it when the TabHost path is used.
     */
    private LinearLayout tabsLayout = null;
    private HorizontalScrollView tabsScrollView = null;

    //Tab-strip controller used when useTabsController is set
    private TabStrip tabsController;

    /**
     * Only stores collaborators. The views arrive later through bindViews, and every method that
     * touches them needs that call first.
     */
    public NotesView(BaseActivity activity,
                     PointProvider screenSizeProvider,
                     NoteSelectListener noteSelectListener,
                     NoteIndexListener noteIndexListener,
                     ItemCallback eventListener) {
        this.activity = activity;
        this.screenSizeProvider = screenSizeProvider;
        this.noteSelectListener = noteSelectListener;
        this.noteIndexListener = noteIndexListener;
        this.eventListener = eventListener;
    }

    private void notifyNoteSelected(NoteItem note) {
        if (noteSelectListener != null) {
            noteSelectListener.onNoteSelected(note);
        }
    }

    /**
     * Refills desks in place from catalog -11. Elements with state1 set are dropped and the rest
     * are sorted with Element.levelComparator, so tab order follows level rather than catalog
     * order.
     */
    private void fillDesktops(List<Element> desks)
    {
        desks.clear();
        Catalog.getCatalog(-11).addAllTo(desks);
        if (desks.size()>0) {
            int i=0;
            // The index advances only when nothing was removed, because remove shifts the next
            // element into position i.
            while(i<desks.size()) {
                Element d = desks.get(i);
                if (d.isState1()) {
                    AppLogger.logWarning("NOTEDESK", String.format("fillDesktops %s deleted => remove", d.toString()));
                    desks.remove(d);
                } else {
                    i++;
                }
            }
        }
        Collections.sort(desks, Element.levelComparator());
    }

    /**
     * Copies a catalog color element into a NoteItem, mapping leftPos, topPos and rightPos to
     * sector, row and column. Returns null for a null element or for one with state1 set.
     */
    private NoteItem toNoteItem(Element.ColorElement cel) {
        NoteItem res = null;
        if ((cel != null) && !cel.isState1()) {
            int noteId = cel.getId();
            int type = cel.textFlags;
            String noteText = cel.text;
            int color = cel.colorIndex;
            res = new NoteItem(noteId, color, noteText, type);
            res.sector = cel.leftPos;
            res.row = cel.topPos;
            res.column = cel.rightPos;
        }
        return res;
    }

    /**
     * Searches only the selected desktop's notes, so a note from another desktop, or one that is
     * no longer loaded, yields null.
     */
    private NoteItem findNoteById(int noteId) {
        for (NoteItem n : notes) {
            if (n.noteId==noteId) return n;
        }
        return null;
    }

    /**
     * Returns a fresh list, so callers can clear and refill notes without aliasing. A desktop id
     * that does not parse to a non-negative number, such as the empty selectedDesktop before
     * setup, returns an empty list.
     */
    private List<NoteItem> loadNotesOfDesktop(String desktopId) {
        List<NoteItem> res = new ArrayList<>();
        int desktopIndex = StringUtils.parseIntOrDefault(desktopId, -1);
        if (desktopIndex>=0) {
            AppLogger.logInfo("NOTESACT", ">getNotesOfDesktop for id="+desktopId+" start");
            Element.NoteElement e = (Element.NoteElement) Catalog.getElement(desktopIndex, -11);
            // Iterates over a copy of the snapshot, so changes to the child links during the loop
            // do not affect it.
            List<Element> ls = new ArrayList<>(e.getChildLinks().snapshot());
            for (Element ce: ls) {
                // Only color elements become notes; other child kinds are skipped.
                if (ce instanceof Element.ColorElement) {
                    Element.ColorElement cel = (Element.ColorElement) ce;
                    if (cel.isState1()) continue;

                    NoteItem n = toNoteItem(cel);
                    if (n != null) {
                        //----->debug
                        String nfmt = "  note id=%d caption=%s position: sector=%d,row=%d,column=%d";
                        AppLogger.logInfo("NOTESACT", String.format(nfmt, cel.getId(), cel.getCaption(),
                                 cel.leftPos, cel.topPos, cel.rightPos));
                        //<-----debug

                        res.add(n);
                    }
                }
            }
            AppLogger.logInfo("NOTESACT", ">getNotesOfDesktop for id="+desktopId+" end");
        }
        return res;
    }

    /**
     * Runs once, from bindViews. The syncer and the grid builder are refreshed before desktops and
     * notes are read, and rebuildTabs fills desktopIds before the pager is shown and the first
     * page is laid out.
     */
    private void setupViews() {
        notifyTabsUpdated();
        NotesSyncer.reloadNotes();
        NoteGridBuilder.refresh();
        fillDesktops(desktops);
        // This list object stays the one shared with notesAdapter for the life of the view; later
        // reloads refill it in place.
        notes = new ArrayList<>();
        // With no desktops, notes and selectedDesktop both stay empty.
        if (desktops.size()!=0) {
            selectedDesktop = String.valueOf(desktops.get(0).getId());
            notes.addAll(loadNotesOfDesktop(String.valueOf(desktops.get(0).getId())));
        }
        notesAdapter = new NoteListAdapter(activity, notes);
        notesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        ListViewUtils.styleListView(notesList, activity, true);
        notesList.setAdapter(notesAdapter);
        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NoteItem note = (NoteItem) notesAdapter.getItem(position);
                notifyNoteSelected(note);
            }
        });
        // The list view stays wired but hidden; notes are shown in the pager panel instead.
        notesList.setVisibility(View.GONE);  //switch to panel
        rebuildTabs();
        pagerContainer.setVisibility(View.VISIBLE);
        // Every page change goes through showPage, which rebuilds pageItems from notes and
        // refreshes the adapter.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int idx) { showPage(idx); updateIndicators(); }
            @Override public void onPageScrolled(int a,float b,int c) {}
            @Override public void onPageScrollStateChanged(int s) {}
        });
        // The first call creates pagerAdapter, because it is still null at this point.
        showPage(0);
    }

    /**
     * Lays out the current notes again and shows page idxIn. While pagerAdapter is null (the first
     * call), currentPosition becomes -1 whatever idxIn is. A negative index is shown as page 0, so
     * showPage(-1) displays page 0 and leaves currentPosition at -1.
     */
    private void showPage(int idxIn) {
        currentPosition = idxIn;
        if ((currentPosition<0) || (pagerAdapter==null)) currentPosition = -1;
        int idx = currentPosition;
        if (idx<0) idx = 0;

        final int index = idx;
        synchronized (pageItems) {
            // The layout is rebuilt from notes on every call, so any change to the notes list
            // shows up here.
            pageItems = NoteGridBuilder.layoutNotes(notes);
            // On the first call, builds the adapter with callbacks that open the color popup when
            // a note is tapped and look notes up by id in the current list, then attaches it
            // directly.
            if (pagerAdapter==null) {
                pagerAdapter = new DesktopSectorAdapter(pageItems, activity, new DesktopSectorAdapter.SectorNoteClickListener() {
                    @Override
                    public void onNoteClick(View b, NoteItem note) {
                        showColorPopup(b, note);
                    }
                },
                        new DesktopSectorAdapter.SectorNoteProvider() {
                            @Override
                            public NoteItem getNote(int noteId) {
                                return findNoteById(noteId);
                            }
                        }, noteSelectListener
                );

                pager.setAdapter(pagerAdapter);
                pager.setCurrentItem(index);
                updateIndicators();
            } else {
                // On later calls, the refresh runs through the activity and goes ahead only if
                // pager, pageItems and pagerAdapter are still set when it runs.
                BaseActivity.runOnActivity(activity, new Runnable() {
                    public void run() {
                        if ((pager!=null) && (pageItems!=null) && (pagerAdapter!=null)) {
                            pagerAdapter.refresh(pageItems, pager);
                            pager.setCurrentItem(index);
                            updateIndicators();
                        }
                    }
                });
            }
        }
    }

    /**
     * Keeps one ImageView per pager page in indicatorLayout, drawing the current page with the
     * selected drawable and every other page with the default one. Returns early if the activity
     * is gone or any needed view or the adapter is unset.
     */
    private void updateIndicators() {
        if (!BaseActivity.isAlive(activity)) return;
        if ((indicatorLayout == null) || (pagerAdapter==null) || (pager == null)) return;

        int num = indicatorLayout.getChildCount();
        int total = pagerAdapter.getItemCount();
        int current = pager.getCurrentItem();

        indicatorLayout.setGravity(Gravity.CENTER_VERTICAL);
        indicatorLayout.setBackgroundResource(R.drawable.rounded_corner);

        int p = TextStyleUtils.dpToPx(4, activity);
        // Adds or removes views until the child count equals total. For example, 5 children and 3
        // pages removes the views at indexes 4 and 3, leaving 3.
        if (num < total) {
            for (int i=num; i<total; i++) {
                ImageView iv = new ImageView(activity);
                iv.setPadding(p,p,p,p);
                indicatorLayout.addView(iv);
            }
        } else {
            for (int i=num; i>total; i--) {
                if (i>0) indicatorLayout.removeViewAt(i-1);
            }
        }

        int maxh = 0;
        for (int i=0; i<total; i++) {
            Drawable id = null;
            int drv = R.drawable.pager_indicator_default;
            if (i == current) drv = R.drawable.pager_indicator_selected;
            id = DrawableUtils.getDrawable(activity, drv);

            int h = id.getMinimumHeight();
            if (h>maxh) maxh = h;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each indicator's size is the drawable's minimum size plus padding p on each side,
            // where p is 4dp in pixels.
            lp.width = id.getMinimumWidth() + 2*p;
            lp.height = h + 2*p;

            ImageView iv = (ImageView) indicatorLayout.getChildAt(i);
            iv.setLayoutParams(lp);
            Drawable.ConstantState cs = id.getConstantState();
            // Each view gets its own mutated drawable from the constant state, so a change to one
            // indicator does not alter the state shared with the others.
            iv.setImageDrawable(cs.newDrawable().mutate());

            iv.requestLayout();
            iv.invalidate();
        }
    }

    /**
     * On the TabHost path, measures each tab and sets weights so the tabs fill the screen width
     * when they fit; otherwise they keep their natural widths inside a scroll view. The TabStrip
     * path hands layout to layoutTabs.
     */
    private void invalidateTabsWidth() {
        //balance tab widths so that all tabs fit the window
        AppLogger.logInfo("ONRC", ">tabs:oldnotes");

        if (!useTabsController) {
            if (tabHost != null) {
                // Tab i is taken to be desktop i, because rebuildTabs adds the tabs in desktops
                // order.
                int cnt = desktops.size();
                List<Integer> widths = new ArrayList<>();
                int maxW = 0;
                int totalW = 0;

                //find maximum width of tabs
                for (int i = 0; i < cnt; i++) {
                    int w = 0;
                    View tabView = tabHost.getTabWidget().getChildAt(i);
                    if (tabView != null) {
                        LinearLayout.LayoutParams lprm = (LinearLayout.LayoutParams) tabView.getLayoutParams();

                        // Measures each tab with WRAP_CONTENT values as specs to get its natural
                        // width; a missing tab counts as width 0.
                        tabView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        w = tabView.getMeasuredWidth();
                        if (w > maxW) maxW = w;
                        totalW = totalW + w;
                    }
                    AppLogger.logInfo("ONRC", String.format(">tabs:oldnotes %d need %d", i, w));
                    widths.add(w);
                }
                Point sz = getScreenSize();
                int sw = sz.x;
                AppLogger.logInfo("ONRC", String.format(">tabs:oldnotes max -> %d", maxW));
                AppLogger.logInfo("ONRC", String.format(">tabs:oldnotes screen - %d", sw));
                AppLogger.logInfo("ONRC", String.format(">tabs:oldnotes total - %d", totalW));

                // When the tabs are wider in total than the screen, they scroll instead of being
                // resized.
                boolean scroll = totalW > sw;
                tabsScroll.setScrollbarFadingEnabled(!scroll);

                if ((totalW > 0) && (sw > 0) && !scroll) {
                    //adjust widths for fill the visible space
                    float H = cnt;

                    float sliceWidth = (float) sw / H;  //average tab width
                    AppLogger.logInfo("ONRC", String.format(">tabs:oldnotes avwidth -> %d", (int) sliceWidth));

                    // If the average slot is narrower than the widest tab, widths are scaled in
                    // proportion to fit the screen; otherwise every tab gets the average. Example:
                    // screen 1000 with tabs 200, 300 and 400 (total 900, maximum 400, average
                    // 333.3) scales to 222, 333 and 444.
                    boolean equalWidths = sliceWidth < maxW;
                    int sp = 0;
                    for (int i = 0; i < cnt; i++) {
                        int w = widths.get(i);
                        float wf = w;
                        if (equalWidths) wf = wf * (float) sw / (float) totalW;
                        else wf = sliceWidth;
                        // Truncating to int can leave a few pixels unused; the next step hands
                        // them out.
                        w = (int) wf;
                        sp = sp + w;
                        widths.set(i, w);
                    }

                    //distribute rest space
                    int l = sw - sp;
                    if (l > 0) {
                        float lf = l;
                        // Spreads the leftover evenly, then gives one extra pixel to the first
                        // tabs until it runs out. In the example above 1 pixel is left and one is
                        // 0, so the first tab becomes 223 and the widths sum to 1000.
                        int one = (int) (lf / H);
                        l = l - cnt * one;  //rest for increment by 1

                        AppLogger.logInfo("ONRC", String.format(">tabs:oldnotes left sp=%d one=%d l=%d", (int) lf, one, l));
                        for (int i = 0; i < cnt; i++) {
                            int w = widths.get(i) + one;
                            if (l > 0) {
                                l--;
                                w++;
                            }
                            AppLogger.logInfo("ONRC", String.format(">tabs:oldnotes %d w -> %d", i, w));
                            widths.set(i, w);
                        }
                    }

                }

                // Widths become layout weights, with the weight sum set to their total, so each
                // tab's share is its width over the sum. When the tabs scroll, these are the
                // measured widths.
                int rw = 0;
                for (int i = 0; i < cnt; i++) {
                    View tabView = tabHost.getTabWidget().getChildAt(i);
                    if (tabView != null) {
                        LinearLayout.LayoutParams lprm = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        int w = widths.get(i);
                        lprm.weight = w;
                        rw = rw + w;
                        AppLogger.logInfo("ONRC", String.format(">tabs:oldnotes %d w f -> %d", i, w));
                        tabView.setLayoutParams(lprm);
                    }
                }
                tabHost.getTabWidget().setWeightSum(rw);

                //set width to tab container
                ViewGroup.LayoutParams lprm = tabsScroll.getLayoutParams();
                // MATCH_PARENT lets the weighted tabs stretch across the screen; WRAP_CONTENT
                // keeps their natural width so the scroll view can scroll.
                lprm.width = scroll ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
                tabsScroll.setLayoutParams(lprm);
            } else AppLogger.logError("NA", "NotesActivity.invalidateTabsWidth !!! no tab host !!!");
        } else
            if (tabsController!=null) tabsController.layoutTabs();
            else AppLogger.logError("ONRC", "oldnotes invalidateTabsWidth !!! no tabsController !!!");
    }

    /**
     * Through the activity, refills the shared notes list for desktopId, refreshes the list
     * adapter, lays out the pages again and refreshes the pager. The current page is kept only
     * when the selected TabStrip tag belongs to desktopId and that page still exists; otherwise
     * page 0 is shown.
     */
    private void reloadNotes(final String desktopId) {
        BaseActivity.runOnActivity(activity, new Runnable() {
            @Override
            public void run() {
                notes.clear();
                notes.addAll(loadNotesOfDesktop(desktopId));
                if (notesAdapter!=null) notesAdapter.notifyDataSetChanged();
                pageItems = NoteGridBuilder.layoutNotes(notes);
                pagerAdapter.refresh(pageItems, pager);

                int pos = 0;
                //only if the tab is the same
                String curTag = tabsController.getSelectedTag();
                // The ';' suffix makes the prefix test exact: for id 1, the tag '12;Work' does not
                // match but '1;Home' does.
                if ((curTag != null) && curTag.startsWith(String.format("%s;",desktopId))) pos = pager.getCurrentItem();
                // For example, a desktop that was on page 3 and now has only 2 pages falls back to
                // page 0.
                if ((pos >= 0) && (pos < pagerAdapter.getItemCount())) pager.setCurrentItem(pos);
                else pager.setCurrentItem(0);
                updateIndicators();
            }
        });
    }

    /**
     * Reads the desktops again and rebuilds the tabs only when the count, the order of ids or any
     * caption has changed. In every case the notes of desktopId, or of its replacement, are
     * reloaded.
     */
    private void refreshDesktops(String desktopId) {
        List<Element> oldDesks = new ArrayList<>(desktops);

        List<Element> newDesks = new ArrayList<>();
        fillDesktops(newDesks);

        boolean recreate = oldDesks.size() != newDesks.size();
        if (!recreate) {
            for (int i = 0; i < oldDesks.size(); i++) {
                Element ce1 = oldDesks.get(i);
                Element ce2 = newDesks.get(i);
                if ((ce1.getId() != ce2.getId()) || !ce1.getCaption().equals(ce2.getCaption())) {
                    recreate = true;
                    break;
                }
            }
        }
        // Saved here because selecting a tab during the rebuild can reset currentPosition to -1
        // through the tab listeners.
        int idx = currentPosition;

        if (recreate) {
            desktops.clear();
            desktops.addAll(newDesks);

            rebuildTabs();
            // With no desktops left, there is nothing to select or reload.
            if (desktopIds.size() == 0) return;
            // If the selected desktop was removed, falls back to the first one.
            if (!desktopIds.contains(desktopId))
                desktopId = desktopIds.get(0);
            if (useTabsController) {
                if (tabsController!=null) tabsController.select(desktopIds.indexOf(desktopId));
            } else
                tabHost.setCurrentTabByTag(desktopId);
        }
        currentPosition = idx;
        reloadNotes(desktopId);
    }

    /**
     * Creates one tab per desktop in desktops order and refills desktopIds in the same order. The
     * tabs go into either the TabStrip, which is created on first use and cleared afterwards, or
     * the TabHost, and the container that is not used is hidden. A tab tap sets selectedDesktop,
     * resets currentPosition to -1 and reloads notes.
     */
    private void rebuildTabs() {
        desktopIds.clear();
        if (useTabsController) {
            if (tabsLayout!=null) tabsLayout.setVisibility(LinearLayout.VISIBLE);
            if (tabsScrollView!=null) tabsScrollView.setVisibility(LinearLayout.VISIBLE);

            if (tabsController==null) {
                tabsController = new TabStrip();
                int bcolor = DrawableUtils.getColor(activity, R.color.colorTabSelected);
                int tcolor = DrawableUtils.getColor(activity, R.color.colorPrimary);
                tabsController.setup("old_notes_tabs", activity, tabsLayout, tabsScrollView, 0, bcolor, tcolor);
            } else tabsController.clear();

            View.OnClickListener clk = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v==null) return;
                    // Tags have the form 'id;caption', for example '12;Work'; the id before the
                    // first ';' becomes selectedDesktop.
                    String tag = (String) v.getTag();
                    if (tag==null) return;
                    StringUtils.Tokenizer tk = new StringUtils.Tokenizer(tag);
                    selectedDesktop = tk.nextToken(";");
                    currentPosition = -1;
                    reloadNotes(selectedDesktop);
                }
            };

            SectionFactory factory = new SectionFactory() {
                @Override
                public LinearLayout createSection(String tag, boolean selected) {
                    if (tag==null) return null;
                    if (!BaseActivity.isAlive(activity)) return null;
                    StringUtils.Tokenizer tk = new StringUtils.Tokenizer(tag);
                    tk.nextToken(";");
                    // The caption is whatever follows the id token; it is shortened to 20
                    // characters below.
                    String caption = tk.rest();

                    TextView tv = new TextView(activity);
                    int p = TextStyleUtils.dpToPx(5, activity);
                    tv.setPadding(2 * p, p, 2 * p, p);
                    TextStyleUtils.setViewTextSize(tv, TextStyleUtils.getMediumTextSizeOr((int) FontSettingsController.getContactsOrgNameSize()));
                    tv.setSingleLine(true);

                    caption = shortenCaption(caption,20);
                    tv.setTextColor(android.graphics.Color.parseColor("#ffffff"));
                    tv.setText(caption);

                    LinearLayout layout = new LinearLayout(activity);
                    layout.addView(tv);
                    return layout;
                }
            };
            // desktopIds mirrors the tab order, so indexOf in refreshDesktops gives the tab
            // position to select.
            for (Element e : desktops) {
                String id = Integer.toString(e.getId());
                String tag = String.format("%s;%s", id, e.getCaption());
                tabsController.addTab(tag, clk, factory);
                desktopIds.add(id);
            }
            tabsController.layoutTabs();

            tabsController.select(0);
        } else {
            if (tabsLayout!=null) tabsLayout.setVisibility(LinearLayout.GONE);
            if (tabsScrollView!=null) tabsScrollView.setVisibility(LinearLayout.GONE);

            if (tabHost != null) {
                tabHost.getTabWidget().removeAllViews();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                tabHost.getTabWidget().setMeasureWithLargestChildEnabled(false);

                for (Element ce : desktops) {
                    String id = Integer.toString(ce.getId());
                    TabHost.TabSpec tabSpec = tabHost.newTabSpec(id);
                    desktopIds.add(id);
                    tabSpec.setIndicator(ce.getCaption());
                    // All tabs share one content layout; switching tabs only changes which notes
                    // fill the pager.
                    tabSpec.setContent(R.id.notesDesktopLayout);
                    tabHost.addTab(tabSpec);

                    // The tab just added is the widget's last child, so its title view can be
                    // styled right away.
                    int idx = tabHost.getTabWidget().getTabCount() - 1;
                    View tabView = tabHost.getTabWidget().getChildAt(idx);
                    if (tabView != null) {
                        TextView tv = tabView.findViewById(android.R.id.title);
                        tv.setSingleLine(true);
                        tv.setTextColor(android.graphics.Color.parseColor("#ffffff"));
                        tabView.setBackgroundResource(R.drawable.tab_background);
                    }

                }
                // Widths are balanced only after every tab exists, because the weights depend on
                // the total.
                invalidateTabsWidth();

                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        selectedDesktop = tabId;
                        currentPosition = -1;
                        reloadNotes(selectedDesktop);
                    }
                });
            } else AppLogger.logError("NA", "NotesActivity.OnCreateView 2 adding desktops !!! no tab host !!!");
        }
    }

    /**
     * The note popup currently open, or null. It is package-visible so DeleteNoteConfirmListener
     * can close it after a delete, and each new popup first dismisses the old one.
     */
    PopupWindow popup = null;

    /**
     * Builds a row of choices and shows it next to anc. For a note, it offers the colors other
     * than the note's current one plus a delete icon, and a note with a negative color gets no
     * popup. With no note, it offers all five colors, and choosing one creates a note at the slot
     * described by anc's tag.
     */
    private void showColorPopup(final View anc, NoteItem note) {
        BaseActivity.dismissQuietly(popup);
        popup = null;
        if (!BaseActivity.isAlive(activity)) return;

        LinearLayout bg = new LinearLayout(activity);
        bg.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bg.setGravity(Gravity.CENTER_VERTICAL);
        bg.setLayoutParams(mlp);

        if (note!=null) {
            int cc = note.noteColor;
            if (cc>=0) {
                for (int i=0; i<5; i++) {
                    // Leaves out the current color, so a note of color 2 shows colors 0, 1, 3 and
                    // 4.
                    if (i==cc) continue;
                    ImageView oc = new ImageView(activity);
                    // The tag carries the color index that the click handler reads back.
                    oc.setTag(String.valueOf(i));
                    Drawable draw = DrawableUtils.getDrawable("$note_image;@drawable;notecolor="+String.valueOf(i));
                    oc.setImageDrawable(draw);
                    oc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String tag = (String) v.getTag();
                            if (tag != null) {
                                int ncolor = StringUtils.parseIntOrDefault(tag, -1);
                                if (ncolor >= 0) {
                                    // The new color is sent to the syncer, stored on the note and
                                    // drawn on the anchor's note image at once, without rebuilding
                                    // the page.
                                    NotesSyncer.sendNoteState(note.noteId, ncolor);
                                    note.noteColor = ncolor;
                                    ImageView img = anc.findViewById(R.id.sectorNoteImage);
                                    if (img!=null) {
                                        Drawable dr = DrawableUtils.getDrawable("$note_image;@drawable;notecolor=" + String.valueOf(ncolor));
                                        img.setImageDrawable(dr);
                                    }
                                    BaseActivity.dismissQuietly(popup);
                                    popup = null;
                                }
                            }
                        }
                    });
                    bg.addView(oc);
                }
                ImageView dc = new ImageView(activity);
                dc.setImageDrawable(DrawableUtils.getDrawable(android.R.drawable.ic_delete));
                // The delete icon first shows a confirmation dialog, and only after that does
                // deleteNote run.
                dc.setOnClickListener(new DeleteNoteClickListener(this, activity, note));
                bg.addView(dc);
            } else return;
        } else {
            for (int i=0; i<5; i++) {
              ImageView oc = new ImageView(activity);
              oc.setTag(String.valueOf(i));
              Drawable draw = DrawableUtils.getDrawable("$note_image;@drawable;notecolor="+String.valueOf(i));
              oc.setImageDrawable(draw);
              oc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    if (tag!=null) {
                        int color = StringUtils.parseIntOrDefault(tag, -1);
                        if (color>=0) {
                            // Reads the anchor's tag as 'sector=..;row=..;column=..', so
                            // 'sector=1;row0;column=2'-style values parse per field; for example
                            // 'sector=1;row=0;column=2' gives sector 1, row 0 and column 2. A
                            // missing tag leaves all three at -1.
                            String desktopTag = (String) anc.getTag();
                            // An unparsable selectedDesktop gives desktop 0.
                            int noteDesktop = StringUtils.parseIntOrDefault(selectedDesktop, 0);
                            int sector = -1;
                            int row = -1;
                            int column = -1;
                            if (desktopTag!=null) {
                                StringUtils.Tokenizer tk = new StringUtils.Tokenizer(desktopTag);
                                String sps = tk.nextToken(";");
                                sector = parseIntParam(sps, "sector=", -1);
                                sps = tk.nextToken(";");
                                row = parseIntParam(sps, "row=", -1);
                                sps = tk.nextToken(";");
                                column = parseIntParam(sps, "column=", -1);
                            }
                            BaseActivity.dismissQuietly(popup);
                            popup = null;
                            // A negative id means nothing more happens. Otherwise the color is
                            // sent, the catalog element's position key is set as the note text,
                            // and the listener receives the new id.
                            int id = NotesSyncer.createNote(color, noteDesktop, sector, row, column);
                            if (id>=0) {
                                NotesSyncer.sendNoteState(id, color);
                                Element.ColorElement cel = (Element.ColorElement) Catalog.findElement(id, -10);
                                if (cel!=null) NotesSyncer.setNoteText(id, cel.getPosKey());
                                notifyNoteChosen(id);
                            }
                        }
                    }
                }
              });
              bg.addView(oc);
            }
        }

        int[] location = new int[2];
        anc.getLocationOnScreen(location);

        popup = new PopupWindow(activity);
        popup.setContentView(bg);
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80AAAAAA")));
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        // Measures the row with unspecified specs to get its natural size before placing it.
        bg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int x = location[0];

        // Centers the popup horizontally on the anchor. For example, an anchor at x 300 that is
        // 100 wide, with a popup 260 wide, gives x = 300 - (130 - 50) = 220.
        x = x-(bg.getMeasuredWidth()/2 - anc.getMeasuredWidth()/2);
        anc.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));


        // Places the popup below the anchor's top by half the popup's height.
        int y = location[1] + bg.getMeasuredHeight()/2;
        Point sz = getScreenSize();
        int sw = sz.x;
        int sh = sz.y;
        // Keeps the point on screen using the anchor's measured size; for example, a screen 1080
        // wide and an anchor 100 wide caps x at 980.
        if ((x+anc.getMeasuredWidth())>sw) x = sw-anc.getMeasuredWidth();
        if ((y+anc.getMeasuredHeight())>sh) y = sh-anc.getMeasuredHeight();

        final int px = x;
        final int py = y;
        // Posted to anc so the popup appears after the current layout pass, and only if popup has
        // not been cleared in the meantime.
        anc.post(new Runnable() {
            @Override
            public void run() {
                if ((popup!=null) && (anc!=null)) popup.showAtLocation(anc, Gravity.NO_GRAVITY, px, py);
            }
        });
    }

    /**
     * When a provider is set, its size overrides the activity's display size.
     */
    public Point getScreenSize() {
        Point sz;
        if (screenSizeProvider != null) sz = screenSizeProvider.getScreenSize();
        else sz = activity.getDisplaySize();
        return sz;
    }

    /**
     * Cuts captions longer than maxLen to maxLen characters ending in '...'; for example, 25
     * characters with maxLen 20 become the first 17 plus '...'. A null caption becomes empty. When
     * maxLen is 3 or less, the caption is returned as given, null included.
     */
    public String shortenCaption(String desktopCaption, int maxLen) {
        int maxlen = maxLen;
        int mincount = 3;
        if (maxlen>mincount) {
            String t = StringUtils.nullToDefault(desktopCaption, "");
            if (t.length() > maxlen) {
                t = t.substring(0, maxlen - mincount) + "...";
            }
            return t;
        }
        return desktopCaption;
    }

    /**
     * Removes every occurrence of param and parses what remains, so ('row=3', 'row=') gives 3.
     * Null input or a non-number gives defaultValue.
     */
    public int parseIntParam(String s, String param, int defaultValue) {
        int res = defaultValue;
        if ((s!=null) && (param!=null)) {
            s = s.replace(param, "");
            res = StringUtils.parseIntOrDefault(s, defaultValue);
        }
        return res;
    }

    /**
     * Deletes a note locally: archives it with the client's elapsed seconds, deletes its row, then
     * tells the syncer. Negative ids are ignored, and any exception is logged rather than thrown,
     * so a failure can skip the later steps.
     */
    public static void deleteNoteById(int noteId) {
        if (noteId>=0) {
            try {
                //archive the note, delete it from notes table and notify the syncer
                SqlQueries.NoteArchive.archiveNote(noteId, NClient.getElapsedSeconds());
                DbHelper.execSql(SqlQueries.Notes.deleteById(noteId));
                NotesSyncer.deleteNote(noteId);
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logError("NOTES", "error deleteNoteById " + String.valueOf(noteId));
            }
        }
    }

    private void notifyTabsUpdated() {
        // Sends action code 7 with no item; the listener gives the code its meaning.
        if (eventListener!=null) eventListener.onItemAction(null, 7);
    }

    private LinearLayout indicatorLayout;

    /**
     * Asks the server to delete the note and applies the local deletion only when the request job
     * closes; when offline it only shows a toast. The request is kept in networkRequest, tagged
     * with the note id, and queued on the client.
     */
    public void deleteNote(final NoteItem note)
    {
        try {
            if (note!=null) {
                final int noteId = note.noteId;
                if (NClient.isOnline()) {
                    // The same code is passed to the job and written into the packet body.
                    final int MSG_ID = NetworkCodes.buildCode(4, 61);
                    final RequestJob request = new RequestJob(MSG_ID, NClient.getRvsId());
                    networkRequest = request;
                    networkRequest.description = "delete_note id="+ String.valueOf(noteId);
                    PacketBuffer buf = networkRequest.getReadBuffer();

                    buf.writeType(31);
                    buf.mark();

                    buf.writeInt(0);
                    buf.writeInt(0);

                    int rvsId = NClient.getRvsId();
                    buf.writeInt(rvsId);
                    buf.writeInt(MSG_ID);
                    buf.writeInt(0);
                    buf.writeInt(0);

                    buf.writeBytes4(1, 1, 0, 124);
                    buf.writeInt(noteId);

                    networkRequest.tagObject = this;
                    networkRequest.tag = noteId;

                    networkRequest.setCloseListener(new Runnable() {
                        @Override
                        public void run() {
                            // The local work runs through the activity because it touches notes
                            // and the pager.
                            BaseActivity.runOnActivity(activity, new Runnable() {
                                @Override
                                public void run() {
                                    if (request!=null) {
                                        // The id comes from the request tag, and the note is
                                        // looked up again because the notes list may have been
                                        // reloaded since the request was sent.
                                        int noteId = request.tag;
                                        NoteItem note1 = findNoteById(noteId);
                                        if (note1 != null) {
                                            deleteNoteById(noteId);
                                            // Sets state one on the catalog element, the flag the
                                            // loaders use to skip notes, then redraws the current
                                            // page.
                                            note1.note.setStateOne();
                                            showPage(pager.getCurrentItem());
                                        }
                                        // Clears the field only if no newer delete request has
                                        // replaced it.
                                        if (networkRequest == request) networkRequest = null;
                                    }
                                }
                            });
                        }
                    });

                    NClient.getInstance().addJob(networkRequest);
                } else {
                    Toast toast = Toast.makeText(activity, "Для удаления заметки пользователь должен быть online", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError("NOTES", "error deleteNoteItem "+ note.toString());
        }
    }

    /**
     * Reacts to change messages and always returns false. A what of 3 with arg1 -10 or -11 (the
     * catalog ids this class uses for notes and desktops), or a what of 66 with arg1 from 65 to
     * 69, schedules refreshRunnable with a delay argument of 400. A what of 95 refreshes the
     * desktops, 67 and 68 reload notes at once, and anything else is ignored.
     */
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        if (what != 3) {
            if (what == 95) {
                refreshDesktops(selectedDesktop);
                return false;
            }
            switch (what) {
                case 66: {
                    int code = msg.arg1;
                    if ((code != 67) && (code != 65) && (code != 68) && (code != 69) && (code != 66)) return false;
                    break;
                }
                case 67:
                case 68:
                    reloadNotes(selectedDesktop);
                    return false;
                default:
                    return false;
            }
        } else {
            int req = msg.arg1;
            if ((req != -10) && (req != -11)) return false;
            System.out.println("notes and/or note desktops changed");
        }
        WakeLockJobQueue.addDelayedJob(refreshRunnable, 400);
        return false;
    }

    /**
     * The screen width can differ after a configuration change, so the tab balance is computed
     * again.
     */
    public void onConfigurationChanged(Configuration cfg) {
        invalidateTabsWidth();
    }

    public void refresh() {
        reloadNotes(selectedDesktop);
        updateIndicators();
    }

    private PointProvider screenSizeProvider;
    /**
     * The current desktops, sorted, with state1 elements left out; refreshDesktops refills it in
     * place.
     */
    private List<Element> desktops = new ArrayList<>();
    /**
     * Desktop ids as strings in tab order, rebuilt by rebuildTabs.
     */
    private ArrayList<String> desktopIds = new ArrayList<>();

    /**
     * A shared static job scheduled by handleMessage; it only asks NotesSyncer to reload and
     * touches no view.
     */
    public static Runnable refreshRunnable = new Runnable() {
        public void run() {
            NotesSyncer.reloadNotes();
        }
    };

    /**
     * Selects the TabStrip path (true) or the TabHost path (false) in rebuildTabs and
     * invalidateTabsWidth.
     */
    private boolean useTabsController = true;

    private ViewPager2 pager;
    private LinearLayout pagerContainer;

    public void notifyNoteChosen(int noteIndex) {
        if (noteIndexListener!=null) noteIndexListener.onNoteIndex(noteIndex);
    }

    /**
     * Stores the views and builds the whole UI through setupViews. Call it once, after
     * construction and before refresh, handleMessage or onConfigurationChanged.
     */
    public void bindViews(TabHost tabHost, LinearLayout tabsLayout, HorizontalScrollView tabsScrollView, ListView notesList,
                          HorizontalScrollView tabsScroll, ViewPager2 pager, LinearLayout pagerContainer, LinearLayout indicatorLayout) {
        this.tabHost = tabHost;
        this.tabsLayout = tabsLayout;
        this.tabsScrollView = tabsScrollView;
        this.notesList = notesList;
        this.tabsScroll = tabsScroll;
        this.pager = pager;
        this.pagerContainer = pagerContainer;
        this.indicatorLayout = indicatorLayout;
        setupViews();
    }

    /**
     * The latest delete request; it is cleared when it closes, but only if it is still the latest.
     */
    RequestJob networkRequest;

    /**
     * Receives notes tapped in the list; it is also passed to the pager adapter.
     */
    public interface NoteSelectListener {
        void onNoteSelected(NoteItem note);
    }

    /**
     * Receives ids passed to notifyNoteChosen, such as a note just created from the color popup.
     */
    public interface NoteIndexListener {
        void onNoteIndex(int c);
    }

}
