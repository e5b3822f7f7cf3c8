/*
 * Lets the user pick a pregnancy stage and, for the later stages, a date and a baby gender, then
 * posts the choice to the server on a background thread. Tapping a stage item changes which detail
 * rows are shown and enables the next button, while the date picker and the gender dialog only
 * update fields and labels. saveStatus reads the selected view, sexIndex and the date text when it
 * sends. On success it writes the returned pregnancy value into the stored account, broadcasts a
 * profile change and closes. The "first" extra decides the button text and whether
 * SelectSexActivity opens afterwards.
 */
package com.sollerix.fanli.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.sollerix.fanli.android.R;
import com.sollerix.fanli.android.account.Account;
import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.network.NetUtil;
import com.sollerix.fanli.android.views.picker.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TreeMap;

import org.json.JSONObject;

public class StatusActivity extends BaseActivity {
	private View llDetail;
	private View llChooseSex;
	private View llPregnant;
	private View llPrepare;
	private View llBorn;
	private TextView tvNext;
	private TextView tvTime;
	private TextView tvTimeLabel;
	private TextView tvSex;
	private Calendar calendar;
	private View llChooseTime;
	private DatePicker datePicker;
	/**
	 * Null until a stage is tapped; afterwards it is the item whose selected state is on.
	 */
	private View selectedView = null; // 当前选中怀孕阶段的item
	/**
	 * Index into the gender dialog items, where 0 is boy and 1 is girl; it starts at 0 to match
	 * the initial "男宝宝" text.
	 */
	private int sexIndex = 0;
	private boolean firstTime;
	/**
	 * This format both fills tvTime and shapes the posted birthday, so the server gets
	 * year-month-day text.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


	View.OnClickListener sexClickListener = (View v) -> showSexDialog(v);
	View.OnClickListener stageClickListener = (View v) -> onStageSelected(v);

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);

		// A missing extra counts as a first run, which shows "下一步" and opens the next setup screen
		// after saving.
		firstTime = getIntent().getBooleanExtra("first", true);

		initToolbar(R.string.title_status);
		setLightStatusBar(Color.BLACK);
		initViews();
	}

	private void initViews() {
		llChooseSex = findViewById(R.id.ll_choose_sex);
		llDetail = findViewById(R.id.ll_detail);
		llPregnant = findViewById(R.id.ll_pregnant);
		llPrepare = findViewById(R.id.ll_prepare);
		llBorn = findViewById(R.id.ll_born);
		llPregnant.setOnClickListener(stageClickListener);
		llPrepare.setOnClickListener(stageClickListener);
		llBorn.setOnClickListener(stageClickListener);
		tvNext = findViewById(R.id.tv_next);
		if (firstTime)
			tvNext.setText("下一步");
		else
			tvNext.setText("保存");
		tvNext.setOnClickListener(v -> saveStatus(v));

		tvSex = findViewById(R.id.tv_sex);
		tvTime = findViewById(R.id.tv_time);
		tvTimeLabel = findViewById(R.id.tv_time_label);

		llChooseTime = findViewById(R.id.ll_choose_time);
		llChooseSex.setOnClickListener(sexClickListener);

		// The shown date starts at today, and the picker opens on the same day.
		calendar = Calendar.getInstance();
		tvTime.setText(dateFormat.format(calendar.getTime()));
		datePicker = new DatePicker(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		datePicker.setOnDateTimeSetListener(p -> onDatePicked(p));
		llChooseTime.setOnClickListener(v -> showDatePicker(v));
		tvSex.setText("男宝宝");
	}

	// 日期选择完成
	private void onDatePicked(DatePicker picker) {
		// Cloned so the activity's calendar is a separate object from the one the picker returns.
		calendar = (Calendar) picker.getSelectedDate().clone();
		tvTime.setText(dateFormat.format(calendar.getTime()));
	}

	// 显示日期选择界面
	private void showDatePicker(View v) {
		datePicker.show();
	}

	// 选择宝宝性别
	private void showSexDialog(View v) {
		new AlertDialog.Builder(this)
				.setTitle("宝宝性别")
				.setItems(new String[]{"男宝宝", "女宝宝"}, (dialog, which) -> onSexSelected(dialog, which))
				.show();
	}

	private void onSexSelected(DialogInterface dialog, int index) {
		// Only the index is kept; the request maps 0 to "1" and any other index to "2".
		sexIndex = index;
		if (sexIndex == 0)
			tvSex.setText("男宝宝");
		else
			tvSex.setText("女宝宝");
	}

	// 选择怀孕阶段
	private void onStageSelected(View v) {
		// Clears the previous item so only one stage looks selected.
		if (selectedView != null)
			selectedView.setSelected(false);
		// The preparing stage needs no date or gender, so the whole detail block is hidden.
		if (v == llPrepare) {
			llDetail.setVisibility(View.GONE);
		}
		else {
			llDetail.setVisibility(View.VISIBLE);
			// The pregnant stage asks only for a due date, while the born stage asks for gender
			// and birthday.
			if (v == llPregnant) {
				llChooseSex.setVisibility(View.GONE);
				tvTimeLabel.setText("预产期");
			}
			else {
				llChooseSex.setVisibility(View.VISIBLE);
				tvTimeLabel.setText("宝宝生日");
			}
		}
		selectedView = v;
		selectedView.setSelected(true);
		// Saving becomes possible once any stage has been chosen.
		tvNext.setEnabled(true);
	}

	private void saveStatus(View v) {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String[] params) {
				return requestSetPregnancy(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onSetPregnancyResult(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected void onSetPregnancyResult(String result) {
				super.onPostExecute(result);
				try {
					JSONObject resjson = new JSONObject(result);
					// Only state 200 updates the account; any other state shows the server message
					// and keeps the screen open.
					if (resjson.getInt("state") == 200) {
						JSONObject jobj = resjson.getJSONObject("data");
						Account account = AccountManager.getInstance(StatusActivity.this).loadAccount();
						account.setPregnancy(jobj.getInt("pregnancy"));
						account.saveToPreferences(StatusActivity.this);
						sendBroadcast(new Intent("com.sollerix.fanli.android.profile_change"));
						if (firstTime)
							startActivity(new Intent(StatusActivity.this, SelectSexActivity.class));
						finish();
					}
					else
						showToast(resjson.getString("message"));
				} catch (Exception e) {
					// A failed parse, including a null or non-JSON reply, ends here as a network
					// failure toast.
					e.printStackTrace();
					showToast(R.string.error_network_fail);
				}
			}

			protected String requestSetPregnancy(String... params) {
				TreeMap<String, String> args = new TreeMap<>();
				JSONObject baby = new JSONObject();
				try {
					String pregnancyState;
					// Prepare sends "1" with an empty baby object, pregnant sends "2" with the
					// date, and any other selection sends "3" with gender and date.
					if (selectedView == llPrepare)
						pregnancyState = "1";
					else if (selectedView == llPregnant) {
						pregnancyState = "2";
						baby.put("birthday", tvTime.getText().toString());
					}
					else {
						pregnancyState = "3";
						baby.put("gender", sexIndex == 0 ? "1" : "2");
						baby.put("birthday", tvTime.getText().toString());
					}

					args.put("pregnancy", pregnancyState);
					// The baby object is sent as one JSON string field among the form arguments.
					args.put("baby", baby.toString());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return NetUtil.httpPost(StatusActivity.this, "/api/account/setpregnancy", args);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
