/*
 * Keeps the user's blacklist and runs the complaint flow. The blacklist is stored as a
 * ';'-separated id string in a stored object. initStorage binds that object and registers
 * reloadTask, which parses the string into the shared list read by isBlacklisted and
 * blacklistState, while updateBlacklistUser and clearBlacklist write a new string through
 * saveBlacklist without touching the list. showComplaintDialog loads complaint types, builds the
 * dialog and hands submission to ComplaintSubmitListener. sendComplaint then starts a
 * SendComplaintTask that posts multipart form data. The open dialog sits in a static field so a
 * new dialog or a send can dismiss it.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;

public class ComplaintUtils
{
	/**
	 * The complaint dialog now shown, or null; shared by showComplaintDialog, its cancel listener
	 * and sendComplaint.
	 */
	private static Dialog dialog = null;
	/**
	 * In-memory ids, filled only by reloadBlacklist; stays null until a reload finds at least one
	 * id, and later empty strings clear it instead of nulling it.
	 */
	public static ArrayList<Integer> blacklist = null;
	/**
	 * Bound by initStorage, which must run before saves or reloads; while null, saveBlacklist
	 * returns without writing.
	 */
	private static ObjectStore.StoredObject storage = null;
	/**
	 * Edit-field text size, recomputed each time the dialog is built.
	 */
	private static float textSize = 0.0f;

	public static boolean isBlacklistPresent()
	{
		// A list that exists but is empty counts as no blacklist.
		boolean ret = ((blacklist != null)&&(blacklist.size() > 0));
		return(ret);
	}

	public static boolean hasBlacklist()
	{
		return(isBlacklistPresent());
	}
	
	// -1 for an invalid id or the current user, 1 if blacklisted, 0 otherwise
	public static int blacklistState(int rvs_id)
	{
		int ret = -1;


		// Ids of 0 or below and the current user's own id give -1; for example id 57 present in
		// the list gives 1, absent gives 0.
		if ((rvs_id > 0)&&(rvs_id != NClient.getRvsId()))
			ret = (isBlacklisted(rvs_id))?(1):(0);

		return(ret);
	}

	public static String getBlacklistRaw()
	{
		// Reads the stored object's serialized form for the current user straight from the
		// database rather than from storage, then takes its content entry; missing data yields an
		// empty string.
		int storage_object = getStorageId();
		String s = DbHelper.getOneString(SqlQueries.SerObj.buildSelectByType("SO_SERCNT",storage_object,NClient.getRvsId()),"");
		// The stored object keeps its values as tagged entries; the list is its "content" value.
		s = StringUtils.orDefault(TagParser.parse(s).get("content"), "");

		return(s);
	}

	public static int getStorageId()
	{
		return(NetworkCodes.getCode(14,1));
	}

	/**
	 * Posts one complaint off the UI thread. onPreExecute, doInBackground and onPostExecute run in
	 * that order, and errorMessage carries the outcome from the worker step to the toast.
	 */
	public static class SendComplaintTask extends BaseAsyncTask
	{
		private int senderId = 0;
		private int badId = 0;
		private String subject = "";
		private String type = "";
		private String text = "";
		private String techInfo = "";
		private String url = null;
		private AppCompatActivity context = null;
		private String loadingMessage = "";
		private String errorMessage = "";


		public SendComplaintTask(AppCompatActivity context, String url, int senderId, int badId, String subject, String type, String text, String techInfo, String loadingMessage)
		{
			this.context = context;
			this.url = url;
			this.senderId = senderId;
			this.badId = badId;
			this.subject = subject;
			this.type = type;
			this.text = text;
			this.techInfo = techInfo;
			this.loadingMessage = loadingMessage;
		}

		@Override
		public boolean isReady()
		{
			// Checked before the request and before the result toast, so nothing happens once the
			// launching activity is gone.
			return(BaseActivity.isActivityAlive(context));
		}

		@Override
		protected void onPreExecute()
		{
			errorMessage = "";
			if ((loadingMessage != null)&&(loadingMessage.length() > 0))
			{
				// A progress job is started only when a loading message was given.
				JobWorker.startJob(loadingMessage);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (!isReady())
				return(null);

			// Summary of the request used only in log lines.
			String extInfo = String.format("sender=%d,bad_id=%d,type=%s,subject=%s",senderId,badId,type,subject);
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection)(new URL(url)).openConnection();
				UserAgentHelper.setUserAgent(connection);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("charset","utf-8");
				connection.setUseCaches(false);
				// The boundary includes the current time in milliseconds, so it differs between
				// requests.
				String boundary = String.format("----bimv%sblccc%d","1.0.304.0",System.currentTimeMillis());
				connection.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);

				DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
				// Fields go into a HashMap, so their order in the body is not fixed; techinfo_json
				// is added only when non-empty.
				HashMap<String,String> parms = new HashMap<String,String>();
				parms.put("subject_id",String.valueOf(badId));
				parms.put("subject_type",subject);
				parms.put("complain_type",type);
				parms.put("complain_text",text);
				if (!StringUtils.isEmpty(techInfo))
					parms.put("techinfo_json",techInfo);

				MultipartWriter.writeBoundary(stream,boundary);
				// not_first is false only for the first field written, letting the writer treat
				// that field differently.
				boolean not_first = false;
				for (Map.Entry<String,String> entry : parms.entrySet())
				{
					String key = entry.getKey();
					String s = entry.getValue();
					// A null subject or type drops that field instead of failing the request.
					if ((key == null)||(s == null))
						continue;
					byte[] data = StringUtils.toUtf8Bytes(s);
					MultipartWriter.writeByteField(stream,boundary,key,data,not_first);
					not_first = true;
				}
				MultipartWriter.writeCloseBoundary(stream,boundary);

				// Reading the response code completes the exchange; any status other than 200 sets
				// the error text and logs the code, summary and headers.
				int response_code = connection.getResponseCode();
				if (response_code != HttpURLConnection.HTTP_OK)
				{
					errorMessage = "Ошибка соединения с сервером";
					AppLogger.logError("BLCOMPLAINT",String.format("error code=%d info=%s url=%s",response_code,extInfo,url));
					AppLogger.logResponseHeaders(connection);
					return(null);
				}
			}
			catch (Exception e)
			{
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("BLCOMPLAINT",String.format("exception sending %s url=%s",extInfo,url),e);
				// The toast text gets a status suffix from NClient, with the given phrase as
				// fallback.
				errorMessage = String.format("Ошибка отправки жалобы%s",NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер"));
			}
			finally
			{
				// The connection is released after success, an HTTP error or an exception alike.
				if (connection != null)
					connection.disconnect();
			}
			return(null);
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			try
			{
				if (!isReady()) return;

				// An empty errorMessage means success, since only a non-200 status or an exception
				// sets it.
				String message = ((errorMessage != null)&&(errorMessage.length() > 0))?(errorMessage):"Отправка жалобы прошла успешно";
				Toast.makeText(context,message,Toast.LENGTH_LONG).show();
			}
			finally
			{
				// endJob runs in finally, even when the activity is gone and no toast is shown.
				JobWorker.endJob();
			}
		}
	}

	/**
	 * Rebuilds the ';'-separated list from the stored raw string and saves it when count shows a
	 * change. Removing drops and counts each token equal to the id: "5;7;5;" without 5 becomes
	 * "7;" with count 2. Adding keeps every token, so count stays 0 and the id is appended: adding
	 * 9 to "5;7;" gives "5;7;9;". Empty tokens are dropped in both modes.
	 */
	public static void updateBlacklistUser(int bad_id, boolean add)
	{
		if (bad_id > 0)
		{
			String badIdString = String.valueOf(bad_id);
			StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(getBlacklistRaw());
			StringBuilder outb = new StringBuilder();
			int count = 0;
			while (!tokenizer.isFinished())
			{
				String s = tokenizer.nextToken(";");
				if (s.length() > 0)
				{
					boolean do_it = (add)?(true):(!s.equals(badIdString));
					if (!do_it)
					{
						++count;
						continue;
					}
					outb.append(String.format("%s;",s));
				}
			}

			if ((count == 0)&&(add))
			{
				outb.append(String.format("%s;",badIdString));
				++count;
			}

			// Removing an id that is not present saves nothing and only logs a warning.
			if (count > 0)
			{
				AppLogger.logInfo("BLCOMPLAINT",String.format("uiAlterUserInBlacklist user=%d add=%s count=%d",bad_id,String.valueOf(add),count));
				saveBlacklist(outb);
			}
			else
				AppLogger.logWarning("BLCOMPLAINT",String.format("!!! uiAlterUserInBlacklist user=%d add=%s not changed",bad_id,String.valueOf(add)));
		}
		else
			AppLogger.logWarning("BLCOMPLAINT",String.format("uiAlterUserInBlacklist wrong userid=%d add=%s",bad_id,String.valueOf(add)));
	}

	public static void clearBlacklist()
	{
		// Writes only when the in-memory list has entries; the empty builder stores an empty
		// content string.
		if ((blacklist != null)&&(blacklist.size() != 0))
		{
			StringBuilder outb = new StringBuilder();
			AppLogger.logInfo("BLCOMPLAINT","uiClearBlacklist");
			saveBlacklist(outb);
		}
	}

	private static void saveBlacklist(StringBuilder outb)
	{
		// Writes just the content value inside a batch, and endBatch runs even if putValue throws.
		if (storage == null)
			return;

		storage.beginBatch();
		try
		{
			storage.putValue("content",outb.toString());
		}
		finally
		{
			storage.endBatch();
		}
	}

	public static boolean isBlacklisted(int id)
	{
		// Non-positive ids are never blacklisted; contains boxes the int, so the match is by
		// value.
		if (id <= 0)
			return(false);

		if (!isBlacklistPresent())
			return(false);

		boolean ret = blacklist.contains(id);
		return(ret);
	}

	public static void initStorage()
	{
		try
		{
			int object = getStorageId();
			// Binds the storage object, then registers reloadTask as its update callback and also
			// queues it as a job; any failure is only logged.
			ObjectStore.queueWithMode(object,0);
			storage = ObjectStore.getObject(object);
			ObjectStore.addUpdateCallback(object,reloadTask);
			WakeLockJobQueue.addJob(reloadTask);
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("BLCOMPLAINT","!!!init except",e);
		}
	}

	public static Runnable reloadTask = new Runnable()
	{
		@Override
		public void run()
		{
			// The event is posted after the list is rebuilt, so its receivers read the new state.
			reloadBlacklist();
			EventBus.post(153);
		}
	};

	public static void reloadBlacklist()
	{
		try
		{
			// Tokens that are not integers or are negative are skipped, since toIntOr falls back
			// to -1: "12;x;30;" yields [12, 30].
			boolean ok = false;
			ArrayList<Integer> bl = null;
			String s = storage.getValueOr("content","");
			if (!StringUtils.isEmpty(s))
			{
				StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(s);
				while (!tokenizer.isFinished())
				{
					s = tokenizer.nextToken(";");
					int id = StringUtils.toIntOr(s,-1);
					if (id < 0) continue;

					if (bl == null) bl = new ArrayList<Integer>();
					bl.add(id);
				}
				ok = ((bl != null)&&(bl.size() > 0));
			}

			// The existing list is cleared and refilled under its own lock instead of being
			// replaced, so holders of the reference see the change; an empty or unparsable string
			// just clears it.
			if (ok)
			{
				if (blacklist == null) blacklist = new ArrayList<Integer>();
				synchronized (blacklist)
				{
					blacklist.clear();
					blacklist.addAll(bl);
				}
			}
			else
			{
				if (blacklist != null)
				{
					synchronized (blacklist)
					{
						blacklist.clear();
					}
				}
			}
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("BLCOMPLAINT","!!!reloadBlacklist except",e);
		}
	}

	public static void showComplaintDialog(final AppCompatActivity context, final Element element, final boolean addLastMessageVisible, final HashMap<String,String> techInfoMap, final String type)
	{
		try
		{
			// Any earlier complaint dialog is dismissed first, so the static field holds only the
			// latest.
			BaseActivity.dismissDialog(dialog);
			dialog = null;
			if ((context == null)||(element == null))
			{
				AppLogger.logError("BLCOMPLAINT","showAddComplaintToUserDialog no context or bad element");
				return;
			}
			RelativeLayout dialogLayout = (RelativeLayout)BaseActivity.getInflater(context).inflate(R.layout.add_complaint_to_user_dialog_layout,null);
			dialog = DialogFactory.createDialog(context,dialogLayout);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// The edit field uses the medium size derived from the contacts font setting; labels,
			// checkbox and spinner rows use the small size.
			textSize = FontSettingsController.getContactsOrgNameSize();
			textSize = TextStyleUtils.getMediumTextSizeOr((int)textSize);
			final int small_text_size = TextStyleUtils.getSmallTextSizeOr((int)textSize);

			LinearLayout topPart = (LinearLayout)dialogLayout.findViewById(R.id.addComplaintToUserDialogTopPart);
			WebCompat.setBackgroundCompat(topPart,(NinePatchDrawable)DrawableUtils.getDrawable(context,R.mipmap.login_top));

			int padding_15_dp = TextStyleUtils.dpToPx(15,context);
			LinearLayout captionLayout = (LinearLayout)dialogLayout.findViewById(R.id.addComplaintToUserDialogCaptionLayout);
			WebCompat.setBackgroundCompat(captionLayout,(NinePatchDrawable)DrawableUtils.getDrawable(context,R.mipmap.login_top_content));
			captionLayout.setPadding(0,0,0,padding_15_dp);

			int padding_10_dp = TextStyleUtils.dpToPx(10,context);
			LinearLayout middlePart = (LinearLayout)dialogLayout.findViewById(R.id.addComplaintToUserDialogMiddlePart);
			WebCompat.setBackgroundCompat(middlePart,(NinePatchDrawable)DrawableUtils.getDrawable(context,R.mipmap.login_bottom_content));
			middlePart.setPadding(padding_10_dp,0,padding_10_dp,0);

			LinearLayout bottomPart = (LinearLayout)dialogLayout.findViewById(R.id.addComplaintToUserDialogBottomPart);
			WebCompat.setBackgroundCompat(bottomPart,(NinePatchDrawable)DrawableUtils.getDrawable(context,R.mipmap.login_bottom));

			// Types are reloaded each time, so the spinner rows and ComplaintSubmitListener use
			// the same typeNames order.
			loadComplaintTypes();
			ArrayList<String> items = new ArrayList<String>();
			if (typeNames != null)
				items.addAll(typeNames);
			final int padding_5_dp = TextStyleUtils.dpToPx(5,context);
			// Both row views get a white background, black text, small size and 5dp padding, and
			// their text is reset from items by position.
			final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,items)
			{
				@Override
				public View getDropDownView(int position, View bad, ViewGroup parent)
				{
					// Drop-down rows are built fresh by passing a null convert view; the passed
					// view is returned only if the adapter yields none.
					View res = super.getDropDownView(position,null,parent);
					if (res == null) return(bad);

					TextView text = (TextView)res;
					res.setBackgroundColor(Color.WHITE);
					TextStyleUtils.applyTypeface(text,context);
					text.setPadding(padding_5_dp,padding_5_dp,text.getPaddingRight(),padding_5_dp);
					TextStyleUtils.setViewTextSize(text,small_text_size);

					if ((position >= 0)&&(position < items.size()))
						text.setText(items.get(position));

					text.setTextColor(Color.parseColor("#000000"));
					return(res);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View res = super.getView(position,convertView,parent);
					if (res == null) return(convertView);

					TextView text = (TextView)res;
					text.setBackgroundColor(Color.WHITE);
					TextStyleUtils.applyTypeface(text,context);
					text.setPadding(padding_5_dp,padding_5_dp,text.getPaddingRight(),padding_5_dp);
					TextStyleUtils.setViewTextSize(text,small_text_size);

					if ((position >= 0)&&(position < items.size()))
						text.setText(items.get(position));

					text.setTextColor(Color.parseColor("#000000"));
					return(res);
				}
			};

			LinearLayout spinnerLayout = (LinearLayout)dialogLayout.findViewById(R.id.addComplaintToUserDialogSpinnerLayout);
			final Spinner spinner = (Spinner)dialogLayout.findViewById(R.id.addComplaintToUserDialogTypesSpinner);
			spinner.setAdapter(dataAdapter);
			spinner.setSelection(0);

			// Tapping the arrow image or the row around the spinner opens it as if the spinner
			// itself were tapped.
			final View.OnClickListener showSpinnerListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (spinner != null)
						spinner.performClick();
				}
			};

			ImageView dropDownImage = (ImageView)dialogLayout.findViewById(R.id.addComplaintToUserDialogGroupSpinnerDropdownImage);
			if (dropDownImage != null) dropDownImage.setOnClickListener(showSpinnerListener);
			if (spinnerLayout != null) spinnerLayout.setOnClickListener(showSpinnerListener);

			TextView captionText = (TextView)dialogLayout.findViewById(R.id.addComplaintToUserDialogCaptionText);
			TextStyleUtils.applyTypefaceAndSize(captionText,context);
			captionText.setSingleLine(true);
			captionText.setEllipsize(TextUtils.TruncateAt.END);
			captionText.setText("Жалоба");

			TextView typeText = (TextView)dialogLayout.findViewById(R.id.addComplaintToUserDialogTypeCaptionText);
			TextStyleUtils.applyTextStyle(typeText,context,small_text_size);

			TextView msgText = (TextView)dialogLayout.findViewById(R.id.addComplaintToUserDialogOwnMessageCaptionText);
			TextStyleUtils.applyTextStyle(msgText,context,small_text_size);


			final EditText ownMessageText = (EditText)dialogLayout.findViewById(R.id.addComplaintToUserDialogOwnMessageEditText);
			TextStyleUtils.applyTextStyle(ownMessageText,context,textSize);

			WebCompat.setBackgroundCompat(ownMessageText,null);
			ownMessageText.setText("");
			WebCompat.setBackgroundCompat(ownMessageText,(NinePatchDrawable)DrawableUtils.getDrawable(context,R.drawable.msg_bg_in));
			ownMessageText.setHint("Дополнительная информация о причине отправки жалобы (необязательно)");

			final CheckBox addLastMessageCheckbox = (CheckBox)dialogLayout.findViewById(R.id.addComplaintToUserAddLastMessageCheckBox);
			TextStyleUtils.applyTypeface(addLastMessageCheckbox,context);
			TextStyleUtils.setViewTextSize(addLastMessageCheckbox,small_text_size);
			// Checked by default, but unchecked when the last-message row exists and is hidden, so
			// no last message is quoted then.
			addLastMessageCheckbox.setChecked(true);

			// Element type 2 becomes the listener's typeTwo flag, which gates both the
			// last-message quote and the blacklist question.
			final boolean isOnline = (element.getType() == 2);
			LinearLayout addLastMessageLayout = (LinearLayout)dialogLayout.findViewById(R.id.addComplaintToUserAddLastMessageLayout);
			if (addLastMessageLayout != null)
			{
				addLastMessageLayout.setVisibility((addLastMessageVisible)?(View.VISIBLE):(View.GONE));
				if (!addLastMessageVisible)
					addLastMessageCheckbox.setChecked(false);
			}

			ImageButton submitButton = (ImageButton)dialogLayout.findViewById(R.id.addComplaintToUserDialogBtnOk);
			submitButton.setOnClickListener(new ComplaintSubmitListener(element,context,spinner,addLastMessageVisible,isOnline,ownMessageText,addLastMessageCheckbox,techInfoMap,type));

			// Cancel and close both hide the keyboard and dismiss the dialog without sending.
			final View.OnClickListener cancelDialogListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					BaseActivity.hideKeyboard(context,ownMessageText);
					BaseActivity.dismissDialog(dialog);
					dialog = null;
				}
			};

			ImageButton cancelButton = (ImageButton)dialogLayout.findViewById(R.id.addComplaintToUserDialogBtnCancel);
			cancelButton.setOnClickListener(cancelDialogListener);
			ImageButton closeButton = (ImageButton)dialogLayout.findViewById(R.id.addComplaintToUserDialogCaptionBtnClose);
			closeButton.setOnClickListener(cancelDialogListener);

			// A transparent window background leaves the frame to the nine-patch parts; the window
			// takes full width and content height.
			Window window = dialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.show();
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
			AppLogger.logError("BLCOMPLAINT","showAddComplaintToUserDialog exception");
		}
	}

	/**
	 * Maps each display name to the value sent as complain_type, while typeNames keeps display
	 * order; both are refilled in place by loadComplaintTypes.
	 */
	static HashMap<String,String> typeValues = null;
	static ArrayList<String> typeNames = null;

	public static void loadComplaintTypes()
	{
		// Fallback list used when the parameter is absent; each complaint tag gives a display name
		// and the value sent.
		final String DEFAULT =
				"<complaint name=\"Спам\" value=\"spam\" />"+
				"<complaint name=\"Злоупотребление\" value=\"abuse\" />"+
				"<complaint name=\"Нарушение авторского права\" value=\"inappropriate\" />"+
				"<complaint name=\"Мошенничество\" value=\"fraud\" />"+
				"<complaint name=\"Нецензурная лексика\" value=\"obscene\" />"+
				"<complaint name=\"Торговля запрещёнными товарами УК РФ\" value=\"drugs\" />"+
				"<complaint name=\"Другое\" value=\"other\" />";

		String raw = DbHelper.getRealtyParam("REALTY_URLS","complaint_types",DEFAULT);
		TagParser parser = new TagParser(raw);

		ArrayList<String> names = null;
		HashMap<String,String> values = null;
		// Other tags and entries missing a name or value are skipped; a repeated name adds a
		// second row, but the map keeps its last value.
		while (parser.hasNext())
		{
			String tag = parser.nextTag();
			if ((tag == null)||(!tag.equals("complaint")))
				continue;

			String value = parser.getAttr("value","");
			String name = parser.getAttr("name","");
			if (StringUtils.isEmpty(value)||StringUtils.isEmpty(name))
				continue;

			if (names == null) names = new ArrayList<String>();
			names.add(name);

 			if (values == null) values = new HashMap<String,String>();
			values.put(name,value);
		}
		// If nothing valid was parsed, a single Other entry mapping to "other" is used, so the
		// spinner is never empty.
		if ((names == null)||(names.size() == 0))
		{
			names = new ArrayList<String>();
 			values = new HashMap<String,String>();
			names.add("Другое");
			values.put("Другое","other");
		}
		// Both collections are cleared and refilled rather than replaced, keeping the same objects
		// other code holds.
		if (typeNames == null) typeNames = new ArrayList<String>();
		typeNames.clear();
		typeNames.addAll(names);

		if (typeValues == null) typeValues = new HashMap<String,String>();
		typeValues.clear();
		typeValues.putAll(values);
	}

	/**
	 * Joins with CRLF only when both parts are non-empty: ("a", "b") gives "a\r\nb", ("", "b")
	 * gives "b", and an empty text returns cur unchanged.
	 */
	public static String appendLine(String cur, String text)
	{
		if (StringUtils.isEmpty(text))
			return(cur);

		if (!StringUtils.isEmpty(cur))
			cur = String.format("%s\r\n",cur);

		String ret = String.format("%s%s",cur,text);
		return(ret);
	}

	/**
	 * Resolves the complaint URL, fills its template tokens and starts the task. The early return
	 * for a missing URL still passes through finally, which shows the error. When a send starts,
	 * the dialog closes before the result arrives, and if the try block throws, error stays null,
	 * so the dialog also closes while the exception propagates.
	 */
	public static void sendComplaint(EditText messageEdit, int badId, String type, String text, String subject, String techInfo, AppCompatActivity context)
	{
		String error = null;
		try
		{
			String url = TalvovanUrls.getComplainUrl();
			url = SessionManager.replaceTemplateTokens(url);
			if (StringUtils.isEmpty(url))
			{
				error = "Нет ссылки для отправки жалобы";
				return;
			}

			// A null text becomes empty, so complain_text is not skipped by the task's null check.
			text = StringUtils.defaultIfEmpty(text,"");
			int senderId = NClient.getRvsId();
			SendComplaintTask task = new SendComplaintTask(context,url,senderId,badId,subject,type,text,techInfo,"Идет отправка жалобы...");
			task.execute();
		}
		finally
		{
			// on error the dialog stays open, otherwise it is closed
			if (!StringUtils.isEmpty(error))
			{
				AppLogger.logError("BLCOMPLAINT",String.format("showAddComplaintToUserDialog error=%s",error));
				Toast.makeText(context,error,Toast.LENGTH_LONG).show();
			}
			else
			{
				BaseActivity.hideKeyboard(context,messageEdit);
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		}
	}
}
