/*
 * Empty package-private class with no fields, methods or constructors.
 */
package com.midaza.rt.backend.navajo.storage;

class Slice$1_2 {}
