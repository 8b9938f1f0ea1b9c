/*
 * Names the four phases of a watched service call: start, end, success and error.
 */
package service.test.agent;

/**
 * @exclude
 */
public enum WatchPhase {
	start,
	end,
	success,
	error
	;
}
