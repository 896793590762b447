package xml.workflow;

import java.util.ArrayList;
import java.util.List;

import xml.ApiResult;
import xml.mobile.MoMessage;

/**
 * The answer to the purchase call: the opt-in's actions in order (action elements) and the MO
 * messages to send (mo-message elements, each a short-code then a text).
 */
public class WorkflowResponse extends ApiResult {

	private final List<String> actions = new ArrayList<String>();
	private final List<MoMessage> moMessages = new ArrayList<MoMessage>();
	private String shortCode;

	@Override
	protected void put(String name, String value) {
		super.put(name, value);
		if (name.equals("action")) {
			actions.add(value);
		} else if (name.equals("short-code")) {
			shortCode = value;
		} else if (name.equals("text")) {
			moMessages.add(new MoMessage(shortCode, value));
		}
	}

	public List<String> getWorkflowActions() {
		return actions;
	}

	public List<MoMessage> getMoMessages() {
		return moMessages;
	}
}
