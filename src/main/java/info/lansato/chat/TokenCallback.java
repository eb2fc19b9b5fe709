/*
 * Callback that TokenLoginTask invokes when its login attempt ends, whether or not a token was
 * stored.
 */
package info.lansato.chat;

interface TokenCallback {
	void onFinished();
}
