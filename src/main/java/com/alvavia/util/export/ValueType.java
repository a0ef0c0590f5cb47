package com.alvavia.util.export;

/**
 * Type of an exported column; selects how {@link ValueFormatter} formats its values.
 */
public enum ValueType {
    STRING, DATE, CURRENCY, FLOAT, PERCENTAGE, INTEGER
}
