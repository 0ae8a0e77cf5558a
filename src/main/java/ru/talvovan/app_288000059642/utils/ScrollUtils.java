package ru.talvovan.app_288000059642.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

public class ScrollUtils {

    // Рекурсивно считает смещение вью от верхней границы скролящейся вью
    public static int calcTopOffset(final ViewGroup parentView, ViewParent parentParent, View v, int offset) {
        // Sums the tops of v and each ancestor until parentView or the top of the chain is
        // reached, giving v's top within parentView. For example, a view at top 30 inside a layout
        // at top 10 inside the ScrollView gives 40.
        final ViewGroup parent = (ViewGroup)parentParent;
        offset += v.getTop();
        if (parent != null && !parent.equals(parentView)) {
            return calcTopOffset(parentView, parent.getParent(), parent, offset);
        }
        return offset;
    } // calcTopOffset()

    // Прокрутить к вью
    public static void scrollToView(final ScrollView scrollView, final View view) {
        if (scrollView == null || view == null)
            return;

        // Прокрутка выполняется после разметки
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null && view != null) {
                    // Считаем смещение вью относительно вью в ScrollView'е
                    int offset = ScrollUtils.calcTopOffset(scrollView, view.getParent(), view, 0);
                    // Отмотаем в ScrollView'e нужный фрагмент
                    scrollView.smoothScrollTo(0, offset);
                }
            }
        });
    } // scrollToView()

} // class ScrollUtils
