/*
 * A screen of technical functions. onCreate finds five text views and hands them to a
 * TechInfoPanel, which handles them. The activity itself adds only the font test path. When the
 * panel calls onFontTest, a password dialog is shown; its validator compares the input with
 * getServerTag, and its result listener decides whether FontTestActivity starts.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.marks.TechInfoPanel;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.CheckPwdDialog;

/**
 * Активити с техническими функциями приложения
 * <p/>
 * Для проверки шрифтов требуется ввод пароля
 */
public class TechInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Контроллер отображения для данного активити
     */
    private TechInfoPanel techInfoController;

    /**
     * Задает защитный пароль для проверки шрифтов
     *
     * @return защитный пароль для проверки шрифтов
     */
    private String getServerTag() {
        // The expected value is built on each call: the brand name from GroupSeeder with a fixed
        // suffix appended.
        return GroupSeeder.getBrandName() + "304";
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_info);

        TextView serverText = (TextView) findViewById(R.id.activityTechInfoServerText);
        TextView sendLog = (TextView) findViewById(R.id.activityTechInfoSendLog);
        TextView sendScreenshot = (TextView) findViewById(R.id.activityTechInfoSendScreenshot);
        TextView clearIni = (TextView) findViewById(R.id.activityTechInfoClearIni);
        TextView fontTest = (TextView) findViewById(R.id.activityTechInfoFontTest);

        // The password check lives in this listener, so the panel only reports that a font test
        // was requested.
        techInfoController = new TechInfoPanel(this, new TechInfoPanel.FontTestListener() {
            @Override
            public void onFontTest() {
                //Запрашиваем пароль
                CheckPwdDialog.show(TechInfoActivity.this, new CheckPwdDialog.PasswordValidator() {
                    @Override
                    public int validate(String inputtedPassword) {
                        // 0 - пустой ввод, 1 - неверный пароль, 2 - верный пароль
                        if (inputtedPassword == null || inputtedPassword.trim().length() == 0)
                            return 0;
                        else {
                            if (inputtedPassword.equals(getServerTag())) {
                                return 2;
                            } else {
                                return 1;
                            }
                        }
                    }
                }, new CheckPwdDialog.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        // FontTestActivity starts, under the fixed tag "tia:font_test", only when
                        // the dialog reports 0; any other result does nothing here.
                        if (result == 0) {
                            Intent intent = new Intent(TechInfoActivity.this, FontTestActivity.class);
                            startActivityWithTag(TechInfoActivity.this, intent, "tia:font_test");
                        }
                    }
                });
            }
        });

        // The panel takes the views in its own order (server, clear, font test, log, screenshot),
        // not the order of the lookups above.
        techInfoController.bindViews(serverText, clearIni, fontTest, sendLog, sendScreenshot);
    }

    @Override
    public String describe() {
        return "TechInfoActivity";
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();

        // The title comes from a string resource, and the menu is refreshed afterwards.
        setTitleText(StringUtils.loadString(this, R.string.action_tech_info));
        refreshMenu();
    }
}
