/*
 * Declares the voting types, of which INTEREST is the only one.
 */
package velverix.core.engine.voting;

public class VotingManager {

	public enum VotingType {
		INTEREST
	}
}
