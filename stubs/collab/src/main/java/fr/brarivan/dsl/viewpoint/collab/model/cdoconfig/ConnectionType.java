// Stand-in for the collab configuration's connection types: the literal is the Net4j connector type.
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

import java.util.Arrays;

@SuppressWarnings("nls")
public enum ConnectionType {

    TCP("tcp"),

    SSL("ssl");

    private final String literal;

    ConnectionType(String literal) {
        this.literal = literal;
    }

    /**
     * @return the connection type with that literal, or null
     */
    public static ConnectionType get(String literal) {
        return Arrays.stream(values()).filter(type -> type.literal.equals(literal)).findFirst().orElse(null);
    }

    /**
     * @return the connection type with that name, or null
     */
    public static ConnectionType getByName(String name) {
        return Arrays.stream(values()).filter(type -> type.name().equals(name)).findFirst().orElse(null);
    }

    public String getName() {
        return name();
    }

    public String getLiteral() {
        return literal;
    }
}
