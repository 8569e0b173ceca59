/*
 * Extends the loopback repository to remember the model class it was created for, in objectClass.
 */
package com.peldafen.passenger.data.repositories;

import com.galdano.android.loopback.Model;

public class ModelRepository<T extends Model> extends com.galdano.android.loopback.ModelRepository<T> {
    final Class<T> objectClass;

    public ModelRepository(String nameForRestUrl, Class<T> modelClass) {
        super(nameForRestUrl, modelClass);
        // A null model class is stored as the base Model class, while the parent still receives
        // null as given; the second constructor does the same.
        this.objectClass = (Class<T>) (modelClass == null ? Model.class : modelClass);
    }


    public ModelRepository(String nameForRestUrl, String className, Class<T> modelClass) {
        super(nameForRestUrl, className, modelClass);
        this.objectClass = (Class<T>) (modelClass == null ? Model.class : modelClass);
    }
}
