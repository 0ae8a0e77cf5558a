/*
 * Lets the user choose one of three mark types plus a comment for a single object, then save or
 * clear it. onCreate reads the subtype and object id from the start intent and fetches the stored
 * settings for that subtype. It binds the comment field, radios and images to an AttentionPanel,
 * loads the stored selection into it and spaces the radios, all before showing the layout. The Set
 * button saves and Cancel clears through the panel, and both then close the screen. Message 66 for
 * the same subtype reloads the stored selection.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;

import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.appinfo.ObjectStore.StoredObject;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.utils.AttentionPanel;
import ru.talvovan.app_288000059642.utils.BundleUtils;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds the bound controls and performs save and clear; every selection reaches it through
	 * setData.
	 */
	private AttentionPanel attachmentHelper;	

	private int subtype;
	private int objectId;
	/**
	 * Stored settings for the subtype, read with the object id as key. It stays null without a
	 * start intent, in which case restoreSelection does nothing.
	 */
	private StoredObject settingsStore;

	private LinearLayout imagesLayout; 
	private RadioButton simpleRadio;
	private RadioButton importantRadio;
	private RadioButton doNotForgetRadio;
	
	private ImageView simpleImage;
	private ImageView importantImage;
	private ImageView doNotForgetImage;
	
	
	/**
	 * Measures the column and each radio with unbounded specs, subtracts the radios' total from
	 * the column height and uses a sixth of the rest as margin. Each radio gets it as top margin,
	 * and the last also as bottom. E.g. column 300 with three 60-high radios leaves 120, so the
	 * margin is 20. Math.abs turns a negative spare height into a positive margin.
	 */
	private void adjustRadioMargins() {
		if (imagesLayout != null) {
			LayoutParams layoutParams = (LayoutParams) imagesLayout.getLayoutParams();
		
			imagesLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			
			int layoutHeight = imagesLayout.getMeasuredHeight();
			
			int allViewesHeigth = 0;
			allViewesHeigth += measureHeight(simpleRadio);
			allViewesHeigth += measureHeight(importantRadio);
			allViewesHeigth += measureHeight(doNotForgetRadio);

			int freeHeight = layoutHeight - allViewesHeigth;
			
			int margin = Math.abs(freeHeight / 6);
			
			LayoutParams params = (LayoutParams) simpleRadio.getLayoutParams();
			params.setMargins(0, margin, 0, 0);
			simpleRadio.setLayoutParams(params);
			
			params = (LayoutParams) importantRadio.getLayoutParams();
			params.setMargins(0, margin, 0, 0);
			importantRadio.setLayoutParams(params);

			params = (LayoutParams) doNotForgetRadio.getLayoutParams();
			params.setMargins(0, margin, 0, margin);
			doNotForgetRadio.setLayoutParams(params);
		} 
		
	}
		
	/**
	 * UNSPECIFIED specs give the view's natural height even before the layout is attached to the
	 * window; a null view counts as 0.
	 */
	private int measureHeight(View iView) {
		int result = 0;
		if (iView != null) {
			LayoutParams layoutParams = (LayoutParams) iView.getLayoutParams();
			iView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			result = iView.getMeasuredHeight();
		}
		return result;
	}
	
	private void restoreSelection() {

		if (settingsStore == null) return;
		
		// A missing entry reads as "", which results in type 0 and so clears the panel.
		final String savedValue = settingsStore.getValueOr(String.valueOf(objectId), "");

		// stored value: "<type>;<comment>"
		final StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(savedValue);
		final String strTupe = tokenizer.nextToken(';');
		// The type token is parsed with 0 as the fallback, so a non-numeric type behaves like no
		// mark.
		final int type = StringUtils.toInt(strTupe, 0);
		String comment = tokenizer.rest();
		// The comment part is decoded before it reaches the panel.
		comment = StringUtils.decodeText(comment);

		submitSelection(type, comment);
	}
	
	/**
	 * Types of 0 or below reset the panel to no mark with an empty comment; both branches pass
	 * false as the last argument.
	 */
	private void submitSelection(int iSelectedType, String iComment) {
		if (iSelectedType > 0) {
			attachmentHelper.setData(subtype, objectId, iSelectedType, iComment, false);
		} else {
			attachmentHelper.setData(subtype, objectId, 0, "", false);
		}
	}
	
	private void bindClickListener(View iParentView, int iResId) {
		Button but = (Button) iParentView.findViewById(iResId);
		if (but != null) but.setOnClickListener(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only message 66 whose arg1 equals this screen's subtype reloads. The base handler is not
		// called, and the result is always false.
		switch (msg.what) {
			case 66 : {
				if (msg.arg1 == subtype) restoreSelection();
				break;
			}	
		}
		return false;
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Set saves and Cancel clears, and both then finish. Any other view returns without
		// closing.
		switch (v.getId()) {
			case R.id.oneAttOnActBtnSet : attachmentHelper.saveAttention(); break;
			case R.id.oneAttOnActBtnCancel : attachmentHelper.clearAttention(); break;
			default:
				return;
		}	
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getInflater(this);
		View rootLayout = inflater.inflate(R.layout.activity_one_atton, null);

		attachmentHelper = new AttentionPanel(this);
		
		imagesLayout = (LinearLayout) rootLayout.findViewById(R.id.oneAttOnActImages);
		
		EditText comment = (EditText) rootLayout.findViewById(R.id.oneAttOnActText);
		simpleRadio = (RadioButton) rootLayout.findViewById(R.id.oneAttOnActRadioBtnSimple);
		importantRadio = (RadioButton) rootLayout.findViewById(R.id.oneAttOnActRadioBtnImportant);
		doNotForgetRadio = (RadioButton) rootLayout.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
		
		simpleImage = (ImageView) rootLayout.findViewById(R.id.oneAttOnActSimpleImg);
		importantImage = (ImageView) rootLayout.findViewById(R.id.oneAttOnActImportantImg);
		doNotForgetImage = (ImageView) rootLayout.findViewById(R.id.oneAttOnActDoNotForgetImg4);
		
		attachmentHelper.bindViews(comment, simpleRadio, importantRadio, doNotForgetRadio, simpleImage, importantImage, doNotForgetImage);
		
		bindClickListener(rootLayout, R.id.oneAttOnActBtnSet);
		bindClickListener(rootLayout, R.id.oneAttOnActBtnCancel);

		// Defaults kept when the activity starts without an intent.
		subtype = 0; 
		objectId = 0;
		
		Intent startIntent = getIntent();
		if (startIntent != null) {
			subtype = BundleUtils.getInt(startIntent, "oosubtype", 0);
			objectId = BundleUtils.getInt(startIntent, "objectID", 0);
			// Settings object keyed by NetworkCodes.composeCode with 3 and the subtype.
			settingsStore = ObjectStore.getObject(NetworkCodes.composeCode(3, subtype));
		}  
		
		
		// The selection and margins are applied to the still-detached layout, and setContentView
		// comes last.
		restoreSelection();
		adjustRadioMargins();
		
		setContentView(rootLayout);
	}

	@Override
	public String getTag() {
		return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d",subtype, objectId);
	}
	
	@Override
	public void refreshTitle() {
		super.refreshTitle();
		setHeaderTitle("Пометка");
		updateHeader();
	}
   
}
