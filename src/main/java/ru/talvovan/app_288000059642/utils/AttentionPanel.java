/*
 * Edits and stores an attention mark for one object: a level chosen with three radio buttons (1
 * red, 2 yellow, 3 blue) plus a free-text comment. Callers bind the views with bindViews and then
 * load values with setData. A user tap on a radio saves at once through onCheckedChanged, which
 * writes "level;escapedComment" under the object id into a StoredObject looked up by subtype.
 * Programmatic checks go through checkRadio, whose ignoreNextCheck flag keeps them from triggering
 * a save.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.appinfo.ObjectStore.StoredObject;

public class AttentionPanel implements CompoundButton.OnCheckedChangeListener {

    private BaseActivity activity;

    private EditText input;
    private RadioButton blueRadio;
    private RadioButton yellowRadio;
    private RadioButton redRadio;
    private ImageView blueIcon;
    private ImageView yellowIcon;
    private ImageView redIcon;

    /**
     * subtype, objectId and attentionLevel start at -1 until setData supplies them; saving before
     * that looks up the request for subtype -1 and stores under the key "-1".
     */
    private int subtype;
    private int objectId;
    private int attentionLevel;
    private String comment;

    /**
     * Set only for the duration of a setChecked call inside checkRadio; onCheckedChanged also
     * clears it on the first callback it receives.
     */
    private boolean ignoreNextCheck = false;

    public AttentionPanel(BaseActivity activity) {

        this.activity = activity;
        this.subtype = -1;
        this.objectId = -1;
        this.attentionLevel = -1;
        this.comment = "";
    }

    /**
     * The request name comes from NetworkCodes for category 3 and the current subtype, so saves
     * and clears go to whichever store setData selected; a null result makes both callers show a
     * toast instead.
     */
    private StoredObject findRequest() {

        String requestName = NetworkCodes.getRequestName(3, subtype);
        return ObjectStore.findObject(requestName);
    }

    /**
     * Any level other than 1 or 2, including 3 and -1, maps to the blue icon, matching the blue
     * fallback in selectRadioByLevel.
     */
    public static String getAttentionDrawable(int attentionLevel) {

        if (attentionLevel == 1) {
            return "@drawable;vmg_atton_red";
        }
        else if (attentionLevel == 2) {
            return "@drawable;vmg_atton_yellow";
        }
        else {
            return "@drawable;vmg_atton_blue";
        }
    }

    private boolean isRadioChecked(RadioButton aButton) {

        return (aButton != null) ? aButton.isChecked() : false;
    }

    /**
     * Level 1 checks red and 2 checks yellow; any other level, or a missing red or yellow button,
     * falls through to blue, so one radio ends up checked whenever blue is bound.
     */
    private void selectRadioByLevel(int level) {

        boolean success = false;

        switch(level) {
            case 1:
                success = checkRadio(redRadio);
                break;
            case 2:
                success = checkRadio(yellowRadio);
                break;
        }

        if (!success)
            success = checkRadio(blueRadio);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void attachListener(RadioButton aButton) {

        if (aButton != null)
            aButton.setOnCheckedChangeListener(this);
    }

    private void setupViews() {

        setIconSized(blueIcon, "@drawable;vmg_atton_blue", 0.75f);
        setIconSized(yellowIcon, "@drawable;vmg_atton_yellow", 0.75f);
        setIconSized(redIcon, "@drawable;vmg_atton_red", 0.75f);

        attachListener(blueRadio);
        attachListener(yellowRadio);
        attachListener(redRadio);

        TextStyleUtils.setMediumTextSize(blueRadio);
        TextStyleUtils.setMediumTextSize(yellowRadio);
        TextStyleUtils.setMediumTextSize(redRadio);
        TextStyleUtils.setMediumTextSize(input);

        if (input != null) {
            // The cast assumes msg_bg_in resolves to a nine-patch; any other drawable type throws
            // ClassCastException here.
            NinePatchDrawable back = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.drawable.msg_bg_in);
            WebCompat.setBackgroundCompat(input, back);
        }
    }

    // Программная отметка: следующий onCheckedChanged не сохраняет значение
    private boolean checkRadio(RadioButton aButton) {

        if (aButton != null) {

            // setChecked fires no callback when the button is already checked, so the flag is
            // cleared again right after instead of relying on onCheckedChanged alone.
            ignoreNextCheck = true;
            aButton.setChecked(true);
            ignoreNextCheck = false;
            return true;
        }

        return false;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void clearAttention() {

        StoredObject request = findRequest();

        if (request != null) {
            // Passes "0;" as the second argument of clearKey for this object's key.
            request.clearKey(String.valueOf(objectId), "0;");
        }
        else {
            String text = "Объект не задан subtype=" + String.valueOf(subtype);
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    public int getSelectedLevel() {

        // Yellow wins over red, and when neither is checked (blue checked or nothing checked) the
        // level is 3.
        return isRadioChecked(yellowRadio) ? 2 : isRadioChecked(redRadio) ? 1 : 3;
    }

    public String getComment() {

        return (input != null) ? input.getText().toString() : "";
    }

    public void bindViews(EditText aInput, RadioButton aBlueRadio, RadioButton aYellowRadio,
                          RadioButton aRedRadio, ImageView aBlueIcon, ImageView aYellowIcon,
                          ImageView aRedIcon) {

        this.input = aInput;
        this.blueRadio = aBlueRadio;
        this.yellowRadio = aYellowRadio;
        this.redRadio = aRedRadio;
        this.blueIcon = aBlueIcon;
        this.yellowIcon = aYellowIcon;
        this.redIcon = aRedIcon;

        setupViews();
    }

    public void saveAttention() {

        StoredObject request = findRequest();

        if (request != null) {
            // Example: yellow selected with comment text c gives "2;" followed by escapeValue(c);
            // only the comment is escaped.
            String propValue = String.format("%s;%s", String.valueOf(getSelectedLevel()),
                    StringUtils.escapeValue(getComment()));
            request.putValue(String.valueOf(objectId), propValue);
        }
        else {
            String text = "Объект не задан subtype=" + String.valueOf(subtype);
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The fields are set before the radio is selected so the stored target is current, and the
     * selection goes through checkRadio so loading data does not write it back. The input text is
     * set only if bindViews ran first.
     */
    public void setData(int subType, int objectId, int attentionLevel, String comment, boolean flag) {

        this.subtype = subType;
        this.objectId = objectId;
        this.attentionLevel = attentionLevel;
        this.comment = comment;

        if (input != null)
            input.setText(comment);

        selectRadioByLevel(this.attentionLevel);
    }

    /**
     * Works on a mutated copy of the drawable so resizing it does not alter other users of the
     * same resource, then scales the height in proportion to the target width.
     */
    public void setIconSized(ImageView aImage, String anIconString, float aWidthPart) {

        if (aImage != null) {

            Drawable drawable = DrawableUtils.getDrawable(anIconString);
            drawable = drawable.getConstantState().newDrawable().mutate();

            int h = drawable.getIntrinsicHeight();
            int w = drawable.getIntrinsicWidth();

            int resizeW = (int) (DrawableUtils.getIconSize().width * aWidthPart);
            int baseHeight = DrawableUtils.getIconSize().height;
            // Integer math with the multiplication first: for a drawable 40 px high and 20 px wide
            // and a 100 px icon width at 0.75, resizeW = 75 and resizeH = 40 * 75 / 20 = 150.
            int resizeH = h * resizeW / w;

            TextStyleUtils.setImageSize(aImage, resizeW, resizeH);

            aImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            aImage.setImageDrawable(drawable);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCheckedChanged(CompoundButton aButton, boolean aChecked) {

        // A programmatic check consumes the flag; otherwise only a newly checked state on one of
        // the three bound radios saves, so the unchecking of the previous radio does not save a
        // second time.
        if (ignoreNextCheck) {
            ignoreNextCheck = false;
        }
        else if ((aButton != null) && (aChecked)) {
            if ((aButton == blueRadio) || (aButton == redRadio) || (aButton == yellowRadio)) {
                saveAttention();
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
}
