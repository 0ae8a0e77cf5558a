/*
 * Shows the contact list so the user can send other people either what another app shared into
 * this one (text, images, files) or a chat message forwarded through intent extras. processIntent
 * reads the intent in onCreate. It fills the shared text, the images and files maps keyed by Uri,
 * or the four forwarded-message fields. The adapter's click listeners toggle Elements in
 * selectedUsers, and that set decides whether the bottom share bar shows. After a confirmation
 * dialog, the share button either formats the forwarded message and sends it through sendToUsers,
 * or calls sendShare(true), which starts UploadSendTask to upload the attachments, build the text
 * and call sendShare(false) with it. The counter sc marks the screen busy, and handleMessage
 * refreshes the list when catalog or contact events arrive.
 */
package ru.talvovan.app_288000059642;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NavUtils;

import ru.talvovan.app_288000059642.adapters.ContactListExpandableListAdapter;
import ru.talvovan.app_288000059642.appinfo.MsgSubscr;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ContactManager;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.BbCodeBuilder;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.UrlRoutes;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.MultipartWriter;

public class FilesSendActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Text from the intent's EXTRA_TEXT; UploadSendTask appends it as plain text after any
     * uploaded images, so it ends up in the message that is finally sent.
     */
    private String message_param = null;
    /**
     * Final text to send; processIntent leaves it null and only UploadSendTask fills it. sendShare
     * uses its nullness to choose between sending now and starting the upload task.
     */
    private String message = null;
    /**
     * A non-empty value means there is nothing to send; sendShare shows it as a toast and returns
     * -1 before looking at recipients.
     */
    private String msg_status = "";
    /**
     * handleMessage case 105 acts only on messages whose arg1 equals this value.
     */
    private int request_code = -1;
    /**
     * The four arg_msg_ fields describe a forwarded message; processIntent sets them one by one,
     * and canForward requires all of them to be filled.
     */
    private String arg_msg_author_name = null;
    private int arg_msg_author_id = -1;
    private int arg_msg_date = -1;
    private String arg_msg_content = null;

    /**
     * The adapter gets this list object; invalidateContactsCache clears and refills it in place,
     * so the adapter sees the new contacts after notifyDataSetChanged without being handed a new
     * list.
     */
    private List<Element> contactList = new ArrayList<>();

    /**
     * The same set is passed to the adapter, so the adapter and this activity share one selection;
     * it is the recipient list for both send paths and controls the share bar.
     */
    private HashSet<Element> selectedUsers = new HashSet<>();

    private ExpandableListView expandableListView;
    private ContactListExpandableListAdapter adapter;
    private LinearLayout shareBottomBar;
    private TextView shareBtn;

    /**
     * Busy counter: while it is above zero, selection toggles and the share button are ignored;
     * sendShare raises it and resets it when done, and UploadSendTask resets it on finish.
     */
    private int sc = 0;

    /**
     * Both maps key a shared Uri to its MIME type; images are re-encoded and posted to the image
     * upload URL, while files go through uploadFile and the files_json block.
     */
    private HashMap<Object, String> images = new HashMap<Object, String>();
    private HashMap<Object, String> files = new HashMap<Object, String>();

    /**
     * Created on first use in invalidateContactsCache and reused after that.
     */
    private ContactManager contactCache;

    /**
     * A Uri counts as an image when the resolver reports an "image/" type. When no type is known,
     * it counts as an image if BitmapFactory can read positive dimensions from the stream. A null
     * Uri, a missing resolver or an IOException gives false.
     */
    private boolean isImageUri(Uri uri, ContentResolver contentResolver)
    {
        boolean bool = false;
        if(uri == null)return false;
        if(contentResolver == null) contentResolver = this.getContentResolver();
        if(contentResolver == null)return false;
        String type = contentResolver.getType(uri);
        // When a type is known it alone decides, and the stream is never opened; "IMAGE/PNG" is
        // lowercased and passes, while "application/pdf" fails at once.
        if(type != null) return type.toLowerCase().startsWith("image/");
        try
        {
            InputStream localInputStream = contentResolver.openInputStream(uri);
            if(localInputStream != null)
            {
                // читаем только размеры, без декодирования самого изображения
                BitmapFactory.Options localOptions = new BitmapFactory.Options();
                localOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(localInputStream, null, localOptions);
                localInputStream.close();
                // The decode fills outWidth and outHeight only when it recognises the image
                // header, so both must be positive to count as an image.
                if((localOptions.outWidth > 0) && (localOptions.outHeight > 0)) bool = true;
                return bool;
            }
        }
        catch(IOException localIOException1)
        {
        }
        return false;
    }

    /**
     * Expands every group so that all contacts are visible; it does nothing until both the list
     * view and the adapter exist.
     */
    private void expandAllGroups() {
        if(expandableListView == null) return;
        if(adapter == null) return;
        int groups = adapter.getGroupCount();
        for(int i = 0; i < groups; ++i) expandableListView.expandGroup(i);
    }

    /**
     * Returns true only when at least one map has entries and every key in both maps is a
     * non-empty Uri. For example, one Uri in images and an empty files map gives true, both maps
     * empty give false, and any String key gives false. UploadSendTask copies the maps only when
     * this holds.
     */
    private boolean hasOnlyUriEntries() {
        boolean has_values = false;
        if(files.size() > 0) {
            Iterator<Object> files_iterator = files.keySet().iterator();
            while(files_iterator.hasNext()) {
                Object o_key = files_iterator.next();
                if((o_key == null)||(o_key.toString().length() == 0)) return false;
                if((o_key instanceof Uri) == false) return false;
            }
            has_values = true;
        }
        if(images.size() > 0) {
            Iterator<Object> files_iterator = images.keySet().iterator();
            while(files_iterator.hasNext()) {
                Object o_key = files_iterator.next();
                if((o_key == null)||(o_key.toString().length() == 0)) return false;
                if((o_key instanceof Uri) == false) return false;
            }
            has_values = true;
        }
        return has_values;
    }

    /**
     * Gathers Uris from EXTRA_STREAM, then falls back to the intent data and then to ClipData, and
     * sorts each Uri into images or files. The flags choose between the list form and the single
     * form of EXTRA_STREAM.
     */
    private void collectShareItems(Intent intent, boolean multiple, boolean image)
    {
        SessionManager.logEvent("SHAREMSG", "getFilesAndImagesFromIntent");
        AppLogger.logInfo("SHAREMSG", "getFilesAndImagesFromIntent start");
        // Only files is cleared here; processIntent clears both maps before it calls this method.
        files.clear();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (intent != null)
        {
            if (multiple || image) {
                // For SEND_MULTIPLE, EXTRA_STREAM is read as an ArrayList; a plain SEND reads it
                // as one Uri in the branch below.
                ArrayList<Uri> streamUris =  intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(streamUris != null) uris.addAll (streamUris);
            }
            else {
                Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(streamUri != null) uris.add(streamUri);
            }
            // The fallbacks run only when EXTRA_STREAM yielded nothing; getData wins over ClipData
            // when both exist.
            if (uris.size() == 0) {
                try {
                    Uri intentData =intent.getData();
                    if (intentData != null) {
                        Uri dataUri = intent.getData();
                        if (dataUri != null) uris.add(dataUri);
                    }
                    else {
                        ClipData clip = null;
                        // Intent.getClipData exists only from API level 16, so older devices skip
                        // the ClipData fallback.
                        if(SessionManager.isSdkAtLeast(16)) clip = intent.getClipData();
                        if(clip != null) {
                            for(int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
                        }
                    }
                }
                catch (Exception _ex)
                {
                    AppLogger.logException(_ex);
                }
            }
        }
        ContentResolver cr = getContentResolver();
        // Each Uri is tested with isImageUri; images default to "image/jpeg" when no MIME type can
        // be resolved, and files default to an empty type.
        for(int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            boolean image_file = isImageUri(uri, cr);
            if(image_file) images.put(uri, CameraUtils.resolveMimeType(uri, cr, "image/jpeg"));
            else files.put(uri, CameraUtils.resolveMimeType(uri, cr, ""));
            SessionManager.logEvent("SHAREMSG", String.format("getFilesAndImagesFromIntent uri -> %s", new Object[] { uri }));

        }
        AppLogger.logInfo("SHAREMSG", String.format("getFilesAndImagesFromIntent end files_count=%d images_count=%d", new Object[] { Integer.valueOf(files.size()), Integer.valueOf(images.size()) }));
    }
    /**
     * Reloads the contacts when the adapter already exists, and with remove_processed also posts a
     * UI-thread refresh that re-expands every group. In onCreate the adapter is still null, so
     * only the second step can run.
     */
    private void refreshContacts(boolean remove_processed, String caller) {
        if(adapter != null) {
            invalidateContactsCache("FSA.initContacts>" + StringUtils.valueOrDefault(caller, "(null)"));
            adapter.notifyDataSetChanged();
        }
        // Posting to the UI thread lets callers that are not on it, such as handleMessage, still
        // touch the adapter and the list safely.
        if (remove_processed == true) {
            Runnable afterCatalogsLoaded = new Runnable() {
                @Override
                public void run()
                {
                    if(adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    expandAllGroups();
                }
            };
            postToUi(this, afterCatalogsLoaded);
        }

    }
    /**
     * Reloads the contact manager and copies its contacts into contactList; the raw List cast lets
     * whatever getContacts returns be added to the Element list.
     */
    private void invalidateContactsCache(String caller)
    {
        if(contactCache == null) contactCache = new ContactManager();
        contactCache.reloadContacts("FSA.invalidateContactsCache>" + StringUtils.valueOrDefault(caller, "(null)"));
        contactList.clear();
        contactList.addAll((List)contactCache.getContacts());
    }
    /**
     * The bar is shown only while at least one contact is selected; GONE also frees its space for
     * the list.
     */
    private void updateShareBar() {
        if(shareBottomBar == null) return;
        boolean show_bar = false;
        if(selectedUsers.size() > 0) show_bar = true;
        shareBottomBar.setVisibility((show_bar) ? View.VISIBLE : View.GONE);
    }
    /**
     * True only when processIntent accepted a complete forwarded message, with all four fields
     * set; it chooses the button label and whether the share button forwards or shares.
     */
    private boolean canForward() {
        if(arg_msg_author_id < 0) return false;
        if(arg_msg_content == null) return false;
        if(arg_msg_date < 0) return false;
        if(arg_msg_author_name == null) return false;
        return true;
    }
    /**
     * Builds a BBCode header line followed by the message text. For example, author 5 found in the
     * catalog with name "Ann" and a positive date gives "[url=U]Ann[/url] D:\r\ntext", where U is
     * the author's info URL and D the formatted date. Any exception makes it return the bare
     * content.
     */
    private String buildPostText() {
        try {
            StringBuilder sb = new StringBuilder("");
            Element element = null;
            boolean has_url = false;
            String url = null;
            // A catalog lookup happens only for a positive id; without a catalog element there is
            // no link and no title fallback.
            if(arg_msg_author_id > 0) {
                element = Catalog.getElement(arg_msg_author_id, 2);
                if(element != null) {
                    url = UrlRoutes.buildObjectUrl(element, "info");
                    has_url = true;
                }
            }
            if(has_url) sb.append(String.format("[url=%s]", url));
            // An empty name falls back to the element's title, so the header is never just a link
            // with no text when the catalog knows the author.
            if(arg_msg_author_name != null && !arg_msg_author_name.isEmpty()) {
                sb.append(arg_msg_author_name);
            }
            else {
                if(element != null) sb.append(element.getTitle());
            }
            if(has_url) sb.append("[/url]");
            if(arg_msg_date > 0) {
                sb.append(" ");
                sb.append(StringUtils.formatDate(arg_msg_date));
            }
            // The colon and CRLF always follow, even when no name and no date were written.
            sb.append(String.format(":\r\n%s", arg_msg_content));
            return sb.toString();
        }
        catch(Exception e) {}
        return arg_msg_content;
    }

    /**
     * Resets all per-intent state and busy state, then fills it from the current intent. A
     * forwarded message returns early, so shared text and attachments are not read in that case.
     * Without usable content, msg_status is set so that sendShare refuses.
     */
    private void processIntent() {
        AppLogger.logInfo("SHAREMSG", "processIntent start");
        resetBusy();
        msg_status = "";
        message_param = null;
        message = null;
        images.clear();
        files.clear();
        arg_msg_author_name = null;
        arg_msg_author_id = -1;
        arg_msg_date = -1;
        arg_msg_content = null;

        Intent shareIntent = getIntent();
        if(shareIntent != null) {
            AppLogger.logInfo("SHAREMSG", "intent>" + BundleUtils.dump(shareIntent));
            arg_msg_author_id = BundleUtils.getInt(shareIntent, "AUTHOR_ID", -1);
            boolean forwarded_msg = false;
            // Each field is read only if the one before it was valid: a positive id, then a
            // non-null name, then a positive date, then non-null content. Only a full chain sets
            // forwarded_msg.
            if(arg_msg_author_id > 0) {
                arg_msg_author_name = BundleUtils.getString(shareIntent, "AUTHOR_NAME", null);
                if(arg_msg_author_name != null) {
                    arg_msg_date = BundleUtils.getInt(shareIntent, "AUTHOR_MESSAGE_DATE", -1);
                    if(arg_msg_date > 0) {
                        arg_msg_content = BundleUtils.getString(shareIntent, "AUTHOR_MESSAGE", null);
                        if(arg_msg_content != null) forwarded_msg = true;

                    }
                }
            }
            // On this path msg_status stays empty and both maps stay empty; sending goes through
            // sendToUsers and buildPostText instead.
            if(forwarded_msg) return;
            String action_str = shareIntent.getAction();
            String type_str = shareIntent.getType();
            try {
                message_param = shareIntent.getStringExtra("android.intent.extra.TEXT");
            }
            catch(Exception e) {}
            boolean multiple = false;
            boolean image = false;
            // Only SEND_MULTIPLE with a known type sets a flag: image for "image/" types and
            // multiple for anything else. Either flag makes collectShareItems read the list form
            // of EXTRA_STREAM.
            if(("android.intent.action.SEND_MULTIPLE".equals(action_str)) && (type_str != null)) {
                if(type_str.startsWith("image/")) {
                    AppLogger.logInfo("SHAREMSG", "image intent multiple");
                    image = true;
                }
                else multiple = true;
            }
            // Errors while collecting are swallowed, so whatever was put into the maps before the
            // failure is kept, and the emptiness check below still runs.
            try {
                collectShareItems(shareIntent, multiple, image);
            }
            catch (Exception e) {

            }
            // Empty text alone passes this check, because only a null message_param counts as
            // missing.
            if((message_param == null)&&(files.size() == 0)&&(images.size() == 0)) {
                msg_status = "Нет данных для отправки";
            }
        }
        else {
            msg_status = "Нет данных для отправки";
            AppLogger.logError("SHAREMSG", "!!! no intent !!!");
        }
        AppLogger.logInfo("SHAREMSG", "processIntent end");
    }
    /**
     * Posts a UI-thread refresh. For a selection change, the adapter is notified only if some
     * visible row matches updated_object by Element.containsValue. Any other change always
     * notifies. A null updated_object with selection_changed true therefore never refreshes.
     */
    private void refreshItems(boolean selection_changed, Object updated_object) {
        Runnable refresh_runnable = new Runnable() {
            @Override
            public void run() {
                if(expandableListView != null) {
                    int first_visible = expandableListView.getFirstVisiblePosition();
                    int last_visible = expandableListView.getLastVisiblePosition();
                    boolean need_update = false;
                    if(selection_changed) {
                        // Only the rows between the first and last visible positions are checked,
                        // because rows off screen are rebuilt with current data when they scroll
                        // in.
                        for(int i = first_visible; i <= last_visible; i++) {
                            Element element = (Element) expandableListView.getItemAtPosition(i);
                            boolean is_visible1 = false;
                            if(updated_object != null) is_visible1 = Element.containsValue(updated_object, element);
                            need_update = is_visible1;
                            if(need_update) break;
                        }
                    }
                    else need_update = true;
                    if (need_update && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        postToUi(this, refresh_runnable);
    }
    /**
     * Selects or clears every child link of a group element at once; it is ignored while busy and
     * for elements without children.
     */
    private void setGroupChecked(Element element, boolean value) {
        if(sc > 0) {
            AppLogger.logWarning("SHAREMSG", String.format( "setGroupChecked sc=%d", new Object[] { Integer.valueOf(sc) }));
            return;
        }
        if(element == null) return;
        if(element.getChildLinkCount() == 0) return;
        // Iterating a snapshot keeps the selection update independent of later changes to the
        // element's links.
        HashSet<Element> uids = element.getChildLinks().snapshot();
        ArrayList<Element> elements = new ArrayList<>(uids);
        if(value) selectedUsers.addAll(elements);
        else selectedUsers.removeAll(elements);
        refreshItems(true, elements);
        updateShareBar();
    }
    /**
     * A true duration shows a long toast and false a short one; empty text shows nothing.
     */
    private void showToast(String text, boolean duration) {
        if(StringUtils.isEmpty(text) == false) {
            int toast_duration = (duration)?Toast.LENGTH_LONG:Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(this, text, toast_duration);
            toast.show();
        }
    }
    /**
     * Toggles one Contact in the selection; other Element kinds are not toggled, but the share bar
     * is still updated.
     */
    private void swapElementChecked(Element element) {
        if(sc > 0) {
            AppLogger.logWarning("SHAREMSG", String.format( "swapElementChecked sc=%d", new Object[] { Integer.valueOf(sc) }));
            return;
        }
        if(element == null) return;
        if(element instanceof Contact) {
            if(selectedUsers.contains(element)) {
                selectedUsers.remove(element);
            }
            else {
                selectedUsers.add(element);
            }
            refreshItems(true, element);
        }
        updateShareBar();
    }
    /**
     * Clamped at zero, so extra calls cannot make the busy state negative.
     */
    public void decrementBusy() {
        -- sc;
        if(sc < 0) sc = 0;
    }
    public void resetBusy() {
        sc = 0;
    }
    public void incrementBusy() {
         ++ sc;
    }
    /**
     * Lets the base activity handle the message first, then refreshes the list for catalog,
     * contact and status events. For case 105 it ends the running job and shows the payload text.
     */
    @Override public boolean handleMessage(Message msg) {
        if(super.handleMessage(msg)) return true;
        switch (msg.what) {
            // The list is refreshed and the adapter told which object changed, but false is
            // returned so the message is still reported as unhandled.
            case 9: { // RM_USER_STATUS_CHANGED
                System.out.println("RM_USER_STATUS_CHANGED");
                refreshItems(true, msg.obj);
                if(adapter != null) {
                    adapter.canSelect(msg.obj);
                    adapter.notifyDataSetChanged();
                }

                return false;

            }
            case 1: { // RM_CATALOGS_LOADED
                // A reload of contacts is triggered only when the loaded catalog ids include -1;
                // other catalog loads are ignored here.
                if(msg.obj != null && msg.obj instanceof int[]) {
                    int[] catalog_ids = (int[])msg.obj;
                    for(int i = 0; i < catalog_ids.length; i++) {
                        if(catalog_ids[i] == -1) {
                            refreshContacts(true, "FSA.RM_CATALOGS_LOADED");
                            break;
                        }
                    }
                }
                break;

            }
            case 3: {
                refreshItems(false, msg.obj);
                break;
            }
            case 86: {
                refreshItems(true, msg.obj);
                break;
            }
            case 63: { // RM_CONTACTLIST_CHANGED
                System.out.println("contactlist changed");
                refreshContacts(true, "FSA.RM_CONTACTLIST_CHANGED");
                break;
            }
            case 66: {
                int mode = msg.arg1;
                // Only arg1 values 36 and 37 force a full list refresh; other modes are ignored.
                if(mode != 36 && mode != 37) break;
                refreshItems(false, null);

                 break;
            }
            case 105: {
                // A reply tagged with another request code is left for other handlers.
                if(msg.arg1 != request_code) return false;
                JobWorker.endJob();
                MsgSubscr.SendPayload payload = (MsgSubscr.SendPayload)msg.obj;
                if(payload != null && payload.text != null) {
                    Toast.makeText(this, payload.text, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            }
        }
        return false;
    }
    // res = -1 ошибка, res = 1 сообщение отправлено всем выбранным пользователям
    public int	sendToUsers() {
        // Sends the text built by buildPostText to each selected contact. A negative sendMessage
        // result stops the loop with an error; 0 counts as skipped and a positive result as sent.
        // For example, three contacts with two sent and one skipped give 3 processed out of 3 and
        // return 1.
        int res = -1;
        String res_str = "Ошибка при отправке сообщения пользователю";
        if(selectedUsers.size() == 0) {
            res_str = "Надо выбрать хотя бы одного пользователя";
        }
        else {
            String message = buildPostText();
            if(message == null)  res_str = "Не удалось подготовить сообщение для пересылки";
            else {
                JobWorker.startJob("Пересылка сообщения...");
                int sended_users = 0;
                int skipped_users = 0;
                try {
                    Iterator<Element> iterator = selectedUsers.iterator();
                    // Clearing res_str marks success unless the loop or the catch sets an error
                    // text.
                    res_str = null;
                    if(iterator != null) {
                        while (iterator.hasNext()) {
                            Element element = iterator.next();
                            if(element == null) continue;
                            int uid = element.getId();
                            int res_send = MsgSubscr.sendMessage(uid, message, false, -1, true);
                            if (res_send < 0) {
                                AppLogger.logError("SHAREMSG", String.format("failed to send msg to user=%d res=%d", new Object[]{uid, res_send}));
                                res_str = "Ошибка при отправке сообщения пользователю";
                                break;
                            } else if (res_send == 0) skipped_users++;
                            else sended_users++;
                        }
                    }
                }
                catch (Exception e) {
                    res_str = "Ошибка при отправке сообщения пользователю";
                    AppLogger.logErrorWithThrowable("SHAREMSG", "failed to send msg", e);
                }
                finally {
                    // The job ends in finally, so the progress display closes even when sending
                    // throws.
                    JobWorker.endJob();
                }
                if (StringUtils.isEmpty(res_str) == false) {
                    showToast(res_str, true);
                    return -1;
                }
                int processed_users = sended_users + skipped_users;
                // Processed falls short only when null entries in the set were skipped by
                // continue; the message then says whether some or all recipients were missed.
                if (processed_users == selectedUsers.size()) return 1;
                int unsended_users = selectedUsers.size() - processed_users;
                res_str = String.format("Не удалось отправить данные %s",
                        (processed_users > 0) ?
                                ((unsended_users == 1) ? "одному из пользователей" : "части пользователей") :
                                    ((unsended_users == 1) ? "пользователю" : "пользователям"));
            }
        }
        showToast(res_str, true);
        return res;
    }
    /**
     * Runs the upload in the background: images first, then files, then builds the message text
     * and hands it back to the activity. Its error field decides whether onPostExecute sends or
     * shows a toast.
     */
    public static class UploadSendTask extends BaseAsyncTask {
        private int progress;
        private FilesSendActivity owner;
        private String result = null;
        private String message = null;
        /**
         * Private copies, filled in the constructor, let the background thread read the
         * attachments without touching the activity's maps.
         */
        private HashMap<Object, String> images = new HashMap<Object, String>();
        private HashMap<Object, String> files = new HashMap<Object, String>();
        /**
         * Collects one JSON object per uploaded file; doInBackground wraps these in a [files_json]
         * block at the end of the message.
         */
        private JSONArray files_json = new JSONArray();
        private ArrayList<String> delete_urls = new ArrayList<String>();
        /**
         * Counts files accepted by parseUploadResponse; the files_json block is added only when it
         * is above zero.
         */
        private int uploaded_file = 0;
        private String error = null;

        /**
         * Captures the current message and the shared text. The attachments are copied only when
         * hasOnlyUriEntries holds, so a map with any non-Uri key leaves the task with no
         * attachments.
         */
        public UploadSendTask(FilesSendActivity owner) {
            this.owner = owner;
            this.result = owner.message;
            this.message = owner.message_param;
            if(owner.hasOnlyUriEntries()) {
                files.putAll(owner.files);
                this.images.putAll(owner.images);
            }
        }
        /**
         * The boundary is a fixed prefix followed by the current UTC time formatted down to
         * milliseconds.
         */
        private String createBoundary() {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdfDate = new SimpleDateFormat("mmddyyhhmmssSSS");
            sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date localDate = new Date();
            return String.format("----bimuploadfile%s", new Object[] { sdfDate.format(localDate) });
        }
        /**
         * Accepts a response only when status equals "success" ignoring case and name, size,
         * info_url, direct_url and delete_url are all present. Size must be positive and the other
         * fields non-empty. On success it stores a file descriptor and returns true; otherwise it
         * sets error and returns false. For example,
         * {"status":"success","name":"a.pdf","size":0,...} fails with the format error.
         */
        private boolean parseUploadResponse(String response) {
            Map<String, String> params = new HashMap<String, String>();
            try {
                JSONObject json_obj = new JSONObject(response);
                String status = JsonUtils.optString(json_obj, "status", "").toLowerCase();
                boolean status_ok = status.equals("success");
                String file_name = null;
                int file_size = 0;
                String info_url = null;
                String direct_url =null;
                String delete_url = null;
                if(status_ok) {
                    file_name = JsonUtils.optString(json_obj, "name", null);
                    if(file_name == null || file_name.length() == 0) status_ok = false;
                    if(status_ok) {
                        // The name is unescaped and then sanitized before its extension is taken,
                        // so file_ext comes from the cleaned name.
                        file_name = StringUtils.unescape(file_name);
                        file_name = StringUtils.sanitizeFileName(file_name);
                        file_size = JsonUtils.optInt(json_obj, "size", 0);
                        if(file_size <= 0) status_ok = false;
                    }
                    if(status_ok) {
                        info_url = JsonUtils.optString(json_obj, "info_url", null);
                        if(info_url == null || info_url.length() == 0) status_ok = false;
                    }
                    if(status_ok) {
                        direct_url = JsonUtils.optString(json_obj, "direct_url", null);
                        if(direct_url == null || direct_url.length() == 0) status_ok = false;
                    }
                    if(status_ok) {
                        delete_url = JsonUtils.optString(json_obj, "delete_url", null);
                        if(delete_url == null || delete_url.length() == 0) status_ok = false;
                        // The delete URL is recorded as soon as it is validated, before the
                        // descriptor is built, so callDeleteUrls can still remove this file if a
                        // later upload fails.
                        if(status_ok) delete_urls.add(delete_url);
                    }
                    if(status_ok) {
                        String file_ext = StringUtils.getFileExtension(file_name);
                        JSONObject file = new JSONObject();
                        file.put("file_url", direct_url);
                        file.put("file_info_url", info_url);
                        file.put("file_name", file_name);
                        file.put("file_ext", file_ext);
                        file.put("file_size", file_size);
                        file.put("file_delete", delete_url);
                        files_json.put(file);
                        uploaded_file++;
                        return true;
                    }
                    error = "Неправильный формат ответа";
                    return false;
                }
                // A non-success status takes the server's errorText, or a generic upload error
                // when errorText is missing.
                error = JsonUtils.optString(json_obj, "errorText", "Не удалось загрузить файл");
            }
            catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("CBCNA", "error parseResponse()=" + response, e);
                error = "Неправильный формат ответа";
                return false;
            }
            return false;
        }
        // удаляет с сервера уже загруженные файлы
        private void callDeleteUrls() {
            // Runs on the background thread; each URL gets the auth token and template tokens
            // added, and any failure is ignored so the remaining URLs are still called.
            for(int i = 0; i < delete_urls.size(); i++) {
                String del_url = delete_urls.get(i);
                if(del_url != null) {
                    try {
                        del_url = TalvovanUrls.addAuthToken(del_url);
                        del_url = SessionManager.replaceTemplateTokens(del_url);
                        URL local_url = new URL(del_url);
                        HttpURLConnection path = (HttpURLConnection) local_url.openConnection();
                        UserAgentHelper.setUserAgent(path);
                        path.setRequestMethod("GET");
                        path.setRequestProperty("charset", "utf-8");
                        path.setUseCaches(false);
                        // Reading the response code is what sends the GET; the code itself is not
                        // checked.
                        int response_code = path.getResponseCode();
                    }
                    catch(Exception e) {

                    }
                }
            }
        }
        /**
         * Posts one Uri as a multipart form part named "file" to the files URL, then passes the
         * body of a 200 reply to parseUploadResponse. Missing arguments, a non-200 code or an
         * exception set error and return false.
         */
        private boolean uploadFile(Uri uri, ContentResolver cr) {
            if(uri == null || cr == null) {
                this.error = "Недостаточно параметров для загрузки файла";
                return false;
            }
            String file_name = ChatFragment.getFileName(cr, uri);
            String file_type = CameraUtils.resolveMimeType(uri, cr, "");
            String talvovan_url = SessionManager.replaceTemplateTokens(TalvovanUrls.sendFilesUrl());
            String boundary = createBoundary();
            try
            {
                AppLogger.logError("FILEUPLOADTEST", "start >>>");
                HttpURLConnection path = (HttpURLConnection) new URL(talvovan_url).openConnection();
                UserAgentHelper.setUserAgent(path);
                path.setDoOutput(true);
                path.setRequestMethod("POST");
                path.setUseCaches(false);
                path.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream out_stream = new DataOutputStream(path.getOutputStream());
                MultipartWriter.writeBoundary(out_stream, boundary);
                InputStream file_stream = cr.openInputStream(uri);
                String encoded_name;
                try {
                    // The file name is URL-encoded as UTF-8 for the Content-Disposition header; if
                    // encoding fails, the raw name is used.
                    encoded_name = URLEncoder.encode(file_name, "utf-8");
                }
                catch (Exception e) {
                    encoded_name = file_name;
                }

                String file_header = String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"", new Object[] { encoded_name });
                MultipartWriter.writeStreamPart(out_stream, boundary, file_header, file_type, file_stream, false);
                MultipartWriter.writeCloseBoundary(out_stream, boundary);
                // getResponseCode completes the request after the closing boundary is written;
                // only 200 is accepted.
                int response_code = path.getResponseCode();
                if(response_code != 200) {
                    this.error = "Неправильный ответ от сервера";
                    AppLogger.logError("SHAREMSG", String.format("response_code=%d url=%s", new Object[] { Integer.valueOf(response_code), talvovan_url}));
                    AppLogger.logResponseHeaders(path);
                    return false;
                }
                AppLogger.logError("FILEUPLOADTEST", "<<< finish");
                String response_str = StringUtils.readStream(path.getInputStream());
                return parseUploadResponse(response_str);
            }
            catch (Exception e) {
                this.error = String.format("Ошибка загрузки файла \"%s\"", new Object[] { file_name });
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("SHAREMSG", String.format("exception while uploading file %s", file_name), e);
                return false;
            }
        }
        /**
         * The task counts as ready only while its owning activity is alive; onPostExecute checks
         * this before touching the activity.
         */
        @Override
        public boolean isReady() { return BaseActivity.isAlive(owner); }
        /**
         * Uploads each image and appends its returned URL as a BBCode image, then uploads each
         * file. It then appends the shared text and, when files were uploaded, a [files_json]
         * block. It always returns null; the outcome is carried in error and result.
         */
        @Override
        protected Void doInBackground(Void... paramArrayOfVoid) {
            int i = 0;
            BbCodeBuilder bb_parser = BbCodeBuilder.newDefaultBuilder();
            Iterator<Map.Entry<Object, String>> image_iterator = images.entrySet().iterator();
            ContentResolver cr = null;
            String post_url = null;
            while(image_iterator.hasNext()) {
                Map.Entry<Object, String> image_entry = image_iterator.next();
                Object obj_key = image_entry.getKey();
                if(obj_key == null) {
                    continue;
                }
                // The resolver is fetched once, on the first non-null key.
                if(cr == null) cr = owner.getContentResolver();
                if(obj_key instanceof Uri) {
                    Uri uri = (Uri) obj_key;
                    String image_ext;
                    InputStream stream_to_upload;
                    try {
                        InputStream image_stream = cr.openInputStream(uri);
                        image_ext = image_entry.getValue();
                        // The extension comes from the stored MIME type when it contains "png",
                        // for example "image/png" gives "png"; every other image gets "jpg". Only a
                        // type containing "png" keeps PNG compression; all others are re-encoded as
                        // JPEG and sent as "image/jpeg".
                        if(image_ext != null) image_ext = image_ext.replace("image/", "");
                        else image_ext = "";
                        // An empty stored type ends up as "jpg", so it is compressed as JPEG.
                        if(image_ext.length() == 0) image_ext = "jpg";
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        if(image_ext.toLowerCase().contains("png")) format = Bitmap.CompressFormat.PNG;
                        else image_ext = "jpg";
                        // The decoded image is scaled with a limit of 1600 and compressed in the
                        // chosen format before upload.
                        stream_to_upload = ScreenUtils.scaleBitmapToStream(image_stream, 1600, format);
                        // The upload URL is resolved once and reused for every image.
                        if((post_url == null)) {
                            post_url = SessionManager.replaceTemplateTokens(TalvovanUrls.getUploadFileUrl());
                        }
                    }
                    catch (Exception localException) {
                        if(error == null) error = "Ошибка отправки изображения";
                        AppLogger.logException(localException);
                        AppLogger.logError("FSA", String.format("getAndSendMsgToUser except processing image obj=%s content=%s", new Object[]{obj_key == null ? "(null)" : obj_key.toString(), StringUtils.valueOrDefault(image_entry.getValue(), "(null)")}));
                        return null;
                    }
                    // Without an upload URL, no image can be sent and the task stops with an
                    // error.
                    if(post_url == null) {
                        error = "Нет ссылки для отправки изображений";
                        return null;
                    }
                    try {
                        URL url = new URL(post_url);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        UserAgentHelper.setUserAgent(connection);
                        connection.setDoOutput(true);
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestMethod("POST");
                        connection.setUseCaches(false);
                        // The boundary includes the current time in milliseconds, so requests sent
                        // at different times get different boundaries.
                        String image_boundary = String.format("----bimv%sfsaui%d", new Object[] { "1.0.304.0", Long.valueOf(System.currentTimeMillis())});
                        connection.setRequestProperty("Content-Type", new StringBuilder().append("multipart/form-data; boundary=").append(image_boundary).toString());
                        DataOutputStream image_data_stream = new DataOutputStream(connection.getOutputStream());
                        MultipartWriter.writeBoundary(image_data_stream, image_boundary);
                        // Names are numbered by successful uploads; for example, a second
                        // successful PNG upload is named "photo_1.png".
                        String image_name = String.format("photo_%d.%s", new Object[] { Integer.valueOf(i), image_ext });
                        String file_header = String.format("Content-Disposition: form-data; name=\"file0\"; filename=\"%s\"", new Object[] { image_name });
                        // Images re-encoded as JPEG are declared as "image/jpeg"; PNG images keep
                        // their stored MIME type.
                        MultipartWriter.writeStreamPart(image_data_stream, image_boundary, file_header, "jpg".equals(image_ext) ? "image/jpeg" : image_entry.getValue(), stream_to_upload, false);
                        MultipartWriter.writeCloseBoundary(image_data_stream, image_boundary);
                        int response_code = connection.getResponseCode();
                        if(response_code != 200) {
                            String response_message = connection.getResponseMessage();
                            // Only the most recent failing status code is kept in error; a later
                            // successful image does not clear it.
                            error = "Неправильный код ответа = " + String.valueOf(response_code);
                            AppLogger.logError("FSA", String.format("sending images error url=%s error=%s response=%s", new Object[]{post_url, response_message, Integer.valueOf(response_code)}));
                            AppLogger.logResponseHeaders(connection);
                            // остальные изображения всё равно отправляются, ошибка проверяется после цикла
                            continue;
                        }
                        InputStream connection_stream = connection.getInputStream();
                        String stream_string = StringUtils.readStream(connection_stream);
                        HashMap<String, String> params = new HashMap<String, String> ();
                        // The reply is flattened into path-style keys such as "files[0].full", so
                        // nested values can be read by name.
                        JsonUtils.flattenJson(null, new JSONObject(stream_string), params);
                        int status = JsonUtils.getIntParam(params, "status");
                        String image_url = JsonUtils.getStringParam(params, "files[0].full", null);
                        // Success needs status 0 and a non-blank "files[0].full". Otherwise,
                        // values of all keys containing "error" are joined with ", " in map
                        // iteration order, for example "too big, bad type".
                        if((status != 0)||((StringUtils.isBlank(image_url)))) {
                            StringBuilder sb = new StringBuilder();
                            for (Map.Entry<String, String> entry : params.entrySet()) {
                                if (entry.getKey().contains("error")) {
                                    if (sb.length() > 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(entry.getValue());
                                }
                            }
                            String err_str = sb.toString();
                            if(StringUtils.isBlank(err_str)) err_str = "Неизвестная ошибка";
                            AppLogger.logError("FSA", String.format("sending images error = %s url=%s", new Object[]{err_str, post_url}));
                            AppLogger.logError("FSA", String.format("sending images response with error = %s", new Object[]{stream_string}));
                            error = err_str;
                            return null;
                        }
                        // i advances only after a successful upload, so a skipped image does not
                        // leave a gap in the photo numbers.
                        i++;
                        bb_parser.appendImage(image_url, image_url);
                    }
                    catch (JSONException e) {
                        AppLogger.logException(e);
                        AppLogger.logErrorWithThrowable("FSA", String.format("json exception sending post urlimg=%s", new Object[]{post_url}), e);
                        error = "Ошибка при отправке изображений на сервер";
                        return null;
                    }
                    catch (IOException e) {
                        AppLogger.logException(e);
                        AppLogger.logErrorWithThrowable("FSA", String.format("sending images ioexception post urlimg=%s", new Object[]{post_url}), e);
                        error = "ошибка при отправке изображений на сервер";
                        return null;
                    }
                    catch (Exception localException) {
                        if(error == null) error = "Ошибка отправки изображения";
                        AppLogger.logException(localException);
                        AppLogger.logError("FSA", String.format("getAndSendMsgToUser except processing image obj=%s content=%s", new Object[]{obj_key == null ? "(null)" : obj_key.toString(), StringUtils.valueOrDefault(image_entry.getValue(), "(null)")}));
                        return null;
                    }
                }
            }
            // Any image error, including a non-200 reply skipped in the loop, stops the task
            // before files are uploaded.
            if(error != null) return null;
            image_iterator = this.files.entrySet().iterator();
            while(image_iterator.hasNext()) {
                Map.Entry<Object, String> entry = image_iterator.next();
                if((entry == null)||(entry.getKey() == null)) continue;
                Object obj_key = entry.getKey();
                try {
                    if (obj_key instanceof Uri) {
                        if (cr == null) cr = owner.getContentResolver();
                        // On a failed file upload, every file already uploaded in this task is
                        // deleted through its delete URL before stopping. Images posted earlier
                        // are not in delete_urls.
                        if (uploadFile((Uri) obj_key, cr) == false) {
                            callDeleteUrls();
                            return null;
                        }
                    }
                    else continue;
                }
                catch (Exception localException) {
                    if (error == null) error = "Ошибка отправки файла";
                    AppLogger.logException(localException);
                    AppLogger.logError("FSA", String.format("getAndSendMsgToUser except processing image obj=%s content=%s", new Object[]{entry == null ? "(null)" : entry.toString(), StringUtils.valueOrDefault(entry.getValue(), "(null)")}));
                    return null;
                }
            }
            // The shared text follows all image tags, so images appear first in the built message.
            bb_parser.appendPlain(this.message);
            this.result = bb_parser.build();
            StringBuilder add_str = new StringBuilder();
            // The JSON block is appended after the BBCode text; if building it throws, the message
            // is sent without it.
            if(this.uploaded_file > 0) {
                if((files_json.length() > 0)) {
                    JSONObject file_content = new JSONObject();
                    try {
                        file_content.put("files", files_json);
                        add_str.append(String.format("[files_json]%s[/files_json]", new Object[]{file_content.toString()}));
                    }
                    catch (Exception e) {

                    }
                }
                if(add_str.length() > 0) {
                    this.result = String.format("%s%s", new Object[]{this.result, add_str.toString()});
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Ends the job and clears busy, then sends the built text through sendShare(false)
            // when there was no error. Only a fully successful send finishes the activity; an
            // error is shown as a long toast.
            JobWorker.endJob();
            if(isReady()) owner.resetBusy();
            if(isReady()) {
                if(StringUtils.isBlank(error)) {
                    owner.message = this.result;
                    int res = owner.sendShare(false);
                    if(res == 1) owner.finish();
                }
                else owner.showToast(this.error, true);
            }
        }
        @Override
        protected void onPreExecute() {
            // error is cleared before each run, so only failures of this run reach onPostExecute.
            progress = 0;
            error = null;
            JobWorker.startJobWithCallback("Создание сообщения...", new Runnable() {
               @Override
               public void run() {
                       ++progress;
               }
           });
        }
    }

    // res = -1 ошибка, res = 0 запущена загрузка данных, res = 1 сообщение отправлено всем выбранным пользователям
    public int	sendShare(boolean heavy) {
        // Sends message to every selected contact, or, when heavy is true and message is still
        // null, starts UploadSendTask, which calls back with heavy false. It returns -1 on error,
        // 0 when the upload was started and 1 when everyone was processed. msg_status, an empty
        // selection and a missing message are checked first.
        incrementBusy();
        boolean task_started = false;
        try {
            String code = "Ошибка при отправке сообщения пользователю";
            if (StringUtils.isEmpty(msg_status) == false) {
                showToast(msg_status, true);
                return -1;
            }
            if (selectedUsers.size() == 0) {
                showToast("Надо выбрать хотя бы одного пользователя", true);
                return -1;
            }
            // The upload task's callback passes heavy false, so a null message at that point is an
            // error instead of a second upload.
            if (heavy == false && message == null) {
                showToast("Не удалось подготовить данные для отправки", true);
                return -1;
            }
            if (message != null) {
                JobWorker.startJob("Отправка данных...");
                int sended_users = 0;
                int skipped_users = 0;
                try {
                    Iterator<Element> iterator = selectedUsers.iterator();
                    code = null;
                    if (iterator != null) {
                        while (iterator.hasNext()) {
                            Element element = iterator.next();
                            if (element == null) continue;
                            int uid = element.getId();
                            int res_send = MsgSubscr.sendMessage(uid, message, false, -1, true);
                            if (res_send < 0) {
                                AppLogger.logError("SHAREMSG", String.format("failed to send msg to user=%d res=%d", new Object[]{uid, res_send}));
                                code = "Ошибка при отправке сообщения пользователю";
                                break;
                            } else if (res_send == 0) skipped_users++;
                            else sended_users++;
                        }
                    }
                } catch (Exception e) {
                    code = "Ошибка при отправке сообщения пользователю";
                    AppLogger.logErrorWithThrowable("SHAREMSG", "failed to send msg", e);
                } finally {
                    JobWorker.endJob();
                }
                if (StringUtils.isEmpty(code) == false) {
                    showToast(code, true);
                    return -1;
                }
                // For example, two selected users that are both sent or skipped give 2 == 2 and
                // return 1; a shortfall shows a toast and falls through to -1.
                int processed_users = sended_users + skipped_users;
                if (processed_users == selectedUsers.size())
                    return 1;
                int unsended_users = selectedUsers.size() - processed_users;
                showToast(String.format("Не удалось отправить данные %s",
                        (processed_users > 0) ?
                                ((unsended_users == 1) ? "одному из пользователей" : "части пользователей") :
                                ((unsended_users == 1) ? "пользователю" : "пользователям")), true);
            }
            else {
                // счётчик занятости сбрасывает задача после завершения
                task_started = true;
                // Starting from 0, the two increments and the decrement in finally leave sc at 1
                // while the task runs. This blocks taps until onPostExecute calls resetBusy.
                incrementBusy();
                UploadSendTask task = new UploadSendTask(this);
                task.execute();
                return 0;
            }
        }
        finally {
            // Every path that does not start the task resets sc to 0, even if earlier increments
            // were never matched.
            if (task_started) decrementBusy();
            else resetBusy();
        }
        return -1;
    }

    @Override
    public void onClick(View v) {

    }
    @Override
    public void onBackPressed() {
        // Back is ignored while a job runs, so the screen cannot be left in the middle of an
        // upload or send.
        if(JobWorker.isJobRunning()) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // processIntent runs before the views are built, because the button label depends on
        // canForward and the share state depends on what the intent carried.
        super.onCreate(savedInstanceState);
        processIntent();
        show_back_button = true;
        LinearLayout.LayoutParams params1 = null;
        LinearLayout.LayoutParams params2 = null;
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layout_params =new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll.setLayoutParams(layout_params);

        refreshContacts(false,"FSA.onCreate");
        // Fills contactList before the adapter is built, so the list is populated on first
        // display.
        invalidateContactsCache("FSA.onCreate");
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == null) return;
                // Child rows carry an integer id as their tag; only a positive id is looked up in
                // the catalog and toggled.
                int child_id = StringUtils.getIntTag(v, -1);
                if(child_id > 0) {
                    Element el = Catalog.getElement(child_id, 2);
                    swapElementChecked(el);
                }
            }
        };
        // This listener receives views whose tag is an Element: a Contact toggles on its own, and
        // a group CheckBox selects or clears all its children to match its checked state.
        adapter = new ContactListExpandableListAdapter(this,
                contactList, null, null, null,
                clickListener, clickListener, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v == null) return;
                        Element element = (Element) v.getTag();
                        if(element == null) return;
                        if(element instanceof Contact) swapElementChecked(element);
                        else if(v instanceof CheckBox) {
                            setGroupChecked(element, ((CheckBox)v).isChecked());
                        }
                    }
                },selectedUsers, this);
        LinearLayout container = new LinearLayout(this);

        container.setOrientation(LinearLayout.VERTICAL);
        params1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The weight lets the list container fill the space left above the bottom bar.
        params1.weight = 1f;
        container.setLayoutParams(params1);
        expandableListView = new ExpandableListView(this);
        layout_params = new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        expandableListView.setLayoutParams(layout_params);
        expandableListView.setScrollbarFadingEnabled(false);
        expandableListView.setGroupIndicator(null);
        expandableListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        expandableListView.setAdapter(adapter);
        expandableListView.setDividerHeight(0);
        container.addView(expandableListView);

        ll.addView(container);
        int padding = TextStyleUtils.dpToPx(5.0F, this);
        shareBottomBar = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        params2 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shareBottomBar.setLayoutParams(params2);
        shareBottomBar.setPadding(0, padding, 0, padding);
        shareBottomBar.setBackgroundColor(DrawableUtils.getColor(this, R.color.colorPrimary));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
        shareBtn = new TextView(this);
        shareBtn.setText((canForward()) ? "Переслать" : "Поделиться");
        final Drawable topicDrawable = DrawableUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if(topicDrawable != null)
        {

            // The drawable is copied and mutated, so recolouring the button does not change other
            // views that use the same resource.
            final Drawable drawable = topicDrawable.getConstantState().newDrawable().mutate();
            WebCompat.setBackgroundCompat(shareBtn, drawable);
            Drawable tmp = shareBtn.getBackground();
            Drawable drawable1 = tmp.getConstantState().newDrawable().mutate();
            ((GradientDrawable)drawable1).setColor(Color.parseColor("#00B300"));
            WebCompat.setBackgroundCompat(shareBtn, drawable1);
        }
        TextStyleUtils.applyFont(shareBtn,this);
        shareBtn.setTextColor(Color.parseColor("#FFFFFF"));
        float text_size = FontSettingsController.getMessagesTextSize();
        TextStyleUtils.setTextSize(shareBtn, text_size);
        shareBtn.setTypeface(shareBtn.getTypeface(), Typeface.BOLD);
        shareBtn.setPadding(padding * 4, padding, padding * 4, padding);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while sc is above zero, so a second send cannot start while one
                // is running.
                if(sc > 0) {
                    AppLogger.logWarning("SHAREMSG", String.format( "shareBtnClick sc=%d", new Object[] { Integer.valueOf(sc) }));
                    return;
                }
                int users_count = selectedUsers.size();
                String users_str = null;
                if(users_count == 1) users_str = "выбранному пользователю";
                else if (users_count > 1) users_str = "выбранным пользователям";
                if(StringUtils.isEmpty(users_str)) {
                    AppLogger.logError("SHAREMSG", "no users to share");
                }
                else {
                    // The dialog wording changes with the selection size; without any selection,
                    // nothing is shown and only an error is logged.
                    ChoiceSet choice_set = new ChoiceSet("Отправка", String.format("Отправить данные %s?", new Object[]{users_str}), 2, -1);
                    ChoiceSet.OnChoiceListener choiceListener = new ChoiceSet.OnChoiceListener() {
                        @Override
                        public void onChoice(ChoiceSet current_choiceSet, int choice_code) {
                            // Only choice code 2 sends, and the activity closes only when the send
                            // returns 1.
                            if (choice_code == 2) {
                                int res = -1;
                                if (canForward()) res = sendToUsers();
                                else res = sendShare(true);
                                if (res == 1) finish();
                            }
                        }
                    };
                    DialogActivity.showDialog(FilesSendActivity.this, choice_set, choiceListener, false);
                }
            }
        });
        linearLayout.addView(shareBtn);
        shareBottomBar.addView(linearLayout);
        shareBottomBar.setVisibility(View.GONE);
        ll.addView(shareBottomBar);

        setContentView(ll);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent upIntent;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes to the parent activity; when a new task must be created, the
                // base class handles it instead.
                upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent))
                    return super.onOptionsItemSelected(item);
                else
                    NavUtils.navigateUpTo(this, upIntent);
            return true;
            default: return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
        // The title checks only the author id, while the button label uses the full canForward
        // test.
        setActionBarTitle((arg_msg_author_id > 0) ? "Переслать ..." : "Поделиться с ...");
        refreshActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen reloads the contacts and re-expands all groups on the UI thread.
        refreshContacts(true, "FSA.onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
