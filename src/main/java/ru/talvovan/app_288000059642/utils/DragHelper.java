package ru.talvovan.app_288000059642.utils;

import android.view.DragEvent;
import android.view.View;

import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.SqlQueries;

/**
 * Общий помощник drag-and-drop для View, у которых в теге лежит SearchItem.
 */
public class DragHelper {

    // Слушатель начала перетаскивания
    public interface DragStartListener {
        /**
         * Вызывается при ACTION_DRAG_STARTED.
         * @param draggedItem перетаскиваемый элемент
         * @param viewItem    SearchItem view, на котором произошёл DRAG_STARTED
         * @return true чтобы принимать drag, false чтобы отказаться от него
         */
        boolean onDragStart(SearchItem draggedItem, SearchItem viewItem);
    }

    // Слушатель входа перетаскиваемого элемента на view
    public interface DragEnterListener {
        void onDragEnter(View view, SearchItem draggedItem, SearchItem viewItem);
    }

    // Слушатель выхода перетаскиваемого элемента за пределы view
    public interface DragExitListener {
        void onDragExit(View view, SearchItem draggedItem, SearchItem viewItem);
    }

    // Слушатель окончания перетаскивания
    public interface DragEndListener {
        void onDragEnd(View view, SearchItem draggedItem, SearchItem viewItem);
    }

    // Слушатель drop
    public interface DropListener {
        /**
         * Вызывается при drop элемента на view с SearchItem-тегом.
         * @param view         view, на котором произошёл drop
         * @param draggedItem  перетаскиваемый элемент
         * @param viewItem     SearchItem из тега view (цель drop)
         * @param message      сформированный вопрос подтверждения
         */
        void onDrop(View view, SearchItem draggedItem, SearchItem viewItem, String message);
    }

    /**
     * All five listeners are static, so every view using dragListener shares them; setListeners
     * replaces the whole set, and a null entry turns that event off.
     */
    private static DragStartListener startListener;
    private static DragEnterListener enterListener;
    private static DragExitListener exitListener;
    private static DragEndListener endListener;
    private static DropListener dropListener;

    /**
     * Стандартный OnDragListener для View с тегом SearchItem.
     * Используй как: {@code view.setOnDragListener(DragHelper.dragListener);}
     */
    public static View.OnDragListener dragListener = (viewFromEvent, event) -> {
        if (event == null) return false;

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning false from ACTION_DRAG_STARTED opts this view out of the rest of the
                // drag. A view with no start listener or no SearchItem tag therefore never sees
                // enter or drop events.
                if (startListener == null) return false;
                SearchItem viewItem = getViewItem(viewFromEvent);
                if (viewItem == null) return false;
                // The dragged item comes from the local state and is null when that is not a
                // SearchItem; it is passed to the start listener as is.
                SearchItem draggedItem = getDraggedItem(event);
                return startListener.onDragStart(draggedItem, viewItem);

            case DragEvent.ACTION_DRAG_ENTERED:
                if (enterListener != null) {
                    enterListener.onDragEnter(viewFromEvent,
                            getDraggedItem(event),
                            getViewItem(viewFromEvent));
                }
                // Enter, exit and ended always return true, whether or not a listener is set.
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                if (exitListener != null) {
                    // The exit listener always gets null as the dragged item, only the view's own
                    // tag item.
                    exitListener.onDragExit(viewFromEvent,
                            null,
                            getViewItem(viewFromEvent));
                }
                return true;

            case DragEvent.ACTION_DROP:
                SearchItem toItem = getViewItem(viewFromEvent);
                if (toItem == null) return false;
                SearchItem fromItem = getDraggedItem(event);
                // The confirmation text is built before checking for a drop listener. A null
                // message means canDrop refused the move, and the drop is reported as not handled.
                String message = buildDropMessage(fromItem, toItem);
                if (message == null) return false;
                if (dropListener != null) {
                    dropListener.onDrop(viewFromEvent, fromItem, toItem, message);
                    return true;
                }
                return false;

            case DragEvent.ACTION_DRAG_ENDED:
                if (endListener != null) {
                    // Like exit, the end listener gets null as the dragged item.
                    endListener.onDragEnd(viewFromEvent,
                            null,
                            getViewItem(viewFromEvent));
                }
                return true;

            default:
                return false;
        }
    };

    /**
     * Извлекает SearchItem из тега view.
     */
    public static SearchItem getViewItem(View view) {
        if (view == null) return null;
        Object tag = view.getTag();
        if (tag != null && tag instanceof SearchItem) {
            return (SearchItem) tag;
        }
        return null;
    }

    /**
     * Извлекает перетаскиваемый SearchItem из DragEvent.
     */
    public static SearchItem getDraggedItem(DragEvent event) {
        if (event == null) return null;
        Object state = event.getLocalState();
        if (state != null && state instanceof SearchItem) {
            return (SearchItem) state;
        }
        return null;
    }

    /**
     * Проверяет допустимость drop: нельзя бросить элемент на себя,
     * нельзя перетаскивать элемент с isHidden, цель должна иметь hasCategory.
     */
    public static boolean canDrop(SearchItem from, SearchItem to) {
        if (from == null || to == null) return false;
        // This check relies on SearchItem.equals, so it depends on how that class defines
        // equality.
        if (from.equals(to)) return false;
        if (from.isHidden) return false;
        if (!to.hasCategory) return false;
        return true;
    }

    /**
     * Формирует вопрос подтверждения перемещения.
     * Возвращает null если drop запрещён.
     */
    public static String buildDropMessage(SearchItem from, SearchItem to) {
        if (!canDrop(from, to)) return null;

        StringBuilder sb = new StringBuilder();

        // Действие
        if (!from.hasCategory) {
            sb.append("Переместить пометку");
        } else {
            sb.append("Переместить папку");
            // Если перетаскиваемая папка не пустая
            if (hasContent((Element.ChildElement) Catalog.getElement(from.categoryId, 13))) {
                sb.append(" вместе с содержимым");
            }
        }

        // Цель
        if (to.isHidden) {
            sb.append(" на уровень выше?");
        } else {
            Element.ChildElement toElement = (Element.ChildElement) Catalog.getElement(to.categoryId, 13);
            sb.append(String.format(" в папку \"%s\"?", toElement.getTitle()));
        }

        return sb.toString();
    }

    /**
     * Проверяет, имеет ли папка содержимое (пометки или дочерние папки).
     */
    public static boolean hasContent(Element.ChildElement fromElement) {
        // A null element counts as empty. Marks are counted first, and children are scanned only
        // when there are no marks.
        if (fromElement == null) return false;
        int marksNum = SqlQueries.Marks.countInFolder(fromElement.getId());
        if (marksNum > 0) return true;
        Iterable<Element> children = fromElement.getChildLinks().snapshot();
        for (Element element : children) {
            // Only ChildElement children for which isState1() is false count as content.
            if (element instanceof Element.ChildElement && !element.isState1()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Устанавливает слушателей drag-and-drop.
     */
    public static void setListeners(DragStartListener start,
                                    DragEnterListener enter,
                                    DragExitListener exit,
                                    DragEndListener end,
                                    DropListener drop) {
        startListener = start;
        enterListener = enter;
        exitListener = exit;
        endListener = end;
        dropListener = drop;
    }
}
