/*
 * Tests sipcore's list helpers: the timed refresh of RegularRefreshList through CountingList,
 * which only counts UpdateList calls; StatusParser's flattening of box items by tag; and the
 * unauthenticated and authenticated fetch helpers against a DeviceStub.
 */
package com.seldevex.hobo.sipcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sipstub.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class ListHelpersTest {

	public static class CountingList extends RegularRefreshList {
		int m_nUpdates = 0;

		@Override
		public void UpdateList() {
			m_nUpdates++;
		}
	}

	@Test
	public void TimedRefreshUpdatesEverySecondUntilStopped() throws Exception {
		CountingList list = Robolectric.buildActivity(CountingList.class).setup().get();
		list.RunSchedule(list);
		// Idling the main looper every 50 ms for 2.5 s should allow about two refreshes at one per
		// second; accepting 2 to 4 leaves room for timing slack.
		long nEnd = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < nEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(list.m_nUpdates >= 2 && list.m_nUpdates <= 4);
		list.onStop();
		int nStopped = list.m_nUpdates;
		// After onStop, no further update may run even when the looper is idled past a full
		// refresh period.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(nStopped, list.m_nUpdates);
	}

	@Test
	public void StatusParserKeepsEachItemsValuesInTagOrderWhenATagIsMissingFromSomeItems() {
		StatusParser parser = new StatusParser(new String[] {"freq", "type", "alarm"});
		assertEquals(2, parser.Parser(Jsoup.parse("<box><freq>B1</freq><type>A</type><alarm>1</alarm></box>"
				+ "<box><freq>B2</freq><type>B</type></box>", "", Parser.xmlParser())));
		// The second box has no alarm, so its slot holds an empty string, keeping three values per
		// item in tag order.
		assertEquals(Arrays.asList("B1", "A", "1", "B2", "B", ""), parser.mValues);
	}

	@Test
	public void FetchHelpersReadTheDeviceAndRefuseWithoutAToken() throws Exception {
		DeviceStub device = new DeviceStub(Collections.singletonMap("kind", "SiP-F2"));
		device.Start("127.0.0.40", 80);
		try {
			CountingList list = Robolectric.buildActivity(CountingList.class).setup().get();
			Document xmlDoc = list.UnAuthConnectToSrvAndFetchXML("http://127.0.0.40/?Status");
			assertEquals("SiP-F2", xmlDoc.select("type").text());

			// With the static token cleared, the authenticated fetch must throw with the message
			// Null login token.
			BaseListActivity.SetLoginToken(null);
			try {
				list.AuthConnectToSrvAndFetchXML("http://127.0.0.40/?Status");
				fail("fetched without a login token");
			} catch (Exception e) {
				assertEquals("Null login token", e.getMessage());
			}
		} finally {
			device.Stop();
		}
	}
}
