package com.veldevo.BsSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sign-in cache (auth2.dat, receipt.dat) that BsTableGamesAuth3 keeps through BsFile.
 * The singleton's state is static, so each test sets the carrier it checks before init reads.
 */
@RunWith(RobolectricTestRunner.class)
public class BsTableGamesAuth3FileTest {
	private Context context;
	private BsTableGamesAuth3 auth;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		auth = BsTableGamesAuth3.get();
		// The singleton's state is static, so setUp loads it afresh for each test.
		auth.init(context, 0, 0);
	}

	@Test
	public void theCarrierSavedBySetUseCarrierIsReadBackByInit() {
		// true saves the carrier to auth2.dat; false changes it in memory only.
		auth.setUseCarrier(BsTableGamesAuth3.CARRIER_DOCOMO, null, true);
		// Changed in memory only; init must take the saved one from auth2.dat.
		auth.setUseCarrier(BsTableGamesAuth3.CARRIER_UNKNOWN, null, false);

		auth.init(context, 0, 0);

		assertEquals(BsTableGamesAuth3.CARRIER_DOCOMO, auth.getCarrierID());
	}

	@Test
	public void aChangedFileReadsAsBrokenAndIsResetAndAMissingOneStaysAbsent() throws Exception {
		// No receipt was ever saved: init only notes that it is absent.
		assertFalse(context.getFileStreamPath("receipt.dat").exists());

		auth.setUseCarrier(BsTableGamesAuth3.CARRIER_DOCOMO, null, true);
		changeOneByte("auth2.dat");
		auth.setUseCarrier(BsTableGamesAuth3.CARRIER_AU, null, false);
		// Init must reject the changed auth2.dat and keep CARRIER_AU from memory.
		auth.init(context, 0, 0);
		// The broken file is not taken, and the carrier in memory is saved over it.
		assertEquals(BsTableGamesAuth3.CARRIER_AU, auth.getCarrierID());
		// Clearing memory and reading again shows that CARRIER_AU was written over the broken
		// file.
		auth.setUseCarrier(BsTableGamesAuth3.CARRIER_UNKNOWN, null, false);
		auth.init(context, 0, 0);
		assertEquals(BsTableGamesAuth3.CARRIER_AU, auth.getCarrierID());

		// A broken receipt file is rewritten, where a missing one is left alone.
		auth.setUseCarrier(BsTableGamesAuth3.CARRIER_GOOGLE_PLAY, "receipt-1", true);
		changeOneByte("receipt.dat");
		auth.init(context, 0, 0);
		// The receipt text starts at byte 4; "receipt-1" is 9 characters.
		byte[] data = new byte[1128];
		assertEquals(0, BsFile.read(context, "receipt.dat", data, data.length));
		assertEquals("receipt-1", new String(data, 4, 9));
	}

	private void changeOneByte(String name) throws Exception {
		File file = context.getFileStreamPath(name);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// XOR with 0x55 always changes the byte, here the one in the middle of the file.
		bytes[bytes.length / 2] ^= 0x55;
		Files.write(file.toPath(), bytes);
	}
}
