/*
 * Option type that adds nothing to what BasicOption provides.
 */
package com.midaza.tools.browser;

public class ViewOptions extends BasicOption {}
