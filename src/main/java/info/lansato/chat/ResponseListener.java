/*
 * Callback through which HttpRequestTask hands the response body, or null, to its caller.
 */
package info.lansato.chat;

interface ResponseListener {

	void onResult(String json);
}
