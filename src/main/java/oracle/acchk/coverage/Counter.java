/*
 * Holds the static tallies that ExtractServerTrace shares across its methods: request outcomes,
 * plus round trips split into protected, unprotected and ignored. clear resets all seven fields,
 * while print shows only the four request counts.
 */
package oracle.acchk.coverage;

public class Counter {
	// Counter per file
	public static int total_requests = 0;
	public static int pass_requests  = 0;
	public static int warn_requests  = 0;
	public static int fail_requests  = 0;

	public static int protectedCalls = 0;
	public static int unprotectedCalls = 0;
	public static int ignoredCalls = 0;
	
	public static void print(){
		System.out.println("      TotalRequest = " + total_requests);
		System.out.println("      PASS = " + pass_requests);
		System.out.println("      WARNING = " + warn_requests);
		System.out.println("      FAIL = " + fail_requests);
	}
	
	public static void clear(){
		total_requests = 0;
		pass_requests  = 0;
		warn_requests  = 0;
		fail_requests  = 0;

		protectedCalls = 0;
		unprotectedCalls = 0;
		ignoredCalls = 0;
	}
}
