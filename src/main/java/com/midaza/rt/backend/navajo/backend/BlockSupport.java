/*
 * Package-private class with no members.
 */
package com.midaza.rt.backend.navajo.backend;

class BlockSupport {
}
