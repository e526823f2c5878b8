/*
 * Splits a header line at its colons into a trimmed name and value. Any further pieces are joined
 * back into the value with ':' and are left untrimmed.
 */
import java.util.StringTokenizer;

class JProxyHeader {
	String szName = "";
	String szValue = "";

	public JProxyHeader(String szHeader){

		StringTokenizer tokenizer = new StringTokenizer(szHeader, ":");

        if(tokenizer.hasMoreTokens()) szName = tokenizer.nextToken().trim();

		szValue = "";
        if(tokenizer.hasMoreTokens()) szValue = tokenizer.nextToken().trim();
        while(tokenizer.hasMoreTokens()) szValue = szValue + ":" + tokenizer.nextToken();
	}

	public String sc_GetName(){
		return szName;
	}

	/**
	 * Throws NumberFormatException when the value is not a decimal integer.
	 */
	public int sc_GetValueInt(){
		return Integer.parseInt(szValue);
	}
}
