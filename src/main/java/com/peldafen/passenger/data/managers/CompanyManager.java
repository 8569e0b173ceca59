/*
 * Gives callers the company and point-of-interest repositories, both created once in the
 * constructor from the Backend's single shared REST adapter, so their requests carry the same
 * company, API key and access-token headers that adapter sets.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.POI;

public class CompanyManager {

    private final CompanyRepository mCompanyRepository;
    private final POIRepository mPOIRepository;

    CompanyManager(Backend backend) {
        // Backend builds its REST adapter lazily, so constructing this manager creates the adapter
        // if nothing has asked for it yet.
        mCompanyRepository = backend.getRestAdapter().createRepository(CompanyRepository.class);
        mPOIRepository = backend.getRestAdapter().createRepository(POIRepository.class);
    }

    public CompanyRepository getCompanyRepository () {
        return mCompanyRepository;
    }

    public POIRepository getPOIRepository() {
        return mPOIRepository;
    }

    public static class CompanyRepository extends PersistedModelRepository<Company> {
        public CompanyRepository() {
            super("company", null, Company.class);
        }
    }

    public static class POIRepository extends PersistedModelRepository<POI> {
        public POIRepository() {
            super("poi", "poi", POI.class);
        }
    }
}
