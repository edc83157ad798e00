package lv.valderix.emsd.android.Constants;

public class Constants
{
	/**
	 * Base address, set by the JVM property emsd.webServiceAddress where given; CallService appends
	 * "/" and the channel function name.
	 */
	public static final String WebServiceAddress = System.getProperty("emsd.webServiceAddress", "https://phone-service.example:8192/Services/Phone.svc");
	public static final String EmergencyPhoneNumber = "113";
	public static final String GiverConsultationPhoneNumber = "66016001";	
	
	public static final String PreferencesAutomaticOpenKey = 
			"lv.valderix.emsd.android.Preference.PreferencesAutomaticOpen";
	
	public static final String PreferencesMessageKey =
			"lv.valderix.emsd.android.Preference.Message";
	
	public static final String InfoAndHelpOpenLinkKey = 
			"lv.valderix.emsd.android.InfoAndHelp.InfoAndHelpOpenLink";
	
	/**
	 * Channel function name; responses carry it as "PhoneDataPackageSaveResult", which CallService
	 * renames.
	 */
	public static final String DataPackageSaveChannelFunction = "PhoneDataPackageSave";
}
