/*
 * Describes link errors that fit no specific category and carries only the message text.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.UnknownLinkErrorDescription;

final class UnknownLinkErrorDsc
   extends LinkErrorDsc
   implements UnknownLinkErrorDescription
{
   UnknownLinkErrorDsc(String message)
   {
      // Passes the message and 0 to LinkErrorDsc, because this kind has no type or member to refer
      // to.
      super(message, 0);
   }
}
