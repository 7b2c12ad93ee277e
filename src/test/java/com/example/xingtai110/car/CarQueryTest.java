/*
 * Exercises the car violation query form's province and vehicle type pickers and its reset button.
 * pick goes through the same single-choice dialog a user sees, and open reports which row that
 * dialog marks as checked. After reset, both labels and both text fields must be back to their
 * defaults, and the pickers' checked rows must be reset as well.
 */
package com.example.xingtai110.car;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CarQueryTest extends AppTest {

	/** Opens the button's picker and returns the item it shows as chosen. */
	private static int open(Button button) {
		click(button);
		// Reads the latest dialog, so the result reflects the picker this click just opened, not
		// an earlier one.
		return ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCheckedItemPosition();
	}

	private static void pick(Button button, int item) {
		open(button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void pickersSetTheButtonsAndResetRestoresThem() {
		QueryCarViolateActivity car = start(QueryCarViolateActivity.class);
		Button province = car.findViewById(R.id.query_violate_car_character);
		Button type = car.findViewById(R.id.query_violate_car_type);
		EditText number = car.findViewById(R.id.query_violate_car_number);
		EditText frame = car.findViewById(R.id.query_violate_car_last_6_bit);

		pick(province, 0);
		pick(type, 2);
		assertEquals("京", province.getText().toString());
		assertEquals("摩托车", type.getText().toString());
		number.setText("A12345");
		frame.setText("123456");

		click(car.findViewById(R.id.query_violate_reset));
		assertEquals("冀", province.getText().toString());
		assertEquals("小型汽车", type.getText().toString());
		assertEquals("", number.getText().toString());
		assertEquals("", frame.getText().toString());
		// Reset must move the checked rows back too, not only the labels: row 4 for province and
		// row 0 for type.
		assertEquals(4, open(province));
		assertEquals(0, open(type));
	}
}
