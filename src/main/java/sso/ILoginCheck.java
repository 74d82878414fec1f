/*
 * Callback that judges a User and returns an error message, where an empty string means the check
 * passed.
 */
package sso;

import app.User;

public interface ILoginCheck {
	String check(User user);
}
