package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * An EditText that offers keys to a listener before the input method sees them (so Back can end
 * editing first), and that can highlight the hits of a text search.
 */
public class EditTextWithKeyPrelistener extends AppCompatEditText
{
    public interface KeyPreListener
    {
        /** True when the key was handled and must go no further. */
        boolean onKeyPre(EditText view, int keyCode, KeyEvent event);
    }

    /** Marks the highlight spans this view adds, so that only those are removed again. */
    private static class SearchHighlightSpan extends BackgroundColorSpan
    {
        SearchHighlightSpan()
        {
            super(Color.YELLOW);
        }
    }

    private KeyPreListener keyPreListener = null;
    private ArrayList<Integer> searchPositions = null;
    private String searchStr = null;
    private boolean showSelection = false;

    public EditTextWithKeyPrelistener(Context context)
    {
        super(context);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyPreListener(KeyPreListener listener)
    {
        this.keyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyPreListener != null && keyPreListener.onKeyPre(this, keyCode, event)) return true;
        return super.onKeyPreIme(keyCode, event);
    }

    /** The list of hit start offsets; the caller keeps filling the same list. */
    public void setSearchPositions(ArrayList<Integer> positions)
    {
        this.searchPositions = positions;
        updateHighlight();
    }

    /** The searched text, whose length each highlighted hit covers. */
    public void setSearchStr(String str)
    {
        this.searchStr = str;
        updateHighlight();
    }

    public void setShowSelection(boolean show)
    {
        this.showSelection = show;
        updateHighlight();
    }

    private void updateHighlight()
    {
        Editable text = getText();
        if (text == null) return;
        for (SearchHighlightSpan span : text.getSpans(0, text.length(), SearchHighlightSpan.class))
        {
            text.removeSpan(span);
        }
        if (!showSelection || searchPositions == null || searchStr == null || searchStr.length() == 0) return;
        for (Integer pos : searchPositions)
        {
            if (pos == null || pos < 0 || pos + searchStr.length() > text.length()) continue;
            text.setSpan(new SearchHighlightSpan(), pos, pos + searchStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The y of the top of the line holding the offset, in the coordinates of this view's parent,
     * or -1 before the text is laid out.
     */
    public int getOffsetTop(int offset)
    {
        Layout layout = getLayout();
        if (layout == null || offset < 0) return -1;
        int line = layout.getLineForOffset(Math.min(offset, getText() == null ? 0 : getText().length()));
        return getTop() + getTotalPaddingTop() + layout.getLineTop(line);
    }

    /** Ends editing: the field loses focus and the soft keyboard is hidden. */
    public void finishEditing()
    {
        clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /** Ends a touch handled by a movement method, so no long press follows it. */
    public void finishTouch()
    {
        cancelLongPress();
    }

    /** True while the text is only shown: it takes no key input. */
    public boolean isViewMode()
    {
        return getKeyListener() == null || !isEnabled();
    }
}
