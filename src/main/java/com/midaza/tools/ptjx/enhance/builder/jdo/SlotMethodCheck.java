/*
 * Visits a class's methods to find one with the given name and to note whether any method's code
 * carries debug information. Only methods with code, neither abstract nor native, can match, and
 * the match is by name alone; once a match is found, onStart returns false. debugInfo becomes true
 * at the first Code attribute that reports debug info and stays true, after which the check is
 * skipped.
 */
package com.midaza.tools.ptjx.enhance.builder.jdo;

import com.midaza.tools.util.bytecode.AttributeInfo;
import com.midaza.tools.util.bytecode.AttributePool;
import com.midaza.tools.util.bytecode.CodeAttribute;
import com.midaza.tools.util.bytecode.InvalidClassFileException;
import com.midaza.tools.util.bytecode.MethodInfo;
import com.midaza.tools.util.bytecode.MethodPool;
import com.midaza.tools.util.bytecode.MethodPoolVisitor;

import java.io.IOException;

public class SlotMethodCheck implements MethodPoolVisitor
{
  private boolean found = false;
  private boolean debugInfo = false;
  private String match;

  public SlotMethodCheck(String methodName)
  {
    this.match = methodName;
  }

  public boolean hasDebugInfo()
  {
    return debugInfo;
  }

  public void onEnd(MethodPool mp)
  {
  }

  public void onMethodInfo(MethodInfo mi)
  {
    // only non-abstract, non-native methods (0x400 | 0x100) count
    if ((mi.getAccessFlags()
        & 0x500) == 0)
    {
      if (mi.getName().equals(match))
        found = true;
    }

    try
    {
      if (!debugInfo)
      {
        AttributePool ap = mi.getAttributes();

        if (ap != null)
        {
          AttributeInfo ai = ap.attribute("Code");

          if (ai != null)
          {
            CodeAttribute ca = ai.getCode();
            if (ca != null)
            {
              if (ca.hasDebugInfo())
                debugInfo = true;
            }
          }
        }
      }
    }
    catch (IOException ex)
    {
    }
    catch (InvalidClassFileException ex)
    {
    }
  }

  public boolean onStart(MethodPool mp)
  {
    return !found;
  }

  public boolean slotMethodFound()
  {
    return found;
  }
}
