package util;

/**
 * Thrown when resource data cannot be found or read.
 */

public final class ResourceException extends RuntimeException {
	
	/** An unexpected data error occurred. */
	static public int DATA_ERROR = 0;

	/** No resources for the base name were readily available. */
	static public int NO_RESOURCES = 2;

	/** Could not find the requested resource data. */
	static public int NOT_FOUND = 4;

	/**
	 * Constructor
	 * 
	 * @param code error code (not retained)
	 * @param s
	 */

	public ResourceException(int code, String s) {
		super(s);
	}
}
