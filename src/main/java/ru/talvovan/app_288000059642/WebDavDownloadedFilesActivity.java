/*
 * Lists downloaded WebDAV files in an activity that hands list management to a
 * DownloadedFilesPanel. onCreate inflates the layout and binds its views to the panel. Messages
 * reach the panel only after BaseActivity declines them. The lifecycle hooks call release on start
 * and ensureLoaded on resume, in that order, as Android runs onStart before onResume.
 */
package ru.talvovan.app_288000059642;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.DownloadedFilesPanel;
import ru.talvovan.app_288000059642.network.SessionManager;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Created in onCreate; the message and lifecycle hooks check it for null before use.
	 */
	private DownloadedFilesPanel filesController;

	@Override
	public boolean handleMessage(Message msg)
	{
		// The base class gets each message first. When no panel exists, the null is logged and the
		// message is reported as unhandled.
		if(super.handleMessage(msg)){
			return true;
		}

		if(filesController != null){
			return filesController.handleMessage(msg);
		}else{
			SessionManager.logNullContract("elementRepresentationController", "element.handleMessage");
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = BaseActivity.getInflater(this);
		View view = layoutInflater.inflate(R.layout.activity_webdav_downloaded_files_layout, null);
		setContentView(view);

		LinearLayout totalLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesTotalLayout);
		LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesListViewLayout);
		LinearLayout deleteAllFilesLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
		TextView deleteAllFilesCaption = (TextView) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);
		ListView deletedFilesListView = (ListView) findViewById(R.id.webdavDownloadedFilesListView);
		LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsLayout);
		LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
		TextView noItemsCaptionText = (TextView) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

		// The panel receives the activity itself and then every list, total and empty-state view,
		// so it alone decides which view is visible.
		filesController = new DownloadedFilesPanel(this);
		filesController.bindViews(totalLayout, listViewLayout, deleteAllFilesLayout, deleteAllFilesCaption,
			deletedFilesListView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionText);
	}

	@Override
	public String describe()
	{
		return "WebDavDownloadedFilesActivity>main";
	}

	@Override
	public void refreshActionBar()
	{
		super.refreshActionBar();
		// The title is set on every refresh, and the bar is marked ready after each one.
		setActionBarTitle(StringUtils.getString(this, R.string.web_dav_downloaded_files_caption));
		setActionBarReady(true);
	}

	@Override
	public void onClick(View v)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(filesController != null){
			// Called on each resume, so the list is loaded when the screen returns to the
			// foreground.
			filesController.ensureLoaded();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if(filesController != null){
			// Android runs onStart before onResume, so release here precedes the ensureLoaded call
			// on the same return to the screen.
			filesController.release();
		}
	}
}
