/*
 * Models catalog elements identified by a type, taken from their registry, and a numeric id.
 * Elements have two-way parent/child links, a string attribute map filled from stored JSON, and
 * avatar building. Static maps and counters shared by all elements hold selection, cache, unread,
 * position and group data. The static count helpers add those counters to DateUtils reminder
 * counts once MarkManager has started. Loading runs loadFromDb → setContent → applyAttributes,
 * which clears the attribute map, copies the keys that fit the element's type, and relinks parents
 * from the talvovan_parents and talvovan_parent_group attributes; nested subclasses override
 * setContent, counts and alarms for their own kinds of element.
 */
package ru.talvovan.app_288000059642.catalog;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.CurrentUser;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.KeyRegistry;
import ru.talvovan.app_288000059642.utils.DateUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class Element {
  /**
   * Membership in either this set or cachedElements makes isStored true, and that gates the
   * indices and positionIndex lookups below.
   */
  public static HashSet<Element> selectedElements = new HashSet<>();
  public static HashSet<Element> cachedElements = new HashSet<>();
  /**
   * getUnreadCount reads this map while holding the map's own lock, with -1 as the default for a
   * missing entry.
   */
  public static HashMap<Element, Integer> unreadCounts = new HashMap<>();
  public static HashMap<Element, Integer> totalCounts = new HashMap<>();
  public static HashMap<Element, Integer> pendingCounts = new HashMap<>();
  public static HashSet<Element> hiddenElements = new HashSet<>();
  public static HashSet<SessionManager.IntPair> favoriteIds = new HashSet<>();
  public static HashMap<SessionManager.IntPair, MarkManager.MarkRecord> elementCache = new HashMap<>();
  public static HashMap<SessionManager.IntPair, Integer> positions = new HashMap<>();
  public static HashMap<SessionManager.IntPair, Integer> counters = new HashMap<>();
  public static HashMap<Element, Integer> weights = new HashMap<>();
  public static HashMap<Integer, Integer> levels = new HashMap<>();
  public static HashMap<Element, Integer> indices = new HashMap<>();
  /**
   * Keyed by PositionKey(id, type). getCountFor and getAlarmCount(3) read it only after
   * MarkManager has started.
   */
  public static HashMap<PositionKey, Integer> positionIndex = new HashMap<>();
  public static HashMap<Element, String> labels = new HashMap<>();
  /**
   * activeCount, hiddenCount, archivedCount and archivedTotal feed the static count helpers; where
   * those helpers subtract two of them, the difference is clamped at zero.
   */
  public static int activeCount = 0;
  public static int hiddenCount = 0;
  public static int archivedCount = 0;
  public static int archivedTotal = 0;
  /**
   * Filled per element by applyAttributes from its talvovan_apps attribute; resetAppLinks swaps in
   * a fresh empty map.
   */
  public static HashMap<Element, HashSet<Element>> appLinks = new HashMap<>();
  /**
   * Stays null until applyAttributes first records a group set. It keeps each element's last
   * parent groups so that the next call can unlink the groups that disappeared.
   */
  public static HashMap<Element, HashSet<Element>> parentGroups = null;
  /**
   * Sort key for levelComparator, highest first; ContainerElement sets it from the priority
   * attribute, default -1.
   */
  public int priority = 0;
  protected int elementId;
  protected ElementRegistry store;
  protected String caption;
  /**
   * Created lazily by getChildLinks; link adds the child element here.
   */
  private KeyRegistry childLinks;
  /**
   * Created lazily by getParentLinks; link registers parents here. getChildCount, getFirstChild,
   * getLastChild, findChildOfType, hasDescendant and hasChildAt all read this tracker.
   */
  private KeyRegistry.KeyTracker parentLinks;
  /**
   * 1 by default. setContent copies the stored state; 12 marks a pending element and 11 is set by
   * ColorElement.loadFromDb.
   */
  private int state = 1;
  public boolean contentLoaded = false; // загружено ли содержимое из БД
  protected String defaultAvatar = null;
  /**
   * Null until ensureAttributes creates it; several setters below store only when it already
   * exists.
   */
  private HashMap<String, String> attributes;
  private boolean feedEnabled = false;
  /**
   * Once set it stays true; nothing here clears it.
   */
  private boolean dirty = false; // элемент был изменен
  /**
   * One task shared by all elements, created on the first change of any feed flag.
   */
  private static java.lang.Runnable refreshTask = null;

  public Element(int id, ElementRegistry store) {
    // store must be assigned before getType is called below, because the type comes from the
    // registry; with a null store the type reads as 0.
    this.elementId = id;
    this.store = store;
    feedEnabled = true;
    // по умолчанию ленты включены, для элементов типа 2 выключены

    if (getType() == 2) {
      feedEnabled = false;
    }
  }

  /**
   * Walks up parentLinks from parent, depth first, and returns true only when child is never met
   * and no element is visited twice. Null arguments, or parent equal to child, give false, and an
   * element with no parents gives true. The processed set is shared by every branch, so two paths
   * meeting at one ancestor also give false. Example: A has parents B and C, both under D; after
   * B→D, reaching D again through C returns false.
   */
  public static boolean canReach(final Element parent, final Element child, HashSet<Element> processed) {
    if (parent == null) {
      return false;
    }

    if (child == null) {
      return false;
    }

    if (parent.equals(child)) {
      return false;
    }

    if (processed == null) {
      processed = new HashSet<>();
    }

    processed.add(parent);

    for (Element ancestor : parent.getParentLinks().snapshot()) {
      if (ancestor.equals(child)) {
        return false;
      }

      if (processed.contains(ancestor)) {
        return false;
      }

      if (!canReach(ancestor, child, processed)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Always leaves attributes as an existing empty map. The setters that store only into an
   * existing map rely on this when applyAttributes calls them.
   */
  private void clearAttributes() {
    ensureAttributes();

    if (attributes != null) {
      attributes.clear();
    }
  }

  /**
   * Null input or strings under 12 characters give (-1, -1). Otherwise x is the third character
   * mapped through mapType, and y is everything after it. Example: buildTalvovanId(4, 123) is
   * "288000000123"; its third character 8 maps to type 4 and the tail "000000123" carries the id.
   * An exception is logged and leaves the pair as far as it was filled.
   */
  public static SessionManager.IntPair parseTalvovanId(String value) {
    SessionManager.IntPair pair = new SessionManager.IntPair(-1, -1);

    if (value == null)
      return pair;

    if (value.length() < 12) {
      return pair;
    }

    try {
      pair.x = mapType(StringUtils.parseInt(value.substring(2, 3), -1));
      pair.y = StringUtils.parseInt(value.substring(3), -1);
    } catch (Exception e) {
      AppLogger.logException(e);
      AppLogger.logError("ELEM", String.format("getIdsFromTalvovanId parse error value=%s", value));
    }

    return pair;
  }

  /**
   * A plain positive number becomes a talvovan id, for example ("123", 4) → "288000000123". For types
   * other than 1, 2 and 4 buildTalvovanId returns "", and so does this.
   */
  public static String normalizeId(String id, int type) {
    // Only when no id can be parsed as a talvovan id is the value tried as a plain number. Zero,
    // negative or non-numeric values are returned unchanged.
    SessionManager.IntPair pair = Element.parseTalvovanId(id);

    if ((pair == null) || (pair.y < 0)) {
      int intId = StringUtils.parseInt(id, -1);
      if (intId > 0) {
        id = Element.buildTalvovanId(type, intId);
      }
    }

    return id;
  }

  /**
   * Contacts are re-cached through AvatarUtils, and every other element through IconLoader.
   */
  public static void refreshAvatar(Element element) {
    if (element == null) {
      return;
    }

    if (element instanceof Contact) {
      AvatarUtils.cacheAvatar((Contact) element, true);
    } else {
      IconLoader.cacheAvatar(element, true);
    }
  }

  public static boolean isStored(Element element) {
    if (element == null) {
      return false;
    }

    return (cachedElements.contains(element) || selectedElements.contains(element));
  }

  public static boolean isVisible(Element element) {
    return isVisibleFor(element, null);
  }

  /**
   * In a group session the main element is ignored. Otherwise a non-null main element decides
   * visibility in place of the element itself.
   */
  public static boolean isVisibleFor(Element element, Element mainElement) {
    if (CurrentUser.isGroupSession()) {
      mainElement = null;
    }

    if (mainElement != null) {
      return ActiveUser.isVisible(mainElement);
    }

    return ActiveUser.isVisible(element);
  }

  /**
   * Two nulls match, and one null never does. A collection against a plain value matches when
   * containsValue finds the value; two collections match when they share at least one member; two
   * plain values use equals. Examples: [1, 2] against 2 is true, and [1, 2] against [3, 2] is
   * true.
   */
  public static boolean equalsOrContains(Object a, Object b) {

    // проверка инициализации объекта
    if((a == null) && (b == null)) {
      return true;
    }

    if( a == null ) {
      return false;
    }

    if( b == null ) {
      return false;
    }

    boolean collectionA = a instanceof Collection;
    boolean collectionB = b instanceof Collection;

    // хотя бы один не коллекция
    if( collectionA != collectionB) {
      // containsValue expects the collection as its first argument, so the arguments are swapped
      // when b is the collection.
      return collectionA ? containsValue(a, b) : containsValue(b, a);
    }

    // обе коллекции
    if(collectionA) {
      for( Object v1 : (Collection<?>) a ) {
        if( ((Collection<?>) b).contains(v1)) {
          return true;
        }
      }

      return false;
    }

    // обычные объекты
    return a.equals(b);
  }

  // вспомогательный оператор для сравнения значения и коллекции; true - если коллекция содержит значение или значения равны
  public static boolean containsValue(Object aV, Object aC) {
    // Identical references match before any collection test. A first argument that is not a
    // collection otherwise never matches, even when equal.
    if(aV == aC) {
      return true;
    }

    if(aV instanceof Collection<?>) {
      return ((Collection<?>) aV).contains(aC);
    }

    return false;
  }

  public static boolean hasPendingAlarm(Element element) {
    // Only a positive type-3 alarm count counts; 0 and -1 do not.
    return (element.getAlarmCount(3) > 0);
  }

  /**
   * When result starts empty and is a set, it ends holding the elements found in just one of the
   * two inputs: selected {A, B} and cached {B, C} give {A, C}. Anything already in result takes
   * part in the same toggling.
   */
  public static void collectDiff(Collection<Element> selectedElements, Collection<Element> cachedElements, Collection<Element> result) {
    result.addAll(selectedElements);

    for (Element element : cachedElements) {
      if (!result.remove(element)) {
        result.add(element);
      }
    }
  }

  /**
   * Unshown reminders, plus activeCount minus hiddenCount clamped at zero once MarkManager has
   * started. Example: 4 reminders with 5 active and 2 hidden give 7.
   */
  public static int getActiveCount() {
    int countH2 = DateUtils.countUnshownReminders();

    if (MarkManager.isStarted()) {
      int countA = activeCount;
      int unread = countA - hiddenCount;

      if (unread < 0) {
        unread = 0;
      }

      countH2 += unread;
    }

    return countH2;
  }

  public static String getColorFor(final Element element) {
    return colorFor(isVisible(element));
  }

  public static String colorFor(final boolean value) {
    return value ? "#4653C8" : "#000000";
  }

  /**
   * The background drawable's bitmap size sets the target size, or 0 by 0 when it has none. The
   * image comes from source, else defaultUrl, through ImageCache. Without an image, elementTitle
   * is resolved as a drawable descriptor and scaled to the background size, and loaded stays
   * false. The bitmap drawable is combined with the background through withFallback and rounded
   * when round is set.
   */
  public static AvatarResult buildAvatar(final String source, boolean round, boolean noResize, final String backgroundId, final String defaultUrl, final String elementTitle, Object tag) {
    AvatarResult result = new AvatarResult();
    String key = String.format("rounded=%s max=%s", String.valueOf(round), String.valueOf(noResize));
    // A null or blank background id falls back to the empty drawable.
    String id = ((backgroundId == null) || (backgroundId.trim().length() == 0)) ? "@drawable;vmg_empty" : backgroundId;
    Drawable background = DrawableUtils.getDrawable(id);
    Bitmap backgroundBitmap;
    int height = 0;
    int width = 0;

    if ((background != null) && ((backgroundBitmap = DrawableUtils.toBitmap(background, String.format("getAvatarDrawable %s", key), false)) != null)) {
      height = backgroundBitmap.getHeight();
      width = backgroundBitmap.getWidth();
    }

    String path = ((source == null) || (source.length() == 0)) ? defaultUrl : source;
    Bitmap mainImage = ((path != null) && (path.length() > 0)) ? ImageCache.getBitmap(tag, path) : null;
    Drawable backgroundDrawable;
    Drawable avatar;

    if (mainImage == null) { // __Создать AVATAR__
      Bitmap resized = DrawableUtils.scaleBitmap(
        DrawableUtils.toBitmap(DrawableUtils.getDrawable(elementTitle), elementTitle, false), width, height);
      backgroundDrawable = new BitmapDrawable(DrawableUtils.getResources(), resized);
      avatar = DrawableUtils.withFallback(background, backgroundDrawable, String.format("getAvatarDrawable %s", key), elementTitle);
    } else {
      // With noResize set, the image is cropped to a square and scaled to the background size;
      // without it the bitmap is used as loaded.
      Bitmap resized = noResize ? DrawableUtils.scaleBitmap(
        DrawableUtils.cropToSquare(mainImage), width, height) : mainImage;

      backgroundDrawable = new BitmapDrawable(DrawableUtils.getResources(), resized);
      avatar = DrawableUtils.withFallback(background, backgroundDrawable, String.format("getAvatarDrawable %s", key), path);
      result.loaded = true;
    }

    if (round) {
      avatar = (BitmapDrawable) DrawableUtils.makeRounded(avatar, String.format("getAvatarDrawable %s", key));
    }

    result.drawable = avatar;
    return result;
  }

  /**
   * Splits the same way as refreshAvatar: AvatarUtils for contacts, IconLoader for everything
   * else.
   */
  public static Drawable getAvatarDrawable(Element element) {
    if (element == null) {
      return null;
    }

    if (element instanceof Contact) {
      return AvatarUtils.getAvatar((Contact) element, true);
    }

    return IconLoader.getAvatar(element, true);
  }

  /**
   * Orders by type only, ascending, with nulls last, so elements of one type compare equal
   * whatever their ids.
   */
  public static Comparator<Element> idComparator() {
    return new Comparator<Element>() {
      @Override
      public int compare(Element first, Element second) {
        if ((first == null) && (second == null)) return 0;
        if (second == null) return -1;
        if (first == null) return 1;
        return first.getType() - second.getType();
      }
    };
  }

  /**
   * Orders by priority, highest first, with nulls last.
   */
  public static Comparator<Element> levelComparator() {
    return new Comparator<Element>() {
      @Override
      public int compare(Element first, Element second) {
        if ((first == null) && (second == null)) return 0;
        if (second == null) return -1;
        if (first == null) return 1;
        return second.priority - first.priority;
      }
    };
  }

  /**
   * True only when the is_app attribute reads "true" in any letter case.
   */
  public static boolean isAppElement(Element element) {
    if (element == null) {
      return false;
    }

    String value = element.getAttribute("is_app", "");
    return (value.length() > 0) && value.toLowerCase().equals("true");
  }

  /**
   * Registers parent in the child's parentLinks, optionally as its main parent, and child in the
   * parent's childLinks; a null return from a registry counts as a new entry. Returns true if
   * either side was new. A null argument throws inside the try, is logged and gives false.
   */
  public static boolean link(Element parent, Element child, boolean setAsMainParent) {
    boolean addedParent;
    boolean addedChild;

    try {
      addedParent = child.getParentLinks().registerAndSetLast(parent, setAsMainParent) == null;
      addedChild = parent.getChildLinks().register(child) == null;
    } catch (Exception e) {
      AppLogger.logException(e);
      AppLogger.logErrorWithThrowable("ELEMENT", "addLink:" +
        " parent>" + ((parent == null) ? "(null)" : parent.toString()) +
        " child>" + ((child == null) ? "(null)" : child.toString()) +
        " setAsMainParent>" + String.valueOf(setAsMainParent), e);
      return false;
    }

    return addedParent | addedChild;
  }

  /**
   * False for null, or for a key whose id and type are both 0.
   */
  public static boolean hasKey(PositionKey key) {
    if (key == null) {
      return false;
    }

    return (key.elementType != 0) || (key.elementId != 0);
  }

  /**
   * Pending items for the current user, plus archivedTotal minus archivedCount clamped at zero
   * once MarkManager has started.
   */
  public static int getArchivedDiffCount() {
    int count = DateUtils.countPendingForCurrentUser();

    if (MarkManager.isStarted()) {
      int unread = archivedTotal - archivedCount;

      if (unread < 0) {
        unread = 0;
      }

      count += unread;
    }

    return count;
  }

  /**
   * Null, short or unparseable values give 0, the same as a real id of 0.
   */
  public static int getIdFromTalvovanId(String value) {
    SessionManager.IntPair pair = parseTalvovanId(value);

    if (pair != null) {
      int id = pair.y;
      if (id >= 0) {
        return id;
      }
    }

    return 0;
  }

  /**
   * Unlike formatKey, negative parts are formatted too.
   */
  public static String formatPair(int x, int y) {
    return String.format("%d:%d", x, y);
  }

  public static String getPosString(Element element) {
    if (element == null) {
      return "";
    }

    return formatPair(element.getType(), element.getId());
  }

  /**
   * Returns the reminders for the talvovan id, plus the positionIndex count once MarkManager has
   * started. PositionKey takes id before type.
   */
  public static int getCountFor(int type, int id) {
    int count = DateUtils.countActiveForElement(buildTalvovanId(type, id));

    if (MarkManager.isStarted()) {
      PositionKey key = new PositionKey(id, type);
      return NetworkCodes.nvl(positionIndex.get(key), 0).intValue() + count;
    }

    return count;
  }

  /**
   * Both type and id must be non-negative; otherwise the method returns null without asking
   * Catalog.
   */
  public static Element fromTalvovanId(String value) {
    SessionManager.IntPair pair = parseTalvovanId(value);
    int type = pair.x;

    if (type >= 0) {
      int id = pair.y;
      if (id >= 0) {
        return Catalog.getElement(id, type);
      }
    }

    return null;
  }

  /**
   * Reads "type:id", and missing or non-numeric parts become 0. Example: "4:123" gives
   * PositionKey(123, 4), because the constructor takes the id first.
   */
  public static PositionKey parseKey(String value) {
    StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(value);
    int type = tokens.nextInt(':', 0);
    int id = StringUtils.parseInt(tokens.rest(), 0);
    return new PositionKey(id, type);
  }

  /**
   * Null when either part is negative; otherwise "type:id", for example (4, 123) gives "4:123".
   */
  public static String formatKey(int type, int id) {
    if ((type >= 0) && (id >= 0)) {
      return String.format("%d%s%d", type, ':', id);
    }

    return null;
  }

  public static String toPairString(Element element) {
    return (element == null) ? null : formatKey(element.getType(), element.getId());
  }

  /**
   * Empty string for a null element or a null caption.
   */
  public static String getCaption(Element element) {
    String result = "";

    if (element != null) {
      if (element.caption != null)
        result = element.caption;
    }

    return result;
  }

  public String getCaption() {
    return getCaption(this);
  }

  /**
   * The current user's active reminders, plus archivedCount once MarkManager has started.
   */
  public static int getCountD() {
    int countD2 = DateUtils.countActiveForCurrentUser();

    if (MarkManager.isStarted()) {
      countD2 += archivedCount;
    }

    return countD2;
  }

  /**
   * Active reminder notifications, plus hiddenCount once MarkManager has started.
   */
  public static int getCountC() {
    int countC2 = DateUtils.countActiveReminderNotifications();

    if (MarkManager.isStarted()) {
      countC2 += hiddenCount;
    }

    return countC2;
  }

  /**
   * Active reminder notifications minus the current user's active ones, plus hiddenCount minus
   * archivedCount. Only the second difference is clamped at zero, so the total can be negative.
   */
  public static int getCountDiff() {
    int count = DateUtils.countActiveReminderNotifications() - DateUtils.countActiveForCurrentUser();

    if (MarkManager.isStarted()) {
      int unread = hiddenCount - archivedCount;

      if (unread < 0) {
        unread = 0;
      }

      count += unread;
    }
    return count;
  }

  public static void resetAppLinks() {
    appLinks = new HashMap<>();
  }
  
  /**
   * Same "type:id" layout as parseKey, but returns an IntPair with x as the type and y as the id,
   * using -1 for missing parts and for null input.
   */
  public static SessionManager.IntPair parseElementString(String value) {
    SessionManager.IntPair result = new SessionManager.IntPair(-1, -1);

    if(value == null) {
      return result;
    }

    try {
      StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(value);
      result.x = tokens.nextInt(':', -1);
      result.y = StringUtils.parseInt(tokens.rest(), -1);
    } catch(Exception e) {
      AppLogger.logException(e);
      AppLogger.logError("ELEM", String.format("getIdsFromElementString parse error value=%s", value));
    }

    return result;
  }

  /**
   * Removes child from the parent's childLinks and parent from the child's parentLinks, skipping
   * registries never created. Returns true if either removal hit. Unlike linkTo, it marks nothing
   * dirty itself.
   */
  public static boolean removeLink(Element parent, Element child) {
    boolean result = false;

    try {
      if (parent.childLinks != null) {
        result = parent.childLinks.unregister(child) != null;
      }

      if (child.parentLinks != null) {
        result |= child.parentLinks.unregister(parent) != null;
      }
    } catch (Exception e) {
      AppLogger.logException(e);
      AppLogger.logErrorWithThrowable("ELEMENT", "removeLink:" +
        " parent>" + ((parent == null) ? "(null)" : parent.toString()) +
        " child>" + ((child == null) ? "(null)" : child.toString()), e);
      return false;
    }

    return result;
  }

  /**
   * Remaining reminders, plus activeCount once MarkManager has started.
   */
  public static int getCountA() {
    int countA = DateUtils.countRemainingReminders();

    if (MarkManager.isStarted()) {
      countA += activeCount;
    }

    return countA;
  }

  /**
   * Null-safe inequality: null to null is no change, while null to a value, or a value to anything
   * unequal, is a change. A change sets dirty for good; callers assign the new value themselves.
   */
  protected boolean checkChanged(Object oldValue, Object newValue) {
    boolean result = false;

    if (oldValue != null) {
      result = !oldValue.equals(newValue);
    } else {
      if (newValue != null) {
        result = true;
      }
    }

    if (!dirty) {
      if (result) {
        dirty = true;
      }
    }

    return result;
  }

  /**
   * Same sticky dirty rule as checkChanged, for callers that already know whether something
   * changed.
   */
  protected boolean markChanged(boolean result) {
    if (!dirty) {
      if (result) {
        dirty = true;
      }
    }

    return result;
  }

  /**
   * Copies only keys that start with user_post_caption_ or user_default_hierarchy_pos_. The merge
   * happens only when the attribute map already exists, so an element whose map was never created
   * stores nothing.
   */
  public void applyCaptionAttrs(HashMap<String, String> attrs) {
    if (attrs != null) {
      HashMap<String, String> copy = new HashMap<>();

      for (String key : attrs.keySet()) {
        if (key == null) {
          continue;
        }

        if (key.startsWith("user_post_caption_") ||
          key.startsWith("user_default_hierarchy_pos_")
        ) {
          copy.put(key, attrs.get(key));
        }
      }

      if (copy.size() == 0) {
        return;
      }

      if (attributes != null) {
        ensureAttributes();
        attributes.putAll(copy);
      }
    }
  }

  /**
   * Rounded, with the crop-and-scale path; the argument ends up as buildAvatar's image source.
   */
  public AvatarResult avatarResult(final String defaultAvatar) {
    return buildAvatarResult(defaultAvatar, true, true);
  }

  /**
   * The caption is replaced only when checkChanged reports a difference, which also marks the
   * element dirty.
   */
  public void setCaption(String newCaption) {
    if(checkChanged(caption, newCaption)) {
      caption = newCaption;
    }
  }

  public String getTitle() {
    return( caption );
  }

  /**
   * Установить дочерние элементы определенного типа
   * @param type тип элементов, которые мы обновляем
   * @param newIds id элементов через разделитель
   * @param delimiter разделитель
   */
  public void setChildren(int type, final String newIds, final String delimiter) {
    Collection<Element> newElements = ElementRegistry.collectElements(type, newIds, delimiter);

    setChildrenOf(type, newElements);
  }

  protected void markDirty() {
    dirty = true;
  }

  /**
   * Счетчик для указанного типа
   */
  public int getCount(int whichCount) {

    // Type 2 comes from ForumCache. Types 3 and 7 use getAlarmCount, and both 0 and -1 are
    // reported as 0. Any other type gives 0.
    switch (whichCount) {

      case 2: {
        return ForumCache.getNewCount(this);
      }

      case 3:
      case 7: {

        int result = getAlarmCount(whichCount);

        if (result > 0)
          return result;

        break;
      }
    }
    return 0;
  }

  /**
   * Syncs this element's children of one type with toSet. New children are linked with this as
   * parent, children no longer listed are unlinked, and children in both are left alone. Example:
   * type-2 children {A, B} and toSet {B, C} link C and unlink A. Children of other types are
   * untouched.
   */
  public void setChildrenOf(int otherType, Collection<Element> toSet) {
    HashSet<Element> remaining = new HashSet<>();

    if (childLinks != null) {
      remaining = childLinks.snapshot();

      Iterator<Element> it = remaining.iterator();
      while (it.hasNext()) {
        Element child = it.next();

        if (child != null && child.getType() != otherType) {
          it.remove();
        }
      }
    }

    if (toSet != null) {
      for (Element child : toSet) {
        if (child == null) {
          continue;
        }

        // A successful remove means the child is already linked, so it is kept as is.
        if (!remaining.remove(child)) {
          child.addParent(this,false);
        }
      }
    }

    for (Element child : remaining) {
      linkTo(child);
    }
  }

  /**
   * Elements without a registry report type 0.
   */
  public int getType() {
    ElementRegistry registry = this.store;

    if (registry == null) {
      return 0;
    }

    return registry.getType();
  }

  /**
   * Type 2 gives the forum timestamp, 3 the index from getIndex, and 7 the stored expiry; other
   * types give 0.
   */
  public long getLongValue(int type) {

    switch (type) {

      case 2: {
        return NetworkCodes.longOrDefault(ForumCache.getTimestamp(this), 0L);
      }

      case 3: {
        return this.getIndex(this);
      }

      case 7:  {
        return NetworkCodes.nvl(ColorElement.expiries.get(this), 0).intValue();
      }
    }

    return 0;
  }

  /**
   * Mirror of setChildrenOf for parents of one type. Listed parents not yet linked are added, and
   * unlisted parents of that type are unlinked through parent.linkTo(this).
   */
  public void setParentsOf(int otherType, Collection<Element> toSet) {
    HashSet<Element> toDelete = new HashSet<>();

    if (parentLinks != null)
      for(Element parent:  parentLinks.snapshot()) {
        if (parent.getType() == otherType) {
          toDelete.add(parent);
        }
      }

    if(toSet != null) {
      for(Element parent: toSet) {
        if( ! toDelete.remove(parent) ) {
          this.addParent(parent, false);
        }
      }
    }

    for(Element parent: toDelete) {
      parent.linkTo(this);
    }
  }

  public String getMinAvatarTag() {
    return (attributes == null) ? null : attributes.get("min_avatar_tag");
  }

  /**
   * The flag is handed to link as setAsMainParent; a real change marks this element dirty.
   */
  public void addParent(Element parent, boolean inheritAvatar) {
    if (parent == null) {
      return;
    }

    boolean changed = link(parent, this, inheritAvatar);

    markChanged(changed);
  }

  /**
   * Counts entries in parentLinks, the elements that link registered as this one's parents;
   * getChildLinkCount counts the other direction.
   */
  public int getChildCount() {
    return (parentLinks == null) ? 0 : parentLinks.size();
  }

  public void markAsPending() {
    state = 12;
  }

  /**
   * Created on first use, with the null check repeated under this element's monitor before the
   * tracker is built.
   */
  public KeyRegistry.KeyTracker getParentLinks() {

    if(this.parentLinks == null) {

      synchronized(this) {
        if(this.parentLinks == null) {
          this.parentLinks = new KeyRegistry.KeyTracker();
        }
      }

    }

    return this.parentLinks;
  }

  /**
   * Only a pending element takes a non-empty caption this way. The field is written directly, so
   * dirty is not set.
   */
  public void setCaptionIfPending(final String newCaption) {
    if((state == 12) && ((StringUtils.isNullEmpty(newCaption) == false))) {
      caption = newCaption;
    }
  }

  public SessionManager.IntPair toIdKey() {
    return new SessionManager.IntPair(getType(), getId());
  }

  /**
   * The argument only chooses the branch. Type -10 reads ColorElement.expiries under that map's
   * lock, and a stored element reads indices. Both lookups use this element as the key. Anything
   * else, or a missing entry, gives 0.
   */
  public long getIndex(Element element) {
    if (element == null) {
      return 0;
    }

    Integer index = null;

    if (element.getType() == -10) {
      synchronized(ColorElement.expiries) {
        index = ColorElement.expiries.get(this);
      }
    } else if(Element.isStored(element)) {
      if(Element.indices != null) {
        return NetworkCodes.nvl(Element.indices.get(this), 0).intValue();
      }
    }


    if(index != null)  {
      return index;
    }

    return 0;
  }

  /**
   * For type 3, once MarkManager has started and this element is stored, the result is the
   * positionIndex count, 0 when absent. Otherwise it is the DateUtils outstanding count, never
   * below -1. Any other type gives -1; ColorElement overrides type 7.
   */
  public int getAlarmCount(int type) {
    switch (type) {

      case 3:
        if (MarkManager.isStarted() && Element.isStored(this))
          if(Element.positionIndex != null)
            return(NetworkCodes.nvl(Element.positionIndex.get(new PositionKey(this.getId(), this.getType())), 0));

        return Math.max(-1, DateUtils.countOutstanding(getType(), getId()));
      default:
        return -1;
    }
  }

  public String getAvatarString() {
    return buildAvatarString(false);
  }

  /**
   * Chooses a drawable descriptor from the type: 4 gives community, 9 a letter image, 1
   * organization, and anything else thumbnail. Example for type 9 and title "alpha":
   * "$forum_image;bg_color=#D4DDEE;letter=A;font_color=#51607F". An empty title gives the letter
   * "?". forceDrawable inserts "vmg_empty;" before the drawable name, but not into the type-9
   * string.
   */
  public String buildAvatarString(boolean forceDrawable) {
    int type = getType();
    String title = getTitle();
    title = StringUtils.defaultIfNull(title, "");

    if (title.length() == 0) {
      title = "?";
    }

    String drawable = forceDrawable ? "vmg_empty;" : "";
    String resultString;

    if ((type == 4) || (type == 9)) {
      resultString = String.format("@drawable;%svmg_community", drawable);

      if (type != 4) {
        String string = String.format("$forum_image;bg_color=%s;letter=%s;font_color=%s", "#D4DDEE", title.substring(0, 1).toUpperCase(), "#51607F");

        resultString = string;
      }
    } else if (type == 1) {
      resultString = String.format("@drawable;%svmg_organization", drawable);
    } else {
      resultString = String.format("@drawable;%svmg_thumbnail", drawable);
    }

    return resultString;
  }

  public AvatarResult getAvatarFor(final String backgroundId) {
    return getAvatarForSource(backgroundId, null);
  }

  /**
   * The crop-and-scale path is chosen only for type 2 elements.
   */
  public AvatarResult getAvatarForSource(final String backgroundId, String objectId) {
    return buildAvatarResult(backgroundId, true, getType() == 2, objectId);
  }

  public String toPosString() {
    return String.format("%d:%d", this.getType(), this.getId());
  }

  public String getUid() {
    return toPosString();
  }

  public int getState() {
    return state;
  }

  public int getUnreadCount() {
    synchronized( Element.unreadCounts ) {
      return(NetworkCodes.nvl(Element.unreadCounts.get(this), -1));
    }
  }

  /**
   * A stored null value also yields defaultValue.
   */
  public String getAttribute(String key, String defaultValue) {
    if((attributes == null) || (key == null)) {
      return(defaultValue);
    }

    return(StringUtils.defaultIfNull(attributes.get(key), defaultValue));
  }

  public AvatarResult buildAvatarResult(final String background, boolean round, boolean noResize) {
    return buildAvatarResult(background, round, noResize, null);
  }

  /**
   * Argument roles shift here. backgroundId becomes buildAvatar's image source and sourceObjectId
   * its background id. The fallback URL is min_avatar_tag or defaultAvatar, and getAvatarString
   * gives the placeholder drawable.
   */
  public AvatarResult buildAvatarResult(final String backgroundId, boolean round, boolean noResize, final String sourceObjectId) {
    return buildAvatar(backgroundId, round, noResize, sourceObjectId, getAvatarSource(), this.getAvatarString(), this);
  }

  public String getDisplayTitle() {
    return getTitle();
  }

  public String getTalvovanId() {
    return buildTalvovanId(getType(), getId());
  }

  /**
   * Adds a prefix by category, then enough zeros for prefix and id to fill 12 characters. Example:
   * (4, 123) gives "288" + six zeros + "123" = "288000000123". Ids over nine digits get no padding
   * and a longer string, and unknown categories give "".
   */
  public static String buildTalvovanId(int category, int id) {
    StringBuilder result = new StringBuilder();

    switch(category) {
      case 1: result.append("287"); break;
      case 4: result.append("288"); break;
      case 2: result.append("281"); break;
    }

    if (result.length() == 0) {
      return "";
    }

    String sid = String.valueOf(id);
    int zeros = 12;
    zeros -= (result.length() + sid.length());
    while (zeros > 0) {
      result.append("0");
      zeros--;
    }

    return String.format("%s%s", result.toString(), sid);
  }

  /**
   * Reverses the third prefix digit of buildTalvovanId: 1→2, 7→1, 8→4. Any other value passes through
   * unchanged.
   */
  public static int mapType(int tcl) {
    switch (tcl) {
      case 1:
        return 2;
      case 7:
        return 1;
      case 8:
        return 4;
      default:
        return tcl;
    }
  }

  /**
   * The count check avoids touching childLinks before it exists.
   */
  public boolean containsChild(Element element) {
    return getChildLinkCount() > 0 && (childLinks.contains(element));
  }

  public boolean isFeedEnabled() {
    return feedEnabled;
  }

  /**
   * Searches parentLinks: true when potentialChild is a registered parent, or, with deep set, any
   * parent's parent, recursively. Each level holds its own tracker's lock while it recurses. There
   * is no visited set, so the links must form no cycle.
   */
  public boolean hasDescendant(Element potentialChild, boolean deep) {
    if (potentialChild == null) {
      return false;
    }

    if (potentialChild.equals(this)) {
      return false;
    }

    if (parentLinks == null) {
      return false;
    }

    synchronized (parentLinks) {
      if (parentLinks.size() == 0) {
        return false;
      }

      if (parentLinks.contains(potentialChild)) {
        return true;
      }

      if (deep) {
        for (Element parent : parentLinks.snapshot()) {
          if (parent == null) {
            continue;
          }

          if (parent.hasDescendant(potentialChild, true)) {
            return true;
          }
        }
      } else {
        return false;
      }

      return false;
    }
  }

  /**
   * Checks only the direct entries of parentLinks for the given type and id.
   */
  public boolean hasChildAt(int type, int id) {
    if (parentLinks == null) {
      return false;
    }

    synchronized (parentLinks) {
      if (parentLinks.size() == 0) {
        return false;
      }

      for( Element parent: this.parentLinks.snapshot() ) {
        if (parent == null) {
          continue;
        }

        if ((parent.getType() == type) && (parent.getId() == id)) {
          return true;
        }
      }
    }

    return false;
  }

  public int getChildLinkCount() {
    return (childLinks == null) ? 0 : childLinks.size();
  }

  /**
   * Created on first use, with the null check repeated under this element's monitor.
   */
  public KeyRegistry getChildLinks() {
    if(this.childLinks == null) {
      synchronized(this) {
        if(this.childLinks == null) {
          childLinks = new KeyRegistry();
        }
      }
    }

    return this.childLinks;
  }

  public boolean isState1() {
    return state == 1;
  }

  /**
   * A real change marks this element dirty.
   */
  public void addChild(Element child) {
    boolean changed = link(this, child, false);

    markChanged(changed);
  }

  /**
   * Picks two avatar URLs from the avatar* attributes. Numeric suffixes are pixel sizes. The
   * suffixes original, full and mini, and the bare key, get the slots -4, -2, -1 and -3; other
   * keys are skipped. min_avatar_tag is size 80, else 48, else the smallest size at least the icon
   * width, else the last special tag. max_avatar_tag is original, else full, else the largest key,
   * and a change in either re-caches the avatar.
   */
  public void cacheAvatars(HashMap<String, String> attrs) {
    HashMap<Integer, String> avatarHash = new HashMap<>();
    int key_full = -2;
    int key_mini = -1;
    int key_domain_name = -3;
    int key_comment = -4;
    String defaultTag = null;
    String fallbackTag = null;
    String tag;
    String id;
    int idSize;

    for (Map.Entry<String, String> entry : attrs.entrySet()) {
      id = entry.getKey();
      tag = StringUtils.normalize(entry.getValue());
      if (id == null || !id.startsWith("avatar") || StringUtils.isNullEmpty(tag))
        continue;

      // Drops the six-character "avatar" prefix.
      id = id.substring(6);
      idSize = StringUtils.parseInt(id, -1);
      if (idSize > 0) {
        avatarHash.put(idSize, tag);
        if (idSize == 48) {
          fallbackTag = tag;
        } else if (idSize == 80){
          defaultTag = tag;
        }
        continue;
      }

      // original is tested before full and mini, so a key containing two of these words lands in
      // the first slot that matches.
      if (id.contains("original") )
        idSize = key_comment;
      else if (id.contains("full") )
        idSize = key_full;
      else if (id.contains("mini") )
        idSize = key_mini;
      else if ( id.length() == 0)
        idSize = key_domain_name;
      else
        continue;

      avatarHash.put(idSize, tag);
    }

    defaultTag = (defaultTag != null) ? defaultTag : fallbackTag;

    // Ascending order puts the special slots -4 to -1 before every real size.
    final Integer[] sortedSizes = avatarHash.keySet().toArray(new Integer[0]);
    Arrays.sort(sortedSizes, new Comparator<Integer>() {
      @Override
      public int compare(Integer o1, Integer o2) {
        if( (o1 == null) && (o2 == null) ) return(0);
        if( o2 == null ) return(-1);
        if( o1 == null ) return(1);
        return(o1 - o2);
      }
    });

    // Example: sizes 32 and 64 plus mini, with an icon width of 40, sort to [-1, 32, 64]. -1 sets
    // lastSpecialTag, 32 is too small, and 64 becomes the default. With only 32 and mini, the mini
    // tag is used.
    int min = DrawableUtils.getIconSize().width;

    if((defaultTag == null) && (avatarHash.size()> 0) ) {
      String lastSpecialTag = null;
      boolean isMinimal;

      // первый размер не меньше минимального, иначе последний из особых тегов
      for (int size : sortedSizes) {
        isMinimal = false;
        if (size > 0) {
          isMinimal = min <= size;
        } else {
          lastSpecialTag = avatarHash.get(size);
        }

        if (isMinimal) {
          defaultTag = avatarHash.get(size);
          break;
        }
      }

      if (defaultTag == null)
        defaultTag = lastSpecialTag;
    }

    ensureAttributes();

    // When called from applyAttributes the map was just cleared, so any non-null tag counts as a
    // change there.
    boolean changed = !StringUtils.equalsSafe(attributes.get("min_avatar_tag"), defaultTag);
    String oldMaxTag = attributes.get("max_avatar_tag");

    String fullIcon = avatarHash.get(key_comment);

    if (fullIcon == null) {
      fullIcon = avatarHash.get(key_full);
    }

    if (fullIcon == null) {
      // Walks from the largest key down to the first present entry: a real size when any exists,
      // otherwise the highest special slot.
      for (int i = sortedSizes.length - 1; i >= 0; i--) {
        fullIcon = avatarHash.get(sortedSizes[i]);

        if (fullIcon != null) {
          break;
        }
      }
    }

    if (!changed) {
      changed = !StringUtils.equalsSafe(oldMaxTag, fullIcon);
    }

    attributes.put("min_avatar_tag", defaultTag);
    attributes.put("max_avatar_tag", fullIcon);

    if (changed) {
      if (this instanceof Contact) { // отдельно обрабатываем аватар контакта
        AvatarUtils.cacheAvatar((Contact) this, true);
      } else {
        SessionManager.logEvent("VIEWCACHE", "cacheAvatarUrl for " + this.toString());
        IconLoader.cacheAvatar(this, true);
      }
    }
  }

  /**
   * Only a trimmed, case-insensitive "true" counts, and only that case writes is_company.
   */
  public boolean checkCompany(HashMap<String, String> attrs) {
    boolean result = false;

    if (attrs != null) {
      String value = attrs.get("is_company");
      if (value != null) {
        value = value.toLowerCase().trim();
        result = value.equals("true");

        if (result) {
          ensureAttributes();
          attributes.put("is_company", "true");
        }
      }
    }

    return result;
  }

  /**
   * Stores only non-null values, and only into an existing map. Setters such as setCompanyType
   * instead store whenever the value or the map exists, null values included.
   */
  public void setParentGroup(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("talvovan_parent_group");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("talvovan_parent_group", value);
        }
      }
    }
  }

  public boolean isCompany() {
    return(
      (getType() == 1) ||

      (getAttribute("is_company", "").toLowerCase().equals("true") )
      );
  }

  public void setSubgroups(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("talvovan_subgroups");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("talvovan_subgroups", value);
        }
      }
    }
  }

  /**
   * The exact class must match as well as id and type, so a subclass instance never equals a plain
   * Element with the same pair.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Element element = (Element) o;

    if (elementId != element.elementId) return false;
    return getType() == element.getType();
  }

  public boolean isPending() {
    return state == 12;
  }

  /**
   * With a map but no value, a null entry is stored, and getAttribute reads that back as the
   * default.
   */
  public void setCompanyType(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("company_type");

      if ((value != null) || (attributes != null)) {
        ensureAttributes();
        attributes.put("company_type", value);
      }
    }
  }

  public boolean isState11() {
    return state == 11;
  }

  public void setAppName(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("app_name");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("app_name", value);
        }
      }
    }
  }

  /**
   * contentLoaded takes the load result, so a failed load is retried on the next call and a
   * pending row still counts as loaded here.
   */
  public void refreshLoaded() {
    if (contentLoaded)
      return;

    contentLoaded = loadFromDb();
  }

  public void setStartPage(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("app_start_page_caption");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("app_start_page_caption", value);
        }
      }
    }
  }

  public boolean isGroupLike() {
    int type = getType();
    return (type == 1) || (type == 2) || (type == 4) || (type == 9);
  }

  /**
   * 31 * type + id, built from the same two fields as equals.
   */
  @Override
  public int hashCode() {
    int result = getType();
    result = 31 * result + elementId;
    return result;
  }

  public void setAppUrl(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("app_url");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("app_url", value);
        }
      }
    }
  }

  public boolean isType1() {
    return(
      (getType() == 1)
      );
  }

  public void setGroupInOrg(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("group_in_org_type");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("group_in_org_type", value);
        }
      }
    }
  }

  public boolean isType4() {
    return(
      (getType() == 4)
      );
  }

  public void setIsApp(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("is_app");
      if ((value != null) || (attributes != null)) {
        ensureAttributes();
        attributes.put("is_app", value);
      }
    }
  }

  public boolean isTypeOneOrFour() {
    return(
      (getType() == 1) ||
        (getType() == 4)
      );
  }

  public void setOwnUrls(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("app_ownurls");
      if ((value != null) || (attributes != null)) {
        ensureAttributes();
        attributes.put("app_ownurls", value);
      }
    }
  }

  /**
   * False outside a group session; otherwise compares type and id with those parsed from the group
   * talvovan id.
   */
  public boolean isCurrentUser() {

    if(!(CurrentUser.isGroupSession())) {
      return(false);
    }

    SessionManager.IntPair key = Element.parseTalvovanId(NClient.getGroupMinitel());

    return ((getType() == key.x) && (getId() == key.y));
  }

  public void setShortName(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("group_name_short");
      if ((value != null) || (attributes != null)) {
        ensureAttributes();
        attributes.put("group_name_short", value);
      }
    }
  }

  /**
   * True for every type except 1 and 2.
   */
  public boolean isNotOrgOrOne() {
    return(
      (getType() != 1) &&
        (getType() != 2)
      );
  }

  public void setInformation(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("information");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("information", value);
        }
      }
    }
  }

  public boolean isType124() {
    return(
      (getType() == 2) ||
        (getType() == 4) ||
        (getType() == 1)
      );
  }

  /**
   * Hands the raw value to ActiveUser.loadUsersFromJson, even when it is null, before storing it.
   */
  public void setFiredMembers(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("fired_members");
      ActiveUser.loadUsersFromJson(value);

      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("fired_members", value);
        }
      }
    }
  }

  public boolean isType14() {
    return(
      (getType() == 1) ||
        (getType() == 4)
      );
  }

  /**
   * Hands the raw value to ActiveUser.syncUsers, even when it is null, before storing it.
   */
  public void setSections(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("all_sections");
      ActiveUser.syncUsers(value);

      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("all_sections", value);
        }
      }
    }
  }

  /**
   * Returns the first parentLinks entry, a parent; ChildElement treats it as its single parent.
   */
  public Element getFirstChild() {
    if(parentLinks != null) synchronized(parentLinks) {
      return(parentLinks.first());
    } else
      return(null);
  }

  /**
   * Only type 2 elements, and only in a group or organization session.
   */
  public boolean isOrgScope() {
    if(!(CurrentUser.isGroupSession()) && !( CurrentUser.isOrgSession())) {
      return(false);
    }

    return( getType() == 2 );
  }

  public void setInnerArea(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("is_inner_area");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("is_inner_area", value);
        }
      }
    }
  }

  /**
   * Prefers the first parentLinks entry when it has the desired type, else any entry of that type.
   * With none, it falls back to the first entry, which then has another type or is null.
   */
  public Element findChildOfType(final int desiredType) {
    if(parentLinks == null) {
      return(null);
    }

    synchronized(parentLinks) {

      Element first = parentLinks.first();

      if ((first == null) || (first.getType() != desiredType)) {

        for (Element child : parentLinks.snapshot()) {
          if(child != null) {
            if (child.getType() == desiredType) {
              return child;
            }
          }
        }

        return parentLinks.first();
      }

      return (first);

    }
  }

  public void setLegacy(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("is_legacy");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("is_legacy", value);
        }
      }
    }
  }

  public int getId() {
    return elementId;
  }

  /**
   * Selects the ELEMENTS row for this type and id; column 2 holds the content, 4 the attribute
   * JSON and 5 the state. Each row goes through setContent, so with several rows the last one
   * wins. Returns whether any row was read, and the cursor is closed in finally even if setContent
   * throws.
   */
  public boolean loadFromDb() {
    final QueryBuilder builder = new QueryBuilder("ELEMENTS");

    builder.conditions.put("EL_CAT_ID", getType());
    builder.conditions.put("EL_ID", getId());

    Cursor resultSet = null;
    boolean result = false;

    try {
      resultSet = DbHelper.queryRaw(
        builder.buildSelect("*")
      );

      if (resultSet != null && resultSet.getCount() > 0) {
        if (resultSet.moveToFirst()) {
          do {
            String content = resultSet.getString(2);
            int state = resultSet.getInt(5);
            String attributesJson = resultSet.getString(4);
            setContent(content, attributesJson, state);
            result = true;
          } while (resultSet.moveToNext());
        }
      }
    } finally {
      if (resultSet != null) {
        resultSet.close();
      }
    }

    return result;
  }

  /**
   * Null or empty keys are ignored; a null value is stored as is.
   */
  public void putAttribute(String key, String value) {
    if (key == null || key.length() == 0) {
      return;
    }

    ensureAttributes();
    attributes.put(key, value);
  }

  /**
   * Marks both elements dirty only when at least one side actually held the link.
   */
  public void linkTo(Element child) { // разорвать связь с child в обе стороны
    if (child == null) {
      return;
    }

    int n = 0;
    if ( (child.parentLinks != null) && (child.parentLinks.unregister(this) != null) ) {
      ++n;
    }

    if ( (childLinks != null) && (childLinks.unregister(child) != null) ) {
      ++n;
    }

    if (n > 0) {
      markDirty();
      child.markDirty();
    }
  }

  public void setCountry(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("org_country_name");

      if ((value != null) || (attributes != null)) {
        ensureAttributes();
        attributes.put("org_country_name", value);
      }
    }
  }

  /**
   * Prints the id before the type, the reverse of toPosString; pc is the parentLinks size and cc
   * the childLinks size. Example: "Element[state=1,123:4,pc=1,cc=0]".
   */
  @Override
  public String toString() {
    return( String.format("%s[state=%d,%d:%d,pc=%d,cc=%d]", getClass().getSimpleName(), getState(), elementId, getType(), getChildCount(), getChildLinkCount()));
  }

  public void setForeign(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("org_foreign");

      if ((value != null) || (attributes != null)) {
        ensureAttributes();
        attributes.put("org_foreign", value);
      }
    }
  }

  /**
   * An empty or missing min_avatar_tag falls back to defaultAvatar, which setAvatarUrl sets.
   */
  public String getAvatarSource() {
    String source = getMinAvatarTag();
    int length = (source == null) ? 0 : source.length();

    return(
      (length == 0) ? defaultAvatar : source
    );
  }

  /**
   * A real removal marks this element dirty.
   */
  public void unlinkFrom(Element parent) {
    if (parent == null) {
      return;
    }

    boolean changed = removeLink(parent, this);

    markChanged(changed);
  }

  public void setLocation(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("org_location");

      if ((value != null) || (attributes != null)) {
        ensureAttributes();
        attributes.put("org_location", value);
      }
    }
  }

  /**
   * Last key in parentLinks; link passes its setAsMainParent flag to registerAndSetLast, and
   * ColorElement reads this entry as its current parent.
   */
  public Element getLastChild() {
    if(parentLinks != null) synchronized(parentLinks) {
      return(parentLinks.getLastKey());
    } else {
      return(null);
    }
  }

  /**
   * Caption and state are written directly, without checkChanged, before the attributes are
   * applied. Only a state other than 12 marks the content loaded. The subclass overrides call this
   * first and then read their own keys.
   */
  public void setContent( String toSet, final String jsonAttributes, int withState ) {

    this.caption = toSet;
    this.state = withState;

    HashMap<String, String> attrs = TagParser.parseMap(jsonAttributes);

    applyAttributes(toSet, attrs, withState);

    if (withState != 12) {
      contentLoaded = true;
    }
  }

  public void setShortCompanyName(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("company_name_short");

      if ((value != null) || (attributes != null)) {
        ensureAttributes();
        attributes.put("company_name_short", value);
      }
    }
  }

  public HashMap<String, String> ensureAttributes() {
    if(attributes == null) {
      attributes = new HashMap<>();
    }

    return( attributes );
  }

  /**
   * The parameter shadows the field, so below, attributes is the incoming map; the setters read it
   * and write the element's own map. Type checks choose which keys are copied, and type 1, the
   * company flag and type 4 each count as company for parent group and subgroups. Then the app set
   * is rebuilt, parents are relinked against the previous record in parentGroups, and the feed
   * flag is updated.
   */
  public void applyAttributes(String content, HashMap<String,String> attributes, int state ) {

    boolean isCompany = false;

    // Must run first: it empties the element's map and makes sure it exists for the setters that
    // only store into an existing map.
    clearAttributes();

    if( isGroupLike() ) {

      cacheAvatars( attributes );

    }

    if(isType14()) {
      setUniqueName(attributes);
    }

    isCompany = checkCompany(attributes);

    // Sections and fired members are taken only for the element that matches the current group
    // session.
    if( isCurrentUser() ) {
      setSections(attributes);
      setFiredMembers(attributes);
    }

    if(isType1() || isCompany) {
      setCompanyType( attributes );
      setForeign( attributes );
      setCountry( attributes );
      setLocation( attributes );
      setShortCompanyName( attributes );
      setLegacy( attributes );

      isCompany = true;
    }

    if(isType4()) {
      setShortName( attributes );
      setGroupInOrg( attributes ); // тип группы внутри организации
      setIsApp(attributes);
      setAppUrl(attributes);
      setAppName( attributes );
      setStartPage( attributes );
      setOwnUrls( attributes );
      setLegacy( attributes );

      isCompany = true;
    }

    if(isCompany) {
      setParentGroup( attributes );
      setSubgroups( attributes );
    }

    if(isNotOrgOrOne()) {
      setParentOrg( attributes );
    }

    if( isTypeOneOrFour() ) {
      setInformation( attributes );
      setInnerArea( attributes );
    }

    if( isOrgScope() ) {
      applyCaptionAttrs(attributes);
    }

    if(isType124()) {
      setShowComments( attributes );
    }

    String tag = "";

    // Rebuilt from scratch on every call. An absent talvovan_apps, or one that yields no elements,
    // leaves no entry.
    appLinks.remove(this);

    tag = attributes.get("talvovan_apps");

    if (tag != null) {

      HashSet<Element> apps = new HashSet<>();

      // 4 is passed as the default type for the entries in the tag.
      Catalog.parseElementsWithDefault(apps, tag, 4);

      if(apps.size() > 0) {
        appLinks.put(this, apps);
      }
    }

    // The talvovan_parents and talvovan_parent_group sets from the previous call are kept in
    // parentGroups, and they are the only source of old groups to unlink below.
    HashSet<Element> oldGroups = parentGroups != null ? parentGroups.get(this) : null;

    // изменяем линки
    if(oldGroups == null) {
      oldGroups = new HashSet<>();
    }

    HashSet<Element> newGroups = new HashSet<>();
    tag = attributes.get("talvovan_parents");

    if (tag != null) {
      Catalog.parseElementsWithDefault(newGroups, tag, 4);

      if (newGroups.size() > 0) {
        for (Element newGroup : newGroups) {
          // Groups already recorded last time stay linked; removing them from oldGroups keeps them
          // out of the unlink pass.
          if (oldGroups.remove(newGroup)) {
            continue;
          }

          // A new group is linked only when canReach(this, group) holds, that is when the group is
          // not met walking up this element's parents.
          if (canReach(this, newGroup, null)) {
            addParent(newGroup, false);
          }
        }
      }
    }

    // The talvovan_parents members are kept aside and recorded in parentGroups together with the
    // talvovan_parent_group members below.
    HashSet<Element> recordedGroups = new HashSet<>(newGroups);
    newGroups.clear();
    tag = attributes.get("talvovan_parent_group");

    if (tag != null) {
      Catalog.parseElementsWithDefault(newGroups, tag, 4);

      if (newGroups.size() > 0) {
        for (Element newGroup : newGroups) {
          if (oldGroups.remove(newGroup)) {
            continue;
          }

          if (canReach(this, newGroup, null)) {
            addParent(newGroup, false);
          }
        }
      }
    }

    // Whatever remains of the previous record appeared in neither attribute this time, so it is
    // unlinked; parents linked in other ways are not touched.
    for (Element unlink : oldGroups) {
      unlink.linkTo(this);
    }

    recordedGroups.addAll(newGroups);

    if (recordedGroups.size() > 0) {

      if (parentGroups == null) {
        parentGroups = new HashMap<>();
      }

      parentGroups.put(this, recordedGroups);
    } else {

      if (parentGroups != null) {
        parentGroups.remove(this);
      }
    }

    boolean prev = this.feedEnabled;
    // A missing feed_enabled keeps the current flag. "1" enables the feed and any other value
    // disables it, so "true" disables.
    String feedEnabledTag = StringUtils.defaultIfNull(attributes.get("feed_enabled"), prev ? "1" : "0");
    setFeedEnabled( feedEnabledTag.equals("1"));
  }

  public void setParentOrg(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("parent_org_id");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("parent_org_id", value);
        }
      }
    }
  }

  public void setAvatarUrl(String string) {
    this.defaultAvatar = string;
  }

  public void setShowComments(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("show_comments_in_feed");
      if (value != null) {
        if (attributes != null) {
          ensureAttributes();
          attributes.put("show_comments_in_feed", value);
        }
      }
    }
  }

  /**
   * Starts with the user image over the empty drawable and layers top-left icons. It adds an
   * unread flag for a positive count, the favourites star when toIdKey is in favoriteIds, and the
   * alarm for a positive type-3 count.
   */
  public StringBuilder buildIconString() {
    StringBuilder iconsString = new StringBuilder("$user_image;@drawable;vmg_empty;");
    int unreadCount = getUnreadCount();

    int zoom = 3;
    boolean hasIcon = false;

    if (unreadCount > 0) {
      String caption = MarkListView.getFlagDrawableName(unreadCount, false);

      iconsString.append(";");
      iconsString.append(String.format("%s*scale=%d*ALIGN=TL", caption, zoom));
      hasIcon = true;
    }

    if (Element.favoriteIds.contains(this.toIdKey())) {
      int offsetx = 0;
      int offsety = 0;

      if (hasIcon) {
        // The star is pushed down by a third of the icon height when a flag is already drawn, so a
        // height of 48 gives 16.
        offsety = (int) (1.0f * DrawableUtils.getIconSize().height /3 );
      }

      iconsString.append(";");
      iconsString.append(String.format("%s*scale=%d*ALIGN=TL|offsetx=%d|offsety=%d",
        "vmg_favorites_star_with_white_border",
        zoom,
        offsetx,
        offsety
      ));
    }
    // Only a positive count shows the alarm icon; 0 and -1 show none.
    if (getAlarmCount(3) > 0) {
      // 3 dp converted to pixels, used for both offsets.
      int offset = TextStyleUtils.dpToPx(3.0f, ApplicationCustom.getAppContext());

      int zoom1 = 3;
      iconsString.append(";");
      iconsString.append(String.format("vmg_alarm*scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", zoom1, offset, offset));
    }

    return iconsString;
  }

  
  public void setStateOne() {
    state = 1;
  }

  public void setUniqueName(HashMap<String, String> attrs) {
    if (attrs != null) {
      String value = attrs.get("talvovan_unique_name");
      if ((value != null) || (attributes != null)) {
        ensureAttributes();
        attributes.put("talvovan_unique_name", value);
      }
    }
  }

  /**
   * Parses EL_CONTENT read from the database, not the cached attributes, and takes the url from
   * AvatarUtils.parseAvatars. Only when that gives no URL does it use the cached max_avatar_tag.
   */
  public String getMaxAvatarTag() {
    String resultTag = null;
    String values = DbHelper.getOneString(
      SqlQueries.Elements.filterById(getId(), getType()).buildSelect("EL_CONTENT"),
      "null"
    );

    String parsedTag =
      ru.talvovan.app_288000059642.utils.AvatarUtils.parseAvatars(
        TagParser.parseMap(values)
      ).url;

    if (parsedTag != null) {
      resultTag = parsedTag;
    }

    if ((resultTag == null) && (attributes != null)) {
      resultTag = attributes.get("max_avatar_tag");
    }

    return resultTag;
  }

  /**
   * Does nothing unless the value changes. Each change queues the one shared task with a delay
   * argument of 300. The task runs ForumHistorySync.startTask, reloads forum counts with an empty
   * set and posts event 99.
   */
  public void setFeedEnabled(boolean feedEnabled) {
    if (this.feedEnabled !=feedEnabled) {
      this.feedEnabled = feedEnabled;

      if (refreshTask == null) {
        refreshTask = new java.lang.Runnable() { // refresh feed items
          @Override
          public void run(){
            ForumHistorySync.startTask.run();
            ForumModule.reloadCounts(new HashSet<>());
            EventBus.post(99);
          }
        };
      }
      WakeLockJobQueue.addDelayedJob(refreshTask, 300);
    }
  }

  /**
   * Mutable key for positionIndex and PositionKeySet. equals and hashCode use both fields, so a
   * key must not be changed while it sits in a hash container.
   */
  public static class PositionKey {

    public int elementId;

    public int elementType;

    /**
     * Takes the id first, while toString and formatKey print the type first.
     */
    public PositionKey( int id, int type ) {

      this.elementId = id;
      this.elementType = type;

    }

    /**
     * Both parts must share a sign or be zero, and their sum must be positive. (5, 0) and (3, 4)
     * are valid; (0, 0), (-1, 3) and (-2, -3) are not.
     */
    public boolean isValid() {
      return ((this.elementType * this.elementId >= 0) && (this.elementType + this.elementId > 0));
    }

    public void set( int id, int type ) {
      this.elementId = id;
      this.elementType = type;
    }

    @Override
    public boolean equals(Object o) {

      if (this == o) {
        return true;
      }

      if ((o == null) || (PositionKey.class != o.getClass())) {
        return false;
      }

      PositionKey that = (PositionKey) o;

      if (this.elementId != that.elementId) {
        return false;
      }

      return(this.elementType == that.elementType);

    }

    @Override
    public int hashCode() {
      int result = this.elementId;
      result = 31 * result + this.elementType;
      return result;
    }

    @Override
    public String toString() {
      return(
        String.format("%d%s%d", elementType, ':', elementId)
      );
    }

    /**
     * HashSet of keys that reuses one pooled key for insert attempts, so a duplicate costs no new
     * object.
     */
    public static class PositionKeySet extends HashSet<PositionKey> {

      /**
       * Shared by every PositionKeySet, and set to null after a successful insert so that the
       * stored key is never refilled.
       */
      private static PositionKey pooled = null;

      public PositionKeySet() {
      }

      /**
       * Returns the shared pooled key refilled with the given id and type. The same object changes
       * on the next call, so callers must not keep it.
       */
      public static PositionKey obtain( int id, int type ) {
        if( Element.PositionKey.PositionKeySet.pooled == null ) {
          Element.PositionKey.PositionKeySet.pooled = new PositionKey(id, type);
        } else {
          Element.PositionKey.PositionKeySet.pooled.set(id, type);
        }

        return(Element.PositionKey.PositionKeySet.pooled);
      }

      /**
       * On a duplicate, the pooled instance stays for the next call. On an insert, the pool is
       * cleared so that the set's key stays fixed.
       */
      public boolean addKey( int id, int type ) {

        if( add(Element.PositionKey.PositionKeySet.obtain(id, type)) ) {
          Element.PositionKey.PositionKeySet.pooled = null; // reset pooled instance
          return(true);
        } else {
          return(false);
        }

      }

      /**
       * Resolves each key through Catalog and counts how many elements were new to toSet.
       */
      public int fillElements( Collection<Element> toSet ) {

        int added = 0;

        for( Iterator<PositionKey> it = iterator(); it.hasNext(); ) {
          PositionKey value = it.next();

          if( toSet.add(Catalog.getElement(value.elementId, value.elementType)) ) {
            ++added;
          }

        }

        return(added);
      }

    }

  }

  /**
   * Task element with status, deadline and two flags; setContent fills status and the flags from
   * the attributes.
   */
  public static class TaskElement extends Element {

    public int status = 0;
    public long deadline = 0;
    public boolean important = false;
    public boolean needAnswer = false;

    public TaskElement(int id, ElementRegistry store) {
      super(id, store);
    }

    @Override
    public int getCount(int type) {
      // status defaults to 1 when its key is missing, so a task without one counts 0 here.
      if( 4 == type ) {
        // учет для задач
        return status == 0 ? 1 : 0;
      } else {
        return( super.getCount(type) );
      }
    }

    @Override
    public long getLongValue(int type) {
      if( 4 == type ) { // дедлайн
        return deadline;
      } else {
        return( super.getLongValue(type) );
      }
    }

    @Override
    public void setContent(String toSet, final String jsonAttributes, int state) {
      super.setContent(toSet, jsonAttributes, state);
      // Any non-empty important or need_answer value sets its flag, "0" included.
      status = TagParser.getInt(jsonAttributes, "status", 1);
      important = TagParser.getString(jsonAttributes, "important", "").length() > 0;
      needAnswer = TagParser.getString(jsonAttributes,"need_answer","").length() > 0;
    }
  }

  /**
   * Note-like element with a palette colour or link kind, eight position numbers and a parent of
   * type -11. The stored objects lockIcon and starIcon hold colour, link and position values per
   * id, which loadAsLink and loadPosition read.
   */
  public static class ColorElement extends Element {

    public static Element rootElement;
    /**
     * Expiries in seconds per element; getIndex and getAlarmCount read it while synchronized on
     * the map.
     */
    public static HashMap<Element, Integer> expiries = new HashMap<>();
    public static HashSet<Element> pinnedSet = new HashSet<>();
    public static HashSet<Element> mutedSet = new HashSet<>();
    public static ObjectStore.StoredObject lockIcon = null;
    public static ObjectStore.StoredObject starIcon = null;
    private static String[] palette = {
      "#A7B7F3",
      "#FFF6A6",
      "#96E296",
      "#FFA7A7",
      "#F0F0F0"
    };
    public int colorIndex = 0; // 0 - none; -1 - web link; -2 - file; -3 - folder; -4 - other link;
    public int leftPos = -1;
    public int topPos = -1;
    public int rightPos = -1;
    public int posX = -1;
    public int posY = -1;
    public int posZ = -1;
    public int posW = -1;
    public String text = "";
    public int textFlags = 0;

    public ColorElement(int id, ElementRegistry store) {
      super(id, store);
    }

    /**
     * Fetches the two stored objects and the root element (id 0, type -11) once each. loadAsLink
     * and loadPosition call it first because they use all three.
     */
    public static void initIcons() {
      if (ColorElement.lockIcon == null) {
        ColorElement.lockIcon = ObjectStore.getObject(NetworkCodes.getKey(3, 66));
      }
      if (ColorElement.starIcon == null) {
        ColorElement.starIcon = ObjectStore.getObject(NetworkCodes.getKey(3, 69));
      }
      if (ColorElement.rootElement == null) {
        ColorElement.rootElement = Catalog.getElement(0, -11);
      }
    }

    /**
     * Indices 0 to 4 map into the palette; negative link kinds and anything beyond give white.
     */
    public String getColor() {
      if (this.colorIndex > -1 && this.colorIndex < ColorElement.palette.length) {
        return ColorElement.palette[this.colorIndex];
      } else return "#FFFFFF";
    }

    /**
     * Uses the same field order that loadPosition and setContent parse: parent id, posX, posY,
     * posZ, posW, left, top, right. The parent is -1 when there is none.
     */
    public String getPosKey() {

      int posx = this.posX;
      int posy = this.posY;
      int posz = this.posZ;
      int posw = this.posW;
      int cut_left = this.leftPos;
      int cut_top = this.topPos;
      int cut_right = this.rightPos;
      int id = this.getId();
      Element parent = this.getLastChild();

      return(
        String.format("%d:%d:%d:%d:%d:%d:%d:%d", (parent != null ? parent.getId() : -1), posx, posy, posz, posw, cut_left, cut_top, cut_right)
      );

    }

    /**
     * For type 7 the result is -1 with no expiry, 0 while the expiry in seconds is still ahead,
     * and 1 once it is reached. Example: expiry 1000 gives 0 at time 999 and 1 at time 1000. Other
     * types use the base logic.
     */
    @Override
    public int getAlarmCount(int type) {
      if (type == 7) {
        int result = -1;
        long time = System.currentTimeMillis() / 1000;
        synchronized (ColorElement.expiries) {
          Integer exp = ColorElement.expiries.get(this);

          if (exp != null) {
            result = exp > time ? 0 : 1;
          }
        }

        return result;
      }

      return super.getAlarmCount(type);
    }

    /**
     * A non-empty "<id>_as_link" value in starIcon sets the link kind by prefix: url| gives -1,
     * file| -2, folder| -3, anything else -4. Without one, the colour comes from lockIcon under
     * "<id>", default 0.
     */
    public void loadAsLink() {
      ColorElement.initIcons();

      String casted = ColorElement.starIcon.getValueOr(String.valueOf(elementId) + "_as_link", null);

      if ((casted != null) && casted.length() > 0) {
        this.colorIndex = -4;

        if (casted.startsWith("url|")) {
          this.colorIndex = -1;
        } else if (casted.startsWith("file|")) {
          this.colorIndex = -2;
        } else if (casted.startsWith("folder|")) {
          this.colorIndex = -3;
        }

        return;
      }

      this.colorIndex = ColorElement.lockIcon.getInt(String.valueOf(elementId), 0);
    }

    /**
     * Parses "parent:posX:posY:posZ:posW:left:top:right" from starIcon under "<id>", using -1 for
     * missing parts. Example: "7:10:20:30:40:1:2:3" gives parent 7, posX 10 and rightPos 3. A
     * parent id of 0 or less, or none at all, means the root element.
     */
    public void loadPosition() {
      ColorElement.initIcons();

      String casted = ColorElement.starIcon.getValueOr(String.valueOf(elementId), "");
      StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(casted);
      int parentId;

      parentId = tokens.nextInt(':', -1);
      this.posX = tokens.nextInt(':', -1);
      this.posY = tokens.nextInt(':', -1);
      this.posZ = tokens.nextInt(':', -1);
      this.posW = tokens.nextInt(':', -1);
      this.leftPos = tokens.nextInt(':', -1);
      this.topPos = tokens.nextInt(':', -1);
      this.rightPos = tokens.nextInt(':', -1);

      Element oldParent = this.getLastChild();
      Element newParent;

      if (parentId <= 0) {
        newParent = ColorElement.rootElement;
      } else {
        newParent = Catalog.getElement(parentId, -11);
      }

      // Linking before unlinking keeps the old link until the new one exists. An unchanged parent,
      // compared by reference, is not unlinked.
      this.addParent(newParent, true);

      if (newParent != oldParent) {
        this.unlinkFrom(oldParent);
      }
    }

    /**
     * Writes rightPos and reports whether it changed; setPosY and setPosZ likewise write topPos
     * and leftPos.
     */
    public boolean setPosX(int value) {
      boolean changed = this.rightPos != value;

      this.rightPos = value;
      return changed;
    }

    public boolean setPosY(int value) {
      boolean changed = this.topPos != value;

      this.topPos = value;
      return changed;
    }

    public boolean setPosZ(int value) {
      boolean changed = this.leftPos != value;

      this.leftPos = value;
      return changed;
    }

    /**
     * setContent runs first and sets colour and position from the given attributes, here an empty
     * string. loadAsLink and loadPosition then overwrite them from the stored objects, so this
     * order matters.
     */
    @Override
    public boolean loadFromDb() {
      boolean result = false;
      Cursor rslt = null;

      try {
        rslt = DbHelper.queryRaw(SqlQueries.Notes.selectById(getId()));

        if (rslt != null && rslt.getCount() > 0) {
          if (rslt.moveToFirst()) {
            do {
              // Column 4 becomes textFlags, and column 6 becomes both the caption and text.
              int nodeColor = rslt.getInt(4);
              String nodeContent = rslt.getString(6);
              this.setContent(nodeContent, "", 11);
              this.loadAsLink();
              this.loadPosition();
              this.text = nodeContent;
              this.textFlags = nodeColor;
              result = true;
            } while (rslt.moveToNext());
          }
        }
      } finally {
        if (rslt != null) {
          rslt.close();
        }
      }
      return result;
    }

    /**
     * Does what loadAsLink and loadPosition do, but from the color, as_link and pos attributes. A
     * missing color gives 0. A missing pos sets every position field to -1 and the parent to the
     * root (0, -11).
     */
    @Override
    public void setContent(String toSet, final String jsonAttributes, int withState) {
      super.setContent(toSet, jsonAttributes, withState);

      HashMap<String, String> attrs = TagParser.parseMap(jsonAttributes);

      this.colorIndex = StringUtils.parseInt(attrs.get("color"), 0);

      String aslnk = StringUtils.defaultIfNull(attrs.get("as_link"), "");

      if (aslnk.length() > 0) {
        this.colorIndex = -4;

        if (aslnk.startsWith("url|")) {
          this.colorIndex = -1;
        } else if (aslnk.startsWith("file|")) {
          this.colorIndex = -2;
        } else if (aslnk.startsWith("folder|")) {
          this.colorIndex = -3;
        }
      }

      String pos = StringUtils.defaultIfNull(attrs.get("pos"), "");
      StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(pos);
      int parentId;

      parentId = tokens.nextInt(':', -1);
      this.posX = tokens.nextInt(':', -1);
      this.posY = tokens.nextInt(':', -1);
      this.posZ = tokens.nextInt(':', -1);
      this.posW = tokens.nextInt(':', -1);
      this.leftPos = tokens.nextInt(':', -1);
      this.topPos = tokens.nextInt(':', -1);
      this.rightPos = tokens.nextInt(':', -1);

      Element oldParent = this.getLastChild();
      Element newParent = Catalog.getElement(0, -11);

      if (parentId > 0) {
        newParent = Catalog.getElement(parentId, -11);
      }

      this.addParent(newParent, true);

      // Unlike loadPosition, this compares with equals and skips a null old parent.
      if ((oldParent != null) && (!oldParent.equals(newParent))) {
        this.unlinkFrom(oldParent);
      }
    }
  }

  /**
   * loaded is true only when buildAvatar found a real image rather than the placeholder.
   */
  public static class AvatarResult {
    public Drawable drawable = null;
    public boolean loaded = false;
  }

  public static class OrganizationElement extends Element {
    public String extraText = "";

    public OrganizationElement(int id, ElementRegistry store) {
      super(id, store);
    }

    /**
     * Counts 1 for type 1 and 0 for every other type, without the base counters.
     */
    @Override
    public int getCount(int type) {
      if( 1 == type ) {
        return 1;
      } else {
        return( 0 );
      }
    }

    @Override
    public void setContent(String toSet, final String jsonAttributes, int withState) {
      super.setContent(toSet, jsonAttributes, withState);
    }

  }

  /**
   * Container whose type-2 children come from the childs attribute and whose display title comes
   * from the BINDELEM element.
   */
  public static class ContainerElement extends Element {

    public Element mainParent = null;

    public ContainerElement( int id, ElementRegistry store ) {
      super(id, store);
    }

    /**
     * For type 1, sums the children's type-1 counts, so three OrganizationElement children give 3.
     */
    @Override
    public int getCount( int whereType ) {

      if( whereType == 1 ) {
        int result = 0;

        for(Element contact: getChildLinks().snapshot()) {
          if(contact != null) {
            result += contact.getCount(1);
          }
        }

        return( result );
      } else {
        return( super.getCount(whereType) );
      }

    }

    /**
     * Only type-2 children in childLinks are checked; ids of 0 or below never match.
     */
    public boolean hasChildOfId( int withId ) {
      if( withId <= 0 ) {
        return(false);
      }

      for(Element child: getChildLinks().snapshot()) {
        if(child != null) {
          if((child.getType() == 2) && (child.getId() == withId) ) {
            return(true);
          }
        }
      }

      return(false);
    }

    /**
     * Uses mainParent's title unless mainParent is missing, is the 0:0 element or has a blank
     * title; in those cases it uses its own caption.
     */
    @Override
    public String getDisplayTitle() {
      String result = mainParent != null ? ((mainParent.getType() == 0) && (mainParent.getId() == 0) ? "" :  mainParent.getTitle()) : "";

      return( StringUtils.isBlank(result) ? super.getTitle() : result );
    }

    /**
     * priority defaults to -1. childs is a comma-separated id list that replaces the type-2
     * children through setChildren.
     */
    @Override
    public void setContent(String toSet, final String jsonAttributes, int withState) {
      super.setContent(toSet, jsonAttributes, withState);
      priority = TagParser.getInt(jsonAttributes, "priority", -1);
      final String childsString = TagParser.getString(jsonAttributes, "childs", "");

      setChildren(2, childsString, ",");
      mainParent = Catalog.findElementByKey(TagParser.getString(jsonAttributes, "BINDELEM", ""));
    }

  }

  /**
   * Desk note whose caption is Base64 text in the txt parameter, decoded as Windows-1251.
   */
  public static class NoteElement extends Element {

    public static final String[] sortIcons = {
      "vsIcon",
      "vsSmallIcon",
      "vsList",
      "vsReport"
    };
    public static final String[] sortCaptions = {
      "ncNone",
      "ncCaption",
      "ncDateAdd",
      "ncDateMod",
      "ncDateRemind",
      "ncSize"
    };

    public NoteElement(int id, ElementRegistry store) {
      super(id, store);
    }

    @Override
    public void setContent(String toSet, final String jsonAttributes, int withState) {
      AppLogger.logDebug("NoteDesk", "setContent(" + toSet + ", " + jsonAttributes + ", " + withState );
      Map<String, String> attrs = StringUtils.parseParams(jsonAttributes);
      String title = "";

      try {
        // An empty txt gives an empty title, and only the element with id 0 then gets a fixed
        // default caption. An unsupported charset replaces the title with "error" followed by the
        // message.
        title = new String(Base64.decode(StringUtils.defaultIfNull(attrs.get("txt"), "").getBytes(), Base64.DEFAULT), "WINDOWS-1251");

        if ((title.length() == 0)  && (elementId == 0)) {
          title = "\u0420\u0430\u0431\u043e\u0447\u0438\u0439 \u0441\u0442\u043e\u043b";
        }
      } catch(UnsupportedEncodingException e) {

        title = "error" + e.getMessage();
      }

      // The decoded title, not toSet, becomes the caption.
      super.setContent(title, jsonAttributes, withState);

      String tag;

      tag = attrs.get("stl");
      StringUtils.indexOf(tag, 0, sortIcons);
      tag = attrs.get("srtc");
      StringUtils.indexOf(tag, 2, sortCaptions);
      tag = attrs.get("srtd");
      StringUtils.parseInt(tag, 1);
      tag = attrs.get("wlpnd");
      StringUtils.parseBoolean(tag, false);
      
    }

  }

  /**
   * getCount(5) is always 0, and settingsType comes from RVS_SETTINGS_TYPE.
   */
  public static class SettingsElement extends Element {

    public String settingsType = "";

    public SettingsElement(int id, ElementRegistry store) {
      super(id, store);
    }

    @Override
    public int getCount(int type) {
      if( 5 ==  type) {
        return 0;
      } else
        return( super.getCount(type) );
    }

    @Override
    public void setContent(String toSet, final String jsonAttributes, int withState) {
      super.setContent(toSet, jsonAttributes, withState);
      settingsType = TagParser.getString(jsonAttributes, "RVS_SETTINGS_TYPE", "");
    }

  }

  /**
   * Element with a single parent, taken from its parent attribute and kept as the first
   * parentLinks entry.
   */
  public static class ChildElement extends Element {
    public ChildElement(int id, ElementRegistry store) {
      super(id, store);
    }


    /**
     * Empty when there is no parent; otherwise a "parent" entry holding the parent's type:id.
     */
    public String getParentString() {
      StringBuilder result = new StringBuilder();
      Element parent = this.getFirstChild();

      if(parent != null) {
        TagParser.append(result, "parent", parent.toPosString());
      }

      return(result.toString());
    }

    /**
     * Always drops the current first parent. The parsed parent is then linked as main parent only
     * when the string is non-empty, resolves to an element and canReach allows it; otherwise
     * setContent leaves the element with no parent.
     */
    @Override
    public void setContent(String toSet, final String jsonAttributes, int withState) {
      super.setContent(toSet, jsonAttributes, withState);

      final String elemStr = TagParser.getString(jsonAttributes, "parent", null);

      Element oldParent = this.getFirstChild();

      if(oldParent != null) {
        this.unlinkFrom(oldParent);
      }

      if( (elemStr != null) && (elemStr.length() > 0 ) && canReach(this, ElementRegistry.fromString(elemStr), null) ) {
        this.addParent( ElementRegistry.fromString(elemStr), true);
      }
    }

  }

}
