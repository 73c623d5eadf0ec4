/*
 * Robolectric tests drive Blimper2Activity through its views as a user would, then check the bill
 * it computes. Each test begins with a fresh activity built in start(). Small helpers reach into
 * the table, where every row is a TableRow holding a price in child 1 and a share count in child
 * 2. A dish costs its price divided by its shares, and tax and tip are percents of that subtotal.
 * The four amounts are compared as displayed strings, and fields are filled either with setText,
 * which skips the keyboard, or with retype, which sends key events.
 */
package com.obtevex.ryan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.android.FbDialog;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Blimper2ActivityTest {
	/**
	 * Replaced on each call to start(), so a test that calls start() again works on a new activity
	 * from then on.
	 */
	private Blimper2Activity activity;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume with visible views, so
		// lookups and clicks work at once.
		activity = Robolectric.buildActivity(Blimper2Activity.class).setup().get();
	}

	private TableLayout table() {
		return (TableLayout) activity.findViewById(R.id.tablelayout);
	}

	/**
	 * The cast is unchecked: a table child that is not a TableRow throws ClassCastException here.
	 */
	private TableRow row(int i) {
		return (TableRow) table().getChildAt(i);
	}

	private EditText price(int i) {
		return (EditText) row(i).getChildAt(1);
	}

	private EditText share(int i) {
		return (EditText) row(i).getChildAt(2);
	}

	/**
	 * Counts every child of the table, whether selected or not.
	 */
	private int rows() {
		return table().getChildCount();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * setText notifies text watchers but sends no key events, unlike retype.
	 */
	private void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Selects the field's text, deletes it and types the keys, as a user does on a keyboard. */
	private void retype(EditText field, int... keys) {
		// With the whole text selected, one delete key clears it, so the typed keys replace the
		// old value instead of adding to it.
		field.selectAll();
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		for (int key : keys) {
			// Only ACTION_DOWN events are sent; no matching ACTION_UP follows.
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
	}

	/** Adds a row with the button and types its price and share count. */
	private void addDish(String price, String share) {
		// Add appends at the end, so the new row sits at rows() - 1.
		activity.findViewById(R.id.add).performClick();
		price(rows() - 1).setText(price);
		share(rows() - 1).setText(share);
	}

	private void assertTotals(String subtotal, String tax, String tip, String total) {
		assertEquals(subtotal, text(R.id.SubtotalDollar));
		assertEquals(tax, text(R.id.taxDollar));
		assertEquals(tip, text(R.id.TipDollar));
		assertEquals(total, text(R.id.TotalDollar));
	}

	@Test
	public void startShowsFontRatesOneEmptyRowAndTotals() {
		TextView title = (TextView) activity.findViewById(R.id.title);
		assertEquals("fonts/Lobster 1.4.otf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
		assertEquals(1, rows());
		assertEquals("", price(0).getText().toString());
		assertEquals("1", share(0).getText().toString());
		assertEquals("8.5", text(R.id.TaxPercent));
		assertEquals("18.0", text(R.id.TipPercent));
		// With an empty price, every amount starts at zero.
		assertTotals("$ 0.0", "$ 0.0", "$ 0.0", "$ 0.0");
	}

	@Test
	public void addAppendsRowAndFocusesItsPrice() {
		activity.findViewById(R.id.add).performClick();
		assertEquals(2, rows());
		assertEquals("1", share(1).getText().toString());
		assertTrue(price(1).isFocused());
	}

	@Test
	public void billSplitsSharedDishes() {
		price(0).setText("24");
		addDish("36", "3");
		// 24 / 1 + 36 / 3 = 36.0; tax 8.5% gives 3.06, tip 18% gives 6.48, and the total is 45.54.
		assertTotals("$ 36.0", "$ 3.06", "$ 6.48", "$ 45.54");
		// A locale with a decimal comma; a price and a share count are retyped key by key.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			retype(price(0), KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5);
			retype(share(1), KeyEvent.KEYCODE_2);
			// The period survives under a German locale, so the field does not turn it into a
			// decimal comma.
			assertEquals("12.5", price(0).getText().toString());
			assertEquals("2", share(1).getText().toString());
			// 12.5 / 1 + 36 / 2 = 30.5; tax 2.5925 shows as 2.59, tip is 5.49, and the total is
			// 38.58.
			assertTotals("$ 30.5", "$ 2.59", "$ 5.49", "$ 38.58");
		} finally {
			// The default locale is global to the JVM, so it is restored even when an assertion
			// fails.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void ratesAreKeptForTheNextStart() {
		type(R.id.TaxPercent, "6.35");
		retype((EditText) activity.findViewById(R.id.TipPercent), KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0);
		// start() builds a new activity, so the rates must outlive the old instance; a tip typed
		// as 20 comes back as 20.0.
		start();
		assertEquals("6.35", text(R.id.TaxPercent));
		assertEquals("20.0", text(R.id.TipPercent));
	}

	@Test
	public void trashRemovesOnlySelectedRows() {
		price(0).setText("10");
		addDish("20", "1");
		addDish("30", "1");
		row(0).performClick();
		row(1).performClick();
		// Clicking row 0 twice toggles it off again, leaving only row 1, the 20 dish, selected.
		row(0).performClick();
		activity.findViewById(R.id.trash).performClick();
		assertEquals(2, rows());
		assertEquals("10", price(0).getText().toString());
		assertEquals("30", price(1).getText().toString());
		// 10 + 30 = 40; tax is 3.4, tip is 7.2, and the total is 50.6.
		assertTotals("$ 40.0", "$ 3.4", "$ 7.2", "$ 50.6");
	}

	@Test
	public void shareOpensPlainTextChooser() {
		activity.findViewById(R.id.sharebtn).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("share.example/app"));
	}

	@Test
	public void postToWallOpensFeedDialog() {
		// A phone grants a declared INTERNET permission at install; Robolectric does not.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		activity.postToWall();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FbDialog);
		// The dialog's URL is read from the WebView inside it, found by walking its view tree.
		String url = shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
		assertTrue(url, url.contains("/feed?") && url.contains("name=Plates")
				&& url.contains("caption=Upgrade") && url.contains("link=http"));
	}

	/**
	 * Depth-first search that returns the first WebView in child order, or null when the tree
	 * holds none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void rewrittenFieldsCountOnce() {
		price(0).setText("24");
		addDish("36", "3");
		addDish("9.99", "1");
		// 24 + 36 / 3 + 9.99 = 45.99; tax 3.90915 shows as 3.91, tip 8.2782 as 8.28, and the total
		// is 58.18.
		assertTotals("$ 45.99", "$ 3.91", "$ 8.28", "$ 58.18");
		share(2).setText("0");
		// A share count of 0 is rewritten to 1, and the totals match the earlier ones, so the dish
		// counts once at one share.
		assertEquals("1", share(2).getText().toString());
		assertTotals("$ 45.99", "$ 3.91", "$ 8.28", "$ 58.18");
		type(R.id.TaxPercent, "");
		// An empty tax is rewritten to 0, which drops the tax: 45.99 + 8.28 = 54.27.
		assertEquals("0", text(R.id.TaxPercent));
		assertTotals("$ 45.99", "$ 0.0", "$ 8.28", "$ 54.27");
	}

	@Test
	public void unparsableFieldsFallBackAndAmountsRound() {
		price(0).setText("10");
		share(0).setText("3");
		// 10 / 3 = 3.333 shows as 3.33; tax 0.283 shows as 0.28, tip is 0.6, and the total of 4.21
		// comes from the unrounded sum 4.213.
		assertTotals("$ 3.33", "$ 0.28", "$ 0.6", "$ 4.21");
		addDish("abc", "1");
		// Text that is not a number is rewritten to 0 for a price, 1 for a share count and 0 for a
		// rate.
		assertEquals("0", price(1).getText().toString());
		price(1).setText("5");
		share(1).setText("x");
		assertEquals("1", share(1).getText().toString());
		type(R.id.TipPercent, "?");
		assertEquals("0", text(R.id.TipPercent));
		// 3.333 + 5 = 8.33; tax 0.708 shows as 0.71, there is no tip, and the total is 9.04.
		assertTotals("$ 8.33", "$ 0.71", "$ 0.0", "$ 9.04");
	}
}
