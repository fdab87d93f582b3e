package com.midaza.tools.util.app;

public interface ToolJob {
  /**
   *
   * @param cmdLineParser a push back iterator over the command arguments
   */
  void digestNextSwitch(PushbackIterator cmdLineParser) throws ArgumentParsingException;

  /**
   * Executes this toolJob.
   */
  void execute();


  /**
   * True if optionName is the switch that selects this job for execution.
   */
  boolean isCmdLineSwitch(String optionName);

  void preExecute()  throws InvalidUsageException;

  void usage();
}
