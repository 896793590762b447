/*
 * Parses an answer into a new WorkflowResponse, collecting actions and MO messages.
 */
package xml.workflow;

import xml.ResponseHandler;

public class WorkflowHandler extends ResponseHandler<WorkflowResponse> {

	public WorkflowHandler() {
		super(new WorkflowResponse());
	}
}
