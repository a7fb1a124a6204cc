// Stand-in for the app's back end (not part of the app): one SOAP method of the test server.
package backend;

import java.util.Map;

/** A SOAP method: params are the request element's children (name -> text, in order). */
public interface Method {
	/** The text to put in &lt;return&gt;; null replies without &lt;return&gt; (the client reads null). */
	String call(Map<String, String> params) throws Exception;
}
