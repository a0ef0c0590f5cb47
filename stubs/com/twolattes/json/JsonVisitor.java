// Stand-in for com.twolattes.json.JsonVisitor (twolattes jsonmarshaller): a visitor over a Json.Value.
package com.twolattes.json;

public interface JsonVisitor<T> {

    T visit(Json.Value value);
}
