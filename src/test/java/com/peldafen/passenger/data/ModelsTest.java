package com.peldafen.passenger.data;

import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.POI;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The rules of the models the jobs rest on: the order of places, ids and the bank list.
 */
public class ModelsTest extends AppTestBase {

    /**
     * Nearest first, also for places less than a metre apart.
     */
    @Test
    public void placesSortNearestFirst() {
        // All three lie within one metre of each other, so an order that cut distances to whole
        // metres would see them as equal.
        List<POI> pois = new ArrayList<>();
        for (float distance : new float[]{2.9f, 2.1f, 2.5f}) {
            POI poi = new POI();
            poi.setDistance(distance);
            pois.add(poi);
        }
        Collections.sort(pois);
        assertEquals(2.1f, pois.get(0).getDistance(), 0f);
        assertEquals(2.5f, pois.get(1).getDistance(), 0f);
        assertEquals(2.9f, pois.get(2).getDistance(), 0f);
    }

    /**
     * A numeric id from the server is kept as its text.
     */
    @Test
    public void numericIdIsKept() {
        // The id arrives as a Long, not a String.
        Address address = Backend.getDefault().getOrderManager().getAddressRepository()
                .createObject(Collections.singletonMap("id", 42L));
        assertEquals("42", address.getId());
    }

    /**
     * Reading the bank list again keeps one entry per bank.
     */
    @Test
    public void banksAreListedOnce() {
        int banks = Application.getBanks(false).size();
        assertTrue(banks > 0);
        // Reading with true after false must not add the banks a second time.
        assertEquals(banks, Application.getBanks(true).size());
    }
}
