package com.raldavia.voipcall.model.registration;

/**
 * Holds the account data used for a SIP registration.
 * 
 */
public class RegistrationInfo {
	// the account name
	private String mAccName;
	// the account password
	private String mAccPassword;
	// the account domain
	private String mAccDomain;
	
	/**
	 * Constructor.
	 */
	public RegistrationInfo(String accName, String accPassword, String accDomain) {
		// Values are stored as given, with no checks. Callers test for empty fields, and a getter
		// returns null if null was passed in.
		setAccName(accName);
		setAccPassword(accPassword);
		setAccDomain(accDomain);
	}

	/**
	 * @return the account name
	 */
	public String getAccName() {
		return mAccName;
	}

	/**
	 * @param accName the account name
	 */
	public void setAccName(String accName) {
		this.mAccName = accName;
	}

	/**
	 * @return the account password
	 */
	public String getAccPassword() {
		return mAccPassword;
	}

	/**
	 * @param accPassword the account password
	 */
	public void setAccPassword(String accPassword) {
		this.mAccPassword = accPassword;
	}

	/**
	 * @return the account domain
	 */
	public String getAccDomain() {
		return mAccDomain;
	}

	/**
	 * @param accDomain the account domain
	 */
	public void setAccDomain(String accDomain) {
		this.mAccDomain = accDomain;
	}	
}
