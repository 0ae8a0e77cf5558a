/*
 * Keeps the contact groups from catalog -1, each with its members sorted by caption, and rebuilds
 * them as a whole in reloadContacts. A reload drops rejected entries, sorts the rest and builds
 * the group-to-members map in local collections. It then swaps them into the fields under one
 * lock, so readers never see a half-built state. After the swap it runs refreshFiltered, which
 * applies the optional ContactFilter to a copy of the member map.
 */
package ru.talvovan.app_288000059642.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;

public class ContactManager {
    /**
     * Predicate applied to each member when a filter is set; returning false leaves that member
     * out.
     */
    public static abstract class ContactFilter {
        public abstract boolean accept(Element element);
    }

    private ArrayList<Element> contacts = new ArrayList<Element>();
    private HashMap<Element, ArrayList<Element>> groupMembers = new HashMap<Element, ArrayList<Element>>();
    private HashMap<String, Map<Element, ArrayList<Element>>> archEntries = new HashMap<String, Map<Element, ArrayList<Element>>>();

    /**
     * Guards the swap of contacts, groupMembers and archEntries; getLock recreates it if it is
     * ever null.
     */
    private Object lock = new Object();
    private ContactFilter filter;

    private Object getLock() {
        if (this.lock == null) {
            this.lock = new Object();
        }
        return this.lock;
    }

    public ContactManager() {

    }

    /**
     * Returns true when an element must be rejected: null, flagged by isState1, or id 0. The
     * checks run in that order, so a null never reaches the later calls, and each rejection is
     * logged as a CONTACTS_CHECK event and a debug line.
     */
    public static boolean checkGroup(Element group) {
        boolean r = false;
        String msg = null;
        if (group == null) {
            r = true;
            msg = "group null";
            SessionManager.logEvent("CONTACTS_CHECK", msg);
        }
        else {
            if (group.isState1()) {
                r = true;
                msg = group.toString() + " is deleted";
                SessionManager.logEvent("CONTACTS_CHECK", msg);
            }
            else {
                if (group.getId() == 0) {
                    msg = group.toString() + " id=0";
                    r = true;
                    SessionManager.logEvent("CONTACTS_CHECK", msg);
                }
            }
        }
        if (r) { AppLogger.logDebug("CONTACTS", msg); }
        return r;
    }


    /**
     * Returns the live list. A reload assigns a new list instead of changing this one, so a caller
     * holding an earlier result keeps the old contents.
     */
    public ArrayList<Element> getContacts() {
        return this.contacts;
    }

    public void logCheck(String message) {
        if (message != null && message.length() != 0)
            SessionManager.logEvent("CONTACTS_CHECK", message);
    }


    public void reloadContacts(String archName) {
        ElementRegistry allContacts = null;
        ArrayList<Element> newContacts = new ArrayList<Element>();
        HashMap<Element, ArrayList<Element>> newGroupMembers = new HashMap<Element, ArrayList<Element>>();
        HashMap<String, Map<Element, ArrayList<Element>>> newArchEntries = new HashMap<String, Map<Element, ArrayList<Element>>>();

        allContacts = Catalog.getCatalog(-1);
        SessionManager.logEvent("CONTACTS_CHECK", "reloadContacts" + StringUtils.orDefault(archName, "(null)"));
        allContacts.addAllTo(newContacts);

        // Отбросить ошибочные значения
        {
            Iterator<Element> it = newContacts.iterator();
            if (it != null) {
                while (it.hasNext()) {
                    Element el = it.next();
                    // checkGroup also returns true for null, hence the null test before logging
                    // the removal; the iterator's remove keeps the loop valid while deleting.
                    if (checkGroup(el)) {
                        if (el != null)
                            logCheck(String.format("remove group %d:%d %s", el.getType(), el.getId(), el.getTitle()));
                        it.remove();
                    }
                    else {
                        // The element with id 1 always gets a fixed caption, replacing whatever
                        // came from the catalog.
                        if (el.getId() == 1) {
                            String customTitle = "\u041f\u0440\u043e\u0447\u0438\u0435 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b";
                            el.setCaption(customTitle);
                        }
                    }
                }
            }
        }


        Collections.sort(newContacts, Element.levelComparator());
        int counter;
        for (Element g : newContacts) {
            if (g == null)
                continue;
            // A group with child links maps to a snapshot of them sorted by caption, so later
            // changes to the links don't alter the list; a group without children maps to null,
            // not to an empty list.
            if (g.getChildLinkCount() > 0) {
                logCheck(String.format("add group %d:%d %s", g.getType(), g.getId(), g.getTitle()));
                HashSet<Element> children = g.getChildLinks().snapshot();
                ArrayList<Element> users = new ArrayList<Element>(children);
                Collections.sort(users, new ElementRegistry.ElementComparator());
                newGroupMembers.put(g, users);
                for (counter = 0; counter < users.size(); ++counter) {
                    Element usr = users.get(counter);
                    logCheck(String.format("--> user=%d %s", usr.getId(), usr.getTitle()));
                }
            }
            else {
                newGroupMembers.put(g, null);
            }
        }


        // All three fields are replaced together, and archEntries always becomes an empty map on a
        // reload.
        synchronized(this.getLock()) {
            this.contacts = newContacts;
            this.groupMembers = newGroupMembers;
            archEntries = newArchEntries;
        }
        this.refreshFiltered();
    }


    public void refreshFiltered() {
        HashMap<Element, ArrayList<Element>> gm2 = new HashMap<Element, ArrayList<Element>>();

        if (this.filter == null) {
            synchronized(this.getLock()) {
            }
            return;
        }
        HashMap<Element, ArrayList<Element>> src = new HashMap<Element, ArrayList<Element>>();
        {
            // The map is copied under the lock and filtered outside it, so a concurrent reload can
            // swap the fields meanwhile without disturbing this loop.
            synchronized(this.getLock()) {
                src.putAll(this.groupMembers);
            }
        }
        for (Map.Entry<Element, ArrayList<Element>> m : src.entrySet()) {
            Element g = m.getKey();
            ArrayList<Element> newList = new ArrayList<Element>();
            // A group whose member list is null or empty still gets an entry, with an empty list.
            if ((m.getValue() != null) && (m.getValue().size() > 0)) {
                for (Element user : m.getValue()) {
                    if (this.filter.accept(user)) {
                        newList.add(user);
                    }
                }
            }
            gm2.put(g, newList);
        }
        synchronized(this.getLock()) {
        }
    }


}
