/*
 * Hosts the forum message editor. onCreate inflates the form and reads three things from the
 * launching intent: the action type, an element pair and, for action types 1 and 2, the ids of a
 * temporary message. It passes these with the form widgets to a PostComposer, which does the
 * actual work. Messages the base class does not consume, and the action bar title, are delegated
 * to that composer, and its completion callback closes the activity. saveExtras writes the same
 * intent keys back into a bundle, so the screen can be rebuilt with equal state.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.PostComposer;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

/**
 * форум
 * <p/>
 * активити для сообщения форума
 */
public class OneForumMessageActivity extends BaseActivity {

    /**
     * Second half of the element pair parsed from "bundle_param_element" (the IntPair's y). It
     * starts at -2 in onCreate and is written back by saveExtras only when positive.
     */
    private int elementNum;
    /**
     * First half of that pair (the IntPair's x), starting at -1; the pair is formatted and printed
     * as ser then num.
     */
    private int elementSer;

    // тип действия
    private int actionType;

    /**
     * Four extra integers that onCreate always sets to 0 and passes unchanged to the PostComposer
     * constructor; nothing else here reads them.
     */
    private int extraIntA;
    private int extraIntB;
    private int extraIntC;
    private int extraIntD;

    /**
     * Ids of a temporary message, read from the intent only when actionType is 1 or 2 and
     * otherwise left at 0.
     */
    private int tempModSerId;
    private int tempModNumId;

    /**
     * Built at the end of onCreate and null before that, which is why handleMessage and
     * updateActionBar check it and log a null contract instead of failing.
     */
    private PostComposer forumController;

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance, so only messages it did not consume reach the
        // composer.
        if (super.handleMessage(msg)) return true;

        if (this.forumController != null) {
            return forumController.handleMessage(msg);
        }

        SessionManager.logNullContract("forumMessageRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void saveExtras(Bundle b) {
        if (b == null) {
            return;
        }

        // An exception from any put is swallowed, leaving whatever keys were already written in
        // the bundle.
        try {
            // The action type is always written, even -1, while the element and temp ids are
            // written only when positive, so a restore falls back to the same defaults onCreate
            // uses. Example: ser 5, num 7, tempModSerId 0 writes the action type and the formatted
            // 5/7 pair but no forum_msg_ser_id.
            BundleUtils.putInt(b, "forum_action_type", this.actionType);

            if (this.elementNum > 0 && this.elementSer > 0) {
                String e = Element.formatPair(this.elementSer, this.elementNum);
                BundleUtils.putString(b, "bundle_param_element", e);
            }

            if (this.tempModSerId > 0) {
                BundleUtils.putInt(b, "forum_msg_ser_id", this.tempModSerId);
            }

            if (this.tempModNumId > 0) {
                BundleUtils.putInt(b, "forum_msg_num_id", this.tempModNumId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_one_forum_message, null);

        setContentView(view);

        CheckBox important = (CheckBox) view.findViewById(R.id.oneForumMessageImportantCheckBox);
        TextView caption = (TextView) view.findViewById(R.id.oneForumMessageCaption);
        EditText theme = (EditText) view.findViewById(R.id.oneForumMessageSubjectValue);
        EditText message = (EditText) view.findViewById(R.id.oneForumMessageText);
        ScrollView attachmentsScrollView = (ScrollView) view.findViewById(R.id.oneForumMessageAttachmentsScrollView);
        FlowLayout attachmentsLayout = (FlowLayout) view.findViewById(R.id.oneForumMessageAttachmentsPanel);
        TextView saveBtn = (TextView) view.findViewById(R.id.oneForumMessageSaveBtnTxt);

        TextStyleUtils.setMediumTextSize(important);
        TextStyleUtils.setMediumTextSize(caption);
        TextStyleUtils.setMediumTextSize(theme);
        TextStyleUtils.setMediumTextSize(message);
        TextStyleUtils.setMediumTextSize(saveBtn);

        // Defaults are set before the intent is read, so a null intent still leaves the composer a
        // defined state: action type -1, no element and no temporary message.
        this.actionType = -1;
        this.elementNum = -2;
        this.elementSer = -1;

        this.tempModSerId = 0;
        this.tempModNumId = 0;

        this.extraIntA = 0;
        this.extraIntB = 0;
        this.extraIntC = 0;
        this.extraIntD = 0;

        Intent intent = getIntent();

        if (intent != null) {
            this.actionType = BundleUtils.getInt(intent, "forum_action_type", -1);
            String p = BundleUtils.getString(intent, "bundle_param_element", "");
            // saveExtras writes this key with Element.formatPair(ser, num), and here x becomes ser
            // and y becomes num, so a saved bundle round-trips into the same two fields.
            SessionManager.IntPair parts = Element.parseElementString(p);
            this.elementNum = parts.y;
            this.elementSer = parts.x;

            // получаем информацию о временном сообщении
            if (this.actionType == 1
                    || this.actionType == 2) {
                this.tempModSerId = BundleUtils.getInt(intent, "forum_msg_ser_id", 0);
                this.tempModNumId = BundleUtils.getInt(intent, "forum_msg_num_id", 0);
            }

        }

        // The ints are passed by value, so all the fields must be final before this call; later
        // changes to them are not seen by the composer.
        this.forumController = new PostComposer(this, new PostComposer.PostListener() {

            @Override
            public void onComplete() {

                // Closes this screen once the composer reports completion.
                OneForumMessageActivity.this.finish();
            }

        }, this.actionType, this.elementNum, this.elementSer, this.tempModSerId, this.tempModNumId, this.extraIntA, this.extraIntB, this.extraIntC
                , this.extraIntD);

        // The composer receives the views only after construction, through this bind call.
        this.forumController.bind(important, caption, theme, message, attachmentsScrollView, attachmentsLayout, saveBtn);
    }

    @Override
    public String describe() {
        // Element is printed as ser:num, the same order formatPair uses, e.g. element=5:7.
        return String
                .format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d", this.elementSer, this.elementNum, this.actionType, this.tempModSerId, this.tempModNumId);
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // When the composer is missing, an empty title is used, so the bar is still set and the
        // menu still refreshed.
        String title = "";
        if (this.forumController != null) {
            title = this.forumController.getTitle();
        } else {
            SessionManager.logNullContract("forumMessageRepresentationController", "invalidateActionBarForActivity");
        }

        setTitleText(title);

        refreshMenu();
    }
}
