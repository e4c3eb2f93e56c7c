package com.miverex.a5x.library;

/**
 * An interface encompasing a get configuration action
 */
public interface IGetConfigAction {
	/**
	 * Gets a value indicating whether this configuration action is marked as complete
	 * @return True if the result of the action has been retrieved and is exposed
	 * in any other public properties of this class. False if the action is still
	 * in transit
	 */
	boolean isComplete();

	/**
	 * Stops the requesting of the action from the listener
	 */
	void cancel();
}
