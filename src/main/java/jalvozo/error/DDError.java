package jalvozo.error;

import jalvozo.Parser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Logging helpers plus tracking and config requests to the server
 * 
 *
 */
public class DDError {

	
	/**
	 * Starts true and is replaced by Parser.GLOBAL_DEBUG only on the first getInstance call.
	 * Static calls such as track made before that see true.
	 */
	public static boolean SERVER_DEBUG = true;
	
	/**
	 * encoding used for url parameters
	 */
	private static final String URL_CHAR_ENCODING = "ISO-8859-1";
	
	/**
	 * logging keys for app
	 */
	public static final String DD_NOW = "DD_NOW";
	public static final String DD_NOW_TS = "DD_NOW_TS";
	public static final String DD_LOG = "DD_LOG";
	public static final String DD_CATEGORY = "DD_CATEGORY";
	public static final String DD_ITEM = "DD_ITEM";
	public static final String DD_VALUE = "DD_VALUE";
	public static final String DD_START_TS = "DD_START_TS";
	public static final String DD_END_TS = "DD_END_TS";
	public static final String DD_DELTA_MS = "DD_DELTA_MS";
	
	
	//** SERVER URLs **
	public static final String DATADENAPP_DOMAIN = "https://www.parserhub.example";
	public static final String DATADENAPP_DOMAIN_HTTPS = "https://www.parserhub.example";
	public static final String PARSER_SETTINGS_URL = DATADENAPP_DOMAIN + "/get-config";
	
	//** TRACKING CATEGORIES **
	public static final String GA_CATEGORY_STARTUP = "startup";
	public static final String GA_CATEGORY_ERROR = "error";	
	public static final String GA_CATEGORY_PING = "ping";
	public static final String GA_CATEGORY_EXIT = "exit";
	
	
	public static final String PARSER_TRACK_URL = DATADENAPP_DOMAIN_HTTPS + "/track";

	/**
	 * singleton instance
	 */
	private static DDError instance = null;
	
	/**
	 * private constructor
	 */
	private DDError() {}
	
	/**
	 * accessor for this singleton
	 */
	public static DDError getInstance(){
		// Copies the debug flag once, when the instance is first created.
		if (instance == null){
			DDError.SERVER_DEBUG = Parser.GLOBAL_DEBUG;
			instance = new DDError();
		}
		return instance;
	}
	
	/**
	 * convenience overload for standard output
	 * 
	 * @param logText text to output (log or stdout)
	 */
	public static void out(String logText) {
		out(logText, true);
	}
	
	/**
	 * Prints stuff to stdout
	 * 
	 * @param loggableText text to output to stdout
	 */
	public static void out( String loggableText, boolean verbose )
	{
		if (verbose) {
			System.out.println(loggableText);
		}
	}
	
	/**
	 * convenience overload without extra text
	 * 
	 * @param log DD DEBUG LOG value
	 * @param category DD DEBUG CATEGORY value
	 * @param item DD DEBUG ITEM value
	 * @param value DD DEBUG VALUE value
	 * @param start DD DEBUG START_TS value
	 * @param end DD DEBUG END_TS value
	 */
	public static void log(String log, String category, String item, String value, Date start, Date end) {
		log(log, category, item, value, start, end, "");
	}
	
	/**
	 * prints stuff with more info to stdout for now (debugging)
	 * 
	 * @param log DD DEBUG LOG value 
	 * e.g. global, parser, etc.
	 * @param category DD DEBUG CATEGORY value
	 * e.g. sql, mongo, etc.
	 * @param item DD DEBUG ITEM value
	 * e.g. board, event, etc.
	 * @param value DD DEBUG VALUE value
	 * @param start DD DEBUG START_TS value
	 * @param end DD DEBUG END_TS value
	 */
	public static void log(String log, String category, String item, String value, Date start, Date end, String extraText){
		/**Format the log string output **/ 
		Date now = new Date();
		// Milliseconds between the two dates, e.g. start 5000 and end 5120 gives 120. A null start
		// or end throws.
		Long dd_delta_ms = (end.getTime() - start.getTime());
		// DD_NOW is quoted because Date.toString contains spaces. The line ends with a comma after
		// extraText.
		out(
				
			String.format("%s=\"%s\", %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s,", 
				DDError.DD_NOW, now, DDError.DD_NOW_TS, now.getTime(),
				DDError.DD_LOG, log, 
				DDError.DD_CATEGORY, category, 
				DDError.DD_ITEM, item, DDError.DD_VALUE, value, 
				DDError.DD_START_TS, start.getTime(), DDError.DD_END_TS, end.getTime(),
				DDError.DD_DELTA_MS, dd_delta_ms,
				extraText
				)
			
		);

	}
	
	
	/**
	 * Gets the parser settings JSON from the server
	 * 
	 * @param licenseKey
	 * @return the joined response lines, or null on an empty response or error
	 */
	public String getParserSettingsJSON(String licenseKey) {
		
		try {
		String urlString = PARSER_SETTINGS_URL;
		String urlParameters = "";
		
		// URLEncoder throws on a null license key. That exception is caught below and null is
		// returned.
		urlParameters += "license_key=" + URLEncoder.encode(licenseKey, URL_CHAR_ENCODING);
		
		URL url = new URL(urlString);

		if (SERVER_DEBUG) {
			debug(url.toString(), urlParameters);
		}
		
		ArrayList<String> response = new ArrayList<String>();
		
		HTTPPostRequest postRequest = new HTTPPostRequest();
		
		response = postRequest.sendRequest(url, urlParameters);	
		
		// An error response from the server also comes back as lines, so only an empty body maps
		// to null here.
		if (response.size() == 0){
			return null;
		}
		
		String res = "";
		// Lines are joined without separators, so line breaks in the body are dropped.
		for (String s : response){
			res += s;
		}
		
		 return res;
		
		} catch (Exception e) {
		
		}
		
		return null;

	}
	
	/**
	 * sends a tracking message to the server
	 * 
	 * @param uidLicenseKey
	 * @param category
	 * @param message
	 */
	public static ArrayList<String> track(String uidLicenseKey, String category, String message){
		
		String key = null;
		// A null key is replaced so the tracking call can still go out. A null category or message
		// throws inside the try and yields null.
		if (uidLicenseKey == null) {
			key = "UnknownLicenseKey";
		}
		else {
			key = uidLicenseKey;
		}
		
		
		try {
			
		String urlString = DDError.PARSER_TRACK_URL;
		String urlParameters = "";
		
		urlParameters += "?license_key=" + URLEncoder.encode(key, URL_CHAR_ENCODING);
		urlParameters += "&category=" + URLEncoder.encode(category, URL_CHAR_ENCODING);
		urlParameters += "&message=" + URLEncoder.encode(message, URL_CHAR_ENCODING);
		
		// The same parameter string, including its leading '?', is put on the URL and sent again
		// as the POST body.
		URL url = new URL(urlString + urlParameters);
		
		ArrayList<String> response = new ArrayList<String>();
		
		// Creates a fresh outer instance to host the inner class, bypassing getInstance.
		HTTPPostRequest postRequest = new DDError().new HTTPPostRequest();
		response = postRequest.sendRequest(url, urlParameters);	
		
		return response;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * HTTPS USING GET
	 *
	 */
	private class HTTPGetRequest {

		/**
		 * Any failure yields an empty list rather than null.
		 */
		public ArrayList<String> sendRequest(URL url, String parameters) {


			try {
				
						
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			
				con.setDoOutput(false);
				
				ArrayList<String> response = getStringBody(con);
				
				return response;
				
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return new ArrayList<String>();
		}
	}
	
	public ArrayList<String> test(){
		return DDError.track("keyTest", "categoryTest", "messageTest");
	}
	
	/**
	 * Prints the request url and parameters, with the license key masked
	 */
	private void debug(String url, String params) {
		out("url    : " + url);
		// Masks everything after license_key= up to the next '&', so the key is not printed.
		out("params : " + params.replaceAll("license_key=[^&]*", "license_key=***"));
	}
	
	/**
	 * HTTPS USING POST
	 * 
	 *
	 */
	private class HTTPPostRequest {

		/**
		 * Sends the parameters as a form POST
		 * 
		 * @param url endpoint
		 * @param parameters to send
		 * 
		 * @return response to our request
		 */
		public ArrayList<String> sendRequest(URL url, String parameters)
		{

			try {

				
				// Runs before every POST, replacing the default socket factory each time.
				setupSsl();
				
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				// Counted with the platform charset, while writeBytes keeps only the low byte of
				// each char. Both agree because URL-encoded parameters are ASCII.
				con.setRequestProperty("Content-Length",
						"" + Integer.toString(parameters.getBytes().length));
				con.setDoOutput(true);

				
				/** write the parameters **/
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(parameters);
				
				wr.flush();
				wr.close();
				
				/** get the response as a list of lines **/
				ArrayList<String> response = getStringBody(con);
				
				return response;
			} 
			catch (Exception e) {
				// Failures and empty bodies both come back as an empty list, so callers cannot
				// tell them apart.
				out("ServerCommands.HTTPPostRequest() err - returning empty ArrayList by default");
				e.printStackTrace();
			}
			//otherwise return an empty collection
			return new ArrayList<String>();
		}

	}
	
	/**
	 * Returns the lines from the response to the httpxyzRequest
	 * 
	 * @param con
	 * @return
	 * @throws IOException
	 */
	private ArrayList<String> getStringBody(HttpsURLConnection con)
			throws IOException {
		ArrayList<String> arr = new ArrayList<String>();
		BufferedReader in = null;
		
		if (SERVER_DEBUG) {
			out("getResponseCode(): " + con.getResponseCode());
		}
		// Status 400 and above is read from the error stream, since getInputStream throws for such
		// codes.
		if (con.getResponseCode() >= 400) {
			/** read the error response **/
			in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
		    String line;
		    while ((line = in.readLine()) != null) {
		    
			if (SERVER_DEBUG) {
				System.err.println(line);
			}
		    
		    arr.add(line);
		    
			
		    }
			in.close();
		}
		else {
		
		/** capture the response itself **/
		 in = new BufferedReader(
		        new InputStreamReader(con.getInputStream()));
		String line;
		while ((line = in.readLine()) != null) {
		
			if (SERVER_DEBUG) {
				System.err.println(line);
			}
		
			// Lines are stored without their terminators.
			arr.add(line);
		
			  
		}
		in.close();
		}
		con.disconnect();

		if (SERVER_DEBUG) {
			System.err.format("ServerCommands SERVER_DEBUG [%b] \n", SERVER_DEBUG);
				
			int i = 0;
			for (String s : arr) {
				System.err.format("index: %d response: %s \n", i++, s); 
			}
		}

		return arr;
	}
	
	private void setupSsl(){

		// Use the default trust managers so server certificates are verified
		try {
		SSLContext sc = SSLContext.getInstance("TLS");

		sc.init(null, null, new SecureRandom());
		
		// This setting is JVM-wide and applies to every HttpsURLConnection opened afterwards. On
		// failure the previous default factory stays in place.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Exception e) {
			System.err.println(String.format("setupSsl() - %s", e.toString()));	
		}
	}
		
	/**
	* sends a test tracking request
	* 
	* @param args
	*/
	public static void main( String[] args )
	{
	    // Sends a real tracking request to the server with test values.
	    DDError ddError = DDError.getInstance();
	    
	    ddError.test();
	    
	}
	

}
