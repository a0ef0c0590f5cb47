// Stand-in for com.twolattes.json.PrettyPrinter (twolattes jsonmarshaller): writes a Json.Value as indented JSON.
package com.twolattes.json;

import java.io.IOException;
import java.io.Writer;

public class PrettyPrinter implements JsonVisitor<Void> {

    private final String indent;
    private final Writer writer;

    public PrettyPrinter(String indent, Writer writer) {
        this.indent = indent;
        this.writer = writer;
    }

    public Void visit(Json.Value value) {
        try {
            writer.write(Json.print(value, indent));
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }
}
