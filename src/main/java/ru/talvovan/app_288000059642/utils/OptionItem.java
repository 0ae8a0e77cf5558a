package ru.talvovan.app_288000059642.utils;

import java.util.ArrayList;

/**
 * One entry of an options submenu: the option id, its place in the list (an entry above and an
 * entry below decide the separators), the icon name (e.g. the tick of the current tab) and its
 * state.
 */
public class OptionItem {
    public int id;
    public boolean onStartMenu;
    public boolean hasItemAbove;
    public boolean hasItemBelow;
    public String icon;
    public ArrayList<OptionItem> subItems;
    public boolean hasSubmenu;
    public boolean enabled;

    public OptionItem(int id, boolean onStartMenu, boolean hasItemAbove, boolean hasItemBelow, String icon,
                      ArrayList<OptionItem> subItems, boolean hasSubmenu, boolean enabled) {
        this.id = id;
        this.onStartMenu = onStartMenu;
        this.hasItemAbove = hasItemAbove;
        this.hasItemBelow = hasItemBelow;
        this.icon = icon;
        this.subItems = subItems;
        this.hasSubmenu = hasSubmenu;
        this.enabled = enabled;
    }
}
