/*
 * Reflects over R.drawable once in onCreate to gather the names, and gives that fixed list to a
 * DemoImageAdapter. Both buttons send clicks to onClick, which changes the adapter's scale and
 * rewrites the label from adapter.scalePercent.
 */
package ru.talvovan.app_288000059642;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.talvovan.app_288000059642.adapters.DemoImageAdapter;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ListViewUtils;

/**
 * Shows the "vmg_" drawables of R.drawable in a list, with two buttons that change the display scale
 * by 10 per click.
 */
public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {
	private TextView currValueView;
	private DemoImageAdapter adapter;

	@Override
	public void setupTitle() {
		super.setupTitle();
		setActivityTitle("VMG-ресурсы");
		updateTitleBar();
	}

	// Collects the names of the public "vmg_" fields
	private ArrayList<String> collectVmgFieldNames(){
		ArrayList<String> res = new ArrayList<>();
		// getFields returns public fields only, and reflection does not promise any order, so the
		// list follows whatever order the runtime returns.
		Field[] fields = R.drawable.class.getFields();
		for(Field field:fields){
			try {
				String name = field.getName();
				if(name != null && name.startsWith("vmg_")){
					res.add(name);
				}
			}catch(Exception e){
				AppLogger.logException(e);
			}
		}
		return res;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.vmgDemoBtnInc:
				adapter.adjustScale(10);
				// "%.0f%%" drops the decimals and adds a percent sign, so 110.0 shows as "110%".
				// The label is read back from the adapter after each change.
				currValueView.setText(String.format("%.0f%%", adapter.scalePercent));
				break;
			case R.id.vmgDemoBtnDec:
				adapter.adjustScale(-10);
				currValueView.setText(String.format("%.0f%%", adapter.scalePercent));
				break;
			default:
				break;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmg_demo);
		currValueView = (TextView)findViewById(R.id.vmgDemoCurrValue);
		Button decBtn = (Button)findViewById(R.id.vmgDemoBtnInc);
		Button incBtn = (Button)findViewById(R.id.vmgDemoBtnDec);
		// Both buttons share this activity as listener; onClick tells them apart by view id.
		decBtn.setOnClickListener(this);
		incBtn.setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.vmgDemoListView);
		ListViewUtils.styleListView(listView, this, true);
		adapter = new DemoImageAdapter(VMGDemoActivity.this, collectVmgFieldNames());
		listView.setAdapter(adapter);
    }

}
