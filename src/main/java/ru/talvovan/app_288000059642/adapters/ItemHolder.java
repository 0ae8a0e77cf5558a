package ru.talvovan.app_288000059642.adapters;

import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Запись элемента списка
 *
 */
public class ItemHolder 
{
	/** Слой элемента */
	public RelativeLayout layout;
	
	/** Надпись в элементе списка */
	public TextView label;
	
	/** Текст надписи элемента списка */
	public String text = null;
	
	/** Данные, связанные с элементом списка */
	public Object payload = null;
}
