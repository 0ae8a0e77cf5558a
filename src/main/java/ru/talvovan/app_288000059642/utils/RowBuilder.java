/*
 * Builds rows for UserNode trees inside a LinearLayout. buildRowsWithHeader clears the target and
 * may add a header caption between two lines. It then walks each root depth-first through
 * buildRowTree, which creates one image-plus-text row per node. A running row count decides
 * placement: the first maxDeepLevel rows go into an upper column, the rest into a lower column
 * that an arrow button shows or hides. Every row view carries its Element as tag and shares one
 * click listener, and a CancelCheck is polled between steps so the caller can abandon the build
 * partway.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;

public class RowBuilder {

    /**
     * Polled between build steps; returning true makes the builders stop and return early, leaving
     * whatever views were already added.
     */
    public interface CancelCheck {
        boolean isCancelled();
    }

    /**
     * A null checker means the build can never be cancelled.
     */
    public static boolean isCancelled(CancelCheck checker) {
        return checker != null ? checker.isCancelled() : false;
    }

    /**
     * Appended to the drawable spec by getEmptyScaleDrawable and getEmptyScaleWidth, so the width
     * one computes matches the placeholder the other names.
     */
    private static String emptyScale = "1.2f"; // масштаб при заполнении пустого изображения

    // Построить дерево строк с заданными оформлением и стилем
    public static int buildRowTree(LinearLayout leftLayout,
                                    LinearLayout rightLayout,
                                    UserNode node,
                                    int deep_,
                                    HashMap<Element, ImageView> imageViewMap,
                                    int userCount,
                                    BaseActivity activity,
                                    float fontSize,
                                    float fontSizeSmall,
                                    int emptyScaleWidth_,
                                    int maxDeepLevel,
                                    View.OnClickListener onClickListener,
                                    CancelCheck cancelChecker)
    {
        // Adds the row for node, then recurses into its children in iterator order, threading the
        // count through. Each call receives the number of rows made so far and returns that number
        // plus the rows it made, so numbering is a depth-first preorder across all roots.
        // Cancellation returns the count passed in.
        if (isCancelled(cancelChecker)) return userCount;
        // With both columns null there is nowhere to place the row, so nothing is built or
        // counted.
        if (leftLayout == null && rightLayout == null)
            return userCount;
        if (isCancelled(cancelChecker)) return userCount;
        if (node == null)
            return userCount;
        if (isCancelled(cancelChecker)) return userCount;
        // Строка: изображение и текст
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // В Pixel
        int spacePixel = TextStyleUtils.dpToPx(5, activity); // Размер отступа в Pixel
        int imagePadding = TextStyleUtils.dpToPx(1.5f, activity); // Отступ для изображения
        Element user = node.getUser();
        // Слева изображение
        // Справа пачка вложенных лэйаутов с текстом
        LinearLayout textLayout = new LinearLayout(activity);
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Составляем текст
        String hexColor = Element.getColorFor(user); // Цвет текста
        String name = OrgNameFormatter.getShortName(user); // Укороченное и исправленное имя
        String info = OrgNameFormatter.getNameInfo(user).name; // Форматированная информация

        // Пишем имя
        TextView textView = new TextView(activity);
        TextStyleUtils.applyTypeface(textView, activity);
        TextStyleUtils.setViewTextSize(textView, fontSize);
        textView.setTextColor(Color.parseColor(hexColor));
        textView.setText(name);
        // Only the name line gets a custom movement method and a link color; the info line gets
        // neither.
        textView.setMovementMethod(LongPressMovementMethod.create(activity));
        textView.setLinkTextColor(Color.parseColor("#002880"));

        // Пишем информацию
        TextView textView2 = new TextView(activity);
        TextStyleUtils.applyTypeface(textView2, activity);
        TextStyleUtils.setViewTextSize(textView2, fontSizeSmall);
        textView2.setTextColor(Color.parseColor(hexColor));
        textView2.setText(info);

        textLayout.addView(textView);
        textLayout.addView(textView2);

        // Пишем изображение
        ImageView iv = new ImageView(activity);
        // The map lets a caller reach each element's ImageView after the build; an element met
        // twice keeps only its last view.
        if (imageViewMap != null) {
            // user <-> iv в хэш-таблицу
            imageViewMap.put(user, iv);
        }

        // getEmptyScaleDrawable is passed as the fallback spec, which ties the placeholder to
        // emptyScale.
        Drawable drawable = user.getAvatarForSource(null, getEmptyScaleDrawable()).drawable; // Само изображение

        // Параметры лейаута
        LinearLayout.LayoutParams ivLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Без верхней колонки размер изображения фиксируется
        if (leftLayout == null && drawable != null) {
            // Размер изображения — 6/8 от исходного
            Bitmap bitmap = DrawableUtils.toBitmap(drawable, "", false);
            // The image is scaled to 6/8, and the left margin is sized so that margin, image and
            // right margin sum to emptyScaleWidth_. A 48px bitmap becomes 36px; with
            // emptyScaleWidth_ 70 and spacePixel 15 the left margin is 70-36-15 = 19, which
            // right-aligns the image in a fixed-width slot.
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            width *= 6 / 8.0f;
            height *= 6 / 8.0f;
            ivLayoutParams.width = (int) width;
            ivLayoutParams.height = (int) height;
            // отступ справа
            ivLayoutParams.setMargins((int)(emptyScaleWidth_ - width - spacePixel), 0, spacePixel, 0);
        } else {
            // нет фиксации размера
            iv.setPadding(spacePixel, 0, spacePixel, 0);
        }

        if (isCancelled(cancelChecker)) return userCount;
        // Устанавливаем параметры изображения
        int left = iv.getPaddingLeft();
        int right = iv.getPaddingRight();
        // Only top and bottom padding change here. The left and right values set just above are
        // read back, so the fixed-size branch keeps zero horizontal padding and the other branch
        // keeps spacePixel.
        iv.setPadding(left, imagePadding, right, imagePadding);
        iv.setLayoutParams(ivLayoutParams);
        // Само изображение
        iv.setImageDrawable(drawable);

        // Составляем лэйаут из двух ячеек
        layout.addView(iv);
        layout.addView(textLayout);

        // All five views carry the same user tag and listener, so a tap anywhere on the row
        // reaches the listener with the element available through getTag().
        iv.setTag(user);
        iv.setOnClickListener(onClickListener);
        textView.setTag(user);
        textView.setOnClickListener(onClickListener);
        textView2.setTag(user);
        textView2.setOnClickListener(onClickListener);
        textLayout.setTag(user);
        textLayout.setOnClickListener(onClickListener);
        layout.setTag(user);
        layout.setOnClickListener(onClickListener);
        // Отступ сверху
        layout.setPadding(layout.getPaddingLeft(), spacePixel, layout.getPaddingRight(), spacePixel);

        // увеличиваем число пользователей
        int newCount = userCount + 1;
        // положить строку в верхнюю или нижнюю колонку по номеру строки
        if (newCount <= maxDeepLevel) {
            // сверху
            if (isCancelled(cancelChecker)) return userCount;
            // Each row placed in the upper column resets that column's padding to a 4*spacePixel
            // right inset; a null column drops the row, though it is still counted.
            if (leftLayout != null) {
                leftLayout.addView(layout);
                leftLayout.setPadding(0, spacePixel, 4 * spacePixel, spacePixel);
            }
        } else {
            // снизу
            if (isCancelled(cancelChecker)) return userCount;
            // Once rows overflow, the lower column takes the bottom padding and the upper column's
            // bottom padding drops to 0.
            if (rightLayout != null) {
                rightLayout.addView(layout);
                rightLayout.setPadding(0, 0, 4 * spacePixel, spacePixel);
            }
            if (leftLayout != null) {
                leftLayout.setPadding(0, spacePixel, 4 * spacePixel, 0);
            }
        }

        // Дополнительно обрабатываем узлы-дети данного этажа иерархии
        if (isCancelled(cancelChecker)) return userCount;
        // Children are handled after their parent row, so a parent always precedes its subtree.
        // For root A with children B and C, then root D, the rows are A=1, B=2, C=3, D=4; with
        // maxDeepLevel 2, A and B go to the upper column and C and D to the lower.
        Iterator<UserNode> it = node.childIterator();
        deep_ += 1;
        while (it.hasNext()) {
            if (isCancelled(cancelChecker)) return userCount;
            UserNode child_node = it.next();
            // newCount is threaded through the loop, so each child continues numbering where the
            // previous sibling's subtree ended.
            newCount = buildRowTree(leftLayout, rightLayout, child_node, deep_, imageViewMap, newCount, activity, fontSize, fontSizeSmall,
                    emptyScaleWidth_, maxDeepLevel, onClickListener, cancelChecker);
        }
        return newCount; // общее количество строк
    } // buildRowTree()

    // Построить в layout колонками все узлы roots
    // Вернуть общее количество созданых строк
    public static int buildRows(LinearLayout layout,
                                BaseActivity activity,
                                ArrayList<UserNode> roots, // Массив иерархий
                                HashMap<Element, ImageView> imageViewMap, // Массив с изображениями
                                float fontSize, // размер шрифта
                                float fontSizeSmall, // размер второстепенного шрифта
                                int emptyScaleWidth, // ширина пустого изображения
                                View.OnClickListener onClickListener, // обработчик нажатия
                                int maxDeepLevel, // число строк в верхней колонке, остальные скрываются под стрелкой
                                String headerText, // Текст в шапке
                                CancelCheck cancelChecker) {
        // Same as buildRowsWithHeader, with the lower column collapsed at the start.
        return buildRowsWithHeader(layout, activity, roots, imageViewMap, fontSize, fontSizeSmall, emptyScaleWidth, onClickListener, maxDeepLevel, headerText, cancelChecker, false);
    } // buildRows()

    // Построить в layout колонками все узлы roots
    // Вернуть общее количество созданых строк
    public static int buildRowsWithHeader(LinearLayout layout,
                                          final BaseActivity activity,
                                          ArrayList<UserNode> roots, // Массив иерархий
                                          HashMap<Element, ImageView> imageViewMap, // Массив с изображениями
                                          float fontSize, // размер шрифта
                                          float fontSizeSmall, // размер второстепенного шрифта
                                          int emptyScaleWidth, // ширина пустого изображения
                                          View.OnClickListener onClickListener, // обработчик нажатия
                                          int maxDeepLevel, // число строк в верхней колонке, остальные скрываются под стрелкой
                                          String headerText, // Текст в шапке
                                          CancelCheck cancelChecker,
                                          boolean isExpanded)
    {
        // Cancellation here and below returns 0 rather than the number of rows built so far.
        if (isCancelled(cancelChecker)) return 0;
        if (layout == null)
            return 0;

        // Clearing first means a rebuild replaces earlier rows instead of appending; with null or
        // empty roots the layout is left empty, without a header.
        layout.removeAllViews(); // Удаляем предыдущее содержимое
        if (roots == null || roots.size() == 0)
            return 0;

        // Заголовок, если есть
        if (headerText != null && headerText.length() > 0) {
            // Header row: a 1dp line, the caption, and another 1dp line. Both lines have weight 1,
            // so they split equally the width the text leaves over.
            LinearLayout chapterLayout = new LinearLayout(activity);
            chapterLayout.setOrientation(LinearLayout.HORIZONTAL);
            chapterLayout.setGravity(Gravity.CENTER_VERTICAL);
            int spacePixel = TextStyleUtils.dpToPx(5, activity); // Размер отступа в Pixel

            // текст в шапке
            TextView textView = new TextView(activity);
            TextStyleUtils.applyTypeface(textView, activity);
            TextStyleUtils.setViewTextSize(textView, fontSizeSmall);
            textView.setText(headerText);
            textView.setPadding(spacePixel, 0, spacePixel, 0);

            // Линии слева и справа от текста
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.weight = 1;
            // Only the left line gets a start margin; the text's own horizontal padding separates
            // it from both lines.
            llp.setMargins(spacePixel, 0, 0, 0);
            int dpUnit = TextStyleUtils.dpToPx(1, activity);
            llp.height = dpUnit;

            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.weight = 1;
            rlp.height = dpUnit;


            LinearLayout left = new LinearLayout(activity);
            left.setLayoutParams(llp);
            left.setBackgroundResource(R.drawable.line_without_shadow);
            LinearLayout right = new LinearLayout(activity);
            right.setLayoutParams(rlp);
            right.setBackgroundResource(R.drawable.line_without_shadow);

            chapterLayout.addView(left);
            chapterLayout.addView(textView);
            chapterLayout.addView(right);
            layout.addView(chapterLayout);
        }

        // Both columns are created on the first root and reused for all later roots, so every tree
        // shares the two columns and the row count keeps growing across roots.
        LinearLayout leftLayout = null; // верхняя колонка
        LinearLayout rightLayout = null; // нижняя, скрываемая колонка
        int childCount = roots.size(); // число
        int userCount = 0; // общее количество пользователей
        // Сформировать список строк для каждого узла
        if (isCancelled(cancelChecker)) return 0;
        for (int nodeIndex = 0; nodeIndex < childCount; ++nodeIndex) {
            if (isCancelled(cancelChecker)) return 0;
            // Отображаемый узел
            UserNode rootNode = roots.get(nodeIndex);
            if (rightLayout == null) {
                rightLayout = new LinearLayout(activity);
                rightLayout.setOrientation(LinearLayout.VERTICAL);
                rightLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (leftLayout == null) {
                leftLayout = new LinearLayout(activity);
                leftLayout.setOrientation(LinearLayout.VERTICAL);
                leftLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Глубина = 0, потому что root
            userCount = buildRowTree(leftLayout, rightLayout,
                    rootNode, // корневой узел
                    0,
                    imageViewMap, userCount, activity,
                    fontSize,
                    fontSizeSmall,
                    emptyScaleWidth,
                    maxDeepLevel,
                    onClickListener,
                    cancelChecker);
        } // for (nodeIndex)
        // Both columns are added even when the lower one is empty, leftLayout first and
        // rightLayout after it.
        if (isCancelled(cancelChecker)) return 0;
        // Отображаем
        layout.addView(leftLayout);
        layout.addView(rightLayout);
        if (isCancelled(cancelChecker)) return 0;

        // На последней строке добавить кнопку, если нужно
        if (userCount > maxDeepLevel) {
            // The toggle appears only when rows overflow the upper column; with exactly
            // maxDeepLevel rows the lower column is empty and no button is added.
            if (isCancelled(cancelChecker)) return 0;
            final int spacePixel = TextStyleUtils.dpToPx(5, activity); // Размер отступа в Pixel
            final LinearLayout buttonLayout = new LinearLayout(activity);
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
            final ImageView imageView = new ImageView(activity);

            // Загрузка картинки - показать всех и скрыть всех
            String arrowType = "";
            // isExpanded sets both the initial arrow image and the initial visibility of the lower
            // column, matching the pairing the click handler uses.
            if (isExpanded) {
                arrowType = "visible";
                imageView.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty_scale=1.5f;vmg_info_up"));
            } else {
                arrowType = "hidden";
                imageView.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
            }

            // Нижняя колонка скрывается и показывается стрелкой
            final LinearLayout childLayout = rightLayout;
            // The tag records only the initial state; the click handler changes the image and
            // visibility but does not touch this tag.
            final String arrowTag = arrowType;
            imageView.setTag(arrowTag);
            buttonLayout.addView(imageView);
            childLayout.setVisibility(isExpanded ? LinearLayout.VISIBLE : LinearLayout.GONE);

            // Обработчик нажатия на стрелку
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new state comes from the column's current visibility rather than a
                    // stored flag, so each tap flips it: hidden becomes visible with the up arrow,
                    // and visible becomes hidden with the down arrow.
                    if (childLayout != null) {
                        // Видимость станет противоположной
                        boolean showed = childLayout.getVisibility() != View.VISIBLE;
                        if (imageView != null) {
                            imageView.setImageDrawable(DrawableUtils.getDrawable(showed ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
                        }
                        childLayout.setVisibility(showed ? LinearLayout.VISIBLE : LinearLayout.GONE);
                    }
                }
            });

            // Кнопка по центру
            if (isCancelled(cancelChecker)) return 0;
            // A full-width wrapper with horizontal centering puts the arrow button in the middle,
            // below the columns.
            LinearLayout centerLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams cllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            centerLayout.setOrientation(LinearLayout.HORIZONTAL);
            centerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            centerLayout.setLayoutParams(cllp);
            centerLayout.setPadding(spacePixel, 0, spacePixel, 0);
            centerLayout.addView(buttonLayout);
            layout.addView(centerLayout);

        } // if кнопка "все"
        // Counts every row built, including those placed in the lower column.
        return userCount; // всего добавлено строк
    } // buildRowsWithHeader()

    // Полная строка изображения для пустого изображения
    public static String getEmptyScaleDrawable() {
        // Used as the avatar fallback for each row.
        return "@drawable;vmg_empty_scale=" + emptyScale;
    } // getEmptyScaleDrawable()

    // Вычислить для emptyScale соответствующую ширину в Pixel
    public static int getEmptyScaleWidth(BaseActivity activity)
    {
        // Adds spacePixel on both sides of the placeholder bitmap width: with a 40px bitmap and
        // spacePixel 15 the result is 70, the slot width that buildRowTree fills with margins and
        // image.
        int spacePixel = TextStyleUtils.dpToPx(5, activity); // Размер отступа в Pixel

        // Само изображение
        String emptyScaleDrawable = "@drawable;vmg_empty_scale=" + emptyScale;
        Drawable drawable = DrawableUtils.getDrawable(emptyScaleDrawable); // Само изображение
        Bitmap bitmap = DrawableUtils.toBitmap(drawable, "", false);
        int width = bitmap.getWidth();

        // Отступы в Pixel
        int paddingLeft = spacePixel;
        int paddingRight = spacePixel;

        // Размер изображения возвращаем
        return width + paddingLeft + paddingRight;
    } // getEmptyScaleWidth()

} // class RowBuilder
