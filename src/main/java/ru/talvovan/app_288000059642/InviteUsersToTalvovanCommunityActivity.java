/*
 * Lets the user build a list of e-mails or ids and invite them to one community with a single
 * multipart POST, then shows a true/false outcome for each entry. The users list and the
 * inviteResults map are shared with InviteUserAdapter, and each change to them is followed by
 * notifyDataSetChanged. onClick starts SendInvitesTask, which posts the fields from
 * buildInviteParams in the background. Its onPostExecute then passes the parsed per-user map to
 * showInviteResults. The list height is recomputed through scheduleListResize whenever entries,
 * focus or configuration change.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.adapters.InviteUserAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.MultipartWriter;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener{

	private Button sendButton;
	private Button closeButton;
	private ImageView addButton;
	private EditText userInput;
	private LinearLayout totalLayout;
	private LinearLayout enterLayout;
	private LinearLayout buttonsLayout;
	private ListView listView;
	private InviteUserAdapter adapter;
	private TextView captionText;
	/**
	 * Message text size from FontSettingsController, applied only to the caption.
	 */
	private float textSize = 0.0F;
	
	/**
	 * Cached maximum list height in pixels; -1 means computeListHeight must measure again.
	 */
	private int listHeight = -1;
	/**
	 * Target community from the "community_id_param" intent extra, left at -1 when the extra is
	 * absent.
	 */
	private int communityId = -1;
	
	/**
	 * Ordered, trimmed entries with no duplicates, since addUser rejects an entry the list already
	 * contains.
	 */
	private ArrayList<String> users = new ArrayList<String>();
	/**
	 * Maps an entry to "true" or "false" after a send, and is read by the adapter to mark each
	 * row.
	 */
	private HashMap<String,String> inviteResults = new HashMap<String,String>();
	
	/**
	 * Static nested class that holds the activity as a field and reaches it only when isReady
	 * passes.
	 */
	public static class SendInvitesTask extends BaseAsyncTask{
		/**
		 * Non-empty after a transport failure, and then replaces the server result in
		 * onPostExecute.
		 */
		private String errorMessage = "";
		private InviteUsersToTalvovanCommunityActivity activity;
		private String url = "";
		private String title = "";
		private String communityLabel = "";
		private HashMap<String,String> params = new HashMap<String,String>();
		/**
		 * Parsed per-user outcome, or a single "error" entry, or empty when parsing yields
		 * nothing.
		 */
		private HashMap<String,String> result = new HashMap<String, String>();
		
		public SendInvitesTask(InviteUsersToTalvovanCommunityActivity activity,
				String url, String title, String communityLabel, HashMap<String, String> params) {
			super();
			this.activity = activity;
			this.url = url;
			this.title = title;
			this.communityLabel = communityLabel;
			this.params = params;
		}
		
		@Override
		public boolean isReady() {
			return BaseActivity.isActivityAlive(activity);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (title != null && title.length() > 0) {
				JobWorker.startJob(title);
			}
			HttpURLConnection conn = null;
			try {
				URL urlObj = new URL(url);
				conn = (HttpURLConnection) urlObj.openConnection();
				UserAgentHelper.setUserAgent(conn);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				// The current time in the boundary keeps it different between requests.
				String boundary = String.format("----bimv%siutbca%d", "1.0.304.0", System.currentTimeMillis());
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				MultipartWriter.writeBoundary(out, boundary);
				Set<Map.Entry<String, String>> paramsSet = this.params.entrySet();
				// False is passed for the first written field only and true for every later one,
				// after the opening boundary was written just above.
				boolean withBoundary = false;
				for(Map.Entry<String, String> pair:paramsSet) {
					String key = pair.getKey();
					String value = pair.getValue();
					// Entries with a null key or value are left out of the body.
					if (key != null && value != null) {
						MultipartWriter.writeByteField(out, boundary, key, StringUtils.toUtf8Bytes(StringUtils.encodeValue(value)), withBoundary);
						withBoundary = true;
					}
				}
				MultipartWriter.writeCloseBoundary(out, boundary);
				out.close();
				// Only 200 leads to parsing; an empty body or any other code sets errorMessage, so
				// the activity shows a toast instead of per-user marks.
				int faceCode = conn.getResponseCode();
				if (faceCode == 200) {
					InputStream responseStream = conn.getInputStream();
					String responseString = StringUtils.readStream(responseStream);
					responseStream.close();
					if (responseString.length() != 0) {
						result = parseResponse(responseString);
					} else {
						errorMessage = "Не удалось получить ответ";
						AppLogger.logWarning("IUTBCA",String.format("error changing name %s - response is empty, url=%s",communityLabel,url));
						AppLogger.logResponseHeaders(conn);
					}
				} else {
					errorMessage = "Ошибка соединения с сервером";
					AppLogger.logWarning("IUTBCA",String.format("error inviting users to community %s code=%d url=%s",communityLabel,faceCode,url));
					AppLogger.logResponseHeaders(conn);
				}
			} catch(Exception e) {
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("IUTBCA",String.format("exception inviting users to community %s url=%s",communityLabel,StringUtils.orDefault(url, "null")),e);
				errorMessage = "Ошибка отправки" + NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				// endJob runs in finally, so it runs after success, a bad status or an exception
				// alike.
				JobWorker.endJob();
			}
			return null;
		}
		
		/**
		 * Expects {"error":"..."} or {"users":{"<entry>":{"result":"true"}}}; for example
		 * {"users":{"a@b":{"result":"TRUE"}}} gives a@b -> "true", because the comparison ignores
		 * case, and any other result value gives "false". A parse exception is logged and whatever
		 * was collected so far is returned.
		 */
		public static HashMap<String,String> parseResponse(String response) {
			HashMap<String,String> res = new HashMap<String, String>();
			try {
				JSONObject root = new JSONObject(response);

				String error = JsonUtils.optString(root, "error", "");
				if (error.length() > 0) {
					res.put("error", error);
				} else {
					if (root.has("users")) {
						JSONObject usersObj = JsonUtils.optJsonObject(root, "users", null);
						if (usersObj != null) {
							Iterator<String> it = usersObj.keys();
							while (it.hasNext()) {
								String k = it.next();
								if (k != null) {
									JSONObject u = JsonUtils.optJsonObject(usersObj, k, null);
									if (u != null) {
										String r = JsonUtils.optString(u,"result","");
										String resultValue = "false";
										if (r.toLowerCase().equals("true")) {
											resultValue = "true";
										}
										res.put(k,resultValue.toLowerCase());
									}
								}
							}
						}
					} else {
						AppLogger.logWarning("IUTBCA","error format parseResponse()=" + response);
					}
				}
			} catch (Exception e) {
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("IUTBCA","error except parseResponse()=" + response, e);
			}
			return res;
		}

		@Override
		protected void onPreExecute() {
			errorMessage = "";
		}
		
		/**
		 * The error is stored under "own_post_error_key" so that showInviteResults shows it and
		 * returns early, before any per-user marks are touched.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (isReady()) {
				if (errorMessage.length() > 0) {
					this.result.put("own_post_error_key", errorMessage);
				}
				activity.showInviteResults(this.result);
			}
		}
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_users_to_talvovan_community);
		Intent i = getIntent();
		if (i != null) {
			// Without the extra, "to" is sent as "-1".
			communityId = BundleUtils.getInt(i, "community_id_param", -1);
		}
		
		textSize = FontSettingsController.getMessagesTextSize();
		TextStyleUtils.applyFont(sendButton = (Button)findViewById(R.id.talvovanInviteUsersBtnSend));
		TextStyleUtils.applyFont(closeButton = (Button)findViewById(R.id.talvovanInviteUsersBtnClose));
		TextStyleUtils.applyFont(addButton = (ImageView) findViewById(R.id.talvovanInviteUsersBtnAdd));
		addButton.setOnClickListener(this);
		TextStyleUtils.applyFont(userInput = (EditText)findViewById(R.id.talvovanInviteUsersUserInfo));
		totalLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersTotatLayout);
		buttonsLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersButtonsLayout);
		enterLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersEnterLayout);
		TextStyleUtils.applyTextSize(captionText = (TextView)findViewById(R.id.talvovanInviteUsersCaptionText), this, textSize);
		captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на community.example в список:");
		captionText.setTextColor(Color.parseColor("#000000"));


		// styleButton also sets this activity as click listener, which is the only way the send
		// and close buttons reach onClick.
		styleButton(sendButton,"#00B300");
		styleButton(closeButton,"#BFBFBF");

		// The row click listener reads the entry from the clicked view's tag and removes it from
		// both the list and the result map.
		adapter = new InviteUserAdapter(this,users,inviteResults,new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (view != null) {
					final String userInfo = (String) view.getTag();
					if (userInfo != null) {
						runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
							
							@Override
							public void run() {
								boolean removed = users.remove(userInfo);
								if (removed) {
									inviteResults.remove(userInfo);
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
						});
					}
				}
				
			}
		});
		
		listView = (ListView)findViewById(R.id.talvovanInviteUsersListView);
		
		// Transcript mode is disabled so that adding an entry does not force a scroll to the
		// bottom.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		listView.setScrollbarFadingEnabled(false);
		listView.setDivider(null);
		ListViewUtils.styleListView(listView, this, true);
		listView.setAdapter(adapter);
		scheduleListResize();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Clearing the cache makes the next resize measure the new orientation and display size.
		listHeight = -1;
		scheduleListResize();
	}
	
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Once the window has focus the layouts are on screen, so the measured offsets are
		// meaningful.
		if (hasFocus) {
			scheduleListResize();
		}
	}
    
    /**
     * Returns false for null, blank or already listed input, or before the adapter exists;
     * otherwise it queues the add and returns true, and the caller then clears the input field.
     */
    public boolean addUser(String userItem) {
    	if (userItem == null || userItem.trim().length() == 0) return false;
    	final String trimmed = userItem.trim();
    	if (users.contains(trimmed)) return false;
    	if (adapter == null) return false;
    	runOnUi(this, new Runnable() {
			
			@Override
			public void run() {
				
				users.add(trimmed);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
    	scheduleListResize();
    	return true;
    }
    
    /**
     * A transport error only toasts and keeps the previous marks. A server "error" marks every
     * listed user "false". Otherwise a user gets "true" only when the server map holds exactly
     * "true" for that entry, so users the server did not mention get "false".
     */
    public void showInviteResults(HashMap<String,String> result) {
    	String error = result.get("own_post_error_key");
    	if (error != null) {
    		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    		return;
    	}
    	error = result.get("error");
    	boolean faceError = error != null;
    	if (faceError) {
    		AppLogger.logWarning("IUTBCA","inviting users to community total error = " + error);
    	}
    	// The map is built from the current users list, so entries removed while the request was
    	// running get no mark.
    	final HashMap<String,String> outcome = new HashMap<String, String>();
    	for(int i=0;i<users.size();i++) {
    		String user = users.get(i);
    		if (faceError) {
    			outcome.put(user, "false");
    		} else {
    			String val = result.get(user);
    			if (val != null && val.equals("true")) {
    				outcome.put(user, "true");
    			} else {
    				outcome.put(user, "false");
    			}
    		}
    	}
		runOnUi(this, new Runnable() {
			
			@Override
			public void run() {
				
				inviteResults.clear();
				inviteResults.putAll(outcome);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
    }
    
    // Screen height minus a margin, the space above the layout and the other blocks; cached until reset
    public int computeListHeight() {
		// Measuring runs only when the cache is empty, either at the start or after
		// onConfigurationChanged resets it.
		if (listHeight < 0) {
			Point displaySize = ScreenUtils.getActivityDisplaySize(this);
			listHeight = displaySize.y;
			int marginDp = 60;
			// Landscape, where width exceeds height, uses the smaller 40 dp margin instead of 60
			// dp.
			if (displaySize.x > listHeight) {
				marginDp = 40;
			}
			listHeight = listHeight - TextStyleUtils.dpToPx(marginDp,this);
			if (totalLayout != null) {
				Rect rect = new Rect();
				// The top of the root layout on screen is subtracted only when it is visible;
				// before layout the rect is not usable.
				boolean gvisible = totalLayout.getGlobalVisibleRect(rect);
				if (gvisible) {
					listHeight = listHeight - rect.top;
				}
			}
			if (enterLayout != null) {
				// UNSPECIFIED specs measure the block at its natural height, independent of the
				// space it currently holds.
				enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int lenght = enterLayout.getMeasuredHeight();
				listHeight = listHeight - enterLayout.getMeasuredHeight();
			}
			if (buttonsLayout != null) {
				buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int lenght = buttonsLayout.getMeasuredHeight();
				listHeight = listHeight - buttonsLayout.getMeasuredHeight();
			}
			if (captionText != null) {
				captionText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int lenght = captionText.getMeasuredHeight();
				listHeight = listHeight - captionText.getMeasuredHeight();
			}
			
		}
		return listHeight;
	}

	/**
	 * The outer runnable reaches the UI thread, and the inner post runs after the list's pending
	 * layout pass, so the content height is up to date when applyListHeight reads it.
	 */
	public void scheduleListResize() {
		runOnUi(this, new Runnable() {
			
			@Override
			public void run() {
				if (listView != null) {
					listView.post(new Runnable() {
						public void run() {
							applyListHeight();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Clamps the content height between a 100 dp minimum and computeListHeight; for example, with
	 * a 300 px minimum and a 900 px maximum, content of 120 px gives 300 and content of 1500 px
	 * gives 900. When the maximum is below the minimum, the maximum wins.
	 */
	public void applyListHeight() {
		if (listView == null) return;
		int minHeight = TextStyleUtils.dpToPx(100.0F,this);
		int contentHeight = BaseActivity.getListViewContentHeight(listView);
		int listHeightOfContent = computeListHeight();
		if (contentHeight < minHeight) {
			contentHeight = minHeight;
		}
		int height = contentHeight;
		if (contentHeight >= listHeightOfContent) {
			height = listHeightOfContent;
		}
		// The cast requires the ListView to sit directly inside a LinearLayout.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) listView.getLayoutParams();
		p.height = height;
		listView.setLayoutParams(p);
		listView.requestLayout();
		
	}
	
	/**
	 * For users ["a@x","42"] this gives users="a@x,42". With an empty list the "users" key is left
	 * out, so the map has 2 entries, and onClick uses that size to refuse to send.
	 */
	public HashMap<String,String> buildInviteParams() {
		HashMap<String,String> res = new HashMap<String, String>();
		res.put("to", String.valueOf(communityId));
		res.put("from", String.valueOf(NClient.getRvsId()));
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<users.size();i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(users.get(i));
		}
		if (builder.length() > 0) {
			res.put("users", builder.toString());
		}
		return res;
	}
	
	public void styleButton(Button button,String colorValue) {
		if (button == null || colorValue == null) return;
		button.setAllCaps(false);
		Drawable btnDrawable = DrawableUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
		
		if (btnDrawable != null) {
			WebCompat.setBackgroundCompat(button, btnDrawable);
			// mutate() on a new drawable from the shared constant state lets each button get its
			// own color without recoloring other users of the resource. The cast requires the
			// resource to be a GradientDrawable.
			Drawable sdrawable = btnDrawable = button.getBackground().getConstantState().newDrawable().mutate();
			((GradientDrawable)sdrawable).setColor(Color.parseColor(colorValue));
			WebCompat.setBackgroundCompat(button, btnDrawable);
		}
		button.setGravity(Gravity.CENTER);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		button.setTextColor(Color.parseColor("#FFFFFF"));
		button.setIncludeFontPadding(false);
		int padding = TextStyleUtils.dpToPx(10.0F,this);
		button.setPadding(padding, 0, padding, 0);
		button.setOnClickListener(this);
	}

	@Override
	public String getLogName() {
		// For example "InviteUsersToTalvovanCommunityActivity>communityId=5".
		return String.format("%s>communityId=%d", InviteUsersToTalvovanCommunityActivity.class.getSimpleName(), communityId);
	}
	
	@Override
	public void setupToolbar() {
		super.setupToolbar();
		setToolbarTitle("Пригласить в сообщество");
		refreshToolbar();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		switch(view.getId()) {
		case R.id.talvovanInviteUsersBtnAdd:
			// The input is cleared only when addUser accepted the entry, so rejected text stays in
			// the field for editing.
			if (userInput == null) return;
			boolean result = addUser(userInput.getText().toString());
			if (result) {
				userInput.setText("");
			}
			break;
		case R.id.talvovanInviteUsersBtnClose:
			finish();
			break;
		case R.id.talvovanInviteUsersBtnSend:
			// The invite endpoint comes from CreateTalvovanCommunityActivity; a null or empty
			// value stops the send with a toast.
			String currentUrl = CreateTalvovanCommunityActivity.getApiUrl(2);
			String text = "";
			if (currentUrl == null || currentUrl.length() == 0) {
				text = "Нет ссылки для приглашения";
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				return;
			}
			currentUrl = SessionManager.replaceTemplateTokens(currentUrl);
			HashMap<String,String> params = buildInviteParams();
			// "to" and "from" are always present, so fewer than 3 entries means the users list is
			// empty.
			if (params.size() < 3) {
				text = "Не хватает параметров";
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				return;
			}
			// Clearing the values view empties the whole map, so rows lose their old marks before
			// the new request.
			inviteResults.values().clear();
			runOnUi(this, new Runnable() {
				
				@Override
				public void run() {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
			
			// The title is passed to JobWorker while the request runs, and the label appears only
			// in log lines.
			SendInvitesTask task = new SendInvitesTask(InviteUsersToTalvovanCommunityActivity.this, currentUrl,"Отправка приглашений", "sending invitations to "+communityId, params);
			task.execute(new Void[0]);
			break;
		}
	}

}
