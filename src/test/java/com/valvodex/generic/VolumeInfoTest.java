/*
 * Drives the library's volume info panel and the purchase flow against Store, whose purchase
 * states each test sets and the @After method resets to unpaid. It checks the panel's spinner,
 * texts and button for each volume state. It also checks that paid or pending purchases download
 * their volumes and post success or failure notifications through GenNotificationCenter.
 */
package com.valvodex.generic;

import static com.valvodex.generic.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import store.Store;

@RunWith(RobolectricTestRunner.class)
public class VolumeInfoTest {
	/**
	 * VOL3 is shown at library row 5 and VOL5 at row 7.
	 */
	static final String VOL3 = "com.valvodex.blockapix.vol.3";
	static final String VOL4 = "com.valvodex.blockapix.vol.4";
	static final String VOL5 = "com.valvodex.blockapix.vol.5";

	@After
	public void leaveTheStoreUnpaid() {
		// Store keeps its states in a static map, so they are reset to keep one test's purchases
		// out of the next.
		for (String id : new String[] { VOL3, VOL4, VOL5 }) {
			Store.setPurchaseState(id, Store.PurchaseState.UNPAID);
		}
	}

	private static GenVolumesManager.Volume volume(String id) {
		return GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(id);
	}

	/** Taps the library's row and gives the volume info's button. */
	private static Button showInfo(GenLibraryActivity library, int row) {
		rows(library).getChildAt(row).performClick();
		return library.findViewById(R.id.buyButton);
	}

	@Test
	public void catalogVolumeShowsItsMetadataOnceLoaded() throws Exception {
		GenLibraryActivity library = startLibrary();
		GenVolumesManager.Volume volume = volume(VOL3);
		// Clearing the metadata makes the panel wait for the catalog download that follows.
		volume.setPrice(null);
		volume.setInfo(null);
		volume.setPuzzlesInfo(null);
		GenInAppPurchaseManager.getSharedManager().downloadCatalog();
		// Waits for the download on the worker but not for what it posts to the main looper, so
		// the panel still shows its loading state.
		GenInAppPurchaseManager.worker.submit(() -> { }).get();
		Button buy = showInfo(library, 5);
		assertEquals(View.VISIBLE, library.findViewById(R.id.refreshSpinner).getVisibility());
		assertEquals(View.VISIBLE, library.findViewById(R.id.volumeNoContentTextView).getVisibility());
		assertFalse(buy.isEnabled());

		// Running the main looper delivers the catalog, which fills the panel and the button's
		// price.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, library.findViewById(R.id.refreshSpinner).getVisibility());
		assertEquals(View.GONE, library.findViewById(R.id.volumeNoContentTextView).getVisibility());
		assertEquals("2 puzzles, 5x5 to 6x4", ((TextView) library.findViewById(R.id.volumeContentTextView)).getText().toString());
		assertEquals("Pictures of farm animals.", ((TextView) library.findViewById(R.id.volumeDescriptionTextView)).getText().toString());
		assertEquals("$1.99", buy.getText().toString());

		// With the product left unpaid, buy changes nothing: the price stays and the volume is not
		// purchased.
		buy.performClick();
		flushWorker();
		assertEquals("$1.99", ((Button) library.findViewById(R.id.buyButton)).getText().toString());
		assertFalse(volume.getIsPurchased());
	}

	@Test
	public void buttonFollowsTheVolumeState() throws Exception {
		GenLibraryActivity library = startLibrary();
		assertEquals("Open", showInfo(library, 0).getText().toString());
		assertEquals(View.GONE, library.findViewById(R.id.tabletWarningLabel).getVisibility());

		// A hidden volume's button unhides it and then shows its price.
		Button hidden = showInfo(library, 7);
		assertEquals("Unhide", hidden.getText().toString());
		hidden.performClick();
		assertEquals("$0.99", hidden.getText().toString());
		assertFalse(volume(VOL5).getIsHidden());

		// A tablet-only volume shows the warning and a disabled button on this device.
		Button tabletOnly = showInfo(library, 6);
		assertEquals(View.VISIBLE, library.findViewById(R.id.tabletWarningLabel).getVisibility());
		assertFalse(tabletOnly.isEnabled());

		volume(VOL3).setIsPending(true);
		assertEquals("Pending", showInfo(library, 5).getText().toString());
		// Missing outranks pending: the button reads Download, selected and enabled, until empty
		// puzzles info disables it.
		volume(VOL3).setIsMissing(true);
		Button missing = showInfo(library, 5);
		assertEquals("Download", missing.getText().toString());
		assertTrue(missing.isSelected());
		assertTrue(missing.isEnabled());
		volume(VOL3).setPuzzlesInfo("");
		assertFalse(showInfo(library, 5).isEnabled());
	}

	@Test
	public void paidAndPendingPurchasesDownloadTheirVolumes() throws Exception {
		ArrayList<String> posted = new ArrayList<String>();
		// Records each notification as its name and productId.
		GenNotificationCenter.Observer observer = n -> posted.add(n.getName() + " " + n.getUserInfo().get("productId"));
		GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, observer);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, observer);
		flushWorker();
		GenInAppPurchaseManager manager = GenInAppPurchaseManager.getSharedManager();

		// A paid product found by the catalog download is marked missing until download fetches
		// its two puzzles.
		Store.setPurchaseState(VOL3, Store.PurchaseState.PAID);
		manager.downloadCatalog();
		flushWorker();
		assertTrue(volume(VOL3).getIsMissing());
		manager.download(VOL3);
		flushWorker();
		assertTrue(volume(VOL3).getIsPurchased());
		assertFalse(volume(VOL3).getIsMissing());
		assertEquals(2, volume(VOL3).getPuzzlesCount());

		// A pending purchase stays pending until the store reports paid and updateProductState
		// runs.
		Store.setPurchaseState(VOL4, Store.PurchaseState.PENDING);
		manager.purchase(VOL4);
		assertTrue(volume(VOL4).getIsPending());
		Store.setPurchaseState(VOL4, Store.PurchaseState.PAID);
		manager.updateProductState(VOL4);
		flushWorker();
		assertTrue(volume(VOL4).getIsPurchased());
		assertFalse(volume(VOL4).getIsPending());

		// VOL5 is paid but its download fails, so it stays missing and unpurchased and posts a
		// download failure.
		Store.setPurchaseState(VOL5, Store.PurchaseState.PAID);
		manager.purchase(VOL5);
		flushWorker();
		assertTrue(volume(VOL5).getIsMissing());
		assertFalse(volume(VOL5).getIsPurchased());
		assertEquals("[systemProductPurchaseSuccess " + VOL3 + ", systemProductPurchaseSuccess " + VOL4
				+ ", systemProductDownloadFailure " + VOL5 + "]", posted.toString());
		// Removes the observer so the shared center does not call it in later tests.
		GenNotificationCenter.getSharedCenter().removeObserver(observer);
	}
}
