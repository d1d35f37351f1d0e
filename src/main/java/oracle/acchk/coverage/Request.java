/*
 * Holds one request's trace context and round-trip counts as filled in by ExtractServerTrace.
 * setCoverage turns the protected and unprotected counts into a percentage and a PASS, WARNING or
 * FAIL label, and print writes them as an indented block. Ignored calls are stored but play no
 * part in coverage and are not printed.
 */
package oracle.acchk.coverage;

public class Request {
	private String sql;
    private String funcode; // Not in use
	private String label;
	private String filename;
	private String service_name;
	private String module_name;
	private String action_name;
	private String clientid;

	//Required for Request level coverage
    private int row_number;
	private int coverage;
	private int protectedCalls;
	private int unprotectedCalls;
	private int ignoredCalls;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getFuncode() {
		return funcode;
	}

	public void setFuncode(String funcode) {
		this.funcode = funcode;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getService_name() {
		return service_name;
	}

	public void setService_name(String service_name) {
		this.service_name = service_name;
	}

	public String getModule_name() {
		return module_name;
	}

	public void setModule_name(String module_name) {
		this.module_name = module_name;
	}

	public String getAction_name() {
		return action_name;
	}

	public void setAction_name(String action_name) {
		this.action_name = action_name;
	}

	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

	public int getCoverage() {
		return coverage;
	}

	/**
	 * Ignored calls are left out of the total. For example, 3 protected and 1 unprotected give
	 * 300/4 = 75, which is PASS; 2 and 1 give 200/3 = 66, which is WARNING; 1 and 4 give 100/5 =
	 * 20, which is FAIL.
	 */
	public void setCoverage() {
		// Note: Java returns integer in case of integer division
		int total_calls = this.protectedCalls + this.unprotectedCalls;
		if (total_calls != 0) {
			this.coverage = (this.protectedCalls * 100) / total_calls;
			if (coverage >= 75) {
				this.label = "[PASS]";
			} else if (coverage < 25) {
				this.label = "[FAIL]";
			} else {
				this.label = "[WARNING]";
			}
		} else {
			// With no protected or unprotected calls the label is FAIL and coverage keeps its
			// earlier value, 0 for a new Request.
			this.label = "[FAIL]";
		}
	}

	public String getLabel() {
		return label;
	}

	public int getProtectedCalls() {
		return protectedCalls;
	}

	public void setProtectedCalls(int protectedCalls) {
		this.protectedCalls = protectedCalls;
	}

	public int getIgnoredCalls() {
		return ignoredCalls;
	}

	public void setIgnoredCalls(int ignoredCalls) {
		this.ignoredCalls = ignoredCalls;
	}

	public int getUnprotectedCalls() {
		return unprotectedCalls;
	}

	public void setUnprotectedCalls(int unprotectedCalls) {
		this.unprotectedCalls = unprotectedCalls;
	}	

	public int getRow_number() {
		return row_number;
	}

	public void setRow_number(int row_number) {
		this.row_number = row_number;
	}	
	
	/**
	 * Prints three lines: label, file and starting row; the header values; then coverage and the
	 * protected and unprotected counts.
	 */
	public void print() {
		System.out.print("      " + this.label);
		System.out.print("    Trace file name = " + this.filename);
		System.out.println("    Row number = " + this.row_number);

		System.out.print("        SERVICE NAME = " + this.service_name);
		System.out.print("    MODULE NAME = " + this.module_name);
		System.out.print("    ACTION NAME = " + this.action_name);
		System.out.println("    CLIENT ID = " + this.clientid);

		System.out.print("        Coverage(%) = " + this.coverage);
		System.out.print("      ProtectedCalls = " + this.protectedCalls);
		System.out.println("      UnProtectedCalls = " + this.unprotectedCalls);
	}

}
