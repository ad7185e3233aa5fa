/*
 * Tests a provision store whose contents are static, since insert, delete and ProvisionClear are
 * called on the class, while lookups go through a service instance configured like the production
 * one. Provisions are keyed by scope path and stream name. When no provision is stored and strict
 * modeling is not switched on, the service reads a quality level from the stream name's suffix
 * after the split string and builds a default provision. With strict modeling on, no level comes
 * from the name.
 */
package com.veldano.override.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.Restrictions;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

public class ProvisionResolverServiceTest {

	ProvisionResolverService service;

	@Before
	public void setUp() {
		// The store is static, so entries from an earlier test would still be there; clearing it
		// first gives each test an empty store.
		ProvisionResolverService.ProvisionClear();
		service = new ProvisionResolverService();
		// as the Spring config sets them
		service.setSpliteration("_");
		service.setRegion("eu");
	}

	@Test
	public void insertResolveAndDelete() {
		service.setStrictModeling(true);
		// A provision for scope "/live" and stream "cam" at level 2, with the region list "eu"
		// matching the region set in setUp.
		Provision prv = Provision.build("/live", "cam", 2, Restrictions.build(false, new String[] { "eu" }), new HashMap<String, Object>());
		ProvisionResolverService.insert(prv);
		assertSame(prv, service.resolveProvision("/live", "cam"));
		assertEquals(2, service.getLevel("/live", "cam"));
		// The scope path alone returns every provision under it: one for "/live", none for
		// "/other".
		assertEquals(1, service.resolveProvisions("/live").size());
		assertTrue(service.resolveProvisions("/other").isEmpty());
		ProvisionResolverService.delete(prv);
		assertNull(service.resolveProvision("/live", "cam"));
		// strict: no level from the name of an unprovisioned stream
		assertEquals(0, service.getLevel("/live", "cam_3"));
	}

	@Test
	public void clearRemovesWhatIsStored() {
		ProvisionResolverService.insert(Provision.build("/live", "cam", 2, Restrictions.build(false, new String[] { "eu" }), new HashMap<String, Object>()));
		ProvisionResolverService.ProvisionClear();
		assertTrue(service.resolveProvisions("/live").isEmpty());
	}

	@Test
	public void levelFromStreamNameGivesADefaultProvision() {
		// With "_" as the split string, "cam_3" has the suffix "3", so the level is 3. "cam_hd"
		// has a non-numeric suffix and "cam" has no separator; both give 0.
		assertEquals(3, service.getLevel("/live", "cam_3"));
		assertEquals(0, service.getLevel("/live", "cam_hd"));
		assertEquals(0, service.getLevel("/live", "cam"));
		// The resolved default provision keeps only the base name "cam" and the parsed level 3.
		Provision prv = service.resolveProvision("/live", "cam_3");
		assertEquals("cam", prv.getStreamName());
		assertEquals(3, prv.getQualityLevel());
		assertTrue(prv.getPrimaries().isEmpty());
	}

}
