// Stand-in for com.twolattes.json.TwoLattes (twolattes jsonmarshaller): creates marshallers for @Entity classes.
package com.twolattes.json;

public final class TwoLattes {

    private TwoLattes() {
    }

    public static <T> Marshaller<T> createMarshaller(Class<T> clazz) {
        if (clazz.getAnnotation(Entity.class) == null) {
            throw new IllegalArgumentException(clazz + " is not an @Entity");
        }
        return new EntityMarshaller<T>(clazz);
    }
}
