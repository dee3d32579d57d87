/*
 * Tests SamsungIAP against the Plasma stub, whose static purchaseStatus decides the store's answer
 * and whose static owned list holds the user's items. @Before resets both, then builds a
 * ProxyActivity before Init takes UnityPlayer.currentActivity. Messages meant for the game's
 * scripts are read back from the log tag "Unity" as Target.Method(argument). The DatabaseHelper
 * tests check the local purchase records.
 */
package by.obtador.samsungiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.obtador.iab.ProxyActivity;

import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamsungIAPTest
{
	private final SamsungIAP iap = new SamsungIAP();

	@Before
	public void launchGame()
	{
		// With status 100 the tests expect "OnAborted(Canceled)", with 0 "OnComplete()" and with 3
		// "OnAborted(Purchase failed)".
		Plasma.purchaseStatus = 100;
		Plasma.owned.clear();
		Robolectric.buildActivity(ProxyActivity.class).setup();
		iap.Init(UnityPlayer.currentActivity, "group", true);
	}

	/** What the game's scripts were sent, once the store has answered. */
	private List<String> sentToUnity()
	{
		// Answers arrive on the main looper, so it runs first; the log accumulates, so in the
		// first test index 1 holds the second purchase's message.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void purchaseIsCanceledUnlessTheStoreAnswersPaid()
	{
		// The second argument names the object that receives the answer.
		iap.Purchase("sword", "Shop");
		assertEquals(Arrays.asList("Shop.OnAborted(Canceled)"), sentToUnity());

		Plasma.purchaseStatus = 0;
		iap.Purchase("sword", "Shop");
		assertEquals("Shop.OnComplete()", sentToUnity().get(1));
	}

	@Test
	public void failedPurchaseAbortsAndADuplicateInProgressIsIgnored()
	{
		Plasma.purchaseStatus = 3;
		iap.Purchase("sword", "Shop");
		// The same item is asked for again before the first answer arrives, and Armory is expected
		// to hear nothing.
		iap.Purchase("sword", "Armory");
		assertEquals(Arrays.asList("Shop.OnAborted(Purchase failed)"), sentToUnity());
	}

	@Test
	public void restoreCompletesOnlyTheOwnedItems()
	{
		Plasma.owned.add(new PurchasedItemInformation("sword", new Date()));
		// Only sword is in the stub's owned list, so only Shop hears OnComplete and Armory gets no
		// message.
		iap.RestoreCompleteProducts("{\"sword\":\"Shop\",\"shield\":\"Armory\"}");
		assertEquals(Arrays.asList("Shop.OnComplete()"), sentToUnity());
	}

	@Test
	public void databaseRecordsPurchases()
	{
		DatabaseHelper db = new DatabaseHelper(UnityPlayer.currentActivity);
		db.addItem("sword");
		// addItem accepts a plain id or a PurchasedItemInformation; both count as purchased.
		db.addItem(new PurchasedItemInformation("shield", new Date()));
		assertTrue(db.isPurchased("sword") && db.isPurchased("shield"));
		// removeItem returns true when a record went, leaving one of the two.
		assertTrue(db.removeItem(new PurchasedItemInformation("sword", new Date())));
		assertFalse(db.isPurchased("sword"));
		assertEquals(1, db.getItemCount());
	}

	@Test
	public void databaseReadsAnUpdateAtOnceAndRemovesNothingThatIsNotThere()
	{
		DatabaseHelper db = new DatabaseHelper(UnityPlayer.currentActivity);
		long id = db.addItem("sword");
		assertTrue(db.isPurchased("sword"));
		// addItem returns the record's id; updateItem on that id replaces sword with axe, and the
		// change is read at once.
		assertTrue(db.updateItem(id, new PurchasedItemInformation("axe", new Date())));
		assertTrue(db.isPurchased("axe"));
		assertFalse(db.isPurchased("sword"));
		// Removing an item that was never recorded returns false, and the count stays 1.
		assertFalse(db.removeItem(new PurchasedItemInformation("bow", new Date())));
		assertEquals(1, db.getItemCount());
	}
}
