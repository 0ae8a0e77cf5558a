/*
 * Builds Android menu rows in code from a tree of MenuNode objects, with no XML layouts.
 * buildSimpleItem makes one icon-and-title row that passes clicks to the caller's listener.
 * buildExpandableItem calls itself for each child and nests the child rows in a vertical container
 * under the parent row. A row with children opens or closes that container and turns an arrow when
 * clicked, while a row without children forwards clicks to the listener. Each node's expanded flag
 * is read when its row is built and written on every toggle, so rows rebuilt from the same nodes
 * keep their open or closed state.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class MenuAdapter {

    /**
     * One entry of the menu tree. buildExpandableItem reads children, selected, icon, hasDivider
     * and the isFirst/isMiddle/isLast flags; the constructors leave those flags false, so callers
     * must set them.
     */
    public static class MenuNode
    {
        public String title;
        public String code;
        public int depth;
        public boolean isMiddle;
        public boolean isLast;
        public boolean isFirst;
        public boolean hasDivider;
        public ArrayList<MenuNode> children = new ArrayList<>();

        /**
         * Private, but buildExpandableItem can read and write it because it belongs to the
         * enclosing class. Every node starts collapsed.
         */
        private boolean expanded = false;

        public boolean selected = false;

        public String icon = null;
        public Element extra = null;

        /**
         * Passes a null icon, so buildExpandableItem adds no extra icon view for this node.
         */
        public MenuNode(String title, int depth, boolean hasDivider, String code) {
            this(title, depth, hasDivider, code, null);
        }

        public MenuNode(String title, int depth, boolean hasDivider, String code, String icon) {
            this.title = title;
            this.depth = depth;
            this.hasDivider = hasDivider;
            this.code = code;
            this.icon = icon;
        }
    }

    /**
     * Called after each toggle with the children's height measured at build time and the new
     * state. The same height is passed on open and on close, so the receiver must use the flag to
     * decide whether to add or subtract it.
     */
    public interface OnExpandListener
    {
        void onExpandChanged(int height, boolean expanded);
    }

    /**
     * The icon is looked up from the node's code, not its icon field. The node is stored as the
     * row's tag so the listener can get it back through view.getTag().
     */
    public static LinearLayout buildSimpleItem(Context context, MenuNode menuItem, View.OnClickListener listener)
    {
        LinearLayout result = new LinearLayout(context);

        result.setOrientation(LinearLayout.VERTICAL);
        result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        result.setTag(menuItem);
        result.setOnClickListener(listener);


        // Base spacing unit of 2.5dp. On a density-2 screen u is 5 px, so the 4 * u row padding is
        // 20 px.
        int u = TextStyleUtils.dpToPx(2.5f, context);

        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemLayout.setPadding(u * 4, u * 4, u * 4, u * 4);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView iconImageView = new ImageView(context);
        iconImageView.setScaleType(ImageView.ScaleType.CENTER);
        iconImageView.setPadding(0, 0, 4 * u, 0);
        iconImageView.setImageDrawable(DrawableUtils.getDrawable(menuItem.code));

        TextView txt = new TextView(context);
        TextStyleUtils.applyTypeface(txt, context);
        TextStyleUtils.setViewTextSize(txt, FontSettingsController.getContactsOrgNameSize());
        txt.setTextColor(Color.parseColor("#ffffff"));
        txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
        txt.setText(menuItem.title);

        itemLayout.addView(iconImageView);
        itemLayout.addView(txt);
        result.addView(itemLayout);

        return result;
    }

    /**
     * Builds one row and, recursively, all of its descendants. Vertical padding comes from the
     * node's own isFirst/isMiddle/isLast fields.
     */
    public static LinearLayout buildExpandableItem(Context context, MenuNode menuItem2,
                                                   View.OnClickListener listener,
                                                   final OnExpandListener expandListener,
                                                   int padding, boolean isMiddle, boolean isLast, boolean isFirst)
    {
        LinearLayout result = new LinearLayout(context);
        result.setOrientation(LinearLayout.VERTICAL);
        result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        int u = TextStyleUtils.dpToPx(2.5f, context);

        final LinearLayout itemLayout = new LinearLayout(context);

        // isFirst wins over isMiddle. With padding 10: a first row gets top 0, a middle row gets
        // top 10 - 5 = 5, and a last row gets bottom 5. With padding 7, a middle row gets top 4
        // and a last row gets bottom 3.
        int top = padding;
        int bot = padding;
        if(menuItem2.isFirst){
            top = 0;
        } else if(menuItem2.isMiddle){
            top = padding - (padding / 2);
        }
        if(menuItem2.isLast){
            bot = padding / 2;
        }

        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemLayout.setPadding(u * 4, top, u * 4, bot);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView tickImageView = new ImageView(context);
        tickImageView.setScaleType(ImageView.ScaleType.CENTER);
        tickImageView.setPadding(0, 0, 2 * u, 0);
        tickImageView.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"));
        // INVISIBLE rather than GONE keeps the tick's space, so titles line up whether or not a
        // row is selected.
        tickImageView.setVisibility(menuItem2.selected ? View.VISIBLE : View.INVISIBLE);

        final TextView txt = new TextView(context);
        TextStyleUtils.applyTypeface(txt, context);
        TextStyleUtils.setViewTextSize(txt, FontSettingsController.getContactsUserNameSize());
        txt.setTextColor(Color.parseColor("#ffffff"));
        txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
        txt.setText(menuItem2.title);

        ImageView itemIconView = null;
        if (menuItem2.icon != null) {
            itemIconView = new ImageView(context);
            itemIconView.setScaleType(ImageView.ScaleType.CENTER);
            itemIconView.setPadding(0, 0, 2 * u, 0);
            itemIconView.setImageDrawable(DrawableUtils.getDrawable(menuItem2.icon));
        }

        // With weight 1 this spacer takes the leftover width and pushes the arrow to the right
        // edge.
        LinearLayout blank = new LinearLayout(context);
        blank.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.weight = 1;
        blank.setLayoutParams(p);

        boolean hasChildren = (menuItem2.children != null && menuItem2.children.size() > 0);

        ImageView arrowImage = null;

        if(hasChildren){
            arrowImage = new ImageView(context);
            // The arrow gets its own mutable copy of the drawable. It is measured first so the
            // pivot can sit at its centre, letting a 180 rotation flip it in place.
            arrowImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_online_status_down").getConstantState().newDrawable().mutate());
            arrowImage.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            arrowImage.setPivotX(0.5f * arrowImage.getMeasuredWidth());
            arrowImage.setPivotY(0.5f * arrowImage.getMeasuredHeight());
            arrowImage.setRotation(menuItem2.expanded ? 180 : 0);
        }

        LinearLayout subElements = null;
        int subElementsHeight = 0;
        if(hasChildren){
            subElements = new LinearLayout(context);
            subElements.setOrientation(LinearLayout.VERTICAL);
            subElements.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Null children are skipped. Each child gets the same listener and expandListener, so
            // toggles at nested levels also reach the caller.
            for(int i=0;i<menuItem2.children.size();i++){
                MenuNode child = menuItem2.children.get(i);
                if(child != null) {
                    subElements.addView(buildExpandableItem(context, child, listener, expandListener, padding, child.isMiddle, child.isLast, child.isFirst));
                }
            }

            // Measured before being hidden, so the height is known even when the row starts
            // collapsed. It is measured only once, so later expansion of nested rows does not
            // change the reported height.
            subElements.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            subElementsHeight = subElements.getMeasuredHeight();

            // GONE means a collapsed group takes no layout space.
            subElements.setVisibility(menuItem2.expanded ? View.VISIBLE : View.GONE);
        }

        itemLayout.addView(tickImageView);
        itemLayout.addView(txt);
        if(itemIconView != null){
            itemLayout.addView(itemIconView);
        }
        itemLayout.addView(blank);
        if(hasChildren) {
            itemLayout.addView(arrowImage);
        }

        final LinearLayout fSubElements = subElements;
        final int fSubElementsHeight = subElementsHeight;
        final ImageView fArrowImage = arrowImage;
        // Rows with children handle their own clicks and never call the caller's listener or get a
        // tag.
        if(hasChildren) {
            // toggles the children and turns the arrow
            result.setOnClickListener(view -> {
                // The new state is applied to the container first and then stored on the node, so
                // rebuilding from the same node keeps it.
                boolean expanded = !menuItem2.expanded;

                if(fSubElements != null){
                    fSubElements.setVisibility(expanded ? View.VISIBLE : View.GONE);
                }

                menuItem2.expanded = expanded;

                if(expandListener != null){
                    expandListener.onExpandChanged(fSubElementsHeight, expanded);
                }
                // The arrow gets a fresh drawable copy on every toggle and is measured again so
                // the pivot stays centred before the rotation is set.
                Drawable dr = DrawableUtils.getDrawable("@drawable;vmg_online_status_down").getConstantState().newDrawable().mutate();
                fArrowImage.setImageDrawable(dr);
                fArrowImage.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fArrowImage.setPivotX(0.5f * fArrowImage.getMeasuredWidth());
                fArrowImage.setPivotY(0.5f * fArrowImage.getMeasuredHeight());
                fArrowImage.setRotation(menuItem2.expanded ? 180 : 0);
            });
        } else {
            // Leaf rows carry their node as the tag for the shared click listener.
            result.setTag(menuItem2);
            result.setOnClickListener(listener);
        }

        result.addView(itemLayout);

        // Added after itemLayout so the children appear below their parent row.
        if(hasChildren) {
            result.addView(subElements);
        }

        // A full-width 1dp line placed below the row and, when present, below its children.
        if(menuItem2.hasDivider) {
            LinearLayout divider = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TextStyleUtils.dpToPx(1, context));
            divider.setBackgroundColor(Color.parseColor("#9ba8bf"));
            divider.setOrientation(LinearLayout.HORIZONTAL);
            divider.setLayoutParams(params);
            result.addView(divider);
        }


        return result;
    }

}
