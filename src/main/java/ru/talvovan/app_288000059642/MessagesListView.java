package ru.talvovan.app_288000059642;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Message list of the chat and forum screens.
 */
public class MessagesListView extends ListView {

    public MessagesListView(Context context) {
        super(context);
    }

    public MessagesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Offset from the top for setSelectionFromTop that puts the bottom of the last row at the
     * bottom of the list; 0 while nothing is laid out.
     */
    public int getYForScrollingToBottom() {
        int count = getChildCount();
        if (count == 0) return 0;
        View last = getChildAt(count - 1);
        int y = getHeight() - getPaddingBottom() - last.getHeight();
        return y > 0 ? y : 0;
    }
}
