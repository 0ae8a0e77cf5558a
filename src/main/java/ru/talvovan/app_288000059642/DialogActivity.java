/*
 * Shows a framed choice dialog whose buttons report an integer code to a
 * ChoiceSet.OnChoiceListener, either inside this activity (onCreate) or straight over a caller's
 * activity (showDialog). Both paths read and clear the same static fields, so only one dialog, its
 * data and its callback are tracked at a time. A button press hands the callback that button's id,
 * while the close icon and cancelling hand it -1. showDialog can also show a send-report link
 * whose progress spinner is kept in progressTasks and cancelled when the dialog is dismissed or
 * reset.
 */
package ru.talvovan.app_288000059642;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.WebCompat;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.DialogFactory;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener{
	/**
	 * Receiver of the chosen code; cleared by resetDialog, or after a showDialog choice that opens
	 * no new dialog.
	 */
	private static ChoiceSet.OnChoiceListener dialogCallback;
	/**
	 * Set in onCreate and nulled whenever this activity finishes or is destroyed; cancelDialog
	 * does nothing while it is null.
	 */
	private static DialogActivity activeInstance;
	/**
	 * Dialog currently on screen from either path, kept so it can be dismissed on reset or
	 * destroy.
	 */
	private static Dialog activeDialog;
	/**
	 * Must be set before this activity starts, otherwise onCreate builds no dialog and the
	 * activity stays empty.
	 */
	private static ChoiceSet dialogData;
	/**
	 * Animation tasks of the send-report spinner in the current showDialog dialog, or null when
	 * none are running.
	 */
	private static HashMap<Integer, HashSet<Object>> progressTasks;
	
	/**
	 * Resolves a theme attribute to whole pixels and returns 0 when the theme does not define it,
	 * so callers can subtract the result without checking.
	 */
	private static int getThemeDimensionPixelSize(final Context context, final int attr){
        final TypedValue tv = new TypedValue();
        if(context.getTheme().resolveAttribute(attr, tv, true))
            return TypedValue.complexToDimensionPixelSize(
                    tv.data, 
                    context.getResources().getDisplayMetrics());
        return 0;
    }
	
	@Override
	public void onCreate(Bundle pgb_activity_aloader) {
		super.onCreate(pgb_activity_aloader);
		
		activeInstance = this;
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// Clears the activity title so only the dialog's own title shows.
    	setTitle("");
    	
    	if (dialogData != null){
    		builder.setTitle(dialogData.title);
    		
    		//настраиваем вид диалога по файлу ресурсов        		
    		View dialogView = inflaterOf(this).inflate(R.layout.activity_dialog_layout, null);
    		// The title goes to the builder, but the frame, message and buttons all come from this
    		// inflated layout.
    		builder.setView(dialogView);
    		
    		LinearLayout topLayout = (LinearLayout)dialogView.findViewById(R.id.globalDialogTopLayout);
    		LinearLayout topCaptionLayout = (LinearLayout)dialogView.findViewById(R.id.globalDialogTopCaptionLayout);
        	LinearLayout middlePartLayout = (LinearLayout)dialogView.findViewById(R.id.globalDialogMiddlePartLayout);
        	LinearLayout bottomLayout = (LinearLayout)dialogView.findViewById(R.id.globalDialogBottomLayout);
	            	
        	WebCompat.setBackgroundCompat(topLayout, (NinePatchDrawable)DrawableUtils.getDrawable(this,R.mipmap.login_top));
        	
        	int pxTopCaptionPadding = TextStyleUtils.dpToPx(15, this);
        	WebCompat.setBackgroundCompat(topCaptionLayout, (NinePatchDrawable)DrawableUtils.getDrawable(this,R.mipmap.login_top_content));
        	topCaptionLayout.setPadding(0, 0, 0, pxTopCaptionPadding);
            	
        	int centerPartHorizPadding = TextStyleUtils.dpToPx(15, this);
        	WebCompat.setBackgroundCompat(middlePartLayout, (NinePatchDrawable)DrawableUtils.getDrawable(this,R.mipmap.login_bottom_content));
        	middlePartLayout.setPadding(centerPartHorizPadding, 0, centerPartHorizPadding, 0);
        	
        	WebCompat.setBackgroundCompat(bottomLayout, (NinePatchDrawable)DrawableUtils.getDrawable(this,R.mipmap.login_bottom));
            	
	        TextView textViewMessage = (TextView)dialogView.findViewById(R.id.globalDialogMsgText);
	        if (textViewMessage != null){
	        	TextStyleUtils.setMediumTextSize(textViewMessage);
	        	textViewMessage.setText(dialogData.key);
	        }
	        
	        ImageButton btmClose = (ImageButton)dialogView.findViewById(R.id.globalDialogCaptionBtnClose);
	        // The close icon is an ImageButton, not a Button, so onClick sends it to cancelDialog.
	        btmClose.setOnClickListener(this);
        	
	        LinearLayout buttonsLayout = (LinearLayout)dialogView.findViewById(R.id.globalDialogButtonsLayout);
	        
	        HashMap<Integer, String> map = dialogData.toMap();
    		if (map != null){
    			//generate buttons
    			
    			if (buttonsLayout != null){
	    			for (Map.Entry<Integer, String> entry : map.entrySet()){
	    				Integer cd = entry.getKey();
	    				String txt = entry.getValue();
	    				
	    	 		   	Button btn = new Button(this);
	    		       
	    	 		  	LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	 		  	// Weight 1 with width 0 gives each button an equal share of the row
	    	 		  	// whatever its caption length.
	    	 		  	blp.weight = 1.0f;//кнопки на равных            	 		  	
	    	 		  	blp.width = 0;
	    	 		   	btn.setLayoutParams(blp);
	    	 		   	
	    		  		btn.setText(txt);
		 		     	// The view id carries the choice code to onClick, which hands it to the
		 		     	// callback; cancel paths report -1, so a code of -1 looks like a cancel
		 		     	// there.
		 		     	btn.setId(cd);
		 		     	btn.setOnClickListener(this);
	    	 		   	
	    		  		buttonsLayout.addView(btn);
	    			}
    			}
    		}
    		//  КОНЕЦ НАСТРОЙКИ вида диалога по файлу ресурсов        		
    		
          	AlertDialog dialog = builder.create();            
    		DialogActivity.activeDialog = dialog;
          	// Back press or other cancelling goes through onCancel to cancelDialog, which reports
          	// -1.
          	dialog.setOnCancelListener(this);
          	dialog.show();        		
    	}
	}
	
	@Override
	protected void onDestroy() {
		activeInstance = null;
		
		// Dismissing here keeps the dialog from outliving its activity; dismissing does not
		// cancel, so the callback is not called again.
		dismissDialog(DialogActivity.activeDialog);
		DialogActivity.activeDialog = null;
		
	    super.onDestroy();
	}
	
	@Override
	public void onCancel (DialogInterface dialog){
		DialogActivity.cancelDialog();
	}
	
	@Override
	public void onClick(View v) {
		// Only generated choice buttons get here with their code; any other view, or a missing
		// callback, is treated as a cancel.
		if (v instanceof Button){
			if (DialogActivity.dialogCallback != null){
				DialogActivity.dialogCallback.onChoice(DialogActivity.dialogData, ((Button)v).getId());
				if (activeInstance != null){
					activeInstance.finish();//close this activity
					activeInstance = null;
				}
				return;
			}
		}
		DialogActivity.cancelDialog();
	}
	
	static public void cancelDialog(){
		// Returns early once the activity has finished, so a late cancel after a choice does not
		// also report -1.
		if (DialogActivity.activeInstance == null){ return; }
		
		if (DialogActivity.dialogCallback != null) {
			DialogActivity.dialogCallback.onChoice(DialogActivity.dialogData, -1);
    	  }
		if (activeInstance != null){
			activeInstance.finish();
			DialogActivity.activeInstance = null;
		}
	}

	/**
	 * Dismisses any showing dialog and reports -1 for it, then always drops the spinner tasks,
	 * data and callback; activeInstance is left as it is.
	 */
	static public void resetDialog(){
		if (DialogActivity.activeDialog != null){
			dismissDialog(DialogActivity.activeDialog);
			
			if (DialogActivity.dialogCallback != null){
				DialogActivity.dialogCallback.onChoice(DialogActivity.dialogData, -1);
			}
		}
		cancelTasks(progressTasks, "closeDlg");
		progressTasks = null;		
		DialogActivity.activeDialog = null;
		DialogActivity.dialogData = null;
	    DialogActivity.dialogCallback = null;
	}    
	
	public static void showDialog(final AppCompatActivity activity, final ChoiceSet dialogData, final ChoiceSet.OnChoiceListener callback, boolean showSendLogs) {
	    // Resetting first closes any earlier dialog and reports -1 to its callback before the new
	    // callback replaces it.
	    DialogActivity.resetDialog();
	      
		// The usability check comes after the reset, so old state is cleared even when no new
		// dialog can be shown.
		if (!isUsable(activity)){
			AppLogger.logWarning("DIALOG", "no activity/finishing!!!");
			return;
		}
		
		DialogActivity.dialogData = dialogData;
		DialogActivity.dialogCallback = callback;
	
		//настраиваем вид диалога по файлу ресурсов        		
		final View dialogView = inflaterOf(activity).inflate(R.layout.activity_dialog_layout, null);
		
		LinearLayout topLayout = (LinearLayout) dialogView.findViewById(R.id.globalDialogTopLayout);
		LinearLayout topCaptionLayout = (LinearLayout) dialogView.findViewById(R.id.globalDialogTopCaptionLayout);
		LinearLayout middlePartLayout = (LinearLayout) dialogView.findViewById(R.id.globalDialogMiddlePartLayout);
		LinearLayout bottomLayout = (LinearLayout) dialogView.findViewById(R.id.globalDialogBottomLayout);
		
		WebCompat.setBackgroundCompat(topLayout, (NinePatchDrawable)DrawableUtils.getDrawable(activity,R.mipmap.login_top));
		
		int pxTopCaptionPadding = TextStyleUtils.dpToPx(15, activity);
		WebCompat.setBackgroundCompat(topCaptionLayout, (NinePatchDrawable)DrawableUtils.getDrawable(activity,R.mipmap.login_top_content));
		topCaptionLayout.setPadding(0, 0, 0, pxTopCaptionPadding);
		
		int centerPartHorizPadding = TextStyleUtils.dpToPx(15, activity);
		WebCompat.setBackgroundCompat(middlePartLayout, (NinePatchDrawable)DrawableUtils.getDrawable(activity,R.mipmap.login_bottom_content));
		middlePartLayout.setPadding(centerPartHorizPadding, 0, centerPartHorizPadding, 0);
		
		WebCompat.setBackgroundCompat(bottomLayout, (NinePatchDrawable)DrawableUtils.getDrawable(activity,R.mipmap.login_bottom));

		
		//caption
		TextView captionText = (TextView)dialogView.findViewById(R.id.globalDialogCaptionText);
		if (captionText != null) {
	    	TextStyleUtils.setMediumTextSize(captionText);
	    	captionText.setText(dialogData.title);
		}
		
		//do not show again
        LinearLayout layoutDoNotShowAgain = (LinearLayout)dialogView.findViewById(R.id.globalDialogDoNotShowAgainLayout);
        CheckBox checkBoxDoNotShowAgain = (CheckBox)dialogView.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
        if (layoutDoNotShowAgain != null){
        	// The do-not-show-again row shows only when the data reports itself valid; otherwise
        	// it is hidden and given no listener.
        	boolean bdoNotShowAgainVisibility = dialogData.isValid();
     	    if (bdoNotShowAgainVisibility){
     	    	TextStyleUtils.setMediumTextSize(checkBoxDoNotShowAgain);
     	    	checkBoxDoNotShowAgain.setOnClickListener(new View.OnClickListener(){
		    		@Override
		    		public void onClick(View arg0) {
		    			if (DialogActivity.dialogData != null){
		    				// Stores the opposite of the checkbox state, under the comment and
		    				// text of the current data, on every click.
		    				PrefsCache.putBoolean(DialogActivity.dialogData.getComment(), DialogActivity.dialogData.getText(), !(checkBoxDoNotShowAgain.isChecked()), true);
		    			}
		    		}
		    	});
     	    }
     	    layoutDoNotShowAgain.setVisibility(bdoNotShowAgainVisibility ? View.VISIBLE : View.GONE);
        }           	    	
		
        // The caption's pixel text size is reused for the button captions so they match the title.
        float capTxtSize = captionText.getTextSize();
		
		//dialog's content text
		TextView textViewMessage = (TextView)dialogView.findViewById(R.id.globalDialogMsgText);
		if (textViewMessage != null){
			TextStyleUtils.setMediumTextSize(textViewMessage);
			textViewMessage.setText(dialogData.key);
            // Lets a long message scroll inside its view instead of stretching the dialog.
            textViewMessage.setMovementMethod(new ScrollingMovementMethod());
        }
	    
		// Stays null unless send-report is on; SendLogsClickListener then reports it as "(null)".
		String logInfo = null;
		if (showSendLogs){
			logInfo = (dialogData != null) ? String.format("\"%s\" -> \"%s\"", dialogData.title, dialogData.key) : "(empty)";
			
			AppLogger.logError("ERRORDLG", logInfo);
		}
					
		//отправить логи
		TextView sendLogs = (TextView)dialogView.findViewById(R.id.globalDialogSendLogs);
		final RelativeLayout sendLogsImgLay = (RelativeLayout)dialogView.findViewById(R.id.globalDialogSendLogsImgLay);
		ImageView sendLogsImg = (ImageView)dialogView.findViewById(R.id.globalDialogSendLogsImg);
		if (sendLogs != null){
			TextStyleUtils.setMediumTextSize(sendLogs);
				    	 		    	 		   		     
	    	 // Measured only for its height, which sizes the spinner into a square matching one
	    	 // line of link text.
	    	 sendLogs.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	 int txtHeight = sendLogs.getMeasuredHeight();
	    	 
	    	 Drawable dr = DrawableUtils.getDrawable("@drawable;vmg_preloader");
	    	 // A mutated copy of the drawable state keeps this spinner's animation from changing
	    	 // other users of the same drawable.
	    	 Drawable currentDrawable = dr.getConstantState().newDrawable().mutate();
	    	 WebCompat.setBackgroundCompat(sendLogsImg, currentDrawable);
	    	 
	    	 DrawableUtils.setViewSize(sendLogsImg, txtHeight, txtHeight);
	    	 
	         // Registers the looping spinner animation with id 444 and records it in progressTasks
	         // so reset or dismiss can cancel it.
	         IconAnimator.registerTarget(444, sendLogsImg, true, "sendLogsProgress", null);// циклическая анимация загрузки
	         if (progressTasks == null){
	        	 progressTasks = new HashMap<Integer,HashSet<Object>>();
	         }
	         attachProgress(444, sendLogsImg, true, progressTasks);
		}
	    	 
		if (sendLogsImgLay != null){
			// The spinner starts hidden; setSendLogsVisibility swaps it with the link while a
			// report is sent.
			sendLogsImgLay.setVisibility(View.GONE);
		}
	    	 
		if (sendLogs != null){
			sendLogs.setVisibility(showSendLogs ? View.VISIBLE : View.GONE);
			sendLogs.setText(Html.fromHtml("<u>Отправить отчет</u>"));
	    		    	
			sendLogs.setOnClickListener(new SendLogsClickListener(activity, logInfo, sendLogs, sendLogsImgLay));
		}
	    
		ImageButton btmClose = (ImageButton)dialogView.findViewById(R.id.globalDialogCaptionBtnClose);
		// Closing from the icon goes through resetDialog, which dismisses the dialog and reports
		// -1.
		btmClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				 DialogActivity.resetDialog();
		    }			    
		});
		
 	   	LinearLayout buttonsLayout = (LinearLayout)dialogView.findViewById(R.id.globalDialogButtonsLayout);
     	   	   	   	        
   	    Point pgb_activity_aloader = ScreenUtils.getActivityDisplaySize(activity);
   	    // Width uses the shorter screen side, so landscape screens get the same button row as
   	    // portrait.
   	    final Point layDim = new Point(Math.min(pgb_activity_aloader.x, pgb_activity_aloader.y), pgb_activity_aloader.y);
   	 
   	    // Takes off 25dp on each side and the theme's dialog padding; for example a 1080px side
   	    // with 66px margins each and 72px padding leaves 876px.
   	    layDim.x -= TextStyleUtils.dpToPx(25, activity) * 2;
   	    int padDlg = getThemeDimensionPixelSize(activity, R.attr.dialogPreferredPadding); 
   	    layDim.x -= padDlg;
   	    
   	    final ArrayList<TextView> buttonViews = new ArrayList<TextView>();		
	    	   	   	
	    HashMap<Integer, String> map = dialogData.toMap();
    	if (map != null && map.size() > 0){
    		//generate buttons
    		    		
    		if (buttonsLayout != null){
    			int buttonMargin = TextStyleUtils.dpToPx(10, activity);
    			// Width is split evenly; the size check above rules out dividing by zero, for
    			// example 900px over 3 buttons gives 300px each.
    			final int baseButtonWidth = ((layDim.x) / map.size());
    			
    			int maxBtnWidth = 0;
    			for (Map.Entry<Integer, String> entry : map.entrySet()){
    				Integer cd = entry.getKey();
    				String txt = entry.getValue();
    				
    	 		   	final TextView newButton = new TextView(activity);
    	 		   	
    				Drawable dbtnRoundRect = DrawableUtils.getDrawable(activity, R.drawable.dialog_btn_rounded);
	    	 		if (dbtnRoundRect != null){
	    	 			//скругленые кнопки
	    	 			WebCompat.setBackgroundCompat(newButton, dbtnRoundRect);

    		    		newButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, capTxtSize);
    	    				Drawable currentDrawable = newButton.getBackground();
                    	// Colouring a mutated copy keeps setColor from recolouring every other
                    	// button built from the same rounded drawable; the cast expects that
                    	// drawable to be a GradientDrawable.
                    	Drawable newDrawable = currentDrawable.getConstantState().newDrawable().mutate(); 
                    	((GradientDrawable)newDrawable).setColor(ChoiceSet.colorForCode(cd));
                    	WebCompat.setBackgroundCompat(newButton, newDrawable);            	 		   	  	
	    	 		}          	    			

    		    	newButton.setGravity(Gravity.CENTER);
    	    	
	    	 		int horizPadding = TextStyleUtils.dpToPx(15, activity);
	    	 		int vertPadding = TextStyleUtils.dpToPx(5, activity); 
            	newButton.setPadding(horizPadding, vertPadding, horizPadding, vertPadding);
            	 	   		           	 		   	
		  		newButton.setText(txt);
	   		    newButton.setTextColor(Color.parseColor("#FFFFFF"));
	   		     	
	   		    newButton.setIncludeFontPadding(false);
	   		    newButton.setSingleLine(true);
	   		    // Captions wider than the button are cut to one line ending in an ellipsis.
	   		    newButton.setEllipsize(TextUtils.TruncateAt.END);
	    	 		 	
	    	 	newButton.setId(cd);
	    	 			    	 	
	    	 	LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	 	blp.width = baseButtonWidth;
	    	 	newButton.setLayoutParams(blp);
	    	 	
	    	 	// Measures the caption's natural width, which picks between the even split and the
	    	 	// narrower layout below.
	    	 	newButton.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	 	int btnWidth = newButton.getMeasuredWidth();
	    	 	if (btnWidth > maxBtnWidth){
	    	 		maxBtnWidth = btnWidth;
	    	 	}
	    	 	
	    	 	newButton.setOnClickListener(new View.OnClickListener(){
    				@Override
    				public void onClick(View view) {
    					if (view instanceof TextView 
    						&&
    						DialogActivity.dialogCallback != null){
    				  		  			
    					  // The dialog is dismissed and forgotten before the callback runs, so a
    					  // callback that calls showDialog finds no active dialog and gets no -1
    					  // from that reset.
    					  dismissDialog(DialogActivity.activeDialog);
   						  DialogActivity.activeDialog = null;	  
      								
      					  DialogActivity.dialogCallback.onChoice(DialogActivity.dialogData, ((TextView)view).getId());
      					  // If the callback opened a new dialog, activeDialog is set again and its
      					  // data and callback must be kept.
      					  if (DialogActivity.activeDialog == null){
      					  DialogActivity.dialogData = null;
    					  DialogActivity.dialogCallback = null;
      					  }
    					}
    					else {
    					   	DialogActivity.resetDialog();
    				   }
    				}			    		
    			});
	    	 	
	    	 	buttonsLayout.addView(newButton);
	    	 	buttonViews.add(newButton); 
    			}
    			       			
    			// Runs only when every caption fits the even split; otherwise buttons keep the
    			// base width with no margins.
    			if (maxBtnWidth < baseButtonWidth){//SHORT CAPTIONS...
    				final int buttonsCount = buttonViews.size();
    				// harmonic mean of the widest measured button and the base width
    		    	final int buttonWidth = maxBtnWidth * 2 * baseButtonWidth / (maxBtnWidth + baseButtonWidth); 
    		    	
    		    	// Leftover width split into count+1 gaps: (900 - 3*240)/4 = 45px.
    		    	int middleIntervalWidth = (layDim.x - buttonsCount * buttonWidth) / (buttonsCount + 1);
    				for (int i = 0; i < buttonViews.size(); i++){
    					TextView btn = buttonViews.get(i);
    					LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams)btn.getLayoutParams();
    	    	 		blp.width = buttonWidth;
    	    	 		// Outer edges get a full gap and neighbours share one by halves, 45,
    	    	 		// 22|23, 22|23, 45 in the example, so the margins add up to exactly the
    	    	 		// 180px left over.
    	    	 		blp.setMargins((i == 0) ? middleIntervalWidth : (middleIntervalWidth - middleIntervalWidth / 2), 0, ((i < map.size() - 1) ? middleIntervalWidth / 2 : middleIntervalWidth), 0);
    	    	 		btn.setLayoutParams(blp);
    				}
    			}		    			
    		}
    	}
	          	
    	dialogView.postInvalidate();
    	
    	Dialog dialog = DialogFactory.createDialog(activity, dialogView);
        
        // A transparent window background lets only the nine-patch frame of the layout show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Touching outside does not close it, though back press still cancels and so resets.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				DialogActivity.resetDialog();
			}
    	});
        // Captures this dialog's task map so its dismiss cancels only its own spinner, and leaves
        // progressTasks alone if a newer dialog has since replaced it.
        final HashMap<Integer, HashSet<Object>> sendLogsTasks = progressTasks;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
        	@Override
        	public void onDismiss(DialogInterface dialog) {
        		cancelTasks(sendLogsTasks, "da.onDismiss dialog");
            	if (progressTasks == sendLogsTasks) progressTasks = null;
        	}        	
        });
    	dialog.show();
		// Stored after show; a button press clears it again before calling the callback.
		DialogActivity.activeDialog = dialog;	
	}
	
	/**
	 * Shows either the report link or the spinner, never both: true shows the spinner, false the
	 * link; null views are skipped.
	 */
	public static void setSendLogsVisibility(boolean downloading, TextView sendLogs, RelativeLayout sendLogsImgLay){
		if (sendLogs != null){
			sendLogs.setVisibility(downloading ? View.GONE : View.VISIBLE);
		}
		if (sendLogsImgLay != null){
			sendLogsImgLay.setVisibility(downloading ? View.VISIBLE : View.GONE);
		}	
	}	
}
