package sms;

/**
 * Gives the opt-in its SMS sender.
 */
public class SmsSenderFactory {

	public SmsSender createSender() {
		return new SmsSender();
	}
}
