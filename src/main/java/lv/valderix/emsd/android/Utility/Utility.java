/*
 * Static helpers: a check-digit test for 11-digit person codes and an MD5 hex digest of a string.
 */
package lv.valderix.emsd.android.Utility;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility
{
	/**
	 * Dashes are removed before counting, so both 12345678901 and 123456-78901 are checked; null,
	 * empty or other lengths give false, and so does any non-digit, since parseInt then throws.
	 */
	public static Boolean PersonCodeValidate(String personCode)
	{
		Boolean result = false;
		
		if(TextUtils.isEmpty(personCode) == false && personCode.replace("-", "").length() == 11)
		{
			try
			{
				personCode = personCode.replace("-", "");
				
				// The first ten digits are weighted 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 and the sum is
				// taken modulo 11.
				int currentSk = ((Integer.parseInt(personCode.substring(0, 1)) * 1) +
						(Integer.parseInt(personCode.substring(1, 2)) * 6) + 
						(Integer.parseInt(personCode.substring(2, 3)) * 3) +
						(Integer.parseInt(personCode.substring(3, 4)) * 7) + 
						(Integer.parseInt(personCode.substring(4, 5)) * 9) +
						(Integer.parseInt(personCode.substring(5, 6)) * 10) + 
						(Integer.parseInt(personCode.substring(6, 7)) * 5) +
						(Integer.parseInt(personCode.substring(7, 8)) * 8) + 
						(Integer.parseInt(personCode.substring(8, 9)) * 4) +
						(Integer.parseInt(personCode.substring(9, 10)) * 2)) % 11;
				
				// For 1234567890 the weighted sum is 290, 290 % 11 = 4 and (12 - 4) % 11 = 8, so
				// 12345678908 passes; a remainder of 2 gives 10, which no single last digit can
				// match.
				currentSk = (12 - currentSk) % 11;
				
				int validSk = Integer.parseInt(personCode.substring(10));
			
				if (currentSk == validSk)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			catch (Exception e) 
			{
				result = false;
			}
		}
		
		return result;
	}
	
	public static final String HashString(String s) 
	{
	    try 
	    {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so non-ASCII text hashes by that
	        // encoding.
	        digest.update(s.getBytes());
	        
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        
	        for (int i=0; i<messageDigest.length; i++) 
	        {
	        	// Masking makes each byte unsigned and padding keeps two digits, so byte 0x0A
	        	// gives "0a" and the 16-byte digest gives 32 hex characters.
	        	String h = Integer.toHexString(0xFF & messageDigest[i]);
	            
	        	while (h.length() < 2)
	        	{
	        		h = "0" + h;
	        	}
	        	
	            hexString.append(h);
	        }
	        
	        return hexString.toString();
	
	    } 
	    catch (NoSuchAlgorithmException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    // Reached only when MD5 is unavailable; callers then get an empty string, not null.
	    return "";
	}
}
