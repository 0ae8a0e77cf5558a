/*
 * Shows a messages screen for one catalog element. The element is identified by a type and index
 * pair that comes from the fragment arguments or the saved state. bindViews parses that pair back
 * from the string newInstance stored, formats and hides a "no messages" caption, and caches the
 * views of a collapsible live-status block. saveStateExtra writes the pair out again.
 * scheduleLayoutUpdate lazily builds one reusable runnable that feeds the status text to
 * ExpandableTextHelper and posts it to the status layout. statusExpanded is shared by that
 * runnable, its toggle listener and onStop.
 */
package ru.talvovan.app_288000059642;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ExpandableTextHelper;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class OneElementMessagesFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Builds the key getLogTag returns, for example type 3 and index 7 give "3:7=messages".
     */
    public static String buildMessagesKey(int elementType, int elementIndex)
    {
        return String.format("%d:%d=%s", elementType, elementIndex, "messages");
    }

    public static OneElementMessagesFragment newInstance(NumberedTabFragmentStateAdapter.TabState tabState)
    {
        Bundle args = new Bundle();
        // A null tabState leaves the arguments empty, so bindViews reads its default empty string
        // and parses that.
        if (tabState != null)
        {
            args.putString("bundle_param_element", tabState.elementString);
        }
        OneElementMessagesFragment fragment = new OneElementMessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both stay -1 until bindViews parses the element string, so getLogTag and describe report
     * -1:-1 before binding.
     */
    private int elementType = -1;
    private int elementIndex = -1;
    private ScrollView scrollView;
    private LinearLayout liveStatusLayout;
    private RelativeLayout liveStatusButtonLayout;
    private ImageView liveStatusButtonImage;
    private TextView liveStatusText;
    /**
     * Tracks whether the live status is shown expanded. The expand button toggles it, the helper
     * result overwrites it, and onStop clears it.
     */
    private boolean statusExpanded = false;
    /**
     * Stops bindViews from running twice on the same inflated view.
     */
    private boolean viewsBound = false;

    @Override
    public String getLogTag() { return buildMessagesKey(elementType, elementIndex); }

    @Override
    public String describe()
    {
        String fragmentName = "OneElementMessagesFragment";
        String elementParam = String.format("element=%d:%d", elementType, elementIndex);
        return String.format("%s>%s", fragmentName, elementParam);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflation and binding happen only while no content view is held. Later calls go through
        // clearContentView and return the held view.
        if(getContentView() == null)
        {
            LayoutInflater inflaterTyped = (LayoutInflater) inflater;
            View view = inflaterTyped.inflate(R.layout.one_element_messages_fragment_layout,
                    container, false);
            // Reset before binding so that a freshly inflated view is always bound, even if an
            // earlier view was.
            viewsBound = false;
            setContentView(view);
            bindViews(view, savedInstanceState);
        }
        else
        {
            clearContentView();
        }
        return getContentView();
    }

    public void bindViews(View view, Bundle savedInstanceState)
    {
        if(viewsBound || view == null)
        {
            return;
        }
        // Cleared first so that a null bundle leaves the pair at -1 instead of keeping stale
        // values from an earlier bind.
        elementIndex = -1;
        elementType = -1;
        Bundle bundle = getArgsOrDefault(savedInstanceState);
        if(bundle != null)
        {
            String elementParam = BundleUtils.getString(bundle,
                    "bundle_param_element", "");
            SessionManager.IntPair e = Element.parseElementString(elementParam);
            // The pair's x is taken as the type and y as the index; saveStateExtra writes them
            // back in the same order.
            elementType = e.x;
            elementIndex = e.y;
        }
        LinearLayout noMessagesLayout = view.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        TextView noMessagesTextView = view.findViewById(R.id.oneElementNoMessagesCaptionView);
        TextStyleUtils.applyTypeface(noMessagesTextView, getMainActivity());
        TextStyleUtils.setViewTextSize(noMessagesTextView, FontSettingsController.getMessagesTextSize());
        noMessagesTextView.setIncludeFontPadding(false);
        TextStyleUtils.setDefaultPadding(noMessagesTextView, getMainActivity());
        // The text size in pixels becomes the same padding on every side, for example a 16px text
        // gives 16px all round.
        int dp = (int) noMessagesTextView.getTextSize();
        noMessagesLayout.setPadding(dp, dp, dp, dp);
        noMessagesLayout.setBackground(null);
        noMessagesTextView.setText("Сообщения недоступны");
        // The caption is fully styled but starts hidden.
        noMessagesLayout.setVisibility(View.GONE);
        scrollView = view.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        liveStatusLayout = view.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        liveStatusText = view.findViewById(R.id.oneElementMessagesLiveStatusText);
        TextStyleUtils.setMediumTextSize(liveStatusText);
        liveStatusButtonLayout = view.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        liveStatusButtonImage = view.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
        // The status block starts hidden until the layout runnable decides how to show it.
        if (liveStatusLayout != null)
        {
            liveStatusLayout.setVisibility(View.GONE);
        }
        viewsBound = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener is notified with the tag both when the fragment resumes and when it pauses.
        notifyTextListener(getTag());
        // Lays out the status block again on each resume, since the screen size used for the
        // limits may have changed.
        scheduleLayoutUpdate();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        notifyTextListener(getTag());
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stopping collapses the status block, so the next resume lays it out collapsed.
        statusExpanded = false;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The superclass gets the first chance; the switch has no cases, so every other message
        // returns false.
        if(super.handleMessage(msg))
        {
            return true;
        }
        switch(msg.what)
        {
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The inner call runs first with 0L, and its return value is passed as the second argument
        // of the outer call.
        SessionManager.logTimestamp("OEMF.onActivityCreated<",
                SessionManager.logTimestamp("OEMF.onActivityCreated>", 0L));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        scheduleLayoutUpdate();
    }

    @Override
    public void saveStateExtra(Bundle bundle)
    {
        // A null bundle is ignored; any exception while formatting or storing is caught, and the
        // bundle is left without the element entry.
        if(bundle == null)
        {
            return;
        }
        try
        {
            String elementParam = Element.formatPair(elementType, elementIndex);
            BundleUtils.putString(bundle, "bundle_param_element",  elementParam);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Created once on the first schedule and reused on every later one.
     */
    public Runnable layoutUpdater = null;

    private void scheduleLayoutUpdate()
    {
        if(layoutUpdater == null)
        {
            layoutUpdater = new Runnable()
            {
                @Override
                public void run()
                {
                    String liveStatus = getLiveStatusText();
                    int rightPadding = TextStyleUtils.dpToPx(10.f, getContext());
                    Point screenSize = getScreenSize();
                    final int w = screenSize.x;
                    // The status text may use at most half the screen height, for example 960 on a
                    // 1920px-tall screen, and the full width.
                    final int h = screenSize.y / 2;
                    SpannableStringBuilder sb = null;
                    if (liveStatus != null)
                    {
                        sb = new SpannableStringBuilder(liveStatus);
                    }
                    ExpandableTextHelper.ExpandState r = ExpandableTextHelper.applyExpandableText(
                            scrollView,
                            liveStatusLayout,
                            liveStatusText,
                            liveStatusButtonLayout,
                            liveStatusButtonImage,
                            sb,
                            true,
                            w, h, rightPadding,
                            statusExpanded,
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Flips the state and schedules another pass so the helper
                                    // redraws with the new expansion.
                                    statusExpanded = !statusExpanded;
                                    scheduleLayoutUpdate();
                                }
                            });
                    // Takes the state the helper settled on; a single-line text always counts as
                    // collapsed, so the next toggle expands from a known state.
                    statusExpanded = r.expanded;
                    if(r.singleLine)
                    {
                        statusExpanded = false;
                    }
                }
            };
        }
        // Posting waits until the status layout's queue runs it; with no status layout bound,
        // nothing is scheduled.
        if(liveStatusLayout != null)
        {
            liveStatusLayout.post(new Runnable()
            {
                @Override
                public void run() {
                    BaseActivity.runOnFragment(OneElementMessagesFragment.this, layoutUpdater);
                }
            });
        }
    }

    // No live status text is provided for this fragment.
    private String getLiveStatusText()
    {
        // Because this returns null, the layout runnable always hands the helper a null builder.
        return null;
    }
}
