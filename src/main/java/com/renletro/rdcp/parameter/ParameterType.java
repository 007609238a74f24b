/*
 * Declares an empty class with no fields or methods.
 */
package com.renletro.rdcp.parameter;

public class ParameterType {
}
