/*
 * Shows the add-service screen, with an AddApplicationView doing the searching and listing.
 * onCreate inflates activity_add_application and gathers its two lists, the search box with its
 * clear and search buttons, the empty-state caption and the preloader, then binds them to that
 * view. The activity itself only relays handler messages and loading state to the view and sets a
 * fixed action-bar title.
 */
package ru.talvovan.app_288000059642;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvovan.app_288000059642.marks.AddApplicationView;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate; null before that.
     */
    private AddApplicationView representationController;

    @Override
    public void setLoading(boolean isLoading) {
        // Loading state goes straight to the view. A call made before onCreate has created the
        // view is dropped without the logNullContract call that handleMessage makes.
        if (this.representationController != null) {
            this.representationController.showLoading(isLoading);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; the view gets only unhandled ones.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (this.representationController != null) {
            return this.representationController.handleMessage(msg);
        }
        SessionManager.logNullContract("addApplicationsRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated by hand and kept as mainView. After setContentView, lookups
        // through the activity and through mainView search the same tree.
        View mainView = BaseActivity.getInflater(this).inflate(R.layout.activity_add_application, null);
        setContentView(mainView);
        ListView currentSearchListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
        ListView currentSearchResultsListView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
        LinearLayout searchBtnLayout = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
        ImageView searchBtnImg = (ImageView) findViewById(R.id.addApplicationImgSearch);
        EditText searchTextEdit = (EditText) findViewById(R.id.addApplicationSearchText);
        ImageView searchTextClearImg = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);
        // The search box and, further down, the empty-state caption get the medium text size
        // before binding.
        TextStyleUtils.setMediumTextSize(searchTextEdit);
        LinearLayout nothingAvailableTotalLayout = (LinearLayout) mainView.findViewById(R.id.addApplicationNothingAvailableLayout);
        LinearLayout nothingAvailableLayout = (LinearLayout) mainView.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption = (TextView) mainView.findViewById(R.id.addApplicationNothingAvailableCaption);
        LinearLayout preloaderLayout = (LinearLayout) mainView.findViewById(R.id.addApplicationActivityPreloaderLayout);
        ImageView preloaderImageView = (ImageView) mainView.findViewById(R.id.addApplicationActivityPreloaderImageView);
        TextStyleUtils.setMediumTextSize(nothingAvailableCaption);
        this.representationController = new AddApplicationView(this);
        // bindViews takes eleven positional views. The first list passed is
        // addApplicationAvailableAppsListView and the second is
        // addApplicationCurrentSearchListView, so keep that order when editing.
        this.representationController.bindViews(currentSearchListView, currentSearchResultsListView, nothingAvailableTotalLayout, nothingAvailableCaption, searchTextEdit, searchTextClearImg, searchBtnLayout, searchBtnImg, nothingAvailableLayout, preloaderLayout, preloaderImageView);
    }

    @Override
    public String getActivityName() {
        return "AddApplicationActivity";
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // The title is a fixed Russian literal rather than a string resource, and refreshActionBar
        // then applies it.
        setActionBarTitle("Добавить сервис");
        refreshActionBar();
    }
}
