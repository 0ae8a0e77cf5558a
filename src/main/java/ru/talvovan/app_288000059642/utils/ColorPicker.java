/*
 * Shows a modal color chooser dialog and keeps one static RGB color that its sliders, number
 * fields, hex field and preset tiles all edit. showColorPicker resets that color, builds the
 * dialog and gives each control a listener object. Each listener writes through
 * setCurrentColorComponent or setCurrentColorFromHtml, which on success call back into
 * updateColorTexts, updateColorSeekBar or syncAllViews to refresh the other controls. While those
 * refresh methods write to the views, the static isUpdating flag makes the listeners ignore the
 * changes. The caller gets code 0 with the color on OK, and code 1 with 0 on cancel or any other
 * dismissal.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;

/**
 * ColorPicker - работа с цветами <br> Пример: <br> <code><br> // Вызов диалога,
 * цвет в параметре передается в виде int <br> ColorPicker.showColorPicker(this,
 * someColor, new ColorSelectListener(){ <br> @Override<br> public void onColorSelected(int
 * returnCode, int returnColor) {<br> // actions on return value...<br> }<br> }); <br>
 *
 */

public class ColorPicker
{
	/**
	 * Current red component, 0 to 255; red, green and blue together form the single color that
	 * every control of the dialog reads and writes.
	 */
	private static int red = 0;
	private static int green = 0;
	private static int blue = 0;
	/**
	 * The open dialog, kept static so the next showColorPicker call and the OK and cancel handlers
	 * can dismiss it; it is set back to null once they have closed it.
	 */
	private static Dialog dialog = null;
	private static PopupWindow popupWindow = null;// Всплывающее окно
	/**
	 * Text size for the number and hex fields, set in showColorPicker before any
	 * limitEditTextWidth call, which applies it and measures widths with it.
	 */
	public static float density;
	/**
	 * Set while an update method writes to the views; the text watchers and the seek bar listener
	 * return early while it is true, so programmatic setText and setProgress calls do not feed
	 * back into the color.
	 */
	static boolean isUpdating;

	/**
	 * Called by the setter methods only after a value was accepted and stored, so the caller can
	 * refresh the other views from the static components.
	 */
	public interface ColorChangeListener
	{
		void onChanged();
	}

	public interface ColorSelectListener
	{
		/**
		 * Выбор цвета
		 *
		 * @param returnCode 0 - ОК, 1 - отмена
		 */
		void onColorSelected(int returnCode, int returnColor);
	}

	/**
	 * Показать диалог выбора цвета
	 */
	public static void showColorPicker(BaseActivity activity, int inColor, ColorSelectListener selectListener)
	{
		// Resetting to zero first means that if setCurrentColor falls back to the previous values,
		// it restores black rather than the last dialog's color.
		red = 0;
		green = 0;
		blue = 0;
		isUpdating = false;

		// Whatever earlier dialog is still open is closed first, because the static fields can
		// track only one; this happens even when activity turns out to be null.
		BaseActivity.dismissPopup(popupWindow);// закрываем ранее открытые окна
		popupWindow = null;
		BaseActivity.dismissDialog(dialog);// закрываем ранее открытые окна
		dialog = null;

		// With no activity the method returns after closing the old dialog, and selectListener is
		// not called.
		if (activity == null)
		{
			AppLogger.logError("CPD", "showDialogForReminderDateTimePick no context");
			return;
		}

		// Splits inColor into the static components; every control below is initialised from them.
		setCurrentColor(inColor);
		popupWindow = null;

		LayoutInflater inflater = BaseActivity.getInflater(activity);
		LinearLayout popupLayout = (LinearLayout) inflater.inflate(R.layout.color_picker_dialog_layout, null);
		// All views used below are found inside popupLayout, which becomes the dialog's content.
		dialog = DialogFactory.createDialog(activity, popupLayout);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background lets the nine-patch images set below form the visible
		// frame of the dialog.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// размер шрифта для полей ввода
		density = TextStyleUtils.getMediumTextSizeOr((int) FontSettingsController.getContactsOrgNameSize());

		// верхняя часть
		LinearLayout topLl = (LinearLayout) (popupLayout.findViewById(R.id.colorPickerDialogTopPart));
		WebCompat.setBackgroundCompat(topLl, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top));
		// заголовок
		int temp_padding = TextStyleUtils.dpToPx(15f, activity);
		LinearLayout temp_ll = (LinearLayout) popupLayout.findViewById(R.id.colorPickerDialogCaptionLayout);
		WebCompat.setBackgroundCompat(temp_ll, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content));

		temp_ll.setPadding(0, 0, 0, temp_padding);

		// средняя часть
		temp_padding = TextStyleUtils.dpToPx(10f, activity);
		temp_ll = (LinearLayout) popupLayout.findViewById(R.id.colorPickerDialogMiddlePart);
		WebCompat.setBackgroundCompat(temp_ll, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content));
		temp_ll.setPadding(temp_padding, 0, temp_padding, 0);

		// нижняя часть
		temp_ll = (LinearLayout) popupLayout.findViewById(R.id.colorPickerDialogBottomPart);
		WebCompat.setBackgroundCompat(temp_ll, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom));

		// изменение типа шрифта
		TextStyleUtils.applyTypefaceAndSize((TextView) popupLayout.findViewById(R.id.colorPickerDialogCaptionText), activity);
		TextStyleUtils.applyTypefaceAndSize((TextView) popupLayout.findViewById(R.id.colorPickerDialogChoseColorCaptionText), activity);
		TextStyleUtils.applyTypefaceAndSize((TextView) popupLayout.findViewById(R.id.colorPickerDialogHtmlCaptionText), activity);

		// цвета предопределенные
		LinearLayout defColorsLayout = (LinearLayout) (popupLayout.findViewById(R.id.colorPickerDialogDefColorsLayout));
		// получение размера отображения
		Point size = ScreenUtils.getActivityDisplaySize(activity);
		// The smaller display dimension sizes the preset tiles, so tile size does not depend on
		// orientation. Example: a 1080 by 1920 display gives 1080.
		int workTempInt = Math.min(size.x, size.y);

		// квадрат выбранного цвета
		LinearLayout ll = (LinearLayout) (popupLayout.findViewById(R.id.colorPickerDialogChosenColorLayout));
		ll.setBackgroundColor(Color.rgb(red, green, blue));
		// красный
		SeekBar curSeekBar = (SeekBar) (popupLayout.findViewById(R.id.colorPickerDialogRedSeekBar));
		// tintSeekBar also sets the maximum to 255, which must happen before setProgress; with the
		// default maximum of 100, a component such as 200 would be clamped.
		tintSeekBar(curSeekBar, Color.parseColor("#F00000"));
		// The tag holds the component index as a string; ColorSeekBarListener reads it back to
		// know which component this bar controls.
		curSeekBar.setTag(String.valueOf(0));
		// setProgress runs before the seek bar listener is attached further down, so the initial
		// position triggers no update.
		curSeekBar.setProgress(red);
		EditText colorNumEdit0 = (EditText) (popupLayout.findViewById(R.id.colorPickerDialogRedEdit));// красным
		// зеленый
		curSeekBar = (SeekBar) (popupLayout.findViewById(R.id.colorPickerDialogGreenSeekBar));
		tintSeekBar(curSeekBar, Color.parseColor("#008000"));
		curSeekBar.setTag(String.valueOf(1));
		curSeekBar.setProgress(green);
		EditText colorNumEdit1 = (EditText) (popupLayout.findViewById(R.id.colorPickerDialogGreenEdit));// зеленым
		// синий
		curSeekBar = (SeekBar) (popupLayout.findViewById(R.id.colorPickerDialogBlueSeekBar));
		tintSeekBar(curSeekBar, Color.parseColor("#0000CF"));
		curSeekBar.setTag(String.valueOf(2));
		curSeekBar.setProgress(blue);
		EditText colorNumEdit2 = (EditText) (popupLayout.findViewById(R.id.colorPickerDialogBlueEdit));// синим
		// html
		EditText htmlColorNumEdit0 = (EditText) (popupLayout.findViewById(R.id.colorPickerDialogHtmlColorEdit));// html
		ColorPicker.limitEditTextWidth(htmlColorNumEdit0, 7, activity);
		// Six uppercase hex digits, two per component, without a leading '#'. Example: red 255,
		// green 128, blue 0 gives FF8000.
		htmlColorNumEdit0.setText(String.format("%02X%02X%02X", red, green, blue));
		// красный
		ColorPicker.limitEditTextWidth(colorNumEdit0, 3, activity);
		// The initial text is set before the watcher is attached, so filling the field does not
		// run the watcher.
		colorNumEdit0.setText(String.valueOf(red));
		// Each number field's watcher gets its own bar, the shared hex field and the preview
		// square, which it refreshes after an accepted edit.
		colorNumEdit0.addTextChangedListener(createTextWatcher(0, activity,
			(SeekBar) popupLayout.findViewById(R.id.colorPickerDialogRedSeekBar), htmlColorNumEdit0, ll));
		// зеленый
		ColorPicker.limitEditTextWidth(colorNumEdit1, 3, activity);
		colorNumEdit1.setText(String.valueOf(green));
		colorNumEdit1.addTextChangedListener(createTextWatcher(1, activity,
			(SeekBar) popupLayout.findViewById(R.id.colorPickerDialogGreenSeekBar), htmlColorNumEdit0, ll));
		// синий
		ColorPicker.limitEditTextWidth(colorNumEdit2, 3, activity);
		colorNumEdit2.setText(String.valueOf(blue));
		colorNumEdit2.addTextChangedListener(createTextWatcher(2, activity,
			(SeekBar) popupLayout.findViewById(R.id.colorPickerDialogBlueSeekBar), htmlColorNumEdit0, ll));

		// слушатель изменения значений
		ColorSeekBarListener colorSeekBarListener = new ColorSeekBarListener(colorNumEdit0, colorNumEdit1, colorNumEdit2, activity,
			htmlColorNumEdit0, ll);
		((SeekBar) popupLayout.findViewById(R.id.colorPickerDialogRedSeekBar)).setOnSeekBarChangeListener(colorSeekBarListener);
		((SeekBar) popupLayout.findViewById(R.id.colorPickerDialogGreenSeekBar)).setOnSeekBarChangeListener(colorSeekBarListener);
		((SeekBar) popupLayout.findViewById(R.id.colorPickerDialogBlueSeekBar)).setOnSeekBarChangeListener(colorSeekBarListener);

		// заполнить пресеты цветов
		fillDefaultColors(activity, defColorsLayout, workTempInt, new ColorTileClickListener(activity, colorNumEdit0, colorNumEdit1,
			colorNumEdit2, (SeekBar) popupLayout.findViewById(R.id.colorPickerDialogRedSeekBar),
			(SeekBar) popupLayout.findViewById(R.id.colorPickerDialogGreenSeekBar),
			(SeekBar) popupLayout.findViewById(R.id.colorPickerDialogBlueSeekBar), htmlColorNumEdit0, ll));

		// OK reports code 0 with the current color, then removes the dismiss listener before
		// dismissing, so the caller does not also receive code 1 from it.
		ImageButton okButton = (ImageButton) popupLayout.findViewById(R.id.colorPickerDialogBtnOk);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selectListener != null)
					selectListener.onColorSelected(0, currentColor());

				if (dialog != null)
					dialog.setOnDismissListener(null);
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});

		// Cancel reports code 1 with color 0 and, like OK, detaches the dismiss listener first so
		// the cancel is reported only once.
		ImageButton cancelButton = (ImageButton) popupLayout.findViewById(R.id.colorPickerDialogBtnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Закрываем окно выбора
				if (selectListener != null)
					selectListener.onColorSelected(1, 0);

				if (dialog != null)
					dialog.setOnDismissListener(null);
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});

		// Fires when the dialog is dismissed other than through the OK or cancel button, and
		// reports code 1.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// окно закрыто - сообщаем об отмене
				if (selectListener != null)
					selectListener.onColorSelected(1, 0);
			}
		});

		dialog.show();
	}

	/**
	 * Keeps only the red, green and blue bytes of inColor and drops alpha. Example: 0x80FF8000
	 * gives red 255, green 128, blue 0. If extraction throws, the previous components are put
	 * back, so the color is never half updated.
	 */
	private static void setCurrentColor(int inColor)
	{
		int tempColorRed = red;
		int tempColorGreen = green;
		int tempColorBlue = blue;
		try
		{
			red = Color.red(inColor);
			green = Color.green(inColor);
			blue = Color.blue(inColor);
		}
		catch (Exception ex)
		{
			red = tempColorRed;
			green = tempColorGreen;
			blue = tempColorBlue;
		}
	}

	/**
	 * Parses a color string such as #RRGGBB with Color.parseColor; on success the listener runs,
	 * on failure the listener is skipped, the error is logged and a toast is shown if the activity
	 * is still valid.
	 */
	static void setCurrentColorFromHtml(String htmlValue, BaseActivity activity, ColorChangeListener colorChangeListener)
	{
		try
		{
			setCurrentColor(Color.parseColor(htmlValue));
			if (colorChangeListener != null)
				colorChangeListener.onChanged();
			// The return keeps the logging and toast below for the failure path only.
			return;
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
		}
		AppLogger.logError("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s",
			StringUtils.getOrDefault(htmlValue, "(null)")));

		if (BaseActivity.isActivityValid(activity))
			Toast.makeText(activity, "Неправильное значение html-цвета!", Toast.LENGTH_LONG).show();
	}

	/** Установить компоненту текущего цвета */
	public static void setCurrentColorComponent(int colorComponentValue, int colorComponent, BaseActivity activity,
		ColorChangeListener colorChangeListener)
	{
		// Component indices are 0 red, 1 green, 2 blue; any other index is only logged, with no
		// toast and no listener call.
		if ((colorComponent != 0) && (colorComponent != 1) && (colorComponent != 2))
		{
			AppLogger.logError("CPD", String.format("setCurrentColorComponent wrong component=%d", colorComponent));
			return;
		}
		// Stays empty unless the value is out of range; the finally block shows a toast only when
		// it holds a message, so both return paths share the toast logic.
		String tempStr = "";

		try
		{
			// Values outside 0 to 255 leave the color unchanged. Example: 300 for component 1 logs
			// the error and toasts the green message, and the listener is not called.
			if ((colorComponentValue < 0) || (colorComponentValue > 0xFF))
			{
				switch (colorComponent)
				{
				case 0:
					tempStr = "Неправильное значение оттенка красного!"; break;
				case 1:
					tempStr = "Неправильное значение оттенка зеленого!"; break;
				case 2:
					tempStr = "Неправильное значение оттенка синего!"; break;
				}
				AppLogger.logError("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d",
					colorComponentValue, colorComponent));
				return;
			}

			switch (colorComponent)
			{
			case 0:
				red = colorComponentValue; break; // red
			case 1:
				green = colorComponentValue; break;// green
			case 2:
				blue = colorComponentValue; break;// blue
			}
			// The listener runs only after the component is stored, so the views it refreshes read
			// the new value.
			if (colorChangeListener != null)
				colorChangeListener.onChanged();
			return;
		}
		finally
		{
			if (tempStr.length() > 0)
				if (BaseActivity.isActivityValid(activity))
					Toast.makeText(activity, tempStr, Toast.LENGTH_LONG).show();
		}
	}

	private static int currentColor()
	{
		// Color.rgb always produces a fully opaque color, so the value given to the caller has no
		// transparency.
		return Color.rgb(red, green, blue);
	}

	/**
	 * Fixes the field width to fit simbolCount digit characters plus the field's horizontal
	 * padding, measured with the app typeface at the field's text size. Example: 3 leaves room for
	 * 999.
	 */
	public static void limitEditTextWidth(EditText editText, int simbolCount, Context context)
	{
		if (editText == null)
			return;

		TextStyleUtils.applyTypeface(editText, context);
		// The size must be applied before measuring, because the width below is computed from
		// editText.getTextSize().
		TextStyleUtils.setViewTextSize(editText, density);

		TextPaint tp = new TextPaint();
		tp.setTypeface(TextStyleUtils.getTypeface(ApplicationCustom.getAppContext()));
		tp.setTextSize(editText.getTextSize());
		StringBuilder tempStr = new StringBuilder();
		for (int i = 0; i < simbolCount; i++)
			tempStr.append("9");
		float textWidth = tp.measureText(tempStr.toString(), 0, tempStr.length()) + editText.getPaddingLeft() + editText.getPaddingRight();

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams((int) textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Zero weight keeps the parent LinearLayout from giving the field extra width beyond the
		// measured value.
		rowParams.weight = 0.0f;
		editText.setLayoutParams(rowParams);
	}

	public static void tintSeekBar(SeekBar seekBar, int color){
		if (seekBar == null) return;
		try
		{
			// A maximum of 255 makes progress equal the component value one to one; it is set
			// before tinting, so it holds even when a tinting call throws and the exception is
			// swallowed.
			seekBar.setMax(255);

			// SRC_IN keeps the shape of the thumb and track and replaces their color with the
			// given one.
			seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Rebuilds baseLayout as a 4 by 4 grid of tiles from the 16 preset colors, each tile tagged
	 * with its color string and sharing clickListener. A null layout or context or a non-positive
	 * size leaves the layout untouched.
	 */
	public static void fillDefaultColors(Context context, LinearLayout baseLayout, int layoutHeight, View.OnClickListener clickListener
	)
	{
		if ((baseLayout == null) || (context == null) || (layoutHeight <= 0))
			return;

		baseLayout.removeAllViews();
		baseLayout.setOrientation(LinearLayout.VERTICAL);

		// Tile width is a sixth of layoutHeight and tile height half that width. Example: 1080
		// gives tiles of 180 by 90 pixels.
		int tempInt = layoutHeight / 6;
		int[] colorSquareSize = new int[]
			{ tempInt, tempInt, tempInt, tempInt };
		// The list has exactly 16 entries, one per tile; colorCount walks it row by row, so the
		// order here is the grid order from top left to bottom right.
		ArrayList<String> arrList = new ArrayList<String>();
		arrList.add("#000000");
		arrList.add("#808080");
		arrList.add("#0000FF");
		arrList.add("#0080FF");
		arrList.add("#00FFFF");
		arrList.add("#FF0000");
		arrList.add("#FF0080");
		arrList.add("#FF00FF");
		arrList.add("#008000");
		arrList.add("#00FF00");
		arrList.add("#80FF80");
		arrList.add("#800080");
		arrList.add("#8000FF");
		arrList.add("#FFFF00");
		arrList.add("#FF8080");
		arrList.add("#FFFFFF");

		// Gap in pixels, added as top and left padding of each tile's wrapper.
		int borderSize = TextStyleUtils.dpToPx(3, context);

		// сетка 4x4 цветных плиток
		int colorCount = 0;
		for (int i = 0; i < 4; i++)
		{
			LinearLayout colorSquareRow = new LinearLayout(context);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			colorSquareRow.setOrientation(LinearLayout.HORIZONTAL);
			colorSquareRow.setGravity(Gravity.CENTER_VERTICAL);
			colorSquareRow.setLayoutParams(rowParams);

			for (int j = 0; j < 4; j++)
			{
				LinearLayout colorSquere2Layout = new LinearLayout(context);
				rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				// Weight 1 spreads the four wrappers evenly across the row.
				rowParams.weight = 1f;
				colorSquere2Layout.setOrientation(LinearLayout.HORIZONTAL);
				colorSquere2Layout.setGravity(Gravity.CENTER_VERTICAL);
				colorSquere2Layout.setLayoutParams(rowParams);
				colorSquere2Layout.setPadding(borderSize, borderSize, 0, 0);

				LinearLayout colorSquereLayout = new LinearLayout(context);
				rowParams = new LinearLayout.LayoutParams(colorSquareSize[j], colorSquareSize[j] / 2);
				colorSquereLayout.setOrientation(LinearLayout.HORIZONTAL);
				colorSquereLayout.setLayoutParams(rowParams);
				Drawable shapeDrawable = DrawableUtils.getDrawable(context, R.drawable.color_tile_background);
				String currentColor = arrList.get(colorCount);
				if (shapeDrawable != null){
					Drawable.ConstantState cS = shapeDrawable.getConstantState();
					// The drawable is copied through its constant state and mutated, so setting
					// this tile's color does not change other drawables loaded from the same
					// resource.
					GradientDrawable shapeDrawableCopy = (GradientDrawable) cS.newDrawable().mutate();
					shapeDrawableCopy.setColor(Color.parseColor(currentColor));
					WebCompat.setBackgroundCompat(colorSquereLayout, shapeDrawableCopy);
				}
				// The tag carries the color string to ColorTileClickListener, which passes it to
				// setCurrentColorFromHtml.
				colorSquereLayout.setTag(currentColor);
				colorSquereLayout.setOnClickListener(clickListener);

				colorSquere2Layout.addView(colorSquereLayout);

				colorCount++;
				colorSquareRow.addView(colorSquere2Layout);
			}
			baseLayout.addView(colorSquareRow);
		}
	}

	/**
	 * Wraps ColorTextWatcher; component selects which of the static components the field edits.
	 */
	public static TextWatcher createTextWatcher(final int component, final BaseActivity activity, final SeekBar textSeekBar,
		final EditText textHtmlColor, final LinearLayout baseLayout)
	{
		return new ColorTextWatcher(component, activity, textSeekBar, textHtmlColor, baseLayout);
	}

	/**
	 * Refresh after a number field changed: moves the bar and rewrites the hex field and preview,
	 * but leaves the edited field alone so the user's typing is not overwritten. isUpdating stays
	 * set until the finally block, even on the early return.
	 */
	static void updateColorSeekBar(int component, SeekBar textSeekBar, EditText textHtmlColor, LinearLayout baseLayout)
	{
		isUpdating = true;
		try
		{
			int tempInt = -1;
			switch (component)
			{
			case 0:
				tempInt = red; break; // red
			case 1:
				tempInt = green; break;// green
			case 2:
				tempInt = blue; break;// blue
			}
			// tempInt stays -1 only for an unknown component, since stored components are never
			// negative.
			if (tempInt < 0)
			{
				AppLogger.logError("CPD", String.format("invalidateCurrentColor wrong mode=%d", component));
				return;
			}

			if (textSeekBar != null)
			{
				try
				{
					textSeekBar.setProgress(tempInt);
				}
				catch (Exception ignored)
				{
				}
			}

			if (textHtmlColor != null)
			{
				try
				{
					int tempSelection = textHtmlColor.getSelectionStart();
					String tempString = String.format("%02X%02X%02X", red, green, blue);
					textHtmlColor.setText(tempString);
					// The caret keeps its position when it still fits the new text, otherwise it
					// moves to the end. Example: caret 5 in a six digit string stays at 5.
					textHtmlColor.setSelection(tempSelection < 0 || tempSelection > tempString.length() ? tempString.length()
							: tempSelection);
				}
				catch (Exception ignored)
				{
				}
			}

			if (baseLayout != null)
			{
				baseLayout.setBackgroundColor(Color.rgb(red, green, blue));
				if (baseLayout.getParent() != null)
					((View) baseLayout.getParent()).invalidate();
			}
		}
		finally
		{
			isUpdating = false;
		}
	}

	/**
	 * Refresh after a bar moved: rewrites that component's number field, the hex field and the
	 * preview, but not the bar that caused the change.
	 */
	static void updateColorTexts(int component, EditText textComponentValue, EditText textHtmlColor, LinearLayout baseLayout)
	{
		isUpdating = true;
		try
		{
			int tempInt = -1;
			switch (component)
			{
			case 0:
				tempInt = red; break; // red
			case 1:
				tempInt = green; break;// green
			case 2:
				tempInt = blue; break;// blue
			}
			if (tempInt < 0)
			{
				AppLogger.logError("CPD", String.format("invalidateCurrentColor wrong mode=%d", component));
				return;
			}

			// обновление текста компоненты
			if (textComponentValue != null)
			{
				try
				{
					int tempSelection = textComponentValue.getSelectionStart();
					String tempString = String.valueOf(tempInt);
					textComponentValue.setText(tempString);

					// Example: caret 3 in 255 and a new value of 7 gives text length 1, so the
					// caret moves to the end at 1.
					textComponentValue.setSelection(tempSelection < 0 || tempSelection > tempString.length() ? tempString.length()
							: tempSelection);
				}
				catch (Exception ignored)
				{
				}
			}

			// обновление текста html во всех случаях
			if (textHtmlColor != null)
			{
				try
				{
					int tempSelection = textHtmlColor.getSelectionStart();
					String tempString = String.format("%02X%02X%02X", red, green, blue);
					textHtmlColor.setText(tempString);
					textHtmlColor.setSelection(tempSelection < 0 || tempSelection > tempString.length() ? tempString.length()
							: tempSelection);
				}
				catch (Exception ignored)
				{
				}
			}

			// обновление макета выбранного цвета
			if (baseLayout != null)
			{
				baseLayout.setBackgroundColor(Color.rgb(red, green, blue));
				if (baseLayout.getParent() != null)
					((View) baseLayout.getParent()).invalidate();
			}
		}
		finally
		{
			isUpdating = false;
		}
	}

	/**
	 * Full refresh after a preset tile was chosen: the three number fields, the three bars, the
	 * hex field and the preview all take the static components. Caret positions are not kept here.
	 */
	static void syncAllViews(EditText textRed, EditText textGreen, EditText textBlue, SeekBar colorRed, SeekBar colorGreen,
		SeekBar colorBlue, EditText textHtmlColor, LinearLayout baseLayout)
	{
		isUpdating = true;
		try
		{
			// обновление текста r
			if (textRed != null)
				textRed.setText(String.valueOf(red));
			// обновление текста g
			if (textGreen != null)
				textGreen.setText(String.valueOf(green));
			// обновление текста b
			if (textBlue != null)
				textBlue.setText(String.valueOf(blue));

			// обновление r
			if (colorRed != null)
				colorRed.setProgress(red);
			// обновление g
			if (colorGreen != null)
				colorGreen.setProgress(green);
			// обновление b
			if (colorBlue != null)
				colorBlue.setProgress(blue);

			// обновление текста html
			if (textHtmlColor != null)
				textHtmlColor.setText(String.format("%02X%02X%02X", red, green, blue));
			// обновление макета выбранного цвета
			if (baseLayout != null)
				baseLayout.setBackgroundColor(Color.rgb(red, green, blue));
		}
		finally
		{
			isUpdating = false;
		}
	}
}
