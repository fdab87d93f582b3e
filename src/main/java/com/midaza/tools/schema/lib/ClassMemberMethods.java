/*
 * Declares no members; it only places class members under the member natives.
 */
package com.midaza.tools.schema.lib;

public abstract class ClassMemberMethods extends MemberMethods {
}
