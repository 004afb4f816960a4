package com.brasavel.data;

import java.util.Map;

/**
 * The remote collection of a model; without a REST name its root is the plural of the name
 * ("installation" -> "installations").
 */
public class Repository<T extends RemoteModel> extends ModelQuery<T> {

    public Repository(String name, String restName, Class<T> modelClass) {
        // An explicit restName is used unchanged, so it is required wherever the plural is not
        // name + "s".
        super(restName != null ? restName : name + "s", modelClass);
    }

    /**
     * A new model bound to this repository, holding {@code parameters} as its attributes.
     */
    @SuppressWarnings("unchecked")
    public T create(Map<String, ? extends Object> parameters) {
        RemoteModel model = new RemoteModel();
        model.putAttributes(parameters);
        // Binding makes the model send its requests through this repository.
        return bind((T) model);
    }
}
