/*
 * Handles the complaint dialog's submit button by checking the chosen type, building the complaint
 * text and a JSON tech-info string, then sending at once or first asking about the blacklist. The
 * spinner position indexes ComplaintUtils.typeNames, and that display name maps to the sent value
 * through ComplaintUtils.typeValues, so loadComplaintTypes must have run first. When the question
 * is asked, BlacklistConfirmListener reads this object's element, messageEdit, subject and
 * activity to finish the send.
 */
package ru.talvovan.app_288000059642.utils;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;

final class ComplaintSubmitListener implements View.OnClickListener
{
	final Element element;
	final AppCompatActivity activity;
	final Spinner spinner;
	final boolean lastMessageAllowed;
	final boolean typeTwo;
	final EditText messageEdit;
	final CheckBox lastMessageBox;
	final HashMap techInfoMap;
	final String subject;

	ComplaintSubmitListener(final Element element, final AppCompatActivity activity, final Spinner spinner, final boolean lastMessageAllowed,
							final boolean typeTwo, final EditText messageEdit, final CheckBox lastMessageBox, final HashMap techInfoMap,
							final String subject)
	{
		this.element = element;
		this.activity = activity;
		this.spinner = spinner;
		this.lastMessageAllowed = lastMessageAllowed;
		this.typeTwo = typeTwo;
		this.messageEdit = messageEdit;
		this.lastMessageBox = lastMessageBox;
		this.techInfoMap = techInfoMap;
		this.subject = subject;
	}

	@Override
	public void onClick(View v)
	{
		if (element == null)
		{
			Toast.makeText(activity,"Не задан объект жалобы",Toast.LENGTH_LONG).show();
			return;
		}

		// Position -1 (nothing selected) or a position past the loaded names leaves type_name
		// null, and the click ends with a toast.
		int cur_type = spinner.getSelectedItemPosition();
		String type_name = null;
		if ((cur_type >= 0)&&(ComplaintUtils.typeNames != null)&&(cur_type < ComplaintUtils.typeNames.size()))
			type_name = ComplaintUtils.typeNames.get(cur_type);

		if (type_name == null)
		{
			Toast.makeText(activity,"Не удалось получить тип жалобы",Toast.LENGTH_LONG).show();
			return;
		}

		String type = ComplaintUtils.typeValues.get(type_name);
		if (type == null)
		{
			Toast.makeText(activity,"Не удалось получить тип жалобы",Toast.LENGTH_LONG).show();
			return;
		}


		final int badId = element.getId();

		// The question is asked only when the last-message row was shown, the element's type is 2,
		// and the user is not already blacklisted.
		boolean addToBlacklistAsk = (lastMessageAllowed)&&(typeTwo)&&(!ComplaintUtils.isBlacklisted(badId));

		// The user's own message starts the text; any failure reading it gives an empty text
		// instead of stopping the send.
		String text = "";
		try
		{
			text = ComplaintUtils.appendLine(text,messageEdit.getText().toString());
		}
		catch (Exception e)
		{
			text = "";
		}

		if (typeTwo&&(lastMessageBox != null)&&(lastMessageBox.isChecked()))
		{
			String msg = SqlQueries.Msgs.selectLastContentIncoming(badId);

			// The quoted message is cut to its first 300 characters, so a 450-character message
			// keeps characters 0 to 299; it is then appended on a new line after a caption.
			if (msg.length() > 300)
				msg = msg.substring(0,300);

			if (msg.length() > 0)
				text = ComplaintUtils.appendLine(text,String.format("Последнее сообщение:\r\n%s",msg));
		}

		String techInfo = null;
		JSONObject tech = null;
		try
		{
			// Map entries with an empty key or value are dropped, and app_version, app_id and
			// sent_from_user are written afterwards, replacing same-named map entries. If a put
			// throws, tech keeps what was added so far.
			tech = new JSONObject("{}");
			if ((techInfoMap != null)&&(techInfoMap.size() > 0))
			{
				Iterator i = techInfoMap.entrySet().iterator();
				while (i.hasNext())
				{
					Map.Entry e = (Map.Entry)i.next();
					String key = (String)e.getKey();
					String value = (String)e.getValue();

					if (!StringUtils.isEmpty(key)&&(!StringUtils.isEmpty(value)))
						tech.put(key,value);
				}
			}
			tech.put("app_version",GroupSeeder.buildHostName());
			try
			{
				tech.put("app_id","ru.talvovan.app_288000059642");
			}
			catch (Exception e)
			{
			}

			tech.put("sent_from_user",String.valueOf(NClient.getRvsId()));
		}
		catch (Exception e)
		{
		}
		techInfo = (tech != null)?(tech.toString()):(null);

		if (addToBlacklistAsk)
			DialogActivity.showDialog(activity,new ChoiceSet("Жалоба","Добавить пользователя в черный список?",2,-3),new BlacklistConfirmListener(this,badId,type,text,techInfo),false);
		else
		{
			ComplaintUtils.sendComplaint(messageEdit,badId,type,text,subject,techInfo,activity);
		}
	}
}
