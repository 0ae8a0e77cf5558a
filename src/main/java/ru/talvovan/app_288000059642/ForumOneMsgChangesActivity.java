/*
 * Screen showing a list for one forum message. It reads element coordinates and two message ids
 * from the extras bundle and hands them to MessageListController, which fills the list view,
 * supplies the title and handles handler messages. saveParams writes the same keys that onCreate
 * reads back.
 */
package ru.talvovan.app_288000059642;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import ru.talvovan.app_288000059642.marks.MessageListController;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.utils.BundleUtils;

/** История изменений сообщения на форуме. */
public class ForumOneMsgChangesActivity extends BaseActivity implements View.OnClickListener
{
    /** Обработчик событий. */
    private MessageListController messageController;

    /** Вторая компонента координат элемента. */
    private int elementY = -1;
    /** Первая компонента координат элемента. */
    private int elementX = -1;
    /** Первый идентификатор сообщения. */
    private int msgServerId = -1;
    /** Второй идентификатор сообщения. */
    private int msgNumberId = -1;
    /** Дополнительный параметр контроллера. */
    private int extra = -1;

    /* Интерфейс Handler.Callback */
    @Override
    public boolean handleMessage(Message msg)
    {
        // Base class handling comes first. The controller gets a message only if the base class
        // didn't take it.
        if ( super.handleMessage(msg) )
        {
            return true;
        }

        if ( messageController != null )
        {
            return messageController.handleMessage(msg);
        }
        // Handler messages that arrive while no controller exists are logged and reported as not
        // handled.
        SessionManager.logNullContract("forumOneMsgChangesRepresentationController",
                "handleMessage");

        return false;
    }
    /* Метод Интерфейс Handler.Callback end */

    /* Метод BaseActivity */
    @Override
    public String getActivityName()
    {
        // The ids make the name unique per message, for example
        // "ForumOneMsgChangesActivity:element=3:5;msg=12:4", or -1 for values that were never set.
        return String.format("ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d",
                elementX, elementY, msgServerId, msgNumberId);
    }

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        // Relies on the controller that onCreate creates.
        setActionBarTitle(messageController.getTitle());
        applyActionBarChanges();
    }

    @Override
    public void saveParams(Bundle bundle)
    {
        if ( bundle == null )
        {
            return;
        }

        try
        {
            // The coordinate pair is stored as one formatted string, which onCreate parses back
            // with parseElementString. The extra value is not saved. Any exception thrown while
            // writing the bundle is swallowed.
            BundleUtils.putString(bundle, "bundle_param_element", Element.formatPair(elementX, elementY));
            BundleUtils.putInt(bundle, "forum_msg_ser_id", msgServerId);
            BundleUtils.putInt(bundle, "forum_msg_num_id", msgNumberId);
        }
        catch (Exception ex)
        {}
    }

    /* Метод BaseActivity end */

    /* Методы Activity */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = inflaterOf(this);
        View rootView = inflater.inflate(R.layout.activity_one_forum_msg_changes_history, null);
        setContentView(rootView);

        // Получаем ссылки на элементы интерфейса
        ListView listView = (ListView) rootView.findViewById(R.id.forumMsgChangesListView);

        // Resets the values first, so missing extras leave -1 in each field.
        elementY = -1;
        elementX = -1;
        msgServerId = -1;
        msgNumberId = -1;
        extra = -1;
        // getExtrasBundle is given savedInstanceState, and its result is the source of the
        // coordinates and ids.
        Bundle extras = getExtrasBundle(savedInstanceState);
        if ( extras != null )
        {
            IntPair coords = Element.parseElementString(
                    BundleUtils.getString(extras, "bundle_param_element", ""));
            elementX = coords.x;
            elementY = coords.y;
            msgServerId = BundleUtils.getInt(extras, "forum_msg_ser_id", -1);
            msgNumberId = BundleUtils.getInt(extras, "forum_msg_num_id", -1);
        }

        // The controller receives the Y coordinate before the X coordinate. extra is always -1
        // here.
        messageController = new MessageListController(this, elementY, elementX,
                msgServerId, msgNumberId, extra);

        // Binding the list view lets the controller fill and manage the list.
        messageController.attachListView(listView);
    }
    /* Методы Activity end */

    /* Интерфейс View.OnClickListener */
    @Override
    public void onClick(View v)
    {
    }
    /* Интерфейс View.OnClickListener end */
}
