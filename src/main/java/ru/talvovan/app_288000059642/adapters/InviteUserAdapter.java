/*
 * Lists user names chosen for invitation. Each row shows the name, a remove icon and a send-result
 * line. The remove icon is tagged with the name, so the shared click listener knows which user to
 * drop. The result line is driven by the statuses map, keyed by name: no entry hides it, the exact
 * value "true" shows green "sent" text, and any other value shows red "not sent" text. The users
 * list and the statuses map are held by reference, so changes to them appear on the next redraw.
 */
package ru.talvovan.app_288000059642.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

//класс адаптера для пользователей для приглашения
public class InviteUserAdapter extends ArrayAdapter {

    private Activity activity = null; //активити
    private List<String> users; //список пользователей
    private HashMap<String, String> statuses; //значения статусов отправки
    private View.OnClickListener clickListener = null; //лисенер удаления

    public InviteUserAdapter(Activity activity, List<String> users, HashMap<String, String> statuses, View.OnClickListener listener) {
        super(activity, R.layout.invite_talvovan_user_item_layout);

        this.activity = activity;
        this.clickListener = listener;
        this.users = users;
        this.statuses = statuses;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // Counts come from the users list, which must not be null; ArrayAdapter's own storage is
        // left empty.
        return this.users.size();
    }

    @Override
    public Object getItem(int i) {
        return this.users.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        //получаем пользователя по индексу
        String item = (String) this.getItem(i);
        // A null name returns the passed-in view unchanged, which may be null.
        if(item == null) {
            return view;
        }

        InviteUserHolder holder;

        // Children are looked up only on first inflation; recycled rows reuse the holder stored in
        // the tag.
        if(view == null) {
            view = BaseActivity.layoutInflaterOf(this.activity).inflate(R.layout.invite_talvovan_user_item_layout, parent, false);

            TextView nameView = (TextView) view.findViewById(R.id.inviteTalvovanUserName);
            ImageView iv = (ImageView) view.findViewById(R.id.inviteTalvovanUserRemoveIcon);
            TextView resView = (TextView) view.findViewById(R.id.inviteTalvovanUserResult);

            holder = new InviteUserHolder();
            holder.nameView = nameView;
            holder.removeIcon = iv;
            holder.resultView = resView;

            view.setTag(holder);
        } else {
            holder = (InviteUserHolder) view.getTag();
        }

        //имя
        if(holder.nameView != null) {
            float size = FontSettingsController.getMessagesTextSize();
            TextStyleUtils.applyTextStyle(holder.nameView, this.activity, size);

            holder.nameView.setText(item);

            // The name colour is fixed to black, whatever the text style applied above.
            holder.nameView.setTextColor(Color.parseColor("#000000"));
        }

        //иконка удаления
        if(holder.removeIcon != null) {
            // The name is the tag, so two rows with the same name share one status and give the
            // listener the same value.
            holder.removeIcon.setTag(item);
            holder.removeIcon.setOnClickListener(this.clickListener);
        }

        //результат отправки
        if(holder.resultView != null) {
            // The result line uses 70% of the message text size, so 20 becomes 14.
            float size = FontSettingsController.getMessagesTextSize() * 0.7f;
            TextStyleUtils.applyTextStyle(holder.resultView, this.activity, size);

            // Throws NullPointerException if the adapter was built with a null map.
            String val = this.statuses.get(item);
            boolean flagSent = (val != null);

            //если результата отправки ещё нет
            if(!flagSent) {
                holder.resultView.setVisibility(View.GONE);
            } else { //результат отправки есть
                String html;
                // Only the exact string "true" counts as sent; every other stored value shows as
                // not sent.
                if(val.equals("true")) {
                    html = "<i><font color=\"#00ff00\">отправлено</font></i>";
                } else {
                    html = "<i><font color=\"#ff0000\">не отправлено</font></i>";
                }

                // Html.fromHtml turns the markup into italic, coloured text.
                holder.resultView.setText(Html.fromHtml(html));
                holder.resultView.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    //вложенный класс для холдера
    public static final class InviteUserHolder {
        TextView nameView;
        ImageView removeIcon;
        TextView resultView;
    }
}
