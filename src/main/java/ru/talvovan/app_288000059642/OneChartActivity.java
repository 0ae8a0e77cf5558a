/*
 * Holds a chart id and last date for its log tag and saves the id under "CHART_ID_TAG"; clicks are
 * ignored.
 */
package ru.talvovan.app_288000059642;

import android.os.Bundle;
import android.view.View;

import ru.talvovan.app_288000059642.utils.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener {

	private int lastDate = 0;
	/**
	 * -1 stays as the saved id unless something assigns a chart.
	 */
	private int chartId = -1;

	@Override
	public String getTag() {
		return String.format("OneChartActivity:id=%d;lastDate=%d", chartId, lastDate);
	}

	@Override
	public void saveState(Bundle iData) {
		if (iData == null) return;
		try {
			BundleUtils.putInt(iData, "CHART_ID_TAG", chartId);
		} catch (Exception e) {};
	}

	@Override
	public void onClick(View v) {
	}
}
