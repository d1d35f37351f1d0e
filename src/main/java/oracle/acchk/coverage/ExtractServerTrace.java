/*
 * Reads database server trace files line by line and measures, per request, how many round trips
 * ran with replay protection. Static flags track the state of the current round trip and request.
 * processRoundTrip files each finished round trip into a Counter tally, and processRequest turns
 * the tally growth since the previous request into a Request with a coverage label. main reports
 * one argument at a time and calls clearField between arguments, so files inside one directory
 * share state.
 */
package oracle.acchk.coverage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractServerTrace {

	// kjac_appcontX
	private static boolean debug_mode = false;
	/**
	 * requestBoundary_flg is set by a session-ops line that opens a request and cleared by each
	 * processRoundTrip. It gates both begin-of-request and end-of-request detection.
	 */
	private static boolean requestBoundary_flg = false;
	private static boolean beginRequestSeen_flg = false;
	private static boolean kjacEndRequestSeen_flg = false;
	/**
	 * Unlike the other flags, unprotectedMode_flg survives processRoundTrip, so once replay is
	 * disabled every later round trip counts as unprotected until the mode changes or the request
	 * ends.
	 */
	private static boolean unprotectedMode_flg = false;
	private static boolean setUnprotectedMode_flg = false;
	private static boolean protectedCall_flg = false;
	private static boolean nonRequestCall_flg = false;

	private static List<Request> reqlist  = new ArrayList<Request>();	
	private static String mode 			= "";
	private static String sql 			= "";
	private static String funcode 		= "";
	private static String service_name 	= "";
	private static String module_name 	= "";
	private static String action_name 	= "";
	private static String clientid 		= "";
    private static String trace_file_name = "";
	private static int row_number = 0;

	// Used for Request level coverage
	private static int pre_protectedCalls = 0;
	private static int pre_unprotectedCalls = 0;
	private static int pre_ignoredCalls = 0;

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out
					.println("Please specify at least one directory or server trace file");
			return;
		}
		for (String filename : args) {
			// "debug" switches on tracing only for the arguments after it, because arguments are
			// handled in order.
			if (filename.equals("debug")) {
				debug_mode = true;
				continue;
			}

			File file = new File(filename);
			System.out.println("");
			System.out.println("Searching for [ " + file.getPath() + " ]");

			if (file.isDirectory()) {
				File[] arFile = readFolder(file);
				for (int i = 0; i < arFile.length; i++) {
					processReadLine(arFile[i]);
				}
			} else {
				processReadLine(file);
			}

			if (reqlist.isEmpty()) {
				System.out.println("[FAIL] No Requests");
			} else {
				System.out.println("");
				System.out.println("    << Summary Report >>");
				System.out
						.println("    ============================================");
				Counter.print();
				System.out
						.println("    ============================================");
				
				System.out.println("");
				System.out.println("    << Detail>>");
				System.out
						.println("    ============================================");
				for (Request e : reqlist) {
					e.print();
				}
				System.out
						.println("    ============================================");
			}
			
			// Resets all state, including Counter and reqlist, so the next argument starts a fresh
			// report.
			clearField();
		}
	}

	
	private static void clearField(){
		// kjac_appcontX
		requestBoundary_flg = false;
		beginRequestSeen_flg = false;
		kjacEndRequestSeen_flg = false;
		unprotectedMode_flg = false;
		setUnprotectedMode_flg = false;
		protectedCall_flg = false;
		nonRequestCall_flg = false;

		mode 			= "";
		sql 			= "";
		funcode 		= "";
		service_name 	= "";
		module_name 	= "";
		action_name 	= "";
		clientid 		= "";
		trace_file_name = "";
		row_number = 0;

		// Used for Request level coverage
		pre_protectedCalls = 0;
		pre_unprotectedCalls = 0;
		pre_ignoredCalls = 0;
		
		Counter.clear();
		reqlist.clear();
	}
		
	public static void processReadLine(File argFile) throws IOException {
		// Files without the .trc suffix are skipped, which lets readFolder return every file in a
		// tree.
		if ( argFile.getName().endsWith(".trc") ) {
			FileReader fr = new FileReader(argFile);
			BufferedReader br = new BufferedReader(fr);
			try { // the file is closed in the finally below, also when a line throws
			String str = br.readLine();
			trace_file_name = argFile.getName();
			// cntLog is the 1-based line number; row_number keeps the line where the current
			// request began.
			int requestNum = 0, cntLog = 0;
			row_number = 0;
			
			while (str != null) {
				cntLog++;
					
				// The header values keep their parentheses because group 0 is the whole match; for
				// example, "*** MODULE NAME:(app) x" yields "(app)". They are only reset by
				// clearField, so within one directory they carry from one file to the next.
				if (str.startsWith("*** SERVICE NAME")) {
					service_name = extractMatchString("\\(.+\\)", str);
				}else if (str.startsWith("*** MODULE NAME")) {
					module_name = extractMatchString("\\(.+\\)", str);

				}else if (str.startsWith("*** ACTION NAME")) {
					action_name = extractMatchString("\\(.+\\)", str);

				}else if (str.startsWith("*** CLIENT ID")) {
					clientid = extractMatchString("\\(.+\\)", str);
				}
			
				// New ROUND TRIP/ kpoxcAppContAddRoundTrip / KPOSP_PFM_APPCONTCTL
				if(kjacEndRequestSeen_flg && isRoundTripStart(str) ){
					processRoundTrip();
				}
								
				// kjac_end_requestX
				if (isRoundTripEnd(str)) {
					kjacEndRequestSeen_flg = true;
				}

				// [Start]Kjac_begin_requestX
				if (	matches(str, "^kpoxcAppContSessionOps .* reqRoundtripNum_kpoxcAppCont *= *1") ||
						matches(str, "^kpoxcAppContSessionOps .* inRequest_kpoxcAppCont *= *FALSE")) {
						requestBoundary_flg = true;
				}
				if (requestBoundary_flg
						&& matches(str, " inRequest_kpoxcAppCont *= *TRUE")) {					
					beginRequestSeen_flg = true;
					Counter.total_requests++;
					
					// requestNum counts requests begun in this file; the previous request is
					// closed here, and the last one after the loop.
					if (requestNum > 0) {
						processRequest();
					}
					
					row_number = cntLog;
					requestNum++;
				}

				// Check if requested call is protected or not
				if (matches(str, "flags bis KPOXC_REPCTXF_REPLAYWASENABLED")) {
					protectedCall_flg = true;
				}

				// Extract mode
				if (matches(str, " mode_kpoxcAppCont *=")) {
					// The mode value is taken from character 74 onward, so a matching line must be
					// at least 74 characters long.
					String extractMode = str.substring(74, str.length());
					
					if(extractMode.equals("KPOXC_APPCONT_REPLAY_DISABLED") ||
					   extractMode.equals("KPOXC_APPCONT_REPLAY_INACTIVE")) {
						//Just now started transition to disable
						if(!mode.equals("KPOXC_APPCONT_REPLAY_DISABLED") && !mode.equals("KPOXC_APPCONT_REPLAY_INACTIVE")){
							setUnprotectedMode_flg = true;
							unprotectedMode_flg = true;

						}
					}else{
						setUnprotectedMode_flg = false;
						unprotectedMode_flg = false;
					}
					mode = extractMode;
				
				}

				// End Request
				if (requestBoundary_flg
						&& matches(str, "kpoxcAppContSessionOps .* stateStatic_kpoxcAppCont *= *0")) {
					setUnprotectedMode_flg = false;
					unprotectedMode_flg = false;
				}
			 
				// At nonRequestCall
				if (matches(str, "nonRequestCall_kpoxcAppCont *= *TRUE")) {
					nonRequestCall_flg = true;
				}
				
				
				if(debug_mode){
					System.out.println("");
					System.out.println("str = " + str);
					System.out.println("requestBoundary_flg = " 	+  requestBoundary_flg);
					System.out.println("kjacEndRequestSeen_flg = " 	+  kjacEndRequestSeen_flg);
					System.out.println("unprotectedMode_flg = " 	+  unprotectedMode_flg);
					System.out.println("setUnprotectedMode_flg = " 	+  setUnprotectedMode_flg);
					System.out.println("protectedCall_flg = " 		+  protectedCall_flg);
					System.out.println("nonRequestCall_flg = " 		+  nonRequestCall_flg);
					System.out.println("beginRequestSeen_flg = " 	+  beginRequestSeen_flg);
					System.out.println("mode = " 					+  mode);
				}
				
				str = br.readLine(); // Next
			}

			unprotectedMode_flg = false; // A trailing round trip is not counted as unprotected

			// Any round trip still open at end of file is closed, and then the open request, so
			// the last request in each file is reported.
			if (kjacEndRequestSeen_flg){
				processRoundTrip();
			}

			if (beginRequestSeen_flg){
				processRequest();
				beginRequestSeen_flg = false;
			}

			} finally {
				br.close();
			}

		}
	}

	/**
	 * Builds the Request for the request that just ended. Its call counts are the growth of the
	 * Counter tallies since the previous request closed: with Counter.protectedCalls at 7 and
	 * pre_protectedCalls at 4, this request gets 3.
	 */
	private static void processRequest(){
		Request requestLog = new Request();
		requestLog.setFilename(trace_file_name);
		requestLog.setAction_name(action_name);
		requestLog.setClientid(clientid);
		requestLog.setModule_name(module_name);
		requestLog.setService_name(service_name);

		requestLog.setProtectedCalls(Counter.protectedCalls - pre_protectedCalls);
		requestLog.setUnprotectedCalls(Counter.unprotectedCalls - pre_unprotectedCalls);
		requestLog.setIgnoredCalls(Counter.ignoredCalls - pre_ignoredCalls);

		requestLog.setRow_number(row_number);
		// setCoverage must run before getLabel, because label is only assigned there.
		requestLog.setCoverage();
		
		if ( requestLog.getLabel().equals("[PASS]") ) {
			Counter.pass_requests ++;
		} else if( requestLog.getLabel().equals("[FAIL]") ) {
			Counter.fail_requests ++;
		} else {
			Counter.warn_requests ++;
		}
		
		// The snapshot is taken after the differences are computed, so each round trip is charged
		// to exactly one request.
		pre_protectedCalls = Counter.protectedCalls;
		pre_unprotectedCalls = Counter.unprotectedCalls;
		pre_ignoredCalls = Counter.ignoredCalls;
		reqlist.add(requestLog);	
	}
	
	/**
	 * A round trip counts as protected if the replay-enabled flag was seen. Otherwise it counts as
	 * unprotected only in unprotected mode outside a non-request call, and anything else is
	 * ignored. Afterwards the per-round-trip flags are reset.
	 */
	private static void processRoundTrip(){
		if (protectedCall_flg) {
			Counter.protectedCalls++;

		} else {
			if (unprotectedMode_flg && !nonRequestCall_flg) {
				Counter.unprotectedCalls++;
			} else {
				Counter.ignoredCalls++;
			}
		}

		requestBoundary_flg = false;
		kjacEndRequestSeen_flg = false;
		setUnprotectedMode_flg = false;
		protectedCall_flg = false;
		nonRequestCall_flg = false;

		sql = "";
		funcode = "";

	}
	
	/**
	 * Collects regular files from the folder and all its subfolders into one sorted array;
	 * directories themselves are not returned.
	 */
	public static File[] readFolder(File folder) throws IOException {
		// A TreeSet orders files by path and drops duplicates, so files are processed in a stable
		// path order.
		TreeSet<File> set = new TreeSet<File>();
		File[] arFile = folder.listFiles();
		for (int i = 0; i < arFile.length; i++) {
			File file = arFile[i];
			if (file.isFile()) {
				set.add(file);
			}
			if (file.isDirectory()) {
				Collections.addAll(set, readFolder(file));
			}
		}

		return set.toArray(new File[set.size()]);
	}

	/**
	 * Returns true when the line holds any of the markers that open a new round trip; it is only
	 * consulted after kjac_end_request has been seen.
	 */
	private static boolean isRoundTripStart(String description) {

		boolean isReqStart = false;

		Pattern pat = Pattern
				.compile("kjac_begin_request|NEW ROUND TRIP|kpoxcAppContAddRoundTrip|KPOSP_PFM_APPCONTCTL  is disabled|nonRequestCall_kpoxcAppCont = TRUE");
		Matcher m = pat.matcher(description);
		if (m.find()) {
			isReqStart = true;
		}

		return isReqStart;
	}

	private static boolean isRoundTripEnd(String description) {

		boolean isMatch = false;

		Pattern pat = Pattern.compile("kjac_end_request");
		Matcher m = pat.matcher(description);
		if (m.find()) {
			isMatch = true;
		}

		return isMatch;
	}

	/**
	 * Compiles exp on every call and uses find, so the pattern matches anywhere in the line unless
	 * it is anchored with ^.
	 */
	private static boolean matches(String argString, String exp) {
		boolean isMatch = false;

		Pattern pat = Pattern.compile(exp);
		Matcher m = pat.matcher(argString);
		if (m.find()) {
			isMatch = true;
		}

		return isMatch;
	}
	
	/**
	 * Returns the first whole match, or the literal text "null" when nothing matches, so a header
	 * line without parentheses shows as null in the report.
	 */
	public static String extractMatchString(String exp, String str) {
		Pattern pat = Pattern.compile(exp);
		Matcher m = pat.matcher(str);
		if (m.find()) {
			return m.group(0);
		}

		return "null";
	}

}
