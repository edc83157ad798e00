package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.valderix.emsd.android.Utility.Utility;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest
{
	@Test
	public void personCodeValidateChecksTheCheckDigit()
	{
		assertTrue(Utility.PersonCodeValidate("32345678906"));
		assertTrue(Utility.PersonCodeValidate("323456-78906"));
		// A weighted sum of 1 mod 11 gives check digit 0, a sum of 0 gives 1.
		assertTrue(Utility.PersonCodeValidate("10000000000"));
		assertTrue(Utility.PersonCodeValidate("10000000051"));

		assertFalse(Utility.PersonCodeValidate("32345678907"));
		// A sum of 2 mod 11 asks for check digit 10, which no code has.
		assertFalse(Utility.PersonCodeValidate("10000000060"));
		assertFalse(Utility.PersonCodeValidate("3234567890"));
		assertFalse(Utility.PersonCodeValidate("3234567890a"));
		assertFalse(Utility.PersonCodeValidate(""));
	}

	@Test
	public void hashStringGivesLowerCaseMd5Hex()
	{
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utility.HashString("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utility.HashString(""));
	}
}
