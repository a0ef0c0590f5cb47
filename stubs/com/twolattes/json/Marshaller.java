// Stand-in for com.twolattes.json.Marshaller (twolattes jsonmarshaller): maps an @Entity class to and from JSON.
package com.twolattes.json;

import java.util.Collection;

public interface Marshaller<T> {

    Json.Value marshall(T entity);

    Json.Array marshallList(Collection<? extends T> entities);

    T unmarshall(Json.Value value);

    T unmarshall(Json.Value value, String view);
}
