/*
 * Declares an empty package-private class with no members.
 */
package com.midaza.rt.backend.navajo.index;

class IndexDictionary$1_1
{
}
