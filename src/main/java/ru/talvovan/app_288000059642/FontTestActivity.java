/*
 * Screen for trying out how text looks in a chosen system font, font size and extra line spacing,
 * with buttons that open debug screens, clear the database or start an app update. The font name
 * list is read by reflection from Typeface's private system font map. The picker dialog, the size
 * and spacing fields and their watchers, and the +/- buttons all write fontName, fontSize and
 * lineSpacing; refreshFields then brings the label and fields into line, and applyPreview applies
 * the values to the test text. These values and the test text are kept in the "fonttests"
 * preference group: they are loaded in onCreate, onStart and onResume, and saved in onPause and
 * onStop. The screen also shows density and screen size, and shows an update panel when UpdateTask
 * reports a non-negative status.
 */
package ru.talvovan.app_288000059642;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UpdateTask;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Handles clicks for every button on the screen through one switch on the view id. fontNames is
 * static, so all instances share one list, and each reload clears and refills it in place.
 */
public class FontTestActivity extends BaseActivity implements View.OnClickListener
{
    /** Список стандартных шрифтов. */
    private static List<String> fontNames = new ArrayList<>();

    /** Поле ввода тестового текста. */
    private EditText  textInput;

    /** Кнока выбора текущего шрифта. */
    private Button    setFontButton;

    /** Кнока установки умолчального шрифта. */
    private Button    setDefFontButton;

    /** Поле отображения текущего шрифта. */
    private TextView currFontNameView;

    /** Поле ввода размера шрифта. */
    private EditText  fontSizeInput;

    /** Кнока увеличения размера шрифта на единицу. */
    private Button    incSizeButton;

    /** Кнока уменьшения размера шрифта на единицу. */
    private Button    decSizeButton;

    /** Надпись перед полем ввода межстрочного интервала. */
    private TextView  lineSpacingCaption;

    /** Поле ввода межстрочного интервала. */
    private EditText  lineSpacingInput;

    /** Кнока увеличения межстрочного интервала на 0.1. */
    private Button    incLineSpacingButton;

    /** Кнока уменьшения межстрочного интервала на 0.1. */
    private Button    decLineSpacingButton;

    /** Панель "Выпущена новая версия". */
    private LinearLayout updateLayout;

    /** Кнока "Обновить". */
    private Button    updateButton;

    /** Панель с отображением DPI и разрешения устройства. */
    private TextView  dpiWidthView;

    /** Текущий шрифт. */
    private String    fontName = null;

    /** Размер текущего шрифта. */
    private float     fontSize = 0;

    /** Межстрочный интервал текущего шрифта. */
    private float     lineSpacing = 0;

    /** Если {@code true}, то надо пропустить один вызов обработчика изменения размера
     * шрифта. */
    private boolean   skipSizeWatcher = false;

    /** Если {@code true}, то надо пропустить один вызов обработчика изменения
     * интервала между строками. */
    private boolean   skipLineSpacingWatcher = false;

    /** Если {@code true}, то межстрочный интервал надо считать из поля отображения
     * текущего шрифта. Данное свойство неактуально для API ниже 16. */
    private boolean   readLineSpacing = false;

    /** Проверяет, есть ли системный шрифт с заданным именем. */
    private boolean hasFont(String fontName)
    {
        // A null name gives false. Any other name reloads the list first, so the answer reflects
        // the current system font map.
        return ( fontIndex(fontName) >= 0 );
    }

    /** Возвращает индекс шрифта в списке.
     * @param fontName Имя искомого шрифта.
     * @return Индекс шрифта или {@code -1} в случае неудачи. */
    private int fontIndex(String fontName)
    {
        // A null name returns -1 without running any reflection. The list is rebuilt on every
        // call, so a name that is missing from the map also gives -1, and the picker takes that as
        // "no item checked".
        if ( fontName != null )
        {
            loadFontNames();
            return fontNames.indexOf(fontName);
        }

        return -1;
    }

    /** Проверяет, применено ли к переданной гарнитуре имя шрифта, совпадающее с
     * каким-либо встроенным шрифтом.
     * @param tf Гарнитура для проверки.
     * @return Какой-либо из встроенных шрифтов переданной гарнитуры (возможно, первый)
     * или "unknown". */
    private String fontNameOf(Typeface tf)
    {
        // Looks up the name in reverse: it returns the first key in the map's iteration order
        // whose Typeface equals tf. Several names can share one Typeface, so which alias comes
        // back depends on that order. A null tf, no match or a reflection failure all give
        // "unknown".
        String res = "unknown";
        if ( tf != null )
        {
            try
            {
                // The field is static, so Field.get ignores the instance passed to it. Creating a
                // default typeface here only supplies that argument.
                Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                // If the private field is absent or can't be made accessible, the exception is
                // caught and logged below, and the method falls through to "unknown".
                Field f = Typeface.class.getDeclaredField("sSystemFontMap");
                f.setAccessible(true);
                Map<String, Typeface> sSystemFontMap = (Map<String, Typeface>)f.get(defaultTypeface);
                for ( Map.Entry<String, Typeface> entry : sSystemFontMap.entrySet() )
                {
                    // Typeface.equals is used for the comparison, so the match depends on how the
                    // platform defines equality for typefaces.
                    if ( entry.getValue().equals(tf) )
                    {
                        return entry.getKey();
                    }
                }
            }
            catch (Exception ex)
            {
                AppLogger.logException(ex);
            }
        }

        return res;
    }

    /** Заполняет список стандартных шрифтов возможными вариантами. */
    private void loadFontNames()
    {
        // The list is cleared before the reflective read, so a failed read leaves it empty rather
        // than holding the old names.
        fontNames.clear();
        try
        {
            Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field f = Typeface.class.getDeclaredField("sSystemFontMap");
            f.setAccessible(true);
            Map<String, Typeface> sSystemFontMap = (Map<String, Typeface>)f.get(defaultTypeface);
            for ( Map.Entry<String, Typeface> entry : sSystemFontMap.entrySet() )
            {
                // Only the keys are kept. Their order follows the map's iteration order, and that
                // order becomes the order of rows in the picker.
                fontNames.add(entry.getKey());
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }
    
    /** Обновляет информацию об устройстве (DPI и разрешения). */
    private void updateDeviceInfo()
    {
        if ( dpiWidthView != null )
        {
            // Builds one line of text, for example "DPI=480, SD=3.0, w=1080 px, h=1920 px", from
            // the density values and the screen size in pixels.
            String dpi = String.format("DPI=%s", String.valueOf(DrawableUtils.getDensityDpi()));
            String sd  = String.format(", SD=%s", String.valueOf(DrawableUtils.getDensity()));
            Point pt = getScreenSize();
            int w = pt.x;
            int h = pt.y;

            String size  = String.format(", w=%d px, h=%d px", w, h);

            dpiWidthView.setText(dpi + sd + size);
        }
    }

    /** Обновляет представление данных в полях формы в соответствии с текущими
     * значениями {@linkplain #fontName}, {@linkplain #fontSize},
     * {@linkplain #lineSpacing}.
     * @param updateEdits Указывает, надо ли обновлять соответствующие поля ввода. */
    private void refreshFields(boolean updateEdits)
    {
        // Fills in missing values from the current-font label. A name that isn't a system font
        // name is replaced by the reverse lookup of the label's typeface, which may be "unknown".
        // A size of zero or less is replaced by the label's text size converted from px to sp.
        if ( currFontNameView != null )
        {
            if ( !hasFont(fontName) )
            {
                fontName = fontNameOf(currFontNameView.getTypeface());
            }

            if ( fontSize <= 0 )
            {
                fontSize = TextStyleUtils.pxToSp(currFontNameView.getTextSize(), this);
            }

            // This is a one-shot request set by loadPrefs when no spacing was stored. It is
            // cleared before the SDK check, so on older APIs the spacing keeps its parsed value of
            // 0 and the read is not tried again. getLineSpacingExtra exists only from API 16.
            if ( readLineSpacing )
            {
                readLineSpacing = false;
                if ( SessionManager.isSdkAtLeast(16) )
                {
                    lineSpacing = currFontNameView.getLineSpacingExtra();
                }
            }
        }

        if ( currFontNameView != null )
        {
            // After the fallbacks above, the label shows the name actually in use, for example
            // "unknown" after the default-font button.
            currFontNameView.setText(fontName);
        }

        if ( fontSizeInput != null && updateEdits )
        {
            // Arms a one-time skip so that the afterTextChanged call caused by this setText is
            // swallowed. Without it, the size watcher would parse the value back, call
            // refreshFields again and reapply the preview. With updateEdits false the fields and
            // flags are left alone.
            skipSizeWatcher = true;
            fontSizeInput.setText(String.valueOf(fontSize));
        }

        if ( lineSpacingInput != null && updateEdits )
        {
            // Same guard for the line spacing watcher. Without it, that watcher would re-parse
            // the value written here.
            skipLineSpacingWatcher = true;
            lineSpacingInput.setText(String.valueOf(lineSpacing));
        }
    }

    /** Загружает параметры шрифтов и тестовый текст. */
    private void loadPrefs()
    {
        // Arms the size skip in advance. refreshFields(true) below also arms both skips before it
        // writes the fields.
        skipSizeWatcher     = true;

        // An empty stored name becomes null. hasFont(null) is false, so refreshFields then takes
        // the name from the label's typeface.
        fontName            = PrefsCache.getString2("fonttests",
                "fonttests_name",  "", true);
        if ( fontName.length() == 0 )
        {
            fontName = null;
        }
        // A missing or unparsable size becomes -1. refreshFields then replaces it with the label's
        // text size.
        fontSize            = StringUtils.parseFloat(
                PrefsCache.getString2("fonttests",
                        "fonttests_spsize", "", true), -1);
        String spacingStr   = PrefsCache.getString2("fonttests",
                "fonttests_linespacingsize", "", true);
        // Only a blank stored value asks refreshFields to read the label's spacing. Otherwise the
        // stored text is parsed, and an unparsable value gives 0.
        readLineSpacing     = ( spacingStr.trim().length() == 0 );
        lineSpacing         = StringUtils.parseFloat(spacingStr, 0);
        refreshFields(true);

        // The first run, with nothing stored, shows "Test text".
        String text = PrefsCache.getString2("fonttests",
                "fonttests_text",  "Test text", true);
        if ( textInput != null )
        {
            textInput.setText(text);
        }
    }

    /** Сохраняет параметры шрифтов и тестовый текст. */
    private void savePrefs()
    {
        // A null name is stored as an empty string, which loadPrefs maps back to null.
        PrefsCache.putString(
                "fonttests",
                "fonttests_name",
                StringUtils.ifNull(fontName, ""),
                true);

        PrefsCache.putFloat(
                "fonttests",
                "fonttests_spsize",
                fontSize,
                true);

        PrefsCache.putFloat(
                "fonttests",
                "fonttests_linespacingsize",
                lineSpacing,
                true);

        // Without an input view an empty test text is stored, replacing any earlier text.
        PrefsCache.putString(
                "fonttests",
                "fonttests_text",
                ( textInput != null ) ? textInput.getText().toString() : "",
                true);
    }

    /** Отображает текущие параметры шрифтов для текста. */
    private void applyPreview()
    {
        if ( textInput != null )
        {
            // The family is resolved by name with the normal style. fontName can be null or
            // "unknown", which Typeface.create does not treat as a known family.
            Typeface tf = Typeface.create(fontName, Typeface.NORMAL);
            textInput.setTypeface(tf);
            // fontSize holds sp, the unit refreshFields converts the label's pixel size into. The
            // spacing is passed as an extra line spacing value, as read from getLineSpacingExtra.
            TextStyleUtils.setViewTextSize(textInput, fontSize);
            TextStyleUtils.setDefaultLineSpacing(textInput, lineSpacing);
        }
    }

    /** Показывает диалог выбора шрифта из списка системных шрифтов. */
    private void showFontPicker(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Выбрать шрифт");
        builder.setNegativeButton("Отмена", null);

        // The adapter wraps the static list itself. fontIndex below reloads that same list object,
        // so the checked index and the rows always come from the same reload.
        loadFontNames();

        ArrayAdapter adapter = new ArrayAdapter<>(activity,
                android.R.layout.select_dialog_singlechoice, fontNames);

        // The current font's row starts checked. With -1 no row is checked.
        builder.setSingleChoiceItems(adapter, fontIndex(fontName), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // A row pick updates only the label, leaving the size and spacing fields
                // untouched, and then redraws the preview. The dismiss call is wrapped so a
                // failure to close the dialog is ignored.
                if ( which >= 0 )
                {
                    fontName = fontNames.get(which);
                    refreshFields(false);
                    applyPreview();
                }
                try { dialog.dismiss(); } catch (Exception ex) {}
            }
        });

        builder.show();
    }

    /* Метод BaseActivity */
    @Override
    public String getActivityName()
    {
        return "FontTestActivity";
    }

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        // The title comes from a string resource, and the changes take effect through
        // applyActionBarChanges.
        setActionBarTitle(StringUtils.getString(this, R.string.action_font_tests));
        applyActionBarChanges();
    }
    /* Метод BaseActivity end */

    /** Обновляет видимость панели "новая версия". */
    public void updateUpdateLayout()
    {
        // A non-negative status shows the panel and a negative one hides it. The panel is only
        // changed if the layout has been bound.
        int status = UpdateTask.getUpdateStatus();
        boolean visible = ( status >= 0 );

        if ( updateLayout != null )
        {
            updateLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /* Интерфейс Handler.Callback */
    @Override
    public boolean handleMessage(Message msg)
    {
        if ( super.handleMessage(msg) )
        {
            return true;
        }

        // Only a message whose what is 3 and arg1 is 7 is acted on, by recomputing the update
        // panel's visibility. Such messages still return false.
        switch (msg.what)
        {
            case 3:
                if ( msg.arg1 == 7 )
                {
                    updateUpdateLayout();
                }
                break;
        }

        return false;
    }
    /* Интерфейс Handler.Callback end */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that carry no Intent are dropped before the request code is checked.
        if ( data == null )
        {
            return;
        }

        switch ( requestCode )
        {
            // Only request 10 with RESULT_OK is examined. The "base_activity_" prefix is stripped
            // from the chosen key, and no key, "font_test" included, changes this screen.
            case 10:
                if ( resultCode == Activity.RESULT_OK )
                {
                    String resKey = BundleUtils.getString(data, "chosen_item_fragment", "");
                    if ( resKey.startsWith("base_activity_") )
                    {
                        resKey = resKey.replace("base_activity_", "");

                        if ( resKey.equals("font_test") )
                        {
                            // Ничего не делаем
                        }
                    }
                }
                break;
        }
    }

    /* Интерфейс View.OnClickListener */
    @Override
    public void onClick(View v)
    {
        Intent newIntent;
        switch ( v.getId() )
        {
            case R.id.activityFontTestIncSizeBtn:
                if ( fontSizeInput != null )
                {
                    // The size skip is not armed here, so the watcher parses the new text, for
                    // example 14.0 becoming "15.0", and then refreshes and applies the preview.
                    fontSize += 1;
                    fontSizeInput.setText(String.valueOf(fontSize));
                }
                break;
            case R.id.activityFontTestDecSizeBtn:
                // The button never lowers the size below 1: 2.0 becomes 1.0, while at 1.5 or less
                // the press does nothing.
                if ( fontSizeInput != null && fontSize > 1 )
                {
                    fontSize -= 1;
                    fontSizeInput.setText(String.valueOf(fontSize));
                }
                break;
            case R.id.activityFontTestIncLineSpacingBtn:
                if ( lineSpacingInput != null )
                {
                    // The watcher re-parses the text and applies the preview.
                    lineSpacing += 0.1f;
                    lineSpacingInput.setText(String.valueOf(lineSpacing));
                }
                break;
            case R.id.activityFontTestDecLineSpacingBtn:
                if ( lineSpacingInput != null )
                {
                    // There is no lower bound here, so repeated presses take the spacing below
                    // zero. The watcher passes that value to the preview as it is.
                    lineSpacing -= 0.1f;
                    lineSpacingInput.setText(String.valueOf(lineSpacing));
                }
                break;
            case R.id.activityFontTestSetFontBtn:
                showFontPicker(this);
                break;
            case R.id.activityFontTestSetDefFontBtn:
                // After the helper styles the test text, fontName is set to "unknown". That is not
                // a system font name, so refreshFields takes the name from the label's typeface,
                // and applyPreview then applies that name, size and spacing to the test text.
                TextStyleUtils.applyTypefaceAndSize(textInput, this);
                fontName = "unknown";
                refreshFields(false);
                applyPreview();
                break;
            case R.id.activityFontTestVMG:
                newIntent = new Intent(this, VMGDemoActivity.class);
                // Each child screen is started with its own tag string.
                BaseActivity.startChildActivity(this, newIntent, "fta:vmg");
                break;
            case R.id.activityFontTestINI:
                newIntent = new Intent(this, IniContentsActivity.class);
                startChildActivity(this, newIntent, "fta:ini");
                break;
            case R.id.activityFontTestShowDB:
                newIntent = new Intent(this, AndroidDatabaseManager.class);
                startChildActivity(this, newIntent, "fta:db");
                break;
            case R.id.activityFontTestClearDB:
                // Asks for confirmation. Only choice 2 acts: it resets the database helper and
                // then ends the process.
                ChoiceSet set = new ChoiceSet("База данных",
                        "Удалить все данные из базы данных?",
                        2, -3);
                DialogActivity.showDialog(this, set,
                        new ChoiceSet.OnChoiceListener()
                        {
                            @Override
                            public void onChoice(ChoiceSet set, int choice)
                            {
                                if ( choice == 2 )
                                {
                                    DbHelper.resetInstance();
                                    // Ending the process skips the rest of the lifecycle, so
                                    // savePrefs in onPause and onStop does not run for this exit.
                                    System.exit(0);
                                }
                            }
                        }, false);
                break;
            case R.id.activityFontTestUpdate:
                // A tap while an update is already running does not start a second one.
                if ( !UpdateTask.isUpdating() )
                {
                    // The task is given this activity as its context before execute is called.
                    UpdateTask.setContext(this);
                    new UpdateTask().execute();
                }
                break;
        }
    }
    /* Интерфейс View.OnClickListener end */

    /* Интерфейс ComponentCallbacks2 */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The screen size can change with the configuration, for example when the device is
        // rotated, so the DPI line is rebuilt.
        updateDeviceInfo();
    }
    /* Интерфейс ComponentCallbacks2 end */

    /* Методы Activity */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_font_tests);

        // Привязываем поля к представления
        currFontNameView     = (TextView)findViewById(R.id.activityFontTestCurrFontName);
        dpiWidthView         = (TextView)findViewById(R.id.activityFontTestsDPIWidthTextView);
        TextStyleUtils.setLargeTextSize(currFontNameView);
        TextStyleUtils.setLargeTextSize(dpiWidthView);

        TextStyleUtils.setLargeTextSize(findViewById(R.id.activityFontTestFontNameCaption));
        TextStyleUtils.setLargeTextSize(findViewById(R.id.activityFontTestFontSizeCaption));
        fontSizeInput        = (EditText)findViewById(R.id.activityFontTestFontSizeValue);
        TextStyleUtils.setLargeTextSize(fontSizeInput);
        setFontButton        = (Button)  findViewById(R.id.activityFontTestSetFontBtn);
        TextStyleUtils.setMediumTextSize(setFontButton);
        setDefFontButton     = (Button)  findViewById(R.id.activityFontTestSetDefFontBtn);
        TextStyleUtils.setMediumTextSize(setDefFontButton);
        incSizeButton        = (Button)  findViewById(R.id.activityFontTestIncSizeBtn);
        TextStyleUtils.setMediumTextSize(incSizeButton);
        decSizeButton        = (Button)  findViewById(R.id.activityFontTestDecSizeBtn);
        TextStyleUtils.setMediumTextSize(decSizeButton);
        lineSpacingCaption   = (TextView)findViewById(R.id.activityFontTestLineSpacingCaption);
        TextStyleUtils.setLargeTextSize(lineSpacingCaption);
        lineSpacingInput     = (EditText)findViewById(R.id.activityFontTestLineSpacingValue);
        TextStyleUtils.setMediumTextSize(lineSpacingInput);
        incLineSpacingButton = (Button)  findViewById(R.id.activityFontTestIncLineSpacingBtn);
        TextStyleUtils.setMediumTextSize(incLineSpacingButton);
        decLineSpacingButton = (Button)  findViewById(R.id.activityFontTestDecLineSpacingBtn);
        TextStyleUtils.setMediumTextSize(decLineSpacingButton);

        Button vmgButton   = (Button)  findViewById(R.id.activityFontTestVMG);
        TextStyleUtils.setMediumTextSize(vmgButton);
        vmgButton.setOnClickListener(this);

        Button iniButton   = (Button)  findViewById(R.id.activityFontTestINI);
        TextStyleUtils.setMediumTextSize(iniButton);
        iniButton.setOnClickListener(this);

        Button showDbButton   = (Button)  findViewById(R.id.activityFontTestShowDB);
        TextStyleUtils.setMediumTextSize(showDbButton);
        showDbButton.setOnClickListener(this);

        Button clearDbButton   = (Button)  findViewById(R.id.activityFontTestClearDB);
        TextStyleUtils.setMediumTextSize(clearDbButton);
        clearDbButton.setOnClickListener(this);
        // The clear-database button is shown only to a special authenticated user and is hidden
        // otherwise.
        clearDbButton.setVisibility(SessionManager.isSpecialAuthUser() ? View.VISIBLE : View.GONE);

        updateLayout         = (LinearLayout)findViewById(R.id.activityFontTestUpdateLayout);
        updateButton         = (Button)findViewById(R.id.activityFontTestUpdate);
        TextStyleUtils.setMediumTextSize(updateButton);
        // The update panel starts hidden. updateUpdateLayout in onStart and onResume decides
        // whether it appears.
        updateLayout.setVisibility(View.GONE);

        // Ставим обработчики
        setFontButton.setOnClickListener(this);
        setDefFontButton.setOnClickListener(this);
        incSizeButton.setOnClickListener(this);
        decSizeButton.setOnClickListener(this);
        incLineSpacingButton.setOnClickListener(this);
        decLineSpacingButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        textInput            = (EditText)findViewById(R.id.activityFontTestText);
        TextStyleUtils.setMediumTextSize(textInput);
        // The cast requires the drawable to be a NinePatchDrawable; any other drawable type throws
        // here.
        NinePatchDrawable bubbleIn = (NinePatchDrawable)DrawableUtils.getDrawable(this,
                R.drawable.msg_bg_in);
        WebCompat.setBackgroundCompat(textInput, bubbleIn);
        // Lets the test text scroll inside its own bounds.
        textInput.setMovementMethod(new ScrollingMovementMethod());

        // Подключаем обработчики изменений
        fontSizeInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
                // Nothing to do
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Consumes the one-time skip armed by refreshFields or loadPrefs.
                if ( skipSizeWatcher )
                {
                    skipSizeWatcher = false;
                    return;
                }

                // Empty, unparsable or non-positive input sets the size to 1. refreshFields(true)
                // then rewrites the field, for example clearing it yields "1.0", with the skip
                // armed so this watcher doesn't run again. Valid input is left as typed.
                fontSize = StringUtils.parseFloat(s.toString(), -1);
                boolean valid = ( fontSize > 0 );
                if ( !valid )
                {
                    fontSize = 1;
                }

                refreshFields(!valid);
                applyPreview();
                
            }
        });

        lineSpacingInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
                // Nothing to do
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if ( skipLineSpacingWatcher )
                {
                    skipLineSpacingWatcher = false;
                    return;
                }

                // Unparsable input gives 0. Negative values are accepted and passed on unchanged.
                lineSpacing = StringUtils.parseFloat(s.toString(), 0);

                // The field is left as the user typed it.
                refreshFields(false);
                applyPreview();

            }
        });

        // The stored values are loaded and applied right away. onStart and onResume load them
        // again but don't reapply the preview.
        loadPrefs();
        applyPreview();

        updateDeviceInfo();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves in both onPause and onStop, so the values survive whichever callback comes last.
        savePrefs();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads what onPause saved, so the fields, label and test text are rebuilt from the
        // preferences each time the screen resumes.
        loadPrefs();
        updateUpdateLayout();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        loadPrefs();
        updateUpdateLayout();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        savePrefs();
    }
    /* Методы Activity end */
}
