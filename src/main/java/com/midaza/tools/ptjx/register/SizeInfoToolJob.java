/*
 * Provides the -sizeInfo job, which reuses RegisterToolJob's fields and interaction but accepts
 * only the verbose switches. preExecute validates nothing, and execute always fails with a
 * PtJxRuntimeException. usage goes through getInteraction, which may replace the stored reporter
 * with the registration wrapper.
 */
package com.midaza.tools.ptjx.register;

import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.ptjx.PtJxRuntimeException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.InvalidUsageException;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;

/**
 * Size info as part of ptjx.
 */
public class SizeInfoToolJob
      extends RegisterToolJob {

   static final String SIZE_INFO_SWITCH = "-sizeInfo";

   public SizeInfoToolJob( ClassesCommandShell invokingClassesShell,
                           MultiCommandShell invokingCommandShell,
                           CompilationOutputReporter outputReporter ) {
      super( invokingClassesShell, invokingCommandShell, outputReporter );
   }

   public void digestNextSwitch( PushbackIterator iterator ) {
      String cmdLineArgument = iterator.next();

      if ( cmdLineArgument.equalsIgnoreCase( VERBOSE_SWITCH ) ||
           cmdLineArgument.equalsIgnoreCase( VERBOSE_SWITCH_SHORT ) ) {
         verbose++;
      } else {
         // Any other argument, including the register mode switches, is pushed back unconsumed.
         iterator.pushback();
      }
   }


   public void execute() {
      throw new PtJxRuntimeException( "SizeInfo currently not supported" );
   }

   public boolean isCmdLineSwitch( String arg ) {
      return arg.equalsIgnoreCase( SIZE_INFO_SWITCH );
   }


   public void preExecute()
         throws InvalidUsageException {
   }

   public void usage() {
      // Reports through the interaction rather than getOutputReporter, so on first use the
      // reporter is wrapped before the usage text is reported.
      getInteraction().report(
            MessageTemplate.PTJ_USAGE_SIZE_INFO.getExpandedMessage( null, null,
                                                                    null ) );
   }

}
