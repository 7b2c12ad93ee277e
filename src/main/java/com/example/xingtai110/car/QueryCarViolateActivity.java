/*
 * Collects input for a traffic-violation lookup: two text fields for the car number and its last
 * digits, plus two buttons that open single-choice dialogs for the plate character and the car
 * type. Each dialog stores the chosen index in a field and copies the matching array label onto
 * its button, so the field and the button text stay in step. onCreate inflates the layout before
 * initViews, because initViews finds every view by id.
 */
package com.example.xingtai110.car;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.xingtai110.R;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.widget.MenuActivity;

public class QueryCarViolateActivity extends MenuActivity implements View.OnClickListener{
	static final int QUERY_VIOLATE_INFO = 1;
	static final int CAR_RECORD = 2;
	private EditText mEditCarNum;
	private EditText mEditCarLastBit;
	private Button mBtnCarType;
	private Button mBtnSearch;
	private Button mBtnReset;
	private Button mBtnCarCharacter;
	private String carNum;
	private String carLastBit;
	private Button mBtnRecord;
	/**
	 * Index into the car_num_character array, used as the dialog's preselected item; reset also
	 * restores it to 4.
	 */
	private int mCarCharacter = 4;
	/**
	 * Index into car_type_array; 0 is both the starting value and the value reset restores.
	 */
	private int mCarType = 0;
	
	private void carCharacterSelect(){
		// The array is read again inside the listener, so the label shown is the one at the tapped
		// index; the dialog closes on the first tap.
		new AlertDialog.Builder(this).setSingleChoiceItems(getResources().getStringArray(R.array.car_num_character), mCarCharacter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCarCharacter = which;
				mBtnCarCharacter.setText(getResources().getStringArray(R.array.car_num_character)[which]);
				dialog.dismiss();
			}
		}).show();
	}
	
	private void carTypeSelect(){
		new AlertDialog.Builder(this).setSingleChoiceItems(getResources().getStringArray(R.array.car_type_array), mCarType, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCarType = which;
				mBtnCarType.setText(getResources().getStringArray(R.array.car_type_array)[which]);
				dialog.dismiss();
			}
		}).show();
	}
	
	@Override
	public void initViews() {
		super.initViews();
		mTopBtnLeftUser.setVisibility(View.GONE);
		mTopTextView.setText(getResources().getString(R.string.query_violate));
		mEditCarNum = (EditText) findViewById(R.id.query_violate_car_number);
		mEditCarLastBit = (EditText) findViewById(R.id.query_violate_car_last_6_bit);
		mBtnCarType = (Button) findViewById(R.id.query_violate_car_type);
		// Shows the label for the current mCarType index, so the button matches the item the
		// dialog will preselect.
		mBtnCarType.setText(getResources().getStringArray(R.array.car_type_array)[mCarType]);
		mBtnCarType.setOnClickListener(this);
		mBtnSearch = (Button) findViewById(R.id.query_violate_search);
		mBtnSearch.setOnClickListener(this);
		mBtnReset = (Button) findViewById(R.id.query_violate_reset);
		mBtnReset.setOnClickListener(this);
		mBtnCarCharacter = (Button) findViewById(R.id.query_violate_car_character);
		mBtnCarCharacter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.query_violate_car_character:
			carCharacterSelect();
			break;
		case R.id.query_violate_car_type:
			carTypeSelect();
			break;
		case R.id.query_violate_reset:
			mEditCarNum.setText("");
			mEditCarLastBit.setText("");
			// Both indexes and both button labels are reset together, so the next dialog opens on
			// the item the button shows.
			mCarType = 0;
			mCarCharacter = 4;
			mBtnCarType.setText(getResources().getStringArray(R.array.car_type_array)[mCarType]);
			mBtnCarCharacter.setText(getResources().getStringArray(R.array.car_num_character)[mCarCharacter]);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_car_violate_activity);
		initViews();
	}
	
	@Override
	public boolean receive(ChatMessage info) {
		return false;
	}
	@Override
	public void processMessage(Message msg) {
		super.processMessage(msg);
	}

	 
}
