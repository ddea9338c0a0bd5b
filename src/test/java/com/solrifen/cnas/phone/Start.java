/*
 * A runnable test that starts the portal, opens the sign-in screen and prints every visible text
 * in its view tree. It then prints the province names from the school dialog. Finally it renders
 * the screen with native graphics into a bitmap and writes it to target/start.png, so the result
 * can be inspected outside the test.
 */
package com.solrifen.cnas.phone;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start (README): the portal replacement, then the app in its host as Android starts it.
 * Prints what the sign-in screen shows and saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	@Test
	public void start() throws Exception {
		LaucherActivity activity = Host.launch();
		View root = activity.getWindow().getDecorView();
		System.out.println("== sign-in screen ==");
		print(root);
		root.findViewById(R.id.school_edit).performClick();
		// Waits for the dialog to be showing, unlike launch, which waited for the first dialog to
		// close.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView provinces = (ListView) dialog.findViewById(R.id.province);
		System.out.println("== school dialog: provinces ==");
		for (int i = 0; i < provinces.getAdapter().getCount(); i++) {
			// Rows are built from the adapter rather than read from the list, so provinces not
			// laid out on screen are printed too.
			print(provinces.getAdapter().getView(i, null, provinces));
		}
		dialog.dismiss();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/start.png");
	}

	private static void print(View view) {
		// Anything not VISIBLE is skipped together with its whole subtree, so a hidden form does
		// not print.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// an empty box shows its hint
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println(shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
