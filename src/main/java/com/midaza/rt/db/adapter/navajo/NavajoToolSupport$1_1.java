/*
 * Declares an empty package-private class that holds no state and defines no behavior.
 */
package com.midaza.rt.db.adapter.navajo;

class NavajoToolSupport$1_1
{
}
