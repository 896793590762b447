/*
 * Enumerates deployment targets, each printed by toString as its short code.
 */
package billing;

public enum DeploymentType {
	DEVELOPMENT("dev"),
	STAGE("stage"),
	PRODUCTION("prod");

	private String code;

	private DeploymentType(final String code) {
		this.code = code;
	}

	@Override
	public final String toString() {
		return this.code;
	}
}
