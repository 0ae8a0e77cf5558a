package ru.talvovan.app_288000059642.marks;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.p0;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.MarkEditActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.network.NetworkFile;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.ImageUtils;
import ru.talvovan.app_288000059642.utils.MessageComposer;
import ru.talvovan.app_288000059642.utils.StorageUtils;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.adapters.MarkFilterAdapter;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;

public class MarkListView implements View.OnClickListener
{
    private BaseActivity activity = null;
    private BaseFragment session = null;

    private MarkListAdapter.MarkActionListener dataSource2;

    private MarkFilterAdapter filterAdapter;
    private MarkFilterAdapter categoryAdapter;

    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    private View.OnLongClickListener longClickListener;
    private View.OnDragListener dragListener;

    private LinearLayout mainLayout = null;
    private TextView titleText = null;
    private TextView noMarksDismiss = null;
    private LinearLayout footerLayout = null;
    private Spinner fieldSpinner = null;
    private ImageButton cancelButton = null;

    private ImageButton bottomButton = null;
    private EditTextWithKeyPrelistener messageInput = null;
    private TextView pathText = null;

    private int filterCount = 0;

    private Element.ChildElement currentFolder = null;
    private int selectedIndex = -1;
    private int currentPageId = -1;
    private String flagText = null;
    private PopupWindow popup = null;

    private ArrayList<SpinnerItem> attachedItems;
    /**
     * Insertion order is kept, so attachment links are numbered in the order the images were
     * added.
     */
    private LinkedHashMap<Object, String> attachedUris = new LinkedHashMap<>();

    public int chatId = -1;
    public int currentElementId = -1;

    public Runnable onClosed = null;

    private void updateFlagButton(int ftype)
    {
        // Without the button nothing is updated, including selectedIndex and the spinner.
        if(cancelButton == null) return;

        // Negative types are clamped to 0, the no-flag state.
        if(ftype < 0)
        {
            ftype = 0;
        }

        if(fieldSpinner != null)
        {
            fieldSpinner.setSelection(MarkManager.mapPeriodLevel(ftype));
        }

        String str = getUserImageSpec(ftype, false);
        Drawable vect = DrawableUtils.fromSpec(str);
        cancelButton.setImageDrawable(vect);
        cancelButton.setTag(String.valueOf(ftype));
        selectedIndex = ftype;
    }

    private void updateReminderButton(int period, String flagTxt)
    {
        if(bottomButton == null)
        {
            return;
        }
        // A reminder exists when there is a positive period or a non-null tag. A period of 0 with
        // a tag counts as a periodic reminder, and currentPageId is then 0.
        boolean hasReminder = (period > 0) || (flagTxt != null);
        int reminderPeriod = hasReminder ? period : 0;
        String reminderTag = hasReminder ? flagTxt : null;

        String str = clockIcon(hasReminder, false);
        Drawable vect = DrawableUtils.fromSpec(str);
        bottomButton.setImageDrawable(vect);
        // The button tag holds the period when it is positive, otherwise the tag text or null.
        if(period > 0)
        {
            bottomButton.setTag(String.valueOf(reminderPeriod));
        }
        else
        {
            bottomButton.setTag(flagTxt != null ? flagTxt : null);
        }

        currentPageId = reminderPeriod;
        flagText = reminderTag;

        if(pathText != null)
        {
            pathText.setVisibility(!hasReminder ? View.GONE : View.VISIBLE);
            if(hasReminder)
            {
                String txt;
                if(reminderPeriod > 0)
                {
                    txt = "Напомнить: " + SearchItem.formatDate(reminderPeriod, true);
                }
                else
                {
                    txt = "Периодическое напоминание";
                }
                pathText.setText(txt);
            }
        }
    }

    /**
     * Picks the Russian plural ending for the count: 1, 21, 101 give "ка"; 2-4, 22-24 give "ки";
     * 0, 5-20, 25 and negatives give "ок". nounBase null is treated as "".
     */
    public static String formatCountWithNoun(String nounBase, int count)
    {
        nounBase = StringUtils.nvl(nounBase, "");
        if(count <= 0) return String.valueOf(count) + " " + nounBase + "ок";

        int lastDigit = count % 10;
        // Tens digit; any value from 10 to 19 (11, 112, 214) takes "ок" whatever the last digit
        // is.
        int secondLastDigit = (count % 100) / 10;
        if(secondLastDigit == 1) return String.valueOf(count) + " " + nounBase + "ок";
        if(lastDigit == 1) return String.valueOf(count) + " " + nounBase + "ка";

        if(lastDigit == 2 || lastDigit == 3 || lastDigit == 4) return String.valueOf(count) + " " + nounBase + "ки";

        return String.valueOf(count) + " " + nounBase + "ок";
    }

    private void bindMarkRow(final SearchItem mark)
    {
        boolean hasMark = mark != null;

        // Without a footer nothing is shown, even when a mark is given.
        if(footerLayout == null) return;
        if(hasMark)
        {
            // Views are replaced only when a mark is present. A null mark just hides the footer.
            footerLayout.removeAllViews();
            View itemView = this.activity.getLayoutInflater().inflate(R.layout.one_mark_row_layout, null);
            footerLayout.addView(itemView);

            MarkListAdapter.MarkViewHolder viewHolder = MarkListAdapter.createViewHolder(itemView);
            MarkListAdapter.fillViewForMark(activity, mark, viewHolder, 0, 0, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dataSource2.onMarkSelected(mark);
                }
            }, null, touchListener, dragListener, longClickListener, clickListener, session, false, false);
        }
        footerLayout.setVisibility(hasMark ? View.VISIBLE : View.GONE);
    }

    private Element getCurrentElement()
    {
        // Both ids must be positive; otherwise there is no current element and null is returned.
        Element el = (this.currentElementId > 0 && this.chatId > 0) ? Catalog.getElement(this.chatId, this.currentElementId) : null;
        return el;
    }

    public static String getColorName(int colorId)
    {
        // Any id outside 1-5, including 0, gives this default.
        String name = "Не установлен";
        switch(colorId)
        {
            case 1:
                name = "Синий";
                break;
            case 2:
                name = "Черный";
                break;
            case 3:
                name = "Желтый";
                break;
            case 4:
                name = "Не забыть!";
                break;
            case 5:
                name = "Зеленый";
                break;
        }
        return name;
    }

    public static String getColorFilterName(int colorId)
    {
        // Any id outside 1-5, including 0, means no color filter.
        String name = "Все";
        switch(colorId)
        {
            case 1:
                name = "Синие";
                break;
            case 2:
                name = "Черные";
                break;
            case 3:
                name = "Желтые";
                break;
            case 4:
                name = "Не забыть!";
                break;
            case 5:
                name = "Зеленые";
                break;
        }
        return name;
    }

    public static String getUserImageSpec(int selectedIndex, boolean isEnabled)
    {
        String userSpec = "$user_image;@drawable;vmg_empty_scale=1.25f;" + getFlagDrawableName(selectedIndex, isEnabled) + "*scale=2f";
        return userSpec;
    }

    public static String buildFilterImageSpec(ArrayList<Integer> filters)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("$filter_image;base=0,flag;");

        // A null or empty list yields only the base part of the spec.
        if(filters == null || filters.size() == 0) return sb.toString();

        // Orders flags 0, 1, 5, 2, 3, 4 with nulls last, the same order the flag popup lists them
        // in. For example [4, 5, 0, 2, 1] sorts to [0, 1, 5, 2, 3, 4].
        class IntegerFlagComparator implements Comparator<Integer>
        {
            @Override
            public int compare(Integer o1, Integer o2)
            {
                if(o1 == null && o2 == null) return 0;

                if(o1 == null) return 1;

                if(o2 == null) return -1;

                if(o1.intValue() == o2.intValue()) return 0;

                // 5 ставится перед 2, 3 и 4, но после 0 и 1
                if(o1 == 5)
                {
                    if(o2 >= 2)
                    {
                        return -1;
                    }
                    return 1;
                }
                if(o2 == 5)
                {
                    if(o1 >= 2)
                    {
                        return 1;
                    }
                    return -1;
                }

                // иначе сортировка по возрастанию
                return o1 - o2;
            }
        }

        // Sorts the caller's list in place, so the caller sees the new order too.
        Collections.sort(filters, new IntegerFlagComparator());

        for(int i = 0; i < filters.size(); i++)
        {
            int f = filters.get(i).intValue();
            // Values of 0 or below add nothing, so [0] yields the same spec as an empty list.
            if(f > 0)
            {
                String spec = String.format("next=%d,flag;", f);
                sb.append(spec);
            }
        }

        return sb.toString();
    }

    public static void openMarkEditorForIds(
            final BaseActivity activity,
            int markId, int markSerId, int markNumId, int peerLevel, int deadlineSeconds, int timeSeconds, String text,
            int folderId, int parentElementId, int entityType, String attributesStr, String searchString
                                           )
    {
        if(activity == null) return;

        int elementId = parentElementId;
        int elType = entityType;

        Intent intent = new Intent(activity, MarkEditActivity.class);
        BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(elType, elementId));

        int id = markId;

        String nextStr = "(none)";
        // A negative markId opens the editor for a new mark: only the element pair is passed, and
        // the log line shows "(none)".
        if(id >= 0)
        {
            nextStr = String.valueOf(id);

            String period = MarkManager.getMarkPeriod(markSerId, markNumId);
            BundleUtils.putInt(intent, "mark_ser_id", markSerId);
            BundleUtils.putInt(intent, "mark_num_id", markNumId);
            BundleUtils.putInt(intent, "mark_increment_id", id);
            BundleUtils.putInt(intent, "mark_flag", peerLevel);
            BundleUtils.putInt(intent, "mark_reminder", deadlineSeconds);
            BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.nvl(period, ""));
            BundleUtils.putInt(intent, "mark_date_modify", timeSeconds);
            BundleUtils.putString(intent, "mark_text", text);
            BundleUtils.putInt(intent, "mark_folder_id", folderId);
            // An empty search string is not put into the intent at all.
            if(!StringUtils.isEmpty(searchString))
            {
                BundleUtils.putString(intent, "mark_search_text", searchString);
            }
        }
        final String callsign = String.format("emrc:mark_edit e=%d:%d incr=%s r=%s", elType, elementId, nextStr, StringUtils.nvl(attributesStr, "(null)"));
        // Same request code as openMarkEditorWithSearch, so both paths return through one result
        // handler.
        BaseActivity.startActivityLogged(activity, intent, 3113, callsign);
    }

    public static String getFlagDrawableName(int colorType, boolean isEnabled)
    {
        // Used for 0 and unknown types; only this fallback depends on isEnabled.
        String flagSpec = isEnabled ? "vmg_flag_outline_gray" : "vmg_flag_outline_white";

        switch(colorType)
        {
            case 1:
                flagSpec = "vmg_atton_blue";
                break;
            case 2:
                flagSpec = "vmg_atton_black";
                break;
            case 3:
                flagSpec = "vmg_atton_yellow";
                break;
            case 4:
                flagSpec = "vmg_atton_red";
                break;
            case 5:
                flagSpec = "vmg_atton_green";
                break;
            case 0:
            default:
                break;
        }

        return flagSpec;
    }

    public static void openMarkEditorForMark(
            BaseActivity act,
            SearchItem mark,
            int parentElementId,
            int entityType,
            String attributesStr
                                            )
    {
        openMarkEditorWithSearch(act, mark, parentElementId, entityType, attributesStr, null);
    }

    private Element.ChildElement findInfoItem(int itemPeerId)
    {
        // Ids of 0 or below never match.
        if(itemPeerId <= 0) return null;

        Element rootEl = getCurrentElement();
        if(rootEl == null) return null;

        int searchedType = 13;

        Element.ChildElement target = (Element.ChildElement) Catalog.getElement(itemPeerId, searchedType);
        // A child found elsewhere in the catalog is rejected; only one under the current element
        // is returned.
        if(!isDescendantOf(target, rootEl))
        {
            return null;
        }
        return target;
    }

    public static void openMarkEditorWithSearch(
            BaseActivity act,
            final SearchItem mark,
            int parentElementId,
            int entityType,
            String attributeStr,
            String searchString
                                               )
    {
        if(act == null) return;

        Intent intent = new Intent(act, MarkEditActivity.class);
        BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(entityType, parentElementId));

        int id = mark != null ? mark.id : -1;

        String nextStr = "(none)";
        // A null mark opens the editor for a new mark, the same as a negative markId in
        // openMarkEditorForIds.
        if(mark != null)
        {
            nextStr = String.valueOf(id);

            // peerId and peerType fill the same extras as markSerId and markNumId in
            // openMarkEditorForIds.
            String period = MarkManager.getMarkPeriod(mark.peerId, mark.peerType);
            BundleUtils.putInt(intent, "mark_ser_id", mark.peerId);
            BundleUtils.putInt(intent, "mark_num_id", mark.peerType);
            BundleUtils.putInt(intent, "mark_increment_id", id);
            BundleUtils.putInt(intent, "mark_flag", mark.status);
            BundleUtils.putInt(intent, "mark_reminder", mark.deadline);
            BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.nvl(period, ""));
            BundleUtils.putInt(intent, "mark_date_modify", mark.time);
            BundleUtils.putString(intent, "mark_text", mark.text);
            BundleUtils.putInt(intent, "mark_folder_id", mark.categoryLevel);
            if(!StringUtils.isEmpty(searchString))
            {
                BundleUtils.putString(intent, "mark_search_text", searchString);
            }
        }
        final String callsign = String.format("emrc:mark_edit e=%d:%d incr=%s r=%s", entityType, parentElementId, nextStr, StringUtils.nvl(attributeStr, "(null)"));
        BaseActivity.startActivityLogged(act, intent, 3113, callsign);
    }

    public static void openMarkEditorForElement(BaseActivity act, SearchItem mark, Element element, String attrStr)
    {
        // Without an element the editor is not opened; the call is only logged.
        if(element == null)
        {
            AppLogger.logError("EMRC", "showMarkEditActivity no element");
            return;
        }
        openMarkEditorWithSearch(act, mark, element.getId(), element.getType(), attrStr, null);
    }

    // Текст сообщения вместе со ссылками на приложенные изображения
    private String getMessageWithAttachments()
    {
        // messageInput must be set before this is called.
        String text = messageInput.getText().toString();
        int attachmentCount = getAttachmentCount();
        MessageComposer composer = MessageComposer.create();
        if(attachmentCount > 0)
        {
            // One timestamp is shared by all attachments of a message, and index tells them apart.
            int timestamp = MarkManager.getTimestamp();
            ContentResolver resolver = null;
            int index = 0;
            for(Map.Entry<Object, String> entry : attachedUris.entrySet())
            {
                Object key = entry.getKey();
                if(key == null) continue;

                // The resolver is fetched only when a non-null key is met, so a map of null keys
                // never touches the activity.
                if(resolver == null)
                {
                    resolver = activity.getContentResolver();
                }
                // Only Uri keys are uploaded; keys of other types are skipped silently.
                if(key instanceof Uri)
                {
                    Uri uri = (Uri) key;
                    try
                    {
                        InputStream source = resolver.openInputStream(uri);
                        String mimeType = entry.getValue();
                        String ext = "";
                        if(mimeType != null)
                        {
                            // The extension comes from the MIME type, so "image/png" gives "png"
                            // and PNG output. A null or bare "image/" falls back to "jpg", and
                            // anything not containing "png" is compressed as JPEG.
                            ext = mimeType.replace("image/", "");
                        }
                        if(ext.length() == 0)
                        {
                            ext = "jpg";
                        }
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        if(ext.toLowerCase().contains("png"))
                        {
                            format = Bitmap.CompressFormat.PNG;
                        }
                        InputStream scaled = ImageUtils.scaleImage(source, 1600, format);
                        NetworkFile file = new NetworkFile();
                        try
                        {
                            file.setData(scaled);
                            file.store(0);
                            String link = StorageUtils.buildAttachmentLink("MARKS", currentElementId, chatId, timestamp, index, mimeType, file.getLocalUrl());
                            // Incremented only after a successful store, so a failed image leaves
                            // no gap in the numbering.
                            index++;
                            composer.addLink(link, link);
                        }
                        catch(Exception e)
                        {
                            AppLogger.logException(e);
                            AppLogger.logError("EMRC", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                    uri == null ? "(null)" : uri.getPath(), ext, StringUtils.nvl(mimeType, "(null)")));
                        }
                    }
                    catch(Exception e)
                    {
                        AppLogger.logException(e);
                        AppLogger.logError("EMRC", String.format("getattachments except processing image obj=%s content=%s",
                                key == null ? "(null)" : key.toString(), StringUtils.nvl(entry.getValue(), "(null)")));
                    }
                }
            }
        }
        // The text is appended after all attachment links.
        composer.appendText(text);
        return composer.build();
    }

    private void setFlagPopupVisible(boolean show)
    {
        // Any open popup is always dismissed first, so at most one exists and a hide call needs no
        // state check.
        if(popup != null)
        {
            BaseActivity.dismissPopup(popup);
            popup = null;
        }

        if(!show) return;

        if(cancelButton != null)
        {
            final BaseActivity act = activity;
            LinearLayout layout = new LinearLayout(act);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new p0.a(p0.a.WRAP_CONTENT, p0.a.WRAP_CONTENT));

            // Same order as IntegerFlagComparator: 0, 1, 5, 2, 3, 4.
            addFilterItem(act, layout, 0);
            addFilterItem(act, layout, 1);
            addFilterItem(act, layout, 5);
            addFilterItem(act, layout, 2);
            addFilterItem(act, layout, 3);
            addFilterItem(act, layout, 4);

            int[] location = new int[2];
            cancelButton.getLocationOnScreen(location);

            int x = location[0];
            int y = location[1];

            cancelButton.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, 0), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, 0));
            Point screen = getScreenSize();
            int width = screen.x;
            int height = screen.y;
            int offsetX = 0;
            int offsetY = 0;
            if(x + cancelButton.getMeasuredWidth() > width)
            {
                offsetX = cancelButton.getMeasuredWidth();
            }
            if(y + cancelButton.getMeasuredHeight() > height)
            {
                offsetY = cancelButton.getMeasuredHeight();
            }

            popup = new PopupWindow(act);
            popup.setContentView(layout);

            popup.setBackgroundDrawable(DrawableUtils.getColorDrawable(activity, android.R.color.white));
            popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int popupHeight = layout.getMeasuredHeight();
            int buttonHeight = cancelButton.getMeasuredHeight();
            // showAsDropDown places the popup below its anchor. Shifting up by the button height
            // plus the popup height opens it above the button instead. For example, a 48 px button
            // and a 300 px popup give -348.
            int requiredY = -(buttonHeight + popupHeight);

            popup.showAsDropDown(cancelButton, 0, requiredY);
        }
    }

    // Интерфейс для провайдера точки
    public interface AnchorProvider
    {
        Point getPoint();
    }
}
