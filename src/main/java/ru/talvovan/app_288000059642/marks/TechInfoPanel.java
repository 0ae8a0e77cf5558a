/*
 * Builds and handles a row of text buttons on a technical-info screen: it styles four button views
 * and a server label, then routes their clicks. The caller constructs the panel with an activity
 * and a listener, then must call bindViews before anything works, because setupViews uses all five
 * views and registers this panel as their click listener. Clicks are dispatched by view id.
 * Clearing the ini first asks for confirmation in a dialog. The font test is forwarded to the
 * listener, while sending the log or a screenshot is delegated to the activity.
 */
package ru.talvovan.app_288000059642.marks;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class TechInfoPanel implements View.OnClickListener {
    /**
     * Callback the owner implements to run the font test; it is invoked only through fireFontTest.
     */
    public interface FontTestListener {
        void onFontTest();
    }

    private BaseActivity activity;
    private FontTestListener listener;

    private TextView serverText;
    private TextView clearIniView;
    private TextView fontTestView;
    private TextView sendLogView;
    private TextView sendScreenshotView;

    public TechInfoPanel(BaseActivity activity, FontTestListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * All five views must be non-null, since setupViews dereferences each one. Calling this again
     * re-applies the styling and re-registers the click listener.
     */
    public void bindViews(TextView serverText,
                          TextView clearIniView,
                          TextView fontTestView,
                          TextView sendLogView,
                          TextView sendScreenshotView) {
        this.serverText = serverText;
        this.clearIniView = clearIniView;
        this.fontTestView = fontTestView;
        this.sendLogView = sendLogView;
        this.sendScreenshotView = sendScreenshotView;
        setupViews();
    }

    private void setupViews() {
    	// Multiplying by 1.0f only converts the size to float; the value is unchanged.
    	float textSize = TechInfoFont.getTextSize() * 1.0f;
    	styleButton(clearIniView, textSize);
    	styleButton(fontTestView, textSize);
    	styleButton(sendLogView, textSize);
    	styleButton(sendScreenshotView, textSize);
        serverText.setIncludeFontPadding(false);
        serverText.setTextColor(Color.BLACK);
        TextStyleUtils.applyTextStyle(serverText, ApplicationCustom.getAppContext(), textSize);
        // The font-test view stays hidden even though it gets a click listener below, so
        // fireFontTest is the way to reach the test while it is gone.
        fontTestView.setVisibility(View.GONE);
        serverText.setText("Сервер: " + NClient.serverAddress);

        clearIniView.setOnClickListener(this);
        fontTestView.setOnClickListener(this);
        sendLogView.setOnClickListener(this);
        sendScreenshotView.setOnClickListener(this);
    }

    private void styleButton(TextView button, float textSize) {
        // Vertical padding is 5dp and horizontal padding is double that. For example, if 5dp comes
        // to 10px, the button gets 20px on the left and right and 10px on the top and bottom.
        int padding = TextStyleUtils.dpToPx(5.0f, ApplicationCustom.getAppContext());
        int innerPaddingH = padding * 2;
        // Copy the shared background so recoloring does not affect other views
        GradientDrawable background = (GradientDrawable) ((GradientDrawable) button.getBackground()).getConstantState()
                .newDrawable().mutate();
        background.setColor(Color.LTGRAY);
        button.setBackgroundDrawable(background);

        button.setIncludeFontPadding(false);
        TextStyleUtils.applyTextStyle(button, ApplicationCustom.getAppContext(), textSize);
        button.setPadding(innerPaddingH, padding, innerPaddingH, padding);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through the switch and are ignored.
        switch (v.getId()) {
            case R.id.activityTechInfoClearIni:
                DialogActivity.showDialog(
                        activity,
                        new ChoiceSet(
                                "Техническая информация",
                                "Очистить ini (при следующем запуске придется заново ввести логин и пароль)?",
                                2,
                                -3),
                        new ChoiceSet.OnChoiceListener() {
                            @Override
                            public void onChoice(ChoiceSet choiceSet, int res) {
                                // The value 2 matches the choice value passed to ChoiceSet above;
                                // any other result leaves the ini untouched.
                                if (res == 2) {
                                    BaseActivity.clearIni("TIRC.activityTechInfoClearIni");
                                    Toast.makeText(activity, "ini очищен", Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        false);
                break;

            case R.id.activityTechInfoFontTest:
                fireFontTest();
                break;

            case R.id.activityTechInfoSendLog:
                // The activity may be null if the panel was built without one, so the call is
                // skipped in that case.
                if (activity != null) {
                    activity.sendLog("tech_info_activity");
                }
                break;

            case R.id.activityTechInfoSendScreenshot:
                if (activity != null) {
                    activity.sendScreenshot();
                }
                break;
        }
    }

    public void fireFontTest() {
        // With no listener, a font-test request is silently dropped.
        if (listener != null) {
            listener.onFontTest();
        }
    }
}
