/*
 * Builds a centred vertical layout that holds a message line above a single button and hands it
 * out through getView for the caller to place in its own hierarchy. The button's click reaches the
 * abstract onConfirm through a DialogClickListener, so each subclass decides what confirming does.
 * The whole view tree is built once, in the constructor.
 */
package display2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class ErrorDialog {

	private View view;

	public abstract void onConfirm();

	public ErrorDialog(Context context, String message, String buttonText) {

		// set up the container
		LinearLayout errorDialog = new LinearLayout(context);
		errorDialog.setGravity(Gravity.CENTER);
		errorDialog.setOrientation(LinearLayout.VERTICAL);
		errorDialog.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		errorDialog.setLayoutParams(layoutParams);
		errorDialog.setPadding(5, 5, 5, 5);

		// set up the message
		TextView displayMessage = new TextView(context);
		displayMessage.setText(message);
		displayMessage.setTextSize(20);
		displayMessage.setPadding(5, 5, 5, 5);

		// set up the button
		LinearLayout buttonContainer = new LinearLayout(context);
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		// These fresh params are applied only to the button below; the button container keeps its
		// default layout params.
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonContainer.setGravity(Gravity.CENTER);
		Button buttonContinue = new Button(context);
		buttonContinue.setText(buttonText);
		buttonContinue.setPadding(30, 0, 30, 0);
		buttonContinue.setLayoutParams(layoutParams);
		// Passing this during construction is workable because the listener calls onConfirm only
		// on a later click.
		buttonContinue.setOnClickListener(new DialogClickListener(this));

		// build up page
		errorDialog.addView(displayMessage);
		buttonContainer.addView(buttonContinue);
		errorDialog.addView(buttonContainer);
		view = errorDialog;
	}

	public final View getView() {
		return view;
	}
}
