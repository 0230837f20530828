package it.zallavo.entrate.crypto.telem.verifica;

/**
 * semplice classe che raccoglie la user notice testuale ed il suo corrispettivo oid
 *
 */
public class UserNotice {

	/**
	 * Both fields start as "" and the setters store null as given, so the getters are only
	 * guaranteed non-null until set.
	 */
	private String userNotice="";
	
	private String oidPolicyQualifierUserNotice="";

	public String getUserNoticeText() {
		return userNotice;
	}

	public String getOidPolicyQualifierUN() {
		return oidPolicyQualifierUserNotice;
	}

	public void setUserNoticeText(String text) {
		userNotice=text;
	}

	public void setOidPolicyQualifierUN(String text) {
		oidPolicyQualifierUserNotice=text;
	}
	
	
	
}
