/*
 * The user's own account on the chat server, which holds the IM accounts: its credentials, its
 * presence and status message, the language and the flags of the login in progress.
 */
package com.ralnerex.messenger;

public final class MasterAccount {
	private final String user;
	private String password;
	private String newPassword;
	private final boolean newAccount;
	private String language;
	private String statusMessage;
	private String email;
	private boolean newsletter;
	private boolean loggingOut;
	private boolean loginPending = true;

	public MasterAccount(String user, String password, boolean newAccount) {
		this.user = user;
		this.password = password;
		this.newAccount = newAccount;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Keeps the password that an update_ea request sends until the server accepts it.
	 */
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public void passwordUpdated() {
		password = newPassword;
	}

	public boolean isNewAccount() {
		return newAccount;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * The master is always online (presence 1); the accounts follow it.
	 */
	public int getPresence() {
		return 1;
	}

	public void setCustomMessage(String message, boolean push) {
		statusMessage = message;
	}

	public boolean hasStatusMessage() {
		return statusMessage != null && statusMessage.length() > 0;
	}

	public String getStatusMessage(boolean escaped) {
		return statusMessage;
	}

	public boolean isLoggingOut() {
		return loggingOut;
	}

	public void setLoggingOut(boolean loggingOut) {
		this.loggingOut = loggingOut;
	}

	public boolean isLoginPending() {
		return loginPending;
	}

	public void setLoginPending(boolean loginPending) {
		this.loginPending = loginPending;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isNewsletter() {
		return newsletter;
	}

	public void setNewsletter(boolean newsletter) {
		this.newsletter = newsletter;
	}
}
