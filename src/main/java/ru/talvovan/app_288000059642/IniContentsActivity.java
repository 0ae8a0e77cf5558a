/*
 * Shows the app's shared-preferences files as a read-only text report, with each stored value
 * turned into a readable form and given a Russian description where one is known. A static map
 * from section name to a SectionHandler (a describer and formatter pair) is rebuilt on every
 * start. It is first filled with the file names found in the app's shared_prefs directory, then
 * given handlers for known sections. buildContentsText walks that map, reads each section's
 * preferences, and passes every entry through formatValue and getDescription. Those two look a
 * handler up by exact or suffix name and turn any error into a fallback string. The EditText is
 * kept unchanged by a TextWatcher that puts the previous text back after every edit, and its
 * action menus are cut down to copy and select all.
 */
package ru.talvovan.app_288000059642;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.PrefsCache;

public class IniContentsActivity extends BaseActivity
                                 implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance and survives between screens; registerAllHandlers
     * clears and refills it. A key may map to null, meaning a preferences file was found but no
     * handler is known for it; such sections are still listed in the report.
     */
    public static HashMap<String,SectionHandler>sectionHandlers = new HashMap<>();


    /**
     * Pairs an optional describer with an optional formatter; either may be null, in which case
     * the neutral result below is used instead.
     */
    public static class SectionHandler {
        KeyDescriber describer = null;
        ValueFormatter formatter = null;

        public SectionHandler(KeyDescriber describer,ValueFormatter formatter) {
            this.describer = describer;
            this.formatter = formatter;
        }

        public String describe(String key) {
            // With no describer the description is the empty string, which buildContentsText
            // treats as "no description" and does not print.
            String rv = "";
            if (describer != null) {
                rv = describer.describe(key);
            }
            return rv;
        }


        public String format(String key,String srcValue) {
            // With no formatter the stored value is shown unchanged.
            String rv = srcValue;
            if (formatter != null) {
                rv = formatter.format(key,srcValue);
            }
            return rv;
        }
    }

    /** Exact section name first, then the first section whose name ends with it. */
    public static SectionHandler findHandler(String section) {
        SectionHandler rv = null;
        if (sectionHandlers != null) {
         if (sectionHandlers.size() != 0) {
             // A name mapped to null gives null here just as a missing name does, so both fall
             // through to the suffix scan below.
             rv = sectionHandlers.get(section);
             if (rv == null) {
                 // HashMap iteration order is unspecified, so when several names end with the
                 // section text, which handler wins is not fixed; for example "settings" could
                 // match either "font_settings" or "contact_list_settings". The value taken may
                 // itself be null, leaving the result null.
                 for (Map.Entry<String,SectionHandler>e : sectionHandlers.entrySet()) {
                     if (e != null) {
                         String key = e.getKey();
                         if (key != null && key.endsWith(section)) {
                             rv = e.getValue();
                             break;
                         }
                     }
                 }
             }
         }
        }
        return rv;
    }

    public static String getDescription(String section,String key) {
        String rv = null;
     // Any Throwable from lookup or from a describer is caught, so one faulty handler cannot stop
     // the whole report from being built.
     try {
            if (section != null) {
             SectionHandler handler = findHandler(section);
                if (handler != null) {
                    rv = handler.describe(key);
                }
            }
        }
        catch (Throwable ex) {
            // On failure the description falls back to an empty default, the same as when no
            // handler exists.
            return StringUtils.valueOrDefault(null,"");
        }
        return StringUtils.valueOrDefault(rv,"");
    }

    public static String formatValue(String section,String key,String srcValue) {
        // Starts from the stored value, so with a null section or no handler the raw value is
        // returned.
        String rv = srcValue;
     try {
            if (section != null) {
             SectionHandler handler = findHandler(section);
                if (handler != null) {
                    rv = handler.format(key,srcValue);
                }
            }
        }
        catch (Throwable ex) {
            // On failure the raw stored value is used rather than a partly formatted one.
            return StringUtils.valueOrDefault(srcValue,"");
        }
        return StringUtils.valueOrDefault(rv,"");
    }


    public interface KeyDescriber {
         String describe(String key);
    }

    public interface ValueFormatter {
        String format(String key,String srcValue);
    }

    /**
     * Rebuilds the section map from scratch: every preferences file found on disk becomes a
     * section, then the known sections get their handlers. It must run before buildContentsText,
     * which only reads sections present in the map.
     */
    private void registerAllHandlers() {
        sectionHandlers.clear();

        // Preference files live as XML files under the app's data directory in shared_prefs.
        File dir = new File(getApplicationInfo().dataDir, "shared_prefs");
        if (dir.exists() && dir.isDirectory()) {
            String[] list = dir.list();
            if (list != null) {
                for (int i = 0;i < list.length;i++) {
                    try {
                        String name = list[i];
                        if (name.endsWith(".xml")) {
                            // Removes the four-character ".xml" suffix, so "font_settings.xml"
                            // becomes the section "font_settings", the same name used with
                            // getSharedPreferences.
                            name = name.substring(0,name.length() - 4);
                        }
                        // A null value marks the file as a section without a handler;
                        // registerHandler later replaces it for known names, because get returns
                        // null for such entries and a new SectionHandler is created.
                        sectionHandlers.put(name,null);
                  } catch (Exception ex) {
                        AppLogger.logException(ex);
                    }
                }
            }
            AppLogger.logInfo("INITEST",list.toString());

        }

        // Handlers below are registered by exact section name; a section that has no file on disk
        // is still added to the map and will appear in the report.
        registerHandler("marks_list_settings", new KeyDescriber() {
            @Override
            public String describe(String key) {
                if (key != null  && key.equals("show_no_marks_reminder_message")) {
                    return "надо ли показывать информацию о назначении пометок";
                              }
                return null;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                if (key != null  && key.equals("show_no_marks_reminder_message")) {
                    // Only the exact value "show" counts as showing; any other value, including an
                    // empty one, is displayed as "не показывать".
                    if (srcValue != null && srcValue.equals("show")) {
                        return "показывать";
                    }
                    else {
                        return "не показывать";
                    }
                }
                return srcValue;
            }
        });

        // Registered with neutral handlers, so the section is listed with raw values and no
        // descriptions.
        registerHandler("registered_options_section", new KeyDescriber() {
            @Override
            public String describe(String key) {
                return "";
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                return srcValue;
            }
        });


        registerHandler("user_messages", new KeyDescriber() {
            @Override
            public String describe(String key) {
                String rv;
                if (key != null) {
                    if (key.startsWith("last_pos_for_user_")) {
                        rv = "запомненное положение для пользователя";
                        // replace strips the prefix, so "last_pos_for_user_42" leaves "42" and
                        // userId becomes 42; text that does not parse gives -1 and only the base
                        // phrase is returned.
                        String uid = key.replace("last_pos_for_user_","");
                        int userId = StringUtils.parseInt(uid,-1);
                        if (userId >= 0) {
                            // If the catalog finds an element for the id, its title is added,
                            // giving the base phrase, the title, then " [42]"; if not, the result
                            // is the base phrase followed by " [42]".
                            Element el = Catalog.findElement(userId,2);
                            if (el != null) {
                                rv = String.format("%s %s","запомненное положение для пользователя",el.getTitle());
                            }
                            rv = String.format("%s [%d]",rv,userId);
                        }
                        return rv;
                    }
                }
                return null;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                return srcValue;
            }
        });



        registerHandler("Msg_History_Prefs_File", new KeyDescriber() {
            @Override
            public String describe(String key) {
                String rv = null;

                if (key != null) {
                    String suff;

                    // The two prefixes differ at their ninth character ("t" against "d"), so the
                    // order of these checks does not matter and neither can swallow the other.
                    if (key.startsWith("last-msg-to-user")) {
                        rv = "последнее сообщение к пользователю";
                        suff = key.replace("last-msg-to-user","");
                    }
                    else if (key.startsWith("last-msg-date-to-user")) {
                        rv = "дата последнего сообщения к пользователю";
                        suff = key.replace("last-msg-date-to-user","");
                    }
                    else {
                        return null;
                    }
                    if (suff != null) {
                        // The suffix after the prefix is the user id; for "last-msg-to-user7" it
                        // is 7, and the description gets the catalog title when one is found, then
                        // " [7]".
                        int uid = StringUtils.parseInt(suff,-1);
                        if (uid >= 0) {
                            Element el = Catalog.findElement(uid,2);
                            if (el != null) {
                                rv = String.format("%s %s",rv,el.getTitle());
                            }
                            rv = String.format("%s [%d]",rv,uid);
                        }
                    }
                }
                return rv;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                String rv = srcValue;

                // Date keys hold a number; a positive one is shown as a formatted date and time,
                // while zero or text that cannot be parsed is left as stored.
                if (key != null  && key.startsWith("last-msg-date-to-user")) {
                    if (rv != null) {
                        long lt = StringUtils.parseLong(rv,0);
                        if (lt > 0) {
                            rv = StringUtils.formatDateTime(lt);
                        }
                    }
                }

                return rv;
            }
        });

        registerHandler("forum_messages", new KeyDescriber() {
            @Override
            public String describe(String key) {
                String rv = null;
                if (key != null) {
                    if (key.startsWith("last_pos_for_forum_")) {
                        rv = "запомненное положение для форума";
                        // After the prefix is removed, the text read up to the "_catid" marker,
                        // with "_id=" stripped, is parsed into catid, and the tokenizer's
                        // remainder, with "=" stripped, is parsed into id; a failed parse on
                        // either gives -1.
                        String rest = key.replace("last_pos_for_forum_","");
                        StringUtils.Tokenizer tkz = new StringUtils.Tokenizer(rest);
                        int catid = StringUtils.parseInt(tkz.readUntil("_catid").replace("_id=",""),-1);
                        int id = StringUtils.parseInt(tkz.rest().replace("=",""),-1);
                        if (catid >= 0 && id >= 0) {
                            Element el = Catalog.findElement(catid,id);
                            if (el != null) {
                                rv = String.format("%s %s","запомненное положение для форума",el.getTitle());
                            }
                            // The bracket shows id first and catid second, the reverse of the
                            // order the values are passed to findElement.
                            rv = String.format("%s [%d:%d]",rv,id,catid);
                        }
                    }
                }
                return rv;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                return srcValue;
            }
        });

        registerHandler("contact_list_settings", new KeyDescriber() {
            @Override
            public String describe(String key) {
                if (key != null  && key.equals("hide_offline_contacts")) {
                    return "скрывать контакты \"Не в сети\"";
                }
                return null;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                     if (key != null  && key.equals("hide_offline_contacts")) {
                if (srcValue != null) {
                    // Boolean.valueOf accepts only "true" in any letter case, so "TRUE" becomes
                    // "true" and any other text, such as "yes", becomes "false".
                    boolean f = Boolean.valueOf(srcValue);
                    srcValue = (f) ? "true" : "false";
                                           }
                              }
                return srcValue;
            }
        });

        // Uses the same hide_offline_contacts rule as contact_list_settings and also describes the
        // expanded-groups key, whose value is shown as stored.
        registerHandler("ini_section_contacts", new KeyDescriber() {
            @Override
            public String describe(String key) {
             if (key != null  && key.equals("hide_offline_contacts")) {
                    return "скрывать контакты \"Не в сети\"";
              }
                if (key != null  && key.equals("ini_expanded_groups_value")) {
                    return "группы контактов:раскрытость";
                                  }
                return null;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                if (key != null  && key.equals("hide_offline_contacts")) {
                    if (srcValue != null) {
                        boolean f = Boolean.valueOf(srcValue);
                        srcValue = (f) ? "true" : "false";
                    }
                }

                return srcValue;
            }
        });

        registerHandler("notification_layout_ini_section", new KeyDescriber() {
            @Override
            public String describe(String key) {
                if (key != null  && key.equals("notification_layout_ini_name")) {
                    return "шаблон уведомления";
                           }
                return null;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                return srcValue;
            }
        });


        registerHandler("notification_lastevents_ini_section", new KeyDescriber() {
            @Override
            public String describe(String key) {
                if (key != null) {
                    // Keys are either "<number>_last_events" or a bare number. For
                    // "3_last_events", nid is 3 and ev is true, giving the type title and " ->
                    // последние события"; for "3", ev is false and " -> последняя дата" is used.
                    boolean ev =(key.endsWith("_last_events"));
                    // Keys whose remaining text is not a number give -1 and so get no description.
                    int nid = StringUtils.parseInt(key.replace("_last_events",""),-1);
                    if (nid >= 0) {
                        return String.format("Уведомления:%s%s",
                                AppNotificationManager.getTypeTitle(nid)
                        ,   (ev) ? " -> последние события" : " -> последняя дата");
                                          }
                }
                return null;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                String rv = srcValue;
             // Event-list keys keep their stored value; every other key is read as a time in a
             // long and shown as a date when positive.
             if (key != null) {
                    if (key.endsWith("_last_events")) {
                        // event lists are shown as stored
                    }
                    else {
                        if (srcValue != null) {
                            long lt = StringUtils.parseLong(srcValue,0);
                            if (lt > 0) {
                                rv = StringUtils.formatDateTime(lt);
                            }
                        }
                    }
                }
                return rv;
            }
        });

        registerHandler("last_logged_user", new KeyDescriber() {
            @Override
            public String describe(String key) {
                String rv = null;
                if (key != null) {
                    if (key.equals("login")) {
                        rv = "логин последнего пользователя";
                    }
                    else if (key.equals("spwd")) {
                        rv = "sPwd последнего пользователя";
                    }
                    else if (key.equals("rvsid")) {
                        rv = "id последнего пользователя";
                    }
                    else if (key.equals("orgid")) {
                        rv = "id организации последнего пользователя";
                    }
                    else if (key.equals("time")) {
                        rv = "время последнего логина";
                    }
                    else if (key.equals("auto")) {
                        rv = "последний логин был автоматическим";
                    }
                    else if (key.equals("last_token")) {
                        rv = "последний token";
                    }
                    else if (key.equals("auto_denied")) {
                        rv = "автоматический логин запрещен";
                    }
                }
                return rv;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                String rv = srcValue;

                // Unlike most formatters here, the key is compared without a null check.
                if (key.equals("time")) {
                    if (rv != null) {
                        long lt = StringUtils.parseLong(rv,0);
                        if (lt > 0) {
                            // A positive stored time is shown as a date; zero or text that cannot
                            // be parsed is shown as "0" instead of the raw text.
                            rv = StringUtils.formatDateTime(lt);
                        }
                        else {
                            rv = "0";
                        }
                    }
                }
                else if (key.equals("auto")) {
                    if (rv != null) {
                        boolean f = Boolean.valueOf(rv);
                        rv = (f) ? "true" : "false";
                    }
                    else {
                        rv = "false";
                    }
                }
                else if (key.equals("auto_denied")) {
                    if (rv != null) {
                        boolean f = Boolean.valueOf(rv);
                        rv = (f) ? "true" : "false";
                    }
                    else {
                        rv = "false";
                    }
                }

                return rv;
            }
        });

        registerHandler("rvs_ini_section", new KeyDescriber() {
            @Override
            public String describe(String key) {
                String rv = null;

                if (key != null) {
                    if (key.equals("last_alive_time_ini_value")) {
                        rv = "время последней активности";
                    } else if (key.equals("start_testing_ini_value")) {
                        rv = "начало периода тестирования";
                    } else if (key.equals("time_testing_ini_value")) {
                        rv = "длительность тестирования";
                    }
                }
                return rv;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                String rv = srcValue;

                if (key != null) {
                    if (key.equals("last_alive_time_ini_value")) {
                        if (rv != null) {
                            long lt = StringUtils.parseLong(rv, 0);
                            if (lt > 0) {
                                rv = StringUtils.formatDateTime(lt);
                            }
                        }
                    } else if (key.equals("start_testing_ini_value")) {
                        if (rv != null) {
                            long lt = StringUtils.parseLong(rv, 0);
                            if (lt > 0) {
                                rv = StringUtils.formatDateTime(lt);
                            }
                        }
                    } else if (key.equals("time_testing_ini_value")) {
                        if (rv != null) {
                            // The duration is parsed as an int; a negative number or text that
                            // cannot be parsed is left as stored, and zero or more goes to
                            // formatDuration.
                            int sec = StringUtils.parseInt(rv, -1);
                            if (sec >= 0) {
                                rv = StringUtils.formatDuration(sec);
                            }
                        }
                    }
                }
                return rv;
            }
        });


        // Neutral handlers again: values are shown raw and no key gets a description.
        registerHandler("srk", new KeyDescriber() {
            @Override
            public String describe(String key) {
                return null;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                return srcValue;
            }
        });


        registerHandler("font_settings", new KeyDescriber() {
            @Override
            public String describe(String key) {
                String rv = null;
             if (key != null) {
                    if (key.equals("contacts_user_name_size")) {
                        rv = "высота имени пользователя в контактах";
                    } else if (key.equals("contacts_org_name_size")) {
                        rv = "высота названия организации в контактах";
                    } else if (key.equals("contacts_group_name_size")) {
                        rv = "высота названия группы в контактах";
                    } else if (key.equals("messages_text_size")) {
                        rv = "высота текста в переписке";
                    } else if (key.equals("messages_date_size")) {
                        rv = "высота даты сообщения в переписке";
                    } else if (key.equals("messages_linespacing_size")) {
                        rv = "межстрочный интервал в переписке";
                    } else if (key.equals("marks_text_size")) {
                        rv = "высота текста в пометке";
                    } else if (key.equals("marks_linespacing_size")) {
                        rv = "межстрочный интервал в пометке";
                    }
                }
                return rv;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                return srcValue;
            }
        });

        registerHandler("App_Settings_Prefs_File", new KeyDescriber() {
            @Override
            public String describe(String key) {
                String rv = null;

                if (key != null) {
                    if (key.equals("load_with_device_ini_param")) {
                        rv = "запуск при загрузке устройства";
                    } else if (key.equals("ini_contacts_main_menu_start_tab_name")) {
                        rv = "стартовая вкладка";
                    } else if (key.equals("silent_mode")) {
                        rv = "бесшумный режим";
                    } else if (key.equals("silent_mode_start")) {
                        rv = "начало бесшумного режима";
                    } else if (key.equals("silent_mode_end")) {
                        rv = "окончание бесшумного режима";
                    }
                }
                return rv;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                String rv = srcValue;

                if (key != null && key.equals("load_with_device_ini_param")) {
                    if (rv != null) {
                        boolean f = Boolean.valueOf(rv);
                        rv = (f) ? "true" : "false";
                    }
                }  else if (key != null && key.equals("ini_contacts_main_menu_start_tab_name")) {
                    if (rv != null) {
                        // The stored tab name is resolved to a tab and then to its display title,
                        // both through ContactsMainMenuActivity.
                        rv = ContactsMainMenuActivity.tabTitle(ContactsMainMenuActivity.resolveStartTab(rv));
                    }
                } else if (key != null && key.equals("silent_mode")) {
                    if (rv != null) {
                        boolean f = Boolean.valueOf(rv);
                        rv = (f) ? "true" : "false";
                    }
                }  else if (key != null && key.equals("silent_mode_start")) {
                    if (rv != null) {
                        long lt = StringUtils.parseLong(rv, 0);
                        if (lt > 0) {
                            // Silent-mode bounds are stored as long times; a positive one is shown
                            // with formatTime, while zero or text that cannot be parsed stays raw.
                            rv = StringUtils.formatTime(lt,false,true);
                        }
                    }
                } else if (key != null && key.equals("silent_mode_end")) {
                    if (rv != null) {
                        long lt = StringUtils.parseLong(rv, 0);
                        if (lt > 0) {
                            rv = StringUtils.formatTime(lt,false,true);
                        }
                    }
                }

                return rv;
            }
        });

        registerHandler("fonttests", new KeyDescriber() {
            @Override
            public String describe(String key) {
                String rv = null;
                if (key != null) {
                    if (key.equals("fonttests_name")) {
                        rv = "название шрифта";
                    } else if (key.equals("fonttests_spsize")) {
                        rv = "размер шрифта";
                    } else if (key.equals("fonttests_linespacingsize")) {
                        rv = "межстрочный интервал";
                    } else if (key.equals("fonttests_text")) {
                        rv = "тестовый текст";
                    }
                }
                return rv;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                return srcValue;
            }
        });

        registerHandler("send_report_options_section", new KeyDescriber() {
            @Override
            public String describe(String key) {
                // Starts from "" rather than null, but getDescription and buildContentsText treat
                // both as "no description", so unknown keys print nothing extra.
                String rv = "";

                if (key != null) {
                    if (key.equals("send_report_send_screenshot_value")) {
                        rv = "отправлять с логом скриншот";
                    } else if (key.equals("send_report_show_dialog_value")) {
                        rv = "показывать диалог перед отправкой лога";
                    }
                }
                return rv;
            }
        },new ValueFormatter() {
            @Override
            public String format(String key,String srcValue) {
                return srcValue;
            }
        });
    }

    /**
     * Merges into any existing handler: only the non-null parts replace the old ones, so a later
     * call can swap just the formatter. A null name, or a call with both parts null, leaves the
     * map unchanged.
     */
    public static void registerHandler(String sectionName,KeyDescriber describer,ValueFormatter formatter) {
        if (sectionName == null) {
            return;
        }
        if (describer == null && formatter == null) {
            return;
        }
        // An entry that maps to null (a file with no handler yet) gives null here, so a new
        // SectionHandler is created for it.
        SectionHandler sh = sectionHandlers.get(sectionName);
        if (sh != null) {
            if (describer != null) {
                sh.describer = describer;
            }
            if (formatter != null) {
                sh.formatter = formatter;
            }
        } else {
            sh = new SectionHandler(describer,formatter);
        }
        sectionHandlers.put(sectionName,sh);
    }



    private EditText reportText;

    private TextWatcher contentsWatcher = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the view and its action menus are set up here; the report text itself is filled in
        // by onStart.
        this.setContentView(R.layout.activity_ini_contents);

        this.reportText = (EditText) findViewById(R.id.activityIniContentsReportEditText);
        // Removing the background makes the editable field look like plain text.
        this.reportText.setBackground(null);

        // Only "copy" is offered for selected text
        this.reportText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            public boolean onActionItemClicked(ActionMode mode,MenuItem item) {
                // Returning false leaves the visible copy item to the system's default handling.
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode,Menu menu) {
                if (menu != null) {
                 for (int i = 0;i < menu.size();i++) {
                        MenuItem mi = menu.getItem(i);
                        if (mi != null) {
                            // Every item except copy is hidden, so cut, paste and similar edits
                            // cannot be started from a selection.
                            mi.setVisible(mi.getItemId() == android.R.id.copy);
                        }
                    }
                }

                // Returning true lets the action mode start with the reduced menu.
                return true;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onPrepareActionMode(ActionMode mode,Menu menu) {
                // The menu is filtered again on prepare, since the system may rebuild its items
                // after creation.
                if (menu != null) {
                 for (int i = 0;i < menu.size();i++) {
                        MenuItem mi = menu.getItem(i);
                        if (mi != null) {
                            mi.setVisible(mi.getItemId() == android.R.id.copy);
                        }
                    }
                }
                return true;
            }
        });
        // setCustomInsertionActionModeCallback is available from API 23, so on older devices the
        // insertion menu keeps its default items.
        if (SessionManager.isSdkAtLeast(23)) {
            this.reportText.setCustomInsertionActionModeCallback(new ActionMode.Callback() {

                public boolean onActionItemClicked(ActionMode mode,MenuItem item) {
                    return false;
                }

                public boolean onCreateActionMode(ActionMode mode,Menu menu) {
                    if (menu != null) {
                     for (int i = 0;i < menu.size();i++) {
                            MenuItem mi = menu.getItem(i);
                            if (mi != null) {
                                // For a caret with no selection only select all stays visible,
                                // which hides paste.
                                mi.setVisible(mi.getItemId() == android.R.id.selectAll);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode,Menu menu) {
                    if (menu != null) {
                     for (int i = 0;i < menu.size();i++) {
                            MenuItem mi = menu.getItem(i);
                            if (mi != null) {
                                mi.setVisible(mi.getItemId() == android.R.id.selectAll);
                            }
                        }
                    }
                    return true;
                }
            });
        }
    }

    /** Keeps the text read-only by restoring the previous text and selection after each edit. */
    private TextWatcher createSelectionWatcher() {
        return new TextWatcher() {

            // When true, the watcher is reacting to its own setText and must not record or revert
            // again.
            private boolean ignoring;
            private String lastText;
            private int selStart;
            private int selEnd;

            {
                this.ignoring = false;
                this.lastText = "";
                this.selStart = -1;
                this.selEnd = -1;
            }

            public void afterTextChanged(Editable s) {
                // setText below fires this watcher again; the nested afterTextChanged sees
                // ignoring set, clears it and returns, so the revert does not loop.
                if (this.ignoring) {
                    this.ignoring = false;
                    return;
                }
                this.ignoring = true;

                // Puts back the text saved before the edit; beforeTextChanged skips recording
                // while ignoring is true, so lastText still holds the original.
                IniContentsActivity.this.reportText.setText(this.lastText);
                int len = (this.lastText != null)
                          ? this.lastText.length() : -1;
                // The range is restored only when both ends fit the restored text; the starting -1
                // values, or a null text giving length -1, skip it.
                if ((selStart >= 0 && selStart <= len)
                    && (selEnd >= 0 && selEnd <= len)) {
                    IniContentsActivity.this.reportText.setSelection(this.selStart,this.selEnd);
                }

                this.ignoring = false;
            }

            public void beforeTextChanged(CharSequence s,int start,int count,int after) {
                if (!this.ignoring) {
                    // Records the text before the change and the span being replaced; for a paste
                    // over characters 5 to 8 (start 5, count 3), selStart is 5 and selEnd is 8, so
                    // that span is selected again after the revert.
                    this.lastText = s.toString();
                    this.selStart = start;
                    this.selEnd = start + count;
                }
            }

            public void onTextChanged(CharSequence s,int start,int before,int count) {
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start means changes made to preferences elsewhere are shown when the
        // screen comes back.
        reloadContents();
    }

    private void reloadContents() {
        // The old watcher must be removed first, or it would treat the new report text as an edit
        // and put the previous text back.
        IniContentsActivity.this.reportText.removeTextChangedListener(contentsWatcher);

        // Handlers are rebuilt before the text, since buildContentsText only lists sections
        // present in the map.
        this.registerAllHandlers();
        reportText.setText(this.buildContentsText());
       // A fresh watcher starts with empty saved text, so it must be attached only after the
       // report is set; attached earlier, it would record and restore the wrong contents.
       contentsWatcher = createSelectionWatcher();
        IniContentsActivity.this.reportText.addTextChangedListener(contentsWatcher);
    }


    public String buildContentsText() {
        StringBuilder repBuilder = new StringBuilder();

        // The application context is used, so reading preferences does not depend on this
        // activity.
        Context ct = ApplicationCustom.getAppContext();


        // Sections come out in HashMap order, so their order in the report is not fixed.
        Set<String>keys = sectionHandlers.keySet();

        for (String s : keys) {
            if (s == null) {
                continue;
            }

            repBuilder.append(String.format("Секция:%s\r\n", s));

            // The file name comes from PrefsCache.prefsName for the section, and each section is
            // read in private mode.
            SharedPreferences prefs = ct.getSharedPreferences(PrefsCache.prefsName(s,false),Context.MODE_PRIVATE);

            if (prefs != null) {
                Map<String,?> mm = prefs.getAll();
                if (mm != null) {
                    // Every stored type is printed through String.valueOf, so a stored boolean
                    // true reaches the formatter as the text "true".
                    Set<? extends Map.Entry<String,?>> t = mm.entrySet();
                    for (Map.Entry<String,?>e : t) {
                        String key = e.getKey();
                        Object value = e.getValue();
                        if (key != null) {
                            repBuilder.append(String.format("   Ключ->%s", key));
                        }
                        repBuilder.append(
                                (value != null)
                                        ? String.format("\r\n   Значение=%s",formatValue(s,key,String.valueOf(value)))
                                        : "\r\n   Значение=(не задано)");
                        String descr = getDescription(s,key);
                        // Empty descriptions, from unknown keys or sections without handlers, add
                        // no line at all.
                        if (descr != null && descr.length() > 0) {
                            repBuilder.append(String.format("\r\n      (%s)", getDescription(s,key)));
                        }
                        repBuilder.append("\r\n");
                        repBuilder.append("   -----");
                        repBuilder.append("\r\n");
                    }
                }
            }
            // Each section, even one with no keys, ends with this marker line.
            repBuilder.append("<<<<<<<<<<<<\r\n");
        }

        return repBuilder.toString();
    }


    @Override
    public void updateTitle() {
        super.updateTitle();
        // Sets the fixed screen title, then applies it through the base class.
        setScreenTitle("Содержимое ini");
        applyTitle();
    }

    @Override
    public void onClick(View v) {

    }

}
