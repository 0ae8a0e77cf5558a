/*
 * Builds display names for company, contact and group elements from their attributes, and records
 * elements for which no name could be built. buildDisplayName is the core: it takes a name type (0
 * full, 1 short, 2 info, 3 object info falling back to 2). A precomputed nameN attribute is
 * returned as is. Otherwise it dispatches on the element type to the string helpers and recurses
 * through getNameResult and getShortName for parents and groups. When the result is empty, the
 * (type, id) pair goes into the shared static cache under its lock, and a caption or a generic
 * label is used instead. getCacheSummary serializes that cache, and the public getters are thin
 * wrappers that fix the name type.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;

/**
 * Форматирование наименований организаций, групп и контактов
 */
public class OrgNameFormatter
{
    /**
     * Result of buildDisplayName. The company flag is false only when the type-specific formatting
     * produced a non-empty name; every early return and the fallback path leave it true.
     */
    public static class NameResult
    {
        public boolean company;
        public String name;

        public NameResult(String name, Element o, boolean isCompany)
        {
            setName(name);
            setSource(o);
            setCompany(isCompany);
        }

        // Источник наименования не сохраняется
        public void setSource(Element o) {
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCompany(boolean isCompany) {
            this.company = isCompany;
        }
    }

    /**
     * Пары (тип, ид.) объектов, для которых не найдено наименование
     */
    public static IntPair.PairSet cache = new IntPair.PairSet();

    /**
     * Joins the full and short forms. Type 0 gives the full name then the short name, trimmed, so
     * full "" and short "Ромашка" yield "Ромашка". Type 1 gives the short name, type 2 the full
     * name, and any other type "". buildDisplayName passes its legalForm argument here as the full
     * name.
     */
    public static String formatLegalForm(int nameType, String shortName, String fullName)
    {
        String name = "";
        switch (nameType) {
            case 0:
                name = formatLegalForm(2, shortName, fullName) + " " + formatLegalForm(1, shortName, fullName);
                name = name.trim();
                break;

            case 1:
                name = StringUtils.orDefault(shortName, "");
                break;

            case 2:
                name = (fullName != null && fullName.length() > 0) ? fullName : "";
                break;

            default:
                break;
        }

        return name;
    }

    /**
     * Maps a company type code to its abbreviation, and unlisted codes, including 0 and 11, fall
     * to "Организация". A legalForm of 0 or 1 blanks the labels for codes 1, 12, 15 and 16; both
     * calls in formatNameWithType pass 0 or 1, so those four codes always get an empty label
     * there.
     */
    public static String legalFormLabel(int bduConstType, int legalForm) {
        String shortName = "";
        boolean isIp = legalForm == 0 || legalForm == 1;
        switch (bduConstType) {
            case 1:     shortName = isIp ? "" : "ИП";   break;
            case 2:     shortName = "ООО";  break;
            case 3:     shortName = "АО";   break;
            case 4:     shortName = "ЗАО";  break;
            case 5:     shortName = "ПАО";  break;
            case 6:     shortName = "ГУП";  break;
            case 7:     shortName = "ФГУП"; break;
            case 8:     shortName = "ГОУ";  break;
            case 9:     shortName = "Филиал";   break;
            case 10:    shortName = "Представительство";   break;
            case 12:    shortName = isIp ? "" : "ГКФХ"; break;
            case 13:    shortName = "КФХ";  break;
            case 14:    shortName = "ОАО"; break;
            case 15:    shortName = isIp ? "" : "Адвокат"; break;
            case 16:    shortName = isIp ? "" : "Нотариус"; break;
            default:    shortName = "Организация"; break;
        }
        return shortName;
    }

    /**
     * Name for a foreign company. Type 0 prefixes "Компания" to the short name and type 1 returns
     * the short name. Type 2 gives "Компания, Германия" for country "Германия", or plain
     * "Компания" when the country is null or empty. Other types return "".
     */
    public static String formatCompanyName(int nameType, String countryCode, String shortName)
    {
        String name = "";
        switch (nameType) {
            case 0:
                name = "Компания " + StringUtils.orDefault(shortName, "");
                name = name.trim();
                break;

            case 1:
                name = StringUtils.orDefault(shortName, "");
                break;

            case 2:
                countryCode = StringUtils.orDefault(countryCode, "");
                if (countryCode.length() > 0) {
                    name = "Компания, " + countryCode;
                } else {
                    name = "Компания";
                }
                break;

            default:
                break;
        }

        return name;
    }

    /**
     * The getters below only fix the name type: 0 for getNameResult and getDisplayName, 1 for
     * getShortName, 2 for getNameInfo and getFullName. None of them passes a group or legal form.
     */
    public static NameResult getNameResult(Element element) {
        return buildDisplayName(element, 0, null, null);
    }

    public static String getDisplayName(Element element) {
        return buildDisplayName(element, 0, null, null).name;
    }

    public static String getShortName(Element element) {
        return buildDisplayName(element, 1, null, null).name;
    }

    public static NameResult getNameInfo(Element element) {
        return buildDisplayName(element, 2, null, null);
    }

    public static String getFullName(Element element) {
        return buildDisplayName(element, 2, null, null).name;
    }

    /**
     * Type 3 with a caller-supplied group, which decides contact visibility and the parent of
     * group elements. legalForm is read only for type-4 elements left without any group.
     */
    public static NameResult getNameWithParent(Element entity, Element group, String legalForm) {
        return buildDisplayName(entity, 3, group, legalForm);
    }

    /**
     * Наименование
     * @param element Элемент, для которого требуется наименование
     * @param nameType 0 = полное, 1 = краткое, 2 = сведения, 3 = сведения объекта или вариант 2
     */
    public static NameResult buildDisplayName(Element element, int nameType, Element group, String legalForm)
    {
        // Starts with an empty name flagged true, so a null element yields "".
        NameResult all = new NameResult("", element, true);

        if (element == null) {
            return all;
        }

        // A precomputed attribute such as name2 for type 2 overrides all computation and is never
        // cached.
        String generatedNameKey = String.format("name%d", nameType);

        String name = element.getAttribute(generatedNameKey, null);
        if (name != null) {
            all.setName(name);
            return all;
        }

        int baseType = element.getType();
        int itemId = element.getId();

        boolean isCompany = true;
        // Anything reporting isCompany goes through the type-1 branch whatever its stored type,
        // and a failed name is cached under type 1 with its real id.
        if (element.isCompany()) {
            baseType = 1;
        }

        // Type 3 never gets past this switch. Types 1 and 4 return a non-blank information
        // attribute; a blank one falls through, and like every other type it recurses as type 2
        // with the same group and legal form.
        switch (nameType) {
            case 3:
                switch (baseType) {
                    case 1:
                    case 4:
                        String info = element.getAttribute("information", null);
                        if (!StringUtils.isBlank(info)) {
                            all.setName(info);
                            return all;
                        }

                    default:
                        // Переходим на вариант info (2)
                        return buildDisplayName(element, 2, group, legalForm);
                }

            default:
                break;
        }

        String result = "";

        switch (baseType)
        {
            case 1:
                // A negative id leaves the result empty, so the caption or label fallback applies.
                if (element.getId() < 0) {
                    result = "";
                } else {
                    String foreignFlag = element.getAttribute("org_foreign", "");
                    // The foreign flag counts when it is "1" or "true" in any letter case.
                    // Anything else, including an empty attribute, formats the company as
                    // domestic.
                    boolean isForeign = (foreignFlag != null && foreignFlag.toLowerCase().equals("1"));
                    if (!isForeign) {
                        isForeign = foreignFlag.toLowerCase().equals("true");
                    }

                    String shortName = element.getAttribute("company_name_short", "");
                    if (isForeign) {
                        String countryCode = element.getAttribute("org_country_name", "");
                        result = formatCompanyName(nameType, countryCode, shortName);
                    } else {
                        // A missing or unparsable company_type becomes -1, which legalFormLabel
                        // maps to "Организация".
                        int legalFormId = StringUtils.parseInt(element.getAttribute("company_type", ""), -1);
                        String location = element.getAttribute("org_location", "");

                        result = formatNameWithType(
                                nameType, legalFormId, shortName, location
                        );
                    }
                }
                group = element;
                break;

            case 2:
                // Elements of type 2 must be Contact instances, or this cast throws. For type 1,
                // firstName must be non-null.
                Contact person = (Contact) element;

                // Contact names: type 0 is fullName, and type 1 is the last name then the first
                // name, e.g. "Иванов Иван". Types 2 and 3 describe where the contact belongs.
                switch (nameType) {
                    case 0:
                        result = person.fullName;
                        group = element;
                        break;

                    case 1:
                        result = person.lastName;
                        if (person.firstName.length() > 0) {
                            result = result + " " + person.firstName;
                        }
                        group = element;
                        break;

                    case 2:
                    case 3: {

                        // In single-organization mode, a visible contact is described by its main
                        // section's full name and its position for the current group key, joined
                        // as "Отдел, Должность". When both are empty, or outside that mode, the
                        // current group's name is used instead.
                        if (Element.isVisibleFor(element, group)) {
                            Element parent = person.mainSection;
                            String parentName = null;
                            if (GroupSeeder.isRvsOneOrg()) {
                                if (parent != null) {
                                    parentName = getNameResult(parent).name;
                                }

                                String positionName = person.getPositionName(NClient.getGroupKey());
                                StringBuilder builder = new StringBuilder();
                                if (!StringUtils.isEmpty(parentName)) {
                                    builder.append(parentName);
                                }
                                if (!StringUtils.isEmpty(positionName)) {
                                    if (builder.length() > 0) {
                                        builder.append(", ");
                                    }
                                    builder.append(positionName);
                                }
                                if (builder.length() > 0) {
                                    result = builder.toString();
                                    group = parent;
                                    break;
                                }
                            }
                            group = NClient.getCurrentGroup();
                            // No current group returns an empty name directly, so the contact is
                            // neither cached nor given its caption.
                            if (group == null) {
                                all.setName("");
                                return all;
                            }
                        } else {
                            // For a contact not visible from the given group, its current section
                            // takes precedence. No group, or the unknown-organization placeholder, gives an empty
                            // name that skips the fallback.
                            Element import_group = person.getCurrentSection();
                            if (import_group != null) {
                                group = import_group;
                            }
                            if (group == null || group.equals(Contact.unknownOrganization)) {
                                all.setName("");
                                return all;
                            }
                        }

                        // The chosen group's full display name, computed recursively as type 0,
                        // becomes the contact's description.
                        result = getNameResult(group).name;
                        break;
                    }

                    default:
                        group = element;
                        break;
                }
                break;

            case 4:
                // Without a group from the caller, the first element parsed from
                // talvovan_parent_group is used, then the last child.
                if (group == null) {
                    String string = element.getAttribute("talvovan_parent_group", "");
                    ArrayList<Element> groups = new ArrayList<>();
                    if (string.length() > 0 && Catalog.parseElementsWithDefault(groups, string, 4) > 0 && groups.size() > 0)
                        group = groups.get(0);
                    else
                        group = null;
                    if (group == null) {
                        group = element.getLastChild();
                    }
                }

                String groupShortName = element.getAttribute("group_name_short", "");
                if (group != null) {
                    int t = group.getType();
                    // In single-organization mode, a group that is the current user, while that
                    // user is a company, is formatted as an organization parent.
                    if (GroupSeeder.isRvsOneOrg() && ActiveUser.isCurrentUser(group)
                            && ActiveUser.isCompany()) {
                        t = 1;
                    }

                    // Organization parent: type 1 gives group_name_short, and type 2 gives
                    // group_in_org_type followed by the parent's full name. Type 0 yields "", so
                    // full names of such groups come from the caption fallback.
                    if (t == 1) {
                        result = formatOrgName(groupShortName, element.getAttribute("group_in_org_type", ""),
                                getNameResult(group).name, nameType);
                        if (nameType != 2) {
                            group = element;
                        }
                    } else {
                        // Other parents give the short name for type 1, or "Сервис"/"Группа" plus
                        // the parent's short name for type 2. Type 0 again yields "".
                        groupShortName = formatGroupName(groupShortName, Element.isAppElement(element) ? "Сервис" : "Группа", getShortName(group), nameType);
                        if (nameType != 2) {
                            group = element;
                        }
                        result = groupShortName;
                    }
                } else {
                    // With no group at all, the caller's legalForm acts as the full name and
                    // group_name_short as the short name.
                    result = formatLegalForm(nameType, groupShortName, legalForm);
                    group = element;
                }
                break;

            default:
                group = element;
                break;
        }

        // A non-empty result counts as derived and clears the flag. An empty one is recorded in
        // the cache under the same lock that getCacheSummary takes.
        if (result != null && result.length() != 0) {
            element = group;
            isCompany = false;
        } else {
            synchronized(cache) {
                cache.addPair(baseType, itemId);
            }

            // Fallback: types 0 and 1 use the caption, except that a pending non-contact gets "".
            // Type 2 gets a generic label for types 1, 4 and 9 and stays empty for the rest.
            switch (nameType)
            {
                case 0:
                case 1:
                    if (baseType == 2) {
                        result = element.getCaption();
                    } else {
                        result = element.isPending()? "" : element.getCaption();
                    }
                    break;

                case 2:
                    switch (baseType)
                    {
                        case 1:
                            result = "Организация";
                            break;

                        case 4:
                            result = "Сообщество";
                            break;

                        case 9:
                            result = "Форум";
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        all.setName(result);
        all.setSource(element);
        all.setCompany(isCompany);

        return all;
    }

    // nameType: 1 - краткое наименование, 2 - вид и наименование родителя, иначе пусто
    public static String formatGroupName(String shortName, String legalForm, String parentName, int nameType)
    {
        // Example: type 2 with "Группа" and parent "Ромашка" gives "Группа Ромашка". Trimming
        // drops the joining space when either side is null or empty.
        String name = "";
        switch (nameType) {
            case 1:
                name = StringUtils.orDefault(shortName, "");
                name = name.trim();
                break;

            case 2:
                name = StringUtils.orDefault(legalForm, "") + " " + StringUtils.orDefault(parentName, "");
                name = name.trim();
                break;

            default:
                break;
        }

        return name;
    }

    /**
     * Same shape as formatGroupName, except that type 1 does not trim the short name. A null or
     * empty legal form leaves only the caption once the result is trimmed.
     */
    public static String formatOrgName(String shortName, String legalForm, String caption, int nameType) {
        String name = "";
        switch (nameType) {
            case 1:
                name = StringUtils.orDefault(shortName, "");
                break;

            case 2:
                name = StringUtils.orDefault(legalForm, "") + " " + StringUtils.orDefault(caption, "");
                name = name.trim();
                break;

            default:
                break;
        }
        return name;
    }

    /**
     * In single- or multi-organization mode, the parent is a contact's main section, named with
     * type 0; a non-contact or a contact without a main section gives "". Otherwise the element's
     * own type-2 name is returned.
     */
    public static String getParentName(Element element) {
        NameResult result;
        if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsMultiOrg()) {
            if (element == null || !(element instanceof Contact)) {
                return "";
            }
            Contact contact = (Contact) element;
            Element group = contact.mainSection;
            if (group == null) {
                return "";
            }
            result = getNameResult(group);
        } else {
            result = getNameInfo(element);
        }

        return result.name;
    }

    /**
     * Наименование с указанием типа (формы)
     * @param nameType 0 = полное, 1 = краткое, 2 = адрес
     * @param legalForm ид. типа организации
     * @param shortName Краткое наименование
     */
    public static String formatNameWithType(int nameType, int legalForm, String shortName, String location)
    {
        // Domestic company names: type 0 puts the label before the quoted short name, e.g. code 2
        // and "Ромашка" give ООО "Ромашка". An empty short name leaves only the label, and an
        // empty label leaves only the short name.
        String name = "";
        switch (nameType) {
            case 0:
                // Вид формы
                name = legalFormLabel(legalForm, 0);
                if (name == null || name.length() == 0) {
                    // Наименование
                    name = StringUtils.orDefault(shortName, "");
                } else {
                    // Наименование
                    String opf = StringUtils.orDefault(shortName, "");
                    boolean appendName = shouldShowType(legalForm);
                    if (opf.length() > 0) {
                        name = appendName ? String.format("%s \"%s\"", name, opf) : opf;
                    }
                }
                break;

            // Type 1 reverses the order without quotes, e.g. "Ромашка, ООО", or gives only the
            // label when the short name is null or empty.
            case 1:
                // Наименование
                name = StringUtils.orDefault(shortName, "");
                // Вид формы
                String lf = legalFormLabel(legalForm, 1);
                if (lf != null && lf.length() > 0) {
                    if (name.length() > 0)
                        name = String.format("%s, %s", name, lf);
                    else
                        name = lf;
                }
                break;

            // Type 2 returns only the location, or "" when it is missing.
            case 2:
                location = StringUtils.orDefault(location, "");
                name = location;
                break;

            default:
                break;
        }

        return name;
    }

    /**
     * Serializes the cache as "type:id|" per pair, e.g. "1:42|4:7|", or returns "" when the cache
     * is null or empty. The loop holds the cache lock, so addPair in buildDisplayName cannot run
     * while it iterates.
     */
    public static String getCacheSummary() {
        String resultMessage = "";

        if (cache != null && cache.size() != 0) {
            StringBuilder builder = new StringBuilder();
            synchronized (cache) {
                for (IntPair pair : cache) {
                    if (pair != null) {
                        builder.append(String.format("%d:%d|", pair.x, pair.y));
                    }
                }
            }
            resultMessage = builder.toString();
        }

        return resultMessage;
    }

    /**
     * Нужно ли ставить вид формы перед наименованием в кавычках
     */
    public static boolean shouldShowType(int legalForm) {
        // True for every code except the four whose label legalFormLabel drops for legalForm 0 or
        // 1. formatNameWithType uses it to choose between the quoted and the bare form.
        return legalForm != 1 // ИП
                && legalForm != 12 // ГКФХ
                && legalForm != 15 // адвокат
                && legalForm != 16 // нотариус
                ;
    }

}
