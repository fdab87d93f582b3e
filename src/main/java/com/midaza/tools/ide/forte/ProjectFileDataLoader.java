/*
 * Declares an empty class with no members or behaviour.
 */
package com.midaza.tools.ide.forte;

public class ProjectFileDataLoader {

}
