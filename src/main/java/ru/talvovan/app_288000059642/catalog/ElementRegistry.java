/*
 * Caches the elements of one catalog type in a concurrent map keyed by id and creates them on
 * demand, choosing the element class from the registry type. load fills missing or not-yet-loaded
 * elements from the ELEMENTS table, and the static helpers parse id strings and resolve them
 * through Catalog. RootRegistry adds a root element at ROOT_ID that holds one child page. Creation
 * and bulk copying synchronize on the map itself.
 */
package ru.talvovan.app_288000059642.catalog;

import android.database.Cursor;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;

import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.network.SessionManager;

public class ElementRegistry {
    public static final int ROOT_ID = -1000;
    public static final int [] TYPES = {1, 2, -1, 10, 9, 4, 13, 7, 8};

    protected int type;
    protected Map<Integer, Element> elements;

    public ElementRegistry(int type) {
        this.type = type;
        this.elements = new ConcurrentHashMap<Integer, Element>();
    }

    /**
     * Unlike parseId, the catalog type is mandatory here. The first number picks the registry, one
     * position is skipped, and the second number is loaded, which creates the element if it is not
     * cached.
     */
    public static Element fromString(String value) {
        final StringUtils.Tokenizer tr = new StringUtils.Tokenizer(value);
        int catalogType = tr.readInt(0);
        ElementRegistry r = Catalog.getCatalog(catalogType);
        tr.skip(1);
        int elementId = tr.readInt(0);
        return r.load(elementId);
    }

    /**
     * Accepts either a bare id or a catalog type, one separator and an id. With "7", element 7 is
     * looked up in defCatalogType; with "3:7", the first number becomes the catalog type and 7 the
     * id.
     */
    public static Element parseId(String value, int defCatalogType) {
        final StringUtils.Tokenizer tr = new StringUtils.Tokenizer(value);
        int catType = defCatalogType, elId = 0;
        elId = tr.readInt(0);
        if (!tr.isEnd()) {
            catType = elId;
            tr.skip(1);
            elId = tr.readInt(0);
        }
        return Catalog.getElement(elId, catType);
    }

    /**
     * Because load returns the cached instance for a repeated id, duplicate ids in content yield
     * one element in the set.
     */
    public static HashSet<Element> collectElements(int catalogType, String content, String delim) {
        ElementRegistry r = Catalog.getCatalog(catalogType);
        HashSet<Element> result = new HashSet<Element>();
        final StringUtils.Tokenizer tr = new StringUtils.Tokenizer(content);
        while(!tr.isEnd()) {
            int tok = tr.readIntUntil(delim, -1);
            final Element el = r.load(tok);
            result.add(el);
        }
        return result;
    }

    public void clearElements() {
        if (this.elements != null)
            this.elements.clear();
        else
            this.elements = new ConcurrentHashMap<Integer, Element>();
    }

    /**
     * With notRooted true, an existing element is returned unchanged. With false, a new instance
     * is always built and replaces any element already stored under that id.
     */
    public Element createElement(int elId, boolean notRooted) {
        if (notRooted) {
            Element x = this.get(elId);
            if (x != null) return x;
        }
        Element el = null;
        switch (this.type) {
            case -1:
                el = new Element.ContainerElement(elId, this);
                break;
            case 13:
                el = new Element.ChildElement(elId, this);
                break;
            case 2:
                el = new Contact(elId, this);
                break;
            case 9:
                el = new ForumCache.ForumEntry(elId, this);
                break;
            case 7:
                el = new Element.SettingsElement(elId, this);
                break;
            case 8:
                el = new HomePage(elId, this);
                break;
            case -13:
                el = new Element.OrganizationElement(elId, this);
                break;
            case -12:
                el = new Element.TaskElement(elId, this);
                break;
            case -11:
                el = new Element.NoteElement(elId, this);
                break;
            case -10:
                el = new Element.ColorElement(elId, this);
                break;
            default:
                el = new Element(elId, this);
                break;
        }
        synchronized (this.elements) {
            this.elements.put(elId, el);
        }
        return el;
    }

    /**
     * The new element takes an id that was not in use when nextId ran.
     */
    public Element addElement(String caption, String content, int timestamp) {
        Element r = this.createElement(nextId(), false);
        r.setContent(caption, content, timestamp);
        return r;
    }

    public Element load(int elementId) {
        // A miss creates a placeholder captioned with its id, in state 12, and marks it for
        // loading; a hit is reloaded only while its state is still 12. In either case, the query
        // runs only when contentLoaded is false.
        boolean loadContent = false;
        Element el = this.elements.get(elementId);
        if (el == null) {
            el = this.createElement(elementId, false);
            el.setContent(String.format("%d", elementId), "", 12);
            loadContent = true;
        }
        else {
            loadContent = (el.getState() == 12);
        }
        if (loadContent && !el.contentLoaded) {
            Cursor c;
            QueryBuilder qb = new QueryBuilder("ELEMENTS");
            qb.conditions.put("EL_CAT_ID", this.getType());
            qb.conditions.put("EL_ID", elementId);
            String q = qb.buildSelect("*");

            c = null;
            try {
                c = DbHelper.queryRaw(q);
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    // Columns 2, 4 and 5 are passed as caption, content and timestamp. If several
                    // rows match, each is applied in turn, so the last row's values remain.
                    do {
                        el.setContent(c.getString(2),
                                c.getString(4),
                                c.getInt(5)
                        );
                    } while (c.moveToNext());
                }
            }
            finally {
                // The cursor is closed even when setContent throws.
                if (c != null)
                    c.close();
            }
        }
        return el;
    }

    /**
     * Never queries the database: a missing element gets the given caption, falling back to its id
     * as text, and state 14.
     */
    public Element loadOrPlaceholder(int elementId, String elementCaption) {
        Element el = this.elements.get(elementId);
        if (el == null) {
            el = this.createElement(elementId, false);
            el.setContent(StringUtils.orDefault(elementCaption, String.format("%d", elementId)), "", 14);
        }
        return el;
    }

    public void addAllTo(Collection<Element> target) {
        synchronized (this.elements) {
            target.addAll(this.elements.values());
        }
    }

    public int nextId() {
        // seconds since 2015-01-01 00:00 UTC
        long x = SessionManager.currentTimeSeconds() - 1420070400L;
        int r = (int)x;
        // The loop steps upward past ids already taken; if r and r+1 both exist, it returns r+2.
        while(true) {
            final Element el = this.get(r);
            if (el == null) break;
            ++r;
        }
        return r;
    }

    public int size() {
        int r = 0;
        if (this.elements != null) {
            r = this.elements.size();
        }
        return r;
    }

    public Element get(int id) {
        return this.elements.get(id);
    }

    public Map<Integer,Element> getElements() {
        return this.elements;
    }

    public int getType() {
        return this.type;
    }

    public static class RootRegistry extends ElementRegistry {

        public RootRegistry(int type) {
            super(type);
        }

        /**
         * The root is created once, with state 11 and priority 1000. A null rootPage leaves it as
         * it is and sends nothing; otherwise all existing child links are removed before rootPage
         * is added and the root is sent.
         */
        public void setRootPage(Contact rootPage) {
            Element el = this.get(ROOT_ID);
            if (el == null) {
                el = this.createElement(ROOT_ID, false);
                el.setContent("", "", 11);
                el.priority = 1000;
            }
            if (rootPage != null) {
                // Чтобы только одна страницa была
                while (el.getChildLinkCount() > 0) {
                    el.getChildLinks().removeOne();
                }

                el.addChild(rootPage);
                Catalog.sendElement(el);
            }
        }
    }

    /**
     * Orders by String.compareTo on the captions, so the order is case-sensitive and follows
     * character codes.
     */
    public final static class ElementComparator implements Comparator<Element> {
        @Override
        public int compare(Element el0, Element el1) {
            String name0 = Element.getCaption(el0);
            String name1 = Element.getCaption(el1);
            return name0.compareTo(name1);
        }
    }

}
