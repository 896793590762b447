package display2;

import android.content.res.Configuration;
import android.view.View;

import com.garsafen.mobile.api.Result;

/**
 * In PaymentView, setPaymentStatus, setPaymentProgress and setTagLineText need the payment web
 * view to exist. finish() runs on the handler after pending messages have been purged.
 */
public interface PaymentViewContract {
	/**
	 * Returns the payment view after it has been constructed.
	 * 
	 * @return The payment view.
	 */
	View getView();

	/**
	 * This is called when the payment has a new status. This updates the
	 * status displays for the customer.
	 * 
	 * @param status
	 *            The status of the transaction.
	 */
	void setPaymentStatus(PaymentStatus status);
	
	/**
	 * This is called when the payment has new progress. This updates the
	 * progress displays for the customer.
	 * 
	 * @param progress
	 *            The progress of the transaction.
	 */
	void setPaymentProgress(PaymentProgress progress);

	/**
	 * This sets the description for the purchase.
	 * 
	 * @param text
	 *            The main text.
	 * @param option1
	 *            The first highlighted option.
	 * @param option2
	 *            The second highlighted option.
	 * @param terms
	 *            The terms text.
	 */
	void setPurchaseDescription(String text, String option1, String option2,
			String terms);

	/**
	 * This is called when the payment view is finished.
	 */
	void finish();

	/**
	 * This is called to display an error message to the customer.
	 * 
	 * @param msg
	 *            The message to display in the failure dialog.
	 */
	void showErrorMessage(String msg);

	/**
	 * This is called to handle a user continue response.
	 */
	void onContinue();
	
	/**
	 * This method handles the back key press.
	 *
	 * @param keyCode
	 *            The key pressed.
	 *
	 * @return False if the view handled the back press, true otherwise.
	 */
	boolean handleBackKey(final int keyCode);

	/**
	 * This method is used to load tag line text within the payment panel.
	 * 
	 * @param text
	 *            The tag line text.
	 */
	void setTagLineText(String text);

	/**
	 * This method shows error message for a given result.
	 * 
	 * @param result
	 *            The result object.
	 */
	void showResult(Result result);

	/**
	 * Called on configuration changes. PaymentView reads only the orientation field and ignores
	 * anything other than portrait or landscape.
	 */
	void applyConfiguration(Configuration newConfig);
}
