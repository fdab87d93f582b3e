/*
 * Drives the -register command. digestNextSwitch reads switches one at a time into private flags
 * and names, and preExecute demands exactly one valid mode combination. execute writes the schema,
 * database, one-file and name-index options into the shell's global metadata, then runs
 * MetaDataRegistration under a class loader built over the class path. The interaction built in
 * getInteraction turns registration callbacks into console output and y/n prompts, and adds schema
 * changes to registrationChanges, which execute checks afterwards under -verify.
 */
package com.midaza.tools.ptjx.register;

import com.midaza.product.Product;
import com.midaza.rt.metadata.DbOrSchemaMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.ptjx.AbstractRegistrationInteraction;
import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.CompilationError;
import com.midaza.tools.ptjx.CompilationWarning;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.ptjx.PtJxRuntimeException;
import com.midaza.tools.registration.LateRegistrationInteraction;
import com.midaza.tools.registration.RegistrationInteraction;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.InvalidUsageException;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.app.ToolJob;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This is the main class for registration.
 */
public class RegisterToolJob
      implements ToolJob {

   /**
    * SWITCH selects this job in isCmdLineSwitch. The others are matched case-insensitively in
    * digestNextSwitch, and each short form works the same as its long one.
    */
   static final String SWITCH          = "-register";
   static final String CREATE_SWITCH   = "-create";
   static final String CREATE_SWITCH_SHORT   = "-xc";
   static final String UPDATE_SWITCH   = "-update";
   static final String UPDATE_SWITCH_SHORT   = "-xu";
   static final String UPDATE_OR_CREATE_SWITCH   = "-updateOrCreate";
   static final String UPDATE_OR_CREATE_SWITCH_SHORT   = "-xuc";
   static final String VERBOSE_SWITCH  = "-verbose";
   static final String VERBOSE_SWITCH_SHORT  = "-v";
   static final String DUMP_SWITCH     = "-dump";
   static final String DEFAULT_DATABASE_PATH_SWITCH = "-defaultDatabasePath";
   static final String DEFAULT_DATABASE_PATH_SWITCH_SHORT = "-dbp";
   static final String WORKINGDIR_SWITCH = "-workingDir";
   static final String VERIFY_SWITCH    = "-verify";
   static final String VERIFY_SWITCH_SHORT    = "-xv";
   static final String QUERY_FOR_COMMIT_SWITCH    = "-queryCommit";
   static final String PTNAME_SIGNIFICANCE    = "-ptNameSignificance";
   static final String PTNAME_UNIQUE    = "-ptNameUnique";
   public static final String SCHEMA_SWITCH = "-schema";
   public static final String SCHEMA_SWITCH_SHORT = "-s";
   public static final String DATABASE_SWITCH = "-database";
   public static final String DATABASE_SWITCH_SHORT = "-db";
   
   public static final String ONE_FILE_SWITCH = "-Xonefile";

   /**
    * preExecute accepts create, update, verify or queryCommit alone, or update together with
    * updateOrCreate, which -updateOrCreate sets as a pair. interactive is forced to true at the
    * start of execute, whatever setInteractive was given before.
    */
   private boolean     createreg        = false,
                       updatereg        = false,
                       interactive      = false,
                       updateOrCreate   = false,
                       verifyreg        = false,
                       queryForCommit   = false,
                       onefile          = false;

   private ClassesCommandShell invokingClassesShell;
   private MultiCommandShell invokingCommandShell;
   private CompilationOutputReporter outputReporter;
   private boolean isDumpBackend = false;

   /**
    * Raised by one for each -verbose or -v, so "-v -v" gives 2. execute prints its debug dump only
    * above 4, and passes the level on to the registration peer.
    */
   protected int verbose;
   private String cmdLineDefaultDatabasePath = null;
   /**
    * Sum of the per-schema change counts handed over in wantCommitModification, whether or not
    * that commit was accepted. A nonzero total under -verify makes execute throw.
    */
   private int registrationChanges;

   private String mySchemaName;

   private String myDbName;

   /**
    * Zero means not given, so "-ptNameSignificance 0" leaves the index untouched, the same as
    * leaving the switch out. ptNameIndexUnique stays null unless given.
    */
   private int ptNameIndexSignificance;
   private String ptNameIndexUnique;


   public RegisterToolJob( ClassesCommandShell invokingClassesShell,
                             MultiCommandShell invokingCommandShell,
                             CompilationOutputReporter outputReporter ) {
      this.invokingClassesShell = invokingClassesShell;
      this.invokingCommandShell = invokingCommandShell;
      this.outputReporter = outputReporter;
   }

   /**
    * Reports a CompilationError when the name contains a backslash, a slash or the platform path
    * separator, but does not stop parsing; the caller still stores the name. That error later
    * keeps execute from registering, because execute requires zero compilation errors.
    */
   private void assertValidName( String name,
                                 String forSwitch ) {
      if ( name.indexOf('\\') >= 0 ||
           name.indexOf('/') >= 0 ||
           name.indexOf(File.pathSeparator) >= 0 ) {
         getOutputReporter().report(
               new CompilationError( MessageTemplate.REGISTER_REGISTER_RUNTIME_ERROR,
                                     "Invalid name '" + name + "' for switch -"
                                     + forSwitch + ": contains path separator",
                                     null, null ) );
      }
   }

   /**
    * Joins the non-null entries, each prefixed with "; ". For example {"A", null, "B"} yields ";
    * A; B", and an empty or all-null array gives "".
    */
   private static String deb( String[] strings ) {
      String res = "";
      for( int i=0 ; i<strings.length ; i++ ) {
         if ( strings[i] != null ) {
            res += "; " + strings[i];
         }
      }
      return res;
   }

   /**
    * Consumes one argument, plus the following one for switches that take a value. A missing or
    * non-numeric value is passed to errorArgument and parsing goes on. An unknown argument is
    * pushed back, so the iterator ends where it started.
    */
   public void digestNextSwitch( PushbackIterator iterator ) {
      String cmdLineArgument = iterator.next();

      if ( cmdLineArgument.equalsIgnoreCase( CREATE_SWITCH ) ||
           cmdLineArgument.equalsIgnoreCase( CREATE_SWITCH_SHORT ) ) {
         createreg = true;
      } else if ( cmdLineArgument.equalsIgnoreCase( UPDATE_SWITCH      ) ||
                  cmdLineArgument.equalsIgnoreCase( UPDATE_SWITCH_SHORT ) ) {
         updatereg = true;
      } else if ( cmdLineArgument.equalsIgnoreCase( UPDATE_OR_CREATE_SWITCH ) ||
                  cmdLineArgument.equalsIgnoreCase( UPDATE_OR_CREATE_SWITCH_SHORT ) ) {
         // Sets updatereg too, because preExecute's last accepted combination needs both flags.
         updatereg = true;
         updateOrCreate = true;
      } else if ( cmdLineArgument.equalsIgnoreCase( VERIFY_SWITCH ) ||
                  cmdLineArgument.equalsIgnoreCase( VERIFY_SWITCH_SHORT ) ) {
         verifyreg = true;
      } else if ( cmdLineArgument.equalsIgnoreCase( QUERY_FOR_COMMIT_SWITCH ) ) {
         queryForCommit = true;
      } else if ( cmdLineArgument.equalsIgnoreCase( VERBOSE_SWITCH ) ||
                  cmdLineArgument.equalsIgnoreCase( VERBOSE_SWITCH_SHORT ) ) {
         verbose++;
      } else if ( cmdLineArgument.equalsIgnoreCase( DUMP_SWITCH ) ) {
         isDumpBackend = true;
      } else if ( cmdLineArgument.equalsIgnoreCase( ONE_FILE_SWITCH ) ) {
          onefile = true;
      } else if ( cmdLineArgument.equalsIgnoreCase( DEFAULT_DATABASE_PATH_SWITCH ) ||
                  cmdLineArgument.equalsIgnoreCase( DEFAULT_DATABASE_PATH_SWITCH_SHORT ) ||
                  cmdLineArgument.equalsIgnoreCase( WORKINGDIR_SWITCH) ) {
         // -workingDir is an alias here: it fills the same default database path as
         // -defaultDatabasePath.
         if ( iterator.hasNext() ) {
            cmdLineDefaultDatabasePath = iterator.next();
         } else {
            invokingCommandShell.errorArgument( cmdLineArgument );
         }
      } else if ( cmdLineArgument.equalsIgnoreCase( SCHEMA_SWITCH ) ||
                  cmdLineArgument.equalsIgnoreCase( SCHEMA_SWITCH_SHORT ) ) {
         parseSchemaSwitch( iterator );
      } else if ( cmdLineArgument.equalsIgnoreCase( DATABASE_SWITCH ) ||
                  cmdLineArgument.equalsIgnoreCase( DATABASE_SWITCH_SHORT ) ) {
         parseDatabaseSwitch( iterator );
      } else if ( cmdLineArgument.equalsIgnoreCase( PTNAME_UNIQUE ) ) {
         if ( iterator.hasNext() ) {
            ptNameIndexUnique = iterator.next();
         } else {
            invokingCommandShell.errorArgument( cmdLineArgument );
         }
      } else if ( cmdLineArgument.equalsIgnoreCase( PTNAME_SIGNIFICANCE ) ) {
        if ( iterator.hasNext() ) {
           try {
              // A value such as "high" fails to parse, is reported, and leaves any earlier
              // significance in place.
              ptNameIndexSignificance = Integer.parseInt( iterator.next() );
           } catch ( NumberFormatException nfe ) {
              invokingCommandShell.errorArgument( cmdLineArgument );
           }
         } else {
            invokingCommandShell.errorArgument( cmdLineArgument );
         }
       } else {
         iterator.pushback();
      }
   }


   /**
    * The order matters. First the options go into the metadata. Then registration runs only if no
    * compilation errors were reported so far, including invalid names and duplicate switches.
    * Last, the verify check reads the change count gathered during the run. With -dump the
    * metadata is printed instead and nothing is registered.
    */
   public void execute() {
      setInteractive( true );

      if ( verbose > 4 ) {
         System.out.println( "Debug: Invoking registration with:"
                             + "\ncreatereg " + createreg
                             + "\nupdatereg " + updatereg
                             + "\nclasspath " + getClassPathString()
                             + "\nclassNames " + deb(getClassNames())
                             + "\ndefaultDatabasePath "
                             + cmdLineDefaultDatabasePath );
      }

      GlobalMetaData reg = invokingClassesShell.getAdmin().getRegistrationInfo();
      reg.setDefaultDatabasePath( getDefaultDatabasePath() );
      // Flagged as not default even when no path switch was given and the path passed above is
      // null.
      reg.setDefaultDatabasePathIsDefault( false );
      
      if( mySchemaName != null ) {
          DbOrSchemaMetaData sla = reg.getOrCreateSchemaMetaData( mySchemaName );
          // -Xonefile acts only on a schema or database named on the command line; without -schema
          // or -database it has no effect.
          if( onefile ) {
              sla.setOneFile( true );
              sla.setOneFileIsDefault( false );
          }
      }
      if( myDbName != null ) {
          DbOrSchemaMetaData dla = reg.getOrCreateDatabaseMetaData( myDbName );
          if( onefile ) {
              dla.setOneFile( true );
              dla.setOneFileIsDefault( false );
          }
      }
      
      if( ptNameIndexSignificance != 0 ) {
          reg.getClassMetaData( "com.midaza.odmg.adapter.poet.Name" ).getUsedIndex( "PtName_nameIdx" )
                .getIndexMemberMetaData( "name" ).setSignificance( ptNameIndexSignificance );
      }
      
      if( ptNameIndexUnique != null ) {
          // Only "true", in any letter case, makes the index unique. Any other value, such as
          // "yes" or "1", sets it to non-unique.
          boolean dbidxUnique = "true".equalsIgnoreCase( ptNameIndexUnique );
          reg.getClassMetaData( "com.midaza.odmg.adapter.poet.Name" ).getUsedIndex( "PtName_nameIdx" )
                .setUnique( dbidxUnique );
      }

      if ( isDumpBackend ) {
         System.out.println( reg.getDump() );
      } else if ( getOutputReporter().getNumberOfCompilationErrors() == 0 ) {
         // A backend without a dictionary loads the classes of the enhance path to register them.
         Thread thread = Thread.currentThread();
         ClassLoader loader = thread.getContextClassLoader();
         // The previous context loader becomes the parent, so classes off the class path still
         // resolve. The finally block restores the old loader and closes the new one even if
         // registration throws; a failure to close is ignored.
         URLClassLoader enhanceLoader = new URLClassLoader( toURLs(
               invokingClassesShell.getClassPath().asFileArray() ), loader );
         thread.setContextClassLoader( enhanceLoader );
         try {
            new MetaDataRegistration(getInteraction()).run( reg, verbose );
         } finally {
            thread.setContextClassLoader( loader );
            try {
               enhanceLoader.close();
            } catch ( IOException e ) {
            }
         }
      }

      // Under -verify, _wantCommit declines every commit, but the counts still reach
      // registrationChanges. So the check fails only if at least one change callback fired during
      // the run.
      if ( verifyreg && registrationChanges != 0 ) {
         throw new RegistrationChangesVerificationException();
      }
   }

   public String[] getClassNames() {
      return invokingClassesShell.getClassNames();
   }

   /**
    * Converts through URI, so each file becomes a file: URL. A MalformedURLException aborts the
    * whole conversion with PtJxRuntimeException.
    */
   private static URL[] toURLs( File[] files ) {
      URL[] urls = new URL[files.length];
      for( int i=0 ; i<files.length ; i++ ) {
         try {
            urls[i] = files[i].toURI().toURL();
         } catch ( MalformedURLException e ) {
            throw new PtJxRuntimeException( e.getMessage() );
         }
      }
      return urls;
   }

   public String getClassPathString() {
      String res = invokingClassesShell.getClassPathString();
      if ( res == null ) {
         // Falls back to "." when the shell reports no class path string.
         res = ".";
      }
      return res;
   }

   public String[] getConfFileNames() {
      return invokingClassesShell.getConfFileNames();
   }

   /**
    * @return null if not set on command line.
    */
   public File getDefaultDatabasePath() {
      if ( cmdLineDefaultDatabasePath != null ) {
         return new File( cmdLineDefaultDatabasePath );
      }
      return null;
   }

   /**
    * On first use, wraps the current reporter in an anonymous interaction and stores the wrapper
    * in outputReporter. After that, getOutputReporter returns the wrapper and the check passes. A
    * reporter that already implements LateRegistrationInteraction is used as it is.
    */
   protected LateRegistrationInteraction getInteraction() {
      if ( !(getOutputReporter() instanceof LateRegistrationInteraction) ) {
         outputReporter = new AbstractRegistrationInteraction(getOutputReporter()) {
            private PrintStream out = System.out;
            private boolean schemaExists = true;
            // schemaChanges counts change callbacks for the schema in progress;
            // wantCommitModification moves it into registrationChanges and resets it. schemaExists
            // becomes false once creation is offered after a failed update, which picks the "fresh
            // schema" message.
            private int schemaChanges = 0;

            // Under -verify, every commit is declined. With -queryCommit, only a schema with
            // counted changes prompts; one without changes gets an info line and is committed.
            // Without either switch, it always commits.
            private final boolean _wantCommit( String schemaName ) {
               if ( verifyreg ) {
                  return false;
               }
               if ( queryForCommit ) {
                  if ( schemaChanges > 0 ) {
                     return questionYN( "Commit changes to schema '" + schemaName + "' (y/n) " );
                  }
                  if ( schemaExists ) {
                     info( "There were no changes to schema '" + schemaName + "'." );
                  } else {
                     info( "Fresh schema '" + schemaName + "' is created now." );
                  }
                  return true;
               } else {
                  info( "Committing schema changes for schema '" + schemaName + "'." );
                  return true;
               }
            }

            public void addSubSchema( String masterSchema, String subSchema ) {
                info("Master schema '" + masterSchema+"': adding sub schema '" + subSchema+"'.");
            }
            
            private boolean askInteractive( String schemaName, String reason, String prompt ) {
               out.println( "Access to " + schemaName + " failed [" + reason + "]." );
               return questionYN( prompt );
            }

            public void classesAdded( String schemaName ) {
               out.print( "<classes added>" );
               schemaChanges++;
            }

            public void createDatabase( String databaseName ) {
                out.println( "Info: Created database '"+databaseName+"'.");
            }

            public void diskLayoutChanged( String schemaName ) {
               out.print( "<disk layout changed>" );
               schemaChanges++;
            }

            public void error( String msg ) {
               if ( getOutputReporter() instanceof RegistrationInteraction ) {
                  ((RegistrationInteraction)getOutputReporter()).error( msg );
               } else {
                  out.println( "Error: *** " + msg );
               }
            }

            public void indexChanged( String schemaName ) {
               out.print( "<index changed>" );
               schemaChanges++;
            }

            public void info( String msg ) {
               if ( getOutputReporter() instanceof RegistrationInteraction ) {
                  ((RegistrationInteraction)getOutputReporter()).info( msg );
               } else {
                  out.println( "Info: " + msg );
               }
            }

            public void memoryLayoutChanged( String schemaName ) {
               out.print( "<memory layout changed>" );
               schemaChanges++;
            }

            public void minStructureChanged( String schemaName ) {
               out.print( "<min structure changed>" );
               schemaChanges++;
            }

            // Reads characters until one of y, Y, n or N appears, so typing "maybe" counts as yes
            // at its 'y'. It then discards the rest of the line. End of input or an IOException
            // gives no.
            private boolean questionYN( String question ) {
               out.print( question );
               out.flush();
               char decision = 0;
               try {
                  int c = 0;
                  while ( decision != 'y' && decision != 'Y' &&
                        decision != 'n' && decision != 'N' ) {
                     c = System.in.read();
                     // end of input counts as "no"
                     if ( c < 0 ) {
                        break;
                     }
                     decision = (char) c;
                  }
                  while ( c >= 0 && c != '\n' ) {
                     c = System.in.read();
                  }
               } catch ( IOException e ) {
               }
               return decision == 'y' || decision == 'Y';
            }

            public void registeringBegin( String schemaName, String forClass ) {
               out.print( "Info: Registering in schema '" + schemaName + "': " + forClass );
            }

            public void registeringFinished( String schemaName ) {
               out.println();
            }

            public void resultChangedOldVersion( String schemaName ) {
               out.print( " (new version)" );
               schemaChanges++;
            }

            public void resultError( String errorMsg ) {
               out.print( " (Error!)" );
               report( MessageTemplate.REGISTER_REGISTER_RETURN_ERROR.getExpandedMessage(
                  errorMsg, null, null ) );
            }

            public void resultNewMetaType( String schemaName ) {
               out.print( " (new type)" );
               schemaChanges++;
            }

            public void resultSameVersion( String schemaName ) {
               out.print( " (already registered)" );
            }

            public void structureChanged( String schemaName ) {
               out.print( "<structure changed>" );
               schemaChanges++;
            }

            public void updateDatabase( String databaseName ) {
                out.println( "Info: Updated database '" +databaseName+"'.");
            }

            public boolean wantCommitModification( String schemaName ) {
               boolean res = _wantCommit( schemaName );
               // The count is handed over even when the commit is refused, which is what lets
               // -verify detect changes.
               registrationChanges += schemaChanges;
               schemaChanges = 0;
               return res;
            }

            public boolean wantCreate() {
               if ( getOutputReporter() instanceof RegistrationInteraction ) {
                  return ((RegistrationInteraction)getOutputReporter()).wantCreate();
               }
               return createreg;
            }

            // Without delegation, it records that the schema does not exist. Then it asks under
            // -queryCommit, accepts under -updateOrCreate, and otherwise asks only when
            // interactive is true.
            public boolean wantCreateAfterUpdateFails( String schemaName, String errorMsg ) {
               if ( getOutputReporter() instanceof RegistrationInteraction ) {
                  return((RegistrationInteraction)getOutputReporter()).wantCreateAfterUpdateFails( schemaName, errorMsg );
               }
               schemaExists = false;
               if ( queryForCommit ) {
                  return questionYN(
                     "Create new schema '" + schemaName + "'? (y/n) " );
               } else if ( updateOrCreate ) {
                  return true;
               } else {
                  return interactive && askInteractive( schemaName, errorMsg, "Create a new schema (y/n)? " );
               }
            }

            public boolean wantUpdate() {
               if ( getOutputReporter() instanceof RegistrationInteraction ) {
                  return
                     ((RegistrationInteraction)getOutputReporter()).wantUpdate();
               }
               // -verify and -queryCommit alone also answer yes here, even though neither sets
               // updatereg.
               return updatereg || verifyreg || queryForCommit;
            }

            public boolean wantUpdateAfterCreateFails( String schemaName, String errorMsg ) {
               if ( getOutputReporter() instanceof RegistrationInteraction ) {
                  return
                     ((RegistrationInteraction)getOutputReporter()).wantUpdateAfterCreateFails( schemaName, errorMsg );
               }
               // With -queryCommit, updating is never offered after a failed create.
               if ( queryForCommit ) {
                  return false;
               } else {
                  return interactive && askInteractive( schemaName, errorMsg, "Update existing schema (y/n)? " );
               }
            }
         };
      }
      return (LateRegistrationInteraction)outputReporter;
   }
   protected final ClassesCommandShell getInvokingShell() {
      return invokingClassesShell;
   }
   /**
    * Returns null after calling errorArgument when no value follows the switch.
    */
   private String getNextArgument( PushbackIterator iterator, String switchName ) {
      if ( iterator.hasNext() ) {
         return iterator.next();
      } else {
         invokingCommandShell.errorArgument( switchName );
      }
      return null;
   }
   public CompilationOutputReporter getOutputReporter() {
      return outputReporter;
   }
   public boolean isCmdLineSwitch( String arg ) {
      return arg.equalsIgnoreCase( SWITCH );
   }

   public boolean isRunningInsideIDE() {
      return invokingCommandShell.isRunningInsideIDE();
   }

   private void parseDatabaseSwitch( PushbackIterator cmdLine ) {
      if( cmdLine.hasNext() ) {
         // A repeated -database reports a duplicate-switch error, yet the later name still
         // replaces the earlier one.
         if( myDbName != null ) {
            getOutputReporter().report(
                  new CompilationError( MessageTemplate.REGISTER_DUPLICATE_SWITCH,
                                        DATABASE_SWITCH, null, null ) );
         }
         String sn = cmdLine.next();
         assertValidName( sn, DATABASE_SWITCH );
         myDbName = sn; 
      } else {
         invokingCommandShell.errorArgument( "-" + DATABASE_SWITCH + " requires a logical database name" );
      }
   }
         
   
   /**
    * Works like parseDatabaseSwitch, but the name is stored only when the product has a
    * dictionary. Otherwise a warning is reported and mySchemaName stays unset, so -Xonefile has no
    * schema to act on.
    */
   private void parseSchemaSwitch( PushbackIterator cmdLine ) {
      if( cmdLine.hasNext() ) {
         if( mySchemaName != null ) {
            getOutputReporter().report(
                  new CompilationError( MessageTemplate.REGISTER_DUPLICATE_SWITCH,
                                        SCHEMA_SWITCH, null, null ) );
         }
         String sn = cmdLine.next();
         assertValidName( sn, SCHEMA_SWITCH );
         if ( Product.get().hasDictionary() ) {
            mySchemaName = sn; 
         } else {
            getOutputReporter().report( new CompilationWarning(
                  MessageTemplate.REGISTER_NO_SCHEMA, "-schema", null, null ) );
         }
      } else {
         invokingCommandShell.errorArgument( "-" + SCHEMA_SWITCH + " requires a "
               + "logical schema name" );
      }
   }

   /**
    * The empty first branch means accepted. For example, "-create -update" fails, and so does
    * giving no mode switch at all.
    */
   public void preExecute()
         throws InvalidUsageException {
      // exactly one of create, update, updateOrCreate, verify, queryCommit must be set.
      if ( (  createreg && !updatereg && !verifyreg && !queryForCommit && !updateOrCreate )
            ||
            ( !createreg && updatereg && !verifyreg && !queryForCommit && !updateOrCreate )
            ||
            ( !createreg && !updatereg && verifyreg && !queryForCommit && !updateOrCreate )
            ||
            ( !createreg && !updatereg && !verifyreg && queryForCommit && !updateOrCreate )
            ||
            ( !createreg && updatereg && !verifyreg && !queryForCommit && updateOrCreate ) ) {
      } else {
         throw new InvalidUsageException(
               MessageTemplate.REGISTER_CREATE_OR_UPDATE.getExpandedMessage(
                  null, null, null ));
      }
   }

   public void setInteractive( boolean i ) {
      interactive = i;
   }

   public void usage() {
      getOutputReporter().report( MessageTemplate.PTJ_USAGE_REGISTER.getExpandedMessage( null, null, null ) );
   }

   /**
    * -verify or -queryCommit alone give false, even though preExecute accepts them.
    */
   public boolean wantRegister() {
      return updatereg || createreg;
   }

   /**
    * Thrown by execute after registration has finished, when -verify saw at least one schema
    * change.
    */
   public static class RegistrationChangesVerificationException
      extends PtJxRuntimeException {

      RegistrationChangesVerificationException() {
         super( "There were changes of persistence-capable classes." );
      }
   }
}
