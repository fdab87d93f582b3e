/*
 * Checked failure that the post-compile tasks catch to cancel a build; the wrapping constructor
 * keeps only the cause's message.
 */
package com.midaza.tools.ide.jbuilder;

public class PostCompileException extends Exception {

  public PostCompileException(final String message) {
    super(message);
  }

  public PostCompileException(final Throwable throwable) {
    super(throwable.getMessage());
  }
}
