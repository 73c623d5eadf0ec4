/*
 * A bill-splitting calculator screen. Each table row holds a dish price and a count of people
 * sharing it, and calculate adds price divided by sharers, applies the tax and tip percentages,
 * and shows the subtotal, tax, tip and total. initialization wires the rate fields, the add, trash
 * and share buttons, then seeds one row. Every edit to a price, share count or rate fires a
 * TextWatcher that reruns calculate, which also stores both rates in default preferences for
 * initialization to restore next time. Tapping a row toggles its selection, and removeRow drops
 * the selected rows, then recalculates.
 */
package com.obtevex.ryan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Blimper2Activity extends Activity {
	/**
	 * Incremented before each row is built, so the first row's tags end in 1; removeRow never
	 * decrements it, so tags stay distinct but stop matching row positions.
	 */
	int counter = 0; // rows created
	String FILENAME = "AndroidSSO_data"; // facebook
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Facebook facebook;
	private AsyncFacebookRunner mAsyncRunner;
	private SharedPreferences mPrefs;
	private static String USER_ID;
	Button btnAdd;
	Button trash;
	/**
	 * tax and tip hold the percentages parsed from the rate fields; taxValue, tipValue and total
	 * hold the amounts from the last calculate run, each rounded to two decimals.
	 */
	double tax, taxValue, tip, tipValue, total;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		facebook = new Facebook(APP_ID);

		// The runner wraps the Facebook instance built on the line above, so these two steps keep
		// this order.
		mAsyncRunner = new AsyncFacebookRunner(facebook);
		initialization();
	}

	/**
	 * Opens the Facebook "feed" dialog with fixed name, caption, link and picture; every listener
	 * callback is empty, so completion, cancel and errors all end silently.
	 */
	public void postToWall() {
		Bundle params = new Bundle();
		params.putString("name", "Plates");
		params.putString("caption", "Upgrade Your Dining Experience!");
		params.putString("link",
				"http://dining-page.example/");
		params.putString("picture",
				"https://images.example/dish.png");
		facebook.dialog(this, "feed", params, new Facebook.DialogListener() {
			public void onFacebookError(FacebookError e) {
			}

			public void onError(DialogError e) {
			}

			public void onComplete(Bundle values) {
			}

			public void onCancel() {
			}
		});
	}

	/**
	 * Sends plain text through whichever app the user picks from the chooser; the share button's
	 * click handler calls this.
	 */
	public void shareIt() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain"); // the MIME type
		String shareBody = "   Join me: share.example/app"; // Text
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "share via"));
	}

	public void initialization() {

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Lobster 1.4.otf");
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setTypeface(tf);

		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest()); // Initiate a generic request.

		ImageButton sharingButton = (ImageButton) findViewById(R.id.sharebtn);
		sharingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareIt();
			}
		});

		SharedPreferences app_preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		 // Falls back to 8.5 and 18.0 when no rate has been stored yet; calculate writes both keys
		 // on every run.
		 float defaultTaxRate = app_preferences.getFloat("taxRate", 8.5f);
		 float defaultTipRate = app_preferences.getFloat("tipRate", 18.0f);

		EditText taxRate = (EditText) this.findViewById(R.id.TaxPercent);
		EditText tipRate = (EditText) this.findViewById(R.id.TipPercent);

		TextWatcher rateWatcher = new TextWatcher() { // taxRate and tipRate, on
													// text change
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculate();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};

		// Watchers go on before the saved rates are written, so each setText below already
		// triggers calculate.
		taxRate.addTextChangedListener(rateWatcher);
		tipRate.addTextChangedListener(rateWatcher);
		taxRate.setText(defaultTaxRate+"");
		tipRate.setText(defaultTipRate+"");

		btnAdd = (Button) findViewById(R.id.add);
		trash = (Button) findViewById(R.id.trash);

		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addEntry();
			}
		});

		trash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fade();
			}
		});

		// Runs last, so the rate fields and listeners are set up before the first row's watcher
		// can call calculate.
		addEntry();
	}

	public void addEntry() {// Create the below items
		counter++;

		TableLayout tl = (TableLayout) findViewById(R.id.tablelayout);
		TableRow tr = new TableRow(this);
		tr.setPadding(0, 5, 0, 0);
		// The selected flag set here is the only thing removeRow checks; the orange background
		// just makes it visible.
		tr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isSelected()) {
					v.setBackgroundDrawable(null);
					v.setSelected(false);
				} else {
					v.setBackgroundColor(Color.rgb(255, 135, 102));
					v.setSelected(true);
				}
			}
		});

		TextWatcher watcher = new TextWatcher() { // calculate result based on
													// recent changes
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calculate();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};

		// //////////////////////
		// dollar sign
		// //////////////////////

		EditText dollarSign = new EditText(this);
		dollarSign.setText("$");
		dollarSign.setFocusable(false);
		dollarSign.setFocusableInTouchMode(false);

		dollarSign.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); // align right, centred vertically
		dollarSign.setTextColor(Color.rgb(201, 201, 201));

		dollarSign.setBackgroundDrawable(null);

		dollarSign.setLayoutParams(new TableRow.LayoutParams(0));
		TableRow.LayoutParams dollarSignParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		// applyDimension turns dp into pixels for the screen density, e.g. 30 dp at density 1.5 is
		// 45 px; the int cast truncates any fraction.
		dollarSignParams.leftMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
						.getDisplayMetrics());
		dollarSignParams.rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
						.getDisplayMetrics());
		dollarSignParams.height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
						.getDisplayMetrics());
		dollarSignParams.width = TableRow.LayoutParams.WRAP_CONTENT;

		// ///////////////////////
		// Dish price
		// ///////////////////////

		EditText dish = new EditText(this);
		dish.addTextChangedListener(watcher);
		dish.setHint("price");
		dish.setTag("dish" + counter);
		// The phone keypad can produce text that Double.parseDouble rejects; calculate then
		// rewrites the field to "0".
		dish.setInputType(InputType.TYPE_CLASS_PHONE);
		dish.setBackgroundDrawable(null);
		dish.setTextColor(Color.rgb(201, 201, 201));
		// Selecting all on focus lets the first key typed replace the whole value.
		dish.setSelectAllOnFocus(true);
		dish.setGravity(Gravity.LEFT); // align left
		dish.setLayoutParams(new TableRow.LayoutParams(1));
		TableRow.LayoutParams dishParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		dishParams.width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
						.getDisplayMetrics());
		dishParams.height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
						.getDisplayMetrics());
		dishParams.rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
						.getDisplayMetrics());
		dishParams.leftMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
						.getDisplayMetrics());

		// ///////////////////////
		// People sharing
		// ///////////////////////

		EditText shareNum = new EditText(this);
		shareNum.addTextChangedListener(watcher);
		// This setText fires the row watcher while the row is not yet in the table, so that
		// calculate run covers only the earlier rows.
		shareNum.setText("1");
		shareNum.setTag("shareNum" + counter);
		shareNum.setTextColor(Color.rgb(201, 201, 201));
		shareNum.setBackgroundDrawable(null);
		shareNum.setInputType(InputType.TYPE_CLASS_PHONE);
		shareNum.setSelectAllOnFocus(true);
		shareNum.setGravity(Gravity.RIGHT); // align right
		shareNum.setLayoutParams(new TableRow.LayoutParams(2));
		TableRow.LayoutParams shareNumParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		shareNumParams.width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
						.getDisplayMetrics());
		shareNumParams.height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
						.getDisplayMetrics());
		shareNumParams.rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
						.getDisplayMetrics());

		// The order of these three calls fixes child indexes 0, 1 and 2; calculate reads the price
		// at 1 and the share count at 2, so reordering them breaks the totals.
		tr.addView(dollarSign, dollarSignParams);
		tr.addView(dish, dishParams);
		tr.addView(shareNum, shareNumParams);

		// animation
		Animation fadeIn = new AlphaAnimation(0, 1);
		// The row fades from transparent to opaque over two seconds, slowing toward the end.
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(2000);
		tr.setAnimation(fadeIn);

		tl.addView(
				tr,
				new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.FILL_PARENT));
		tr.setTag("row" + counter);
		// Focuses the new price field so the user can type into it at once.
		dish.requestFocus();
	}

	public void fade() {
		removeRow();
	}

	public void removeRow() {
		TableLayout tl = (TableLayout) findViewById(R.id.tablelayout);
		// Removing a child shifts the later ones down one index, so i steps back to recheck the
		// same index. With rows 0 and 1 both selected: row 0 goes, i returns to 0 and finds the
		// former row 1.
		for (int i = 0; i < tl.getChildCount(); i++) {
			TableRow r = (TableRow) tl.getChildAt(i);
			if (r.isSelected()) {
				tl.removeView(r);
				i--;
			}

		}
		// Recalculates so the totals drop the removed rows; this also runs when nothing was
		// selected.
		calculate();
	}

	public void calculate() {
		// Local, so a run nested by a setText below can't reset the sum this run builds.
		double subtotal = 0;

		// ///////////////////////////
		// tip/tax
		// ///////////////////////////

		// A cleared rate is rewritten to "0", selected so that the rate typed next replaces it.
		EditText taxPercent = (EditText) this.findViewById(R.id.TaxPercent);
		if (taxPercent.length() == 0) {
			taxPercent.setText("0");
			taxPercent.selectAll();
		}
		EditText tipPercent = (EditText) this.findViewById(R.id.TipPercent);
		if (tipPercent.length() == 0) {
			tipPercent.setText("0");
			tipPercent.selectAll();
		}

		// Convert from String to double:
		try {
			// On a parse failure the field becomes "0", and that setText fires the rate watcher,
			// which runs calculate again nested inside this run.
			tax = Double.parseDouble(taxPercent.getText().toString());
		} catch (NumberFormatException e) {
			taxPercent.setText("0");
			tax = 0;
		}

		try {
			tip = Double.parseDouble(tipPercent.getText().toString());
		} catch (NumberFormatException e) {
			tipPercent.setText("0");
			tip = 0;
		}

		// ///////////////////////////
		// subtotal
		// ///////////////////////////

		TableLayout tl = (TableLayout) findViewById(R.id.tablelayout);
		for (int i = 0; i < tl.getChildCount(); i++) {
			TableRow tr = (TableRow) tl.getChildAt(i);
			// Casts assume every table child is a TableRow laid out by addEntry; any other child
			// would throw ClassCastException here.
			EditText dish = (EditText) tr.getChildAt(1);
			double dishPrice = 0.0;
			try {
				// A blank or unparsable price throws, and the field is rewritten to "0", selected so
				// that the next key typed replaces it. That setText fires the row watcher, which runs
				// calculate again before this one finishes.
				dishPrice = Double.parseDouble(dish.getText().toString());
			} catch (NumberFormatException e) {
				dishPrice = 0;
				dish.setText("0");
				dish.selectAll();
			}

			EditText share = (EditText) tr.getChildAt(2);
			double shareNum = 1.0;
			try {
				shareNum = Double.parseDouble(share.getText().toString());
				// A zero share count is treated as one to avoid dividing by zero, which with
				// doubles gives Infinity or NaN. A price of 30 with 0 sharers adds 30.
				if (shareNum == 0) {
					share.setText("1");
					shareNum = 1;
				}
			} catch (NumberFormatException e) {
				shareNum = 1.0;
				share.setText("1");
				share.selectAll();
			}
			// A price of 30 shared by 3 adds 10.0; 10 shared by 3 adds 3.333…, and rounding
			// happens only after the loop.
			subtotal += dishPrice / shareNum;
		}

		// //////////////////
		// ready to round up
		// //////////////////
		subtotal = roundTwoDecimals(subtotal);
		// Tax and tip come from the already rounded subtotal, and the total is the sum of the
		// rounded parts. For a 40 subtotal at 8.5 and 18 percent: tax 3.4, tip 7.2, total 50.6.
		taxValue = roundTwoDecimals(subtotal * tax / 100);
		tipValue = roundTwoDecimals(subtotal * tip / 100);
		total = roundTwoDecimals(subtotal + taxValue + tipValue);

		// /////////////////
		// setup text
		// /////////////////

		TextView subtotalView = (TextView) this
				.findViewById(R.id.SubtotalDollar);
		TextView taxView = (TextView) this.findViewById(R.id.taxDollar);
		TextView tipView = (TextView) this.findViewById(R.id.TipDollar);
		TextView totalView = (TextView) this.findViewById(R.id.TotalDollar);
		// Concatenation uses Double.toString, so 50.6 shows as "$ 50.6", not "$ 50.60", and 40
		// shows as "$ 40.0".
		subtotalView.setText("$ " + subtotal);
		taxView.setText("$ " + taxValue);
		tipView.setText("$ " + tipValue);
		totalView.setText("$ " + total);

		// ///////////////////////
		// Saves the tip & tax
		// ///////////////////////

		SharedPreferences app_preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = app_preferences.edit();

		// Reparses the field text rather than using tax and tip; a field that failed to parse
		// above now holds "0", so this parse succeeds.
		editor.putFloat("taxRate", (float) Double.parseDouble(taxPercent.getText().toString()));
		editor.putFloat("tipRate", (float) Double.parseDouble(tipPercent.getText().toString()));
		// commit writes synchronously, and it runs on every recalculation, so on each keystroke in
		// any watched field.
		editor.commit();

	}

	/**
	 * Formats to at most two decimals and parses back, e.g. 3.14159 becomes "3.14" and then 3.14.
	 * The format always writes a decimal point, as parsing needs, whatever the device's locale.
	 */
	double roundTwoDecimals(double d) {
		// DecimalFormat rounds half-even by default, so 0.125 (exact in binary) formats as ".12".
		// The pattern has no required integer digit, so 0.5 formats as ".5".
		DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		// Double.valueOf accepts the leading-dot forms the format can produce, such as ".12", and
		// returns 0.12.
		return Double.valueOf(twoDForm.format(d));
	}

}
