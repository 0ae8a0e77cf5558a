/*
 * Runs the users catalog screen. onCreate reads up to two catalog elements and a group count from
 * the intent extras, then builds a CatalogPanel and hands it every view it needs. From then on the
 * panel does the screen's work: lifecycle callbacks, unhandled messages and loading-indicator
 * requests are all forwarded to it. Each forward checks the panel for null and logs when it is
 * missing rather than failing. saveGroupSelection writes the default group as an "id:type" string
 * under the key onCreate reads.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.CatalogPanel;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned only at the end of onCreate, so it is null until then; every delegating method
     * below checks it for that reason.
     */
    private CatalogPanel controller;
    /**
     * Filled from the intent in onCreate and passed to the panel's constructor; stays null when
     * the extra is absent or cannot be resolved.
     */
    private Element defaultGroupElement = null;
    private Element initialElementToScroll = null;
    /**
     * -1 is the value used when the intent carries no count.
     */
    private int numberOfGroupsToShow = -1;

    @Override
	public void setLoadingVisible(boolean run) {
        // Calls made before the panel exists are dropped without a log, unlike the lifecycle
        // methods.
        if (controller != null) {
			controller.setLoadingVisible(run);
		}
	}

	@Override
	public boolean handleMessage(Message inputMessage){
		// The base activity gets the first chance; only messages it does not consume reach the
		// panel.
		if (super.handleMessage(inputMessage)){
			return true;
		}
		if (controller != null) {
			return controller.handleMessage(inputMessage);
		}
		SessionManager.logNullContract("userCatalogRepresentationController","handleMessage");
		// Reports the message as not handled when no panel exists.
		return false;
	}

	@Override
    public void saveGroupSelection(Bundle editState) {
		if(editState==null){
			return;
		}
		try {
			if (defaultGroupElement != null) {
				// The char ':' goes through %s, so id 5 and type 2 give "5:2". Nothing is written
				// when there is no default group.
				BundleUtils.putString(editState,"USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", String.format("%d%s%d", defaultGroupElement.getId(), ':', defaultGroupElement.getType()));
            }
        }catch (Exception e){}
	}

    @Override
    public void onClick(View v) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = obtainInflater(this);
        View v = inflater.inflate(R.layout.activity_users_catalog, null);
        this.setContentView(v);
	    Intent intent = getIntent();
	    defaultGroupElement = null;
		initialElementToScroll = null;
	    numberOfGroupsToShow = -1;
	    HashMap<String, Object> result = new HashMap<>();
        if (null != intent) {
	        // Read with the same key saveGroupSelection writes. Only a key that passes
	        // hasKey is looked up in Catalog; otherwise the field stays null.
	        String sDefaultGroupElement = BundleUtils.getString(intent,"USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", "");
	        Element.PositionKey defElementDescriptor = Element.parseKey(sDefaultGroupElement);
	        if(Element.hasKey(defElementDescriptor)){
		        defaultGroupElement = Catalog.findElement(defElementDescriptor.elementId, defElementDescriptor.elementType);
	        }
	        // This key follows the same parse, hasKey and lookup rule as the default group above.
	        String sInitialElementToScroll = BundleUtils.getString(intent,"USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", "");
	        Element.PositionKey elementDescriptor = Element.parseKey(sInitialElementToScroll);
	        if(Element.hasKey(elementDescriptor)){
		        initialElementToScroll = Catalog.findElement(elementDescriptor.elementId, elementDescriptor.elementType);
	        }
		    // Falls back to -1, matching the field's initial value.
		    numberOfGroupsToShow = BundleUtils.getInt(intent,"USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", -1);
        }
	    // These lookups go through the activity and the later ones through v. Both reach the same
	    // tree, because v was just set as the content view.
	    LinearLayout searchBtn = (LinearLayout) findViewById(R.id.usersCatalogBtnSearch);
        ImageView globalSearchBtn = (ImageView) findViewById(R.id.usersCatalogGlobalSearchBtn);
        ImageView searchImg = (ImageView) findViewById(R.id.usersCatalogImgSearch);
        EditText editSearchText = (EditText) findViewById(R.id.usersCatalogSearchText);
        ImageView searchTextClearImage = (ImageView) findViewById(R.id.usersCatalogSearchTextClearImage);
        TextStyleUtils.applyStyle(editSearchText);
        ExpandableListView availableUsersListView = (ExpandableListView) v.findViewById(R.id.usersCatalogAvailableUsersListView);
        ExpandableListView availableUsersFromDBListView = (ExpandableListView) v.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);
        ListView currentSearchListView = (ListView) v.findViewById(R.id.usersCatalogCurrentSearchListView);
        LinearLayout nothingAvailableLayout = (LinearLayout) v.findViewById(R.id.usersCatalogNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout = (LinearLayout) v.findViewById(R.id.usersCatalogNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption = (TextView) v.findViewById(R.id.usersCatalogNothingAvailableCaption);
        TextStyleUtils.applyStyle(nothingAvailableCaption);
        HorizontalScrollView filterCBsScroll = (HorizontalScrollView) v.findViewById(R.id.usersCatalogFiltersCBScroll);
        LinearLayout filterCBsLayout = (LinearLayout) v.findViewById(R.id.usersCatalogFiltersCBLayout);
		LinearLayout preloaderLayout = (LinearLayout) v.findViewById(R.id.usersCatalogActivityPreloaderLayout);
		ImageView preloaderImg = (ImageView) v.findViewById(R.id.usersCatalogActivityPreloaderImageView);
        // The three values resolved from the intent are fixed at construction, so they must be
        // read before this line.
        controller = new CatalogPanel(this, new CatalogPanel.CatalogMarker() {
        },defaultGroupElement,initialElementToScroll,numberOfGroupsToShow);
        // Views are bound right after construction and before any lifecycle callback can reach the
        // panel. The argument order must match CatalogPanel.bindViews.
        controller.bindViews(nothingAvailableLayout, nothingAvailableCaption, availableUsersListView, availableUsersFromDBListView, currentSearchListView, globalSearchBtn, editSearchText, searchTextClearImage, searchBtn, searchImg, nothingAvailableCaptionLayout, filterCBsScroll, filterCBsLayout, preloaderLayout, preloaderImg);
    }

    @Override
    public void onPause() {
        // The base class runs first in each lifecycle method, then the panel. A missing panel is
        // logged under the same contract name each time.
        super.onPause();
	    if (controller != null) {
		    controller.onPause();
	    }else{
		    SessionManager.logNullContract("userCatalogRepresentationController","onPause");
	    }
    }

    @Override
    public void onResume() {
        super.onResume();
	    if (controller != null) {
		    controller.onResume();
	    }else{
		    SessionManager.logNullContract("userCatalogRepresentationController","onResume");
	    }
    }

    @Override
    public void onStart() {
        super.onStart();
	    if (controller != null) {
		    controller.onStart();
	    }else{
		    SessionManager.logNullContract("userCatalogRepresentationController","onStart");
	    }
    }

    @Override
    public void onStop() {
        super.onStop();
	    if (controller != null) {
		    controller.onStop();
	    }else{
		    SessionManager.logNullContract("userCatalogRepresentationController","onStop");
	    }
    }

    @Override
    public String getScreenName() {
        return "UsersCatalogActivity";
    }

	@Override
	public void setupTitle() {
		super.setupTitle();
		setActivityTitle("Справочник");
		// Called after the title is set so the bar shows the new text.
		updateTitleBar();
	}

}
