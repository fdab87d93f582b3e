/*
 * Declares no members; it only sits between the type natives and the list natives.
 */
package com.midaza.tools.schema.lib;

public abstract class ContainerMethods extends TypeMethods {
}
