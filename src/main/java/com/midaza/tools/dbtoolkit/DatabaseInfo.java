/*
 * Shows a scrollable two-column table of storage statistics for the database at one URI, as label
 * and value rows in a grid. open records the URI, then getInfo reads the creation time, a property
 * set from DatabaseMonitor, an object count and sizes through a persistence manager, and then
 * makeInfo turns those values into rows. Product.get().hasBlocksAndCache(), kept in isNavajo,
 * chooses which property keys are read and which rows are built: blocks, pages and cache in one
 * case, database and dictionary clusters in the other. Only the URI is written when serialized;
 * reading it back reopens the database and rebuilds the table.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.jdo.Extents;
import com.midaza.jdo.admin.DatabaseMonitor;
import com.midaza.product.Product;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.browser.common.SimpleDBServiceRetriever;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Also provides the Database Info action, which opens such a view for the URI of the current main
 * component.
 */
public class DatabaseInfo extends MainComponent implements Externalizable {
  private static final long serialVersionUID = -4762350273981479837L;
  BorderLayout borderLayout1 = new BorderLayout();
  Font         msgFont = new Font("Dialog", Font.PLAIN, 14);
  Font         valueFont = new Font("Dialog", Font.BOLD, 14);
  /**
   * The pattern keeps at most two fraction digits and drops trailing zeros, so 1.5 prints as "1.5"
   * and 3.3378 as "3.34".
   */
  DecimalFormat byteFormat = new DecimalFormat("###.##");
  private String uri;
  /**
   * Passed to openMainComponent by showInfoAction so that the opened view is of this class.
   */
  static  Class  thisClass = DatabaseInfo.class;

  /**
   * Actions of a freshly built DatabaseCheckMain; getActions places them before this view's own
   * action.
   */
  Action[] checkActions = (new DatabaseCheckMain()).getStaticActions();
  /**
   * Next grid row. It is advanced only when addLine actually adds a row and is never reset, so a
   * second open would append rows below the first table.
   */
  private int index = 0;
  private Date creationTime = new Date(0);
  /**
   * Filled by getInfo from infos; each is -1 when its key is missing or is not an integer.
   */
  int blockSize;
  int totalBlocks;
  int usedBlocks;
  int pageSize;
  int cacheSize;

  /**
   * Cluster counts and sizes for the database and its dictionary; getInfo fills the ones it reads,
   * using -1 for missing or non-integer values.
   */
  int clusterSize;
  int totalClusters;
  int usedClusters;
  int freeClusters;
  int dictClusterSize;
  int dictTotalClusters;
  int dictUsedClusters;
  int dictFreeClusters;

  /**
   * Raw key/value statistics from DatabaseMonitor; addInfo looks up its rows here by key.
   */
  private Properties infos;
  private int numberOfObjects = 0;
  private JScrollPane jScrollPane1 = new JScrollPane();
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private JPanel jPanel1 = new JPanel();
  private JLabel jLabel1 = new JLabel();
  /**
   * Result of Product.get().hasBlocksAndCache(). It picks the keys in getInfo, the rows in
   * makeInfo, and whether addLine parses the creation rows as dates.
   */
  private boolean isNavajo;


  /**
   * Layout errors are printed and swallowed, leaving a partly set-up panel instead of a failed
   * constructor.
   */
  public DatabaseInfo() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Looks the value up under key desc, so a missing key gives a null value and addLine adds no row
   * for it; the last argument becomes the tooltip.
   */
  private void addInfo( int line, String name, String desc, String property ) {
    addLine( line, name, infos.getProperty( desc ), property );
  }
  /**
   * Adds the name label in column 0 and the value in column 1 of grid row line, both anchored
   * top-left, with a 20 pixel gap before the value.
   */
  private void addLine( int line , String name, String property, String description) {
    JLabel e = new JLabel(name);
    e.setToolTipText(description);
    JLabel value = new JLabel();
    String text = "";
    // In the cluster case the two creation rows hold epoch milliseconds, which are turned into
    // Date text; a non-numeric value throws NumberFormatException out of makeInfo. With blocks and
    // cache the raw string is shown.
    if((name == "Database created" || name == "Dictionary created") && !isNavajo) {
      if(property != null) {
        Date database = new Date(Long.parseLong(property));
        text = database.toString();
      } else {
        text = "n/a";
      }
    } else {
      text = property;
    }
    value.setText(text);
    value.setToolTipText(description);
    e.setFont(msgFont);
    value.setFont(valueFont);
    // Rows with no value are dropped entirely. The values makeInfo builds by concatenation are
    // never null, so only addInfo rows can be dropped.
    if (property != null) {
      this.jPanel1.add(e,   new GridBagConstraints(0, line, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      this.jPanel1.add(value, new GridBagConstraints(1, line, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
      this.index++;
    }
  }


  /**
   * Scales a byte count to M or k with up to two decimals. The thresholds are strict, so 1048576
   * prints as "1024 k" and 3500000 as "3.34 M", while 1024 or less, including negative products of
   * -1 fields, prints as a plain integer.
   */
  private String bytes(long amount) {

    if (amount > 1024  * 1024) {

      return byteFormat.format(amount / (1024.0 * 1024)) + " M";

    } else if (amount > 1024) {

      return byteFormat.format(amount / 1024.0) + " k";

    } else {

      return String.valueOf(amount);

    }

  }

  /**
   * Copies the check actions into a new array one slot longer and puts showInfoAction last,
   * leaving the checkActions array itself as it is.
   */
  public Action[] getActions() {
    Action[] newList = checkActions;
    Action[] retValue = new Action[newList.length+1];
    for(int i = 0 ; i < newList.length ; i++) {
      retValue[i] = newList[i];
    }
    retValue[newList.length] = this.showInfoAction;
    return retValue;
  }
  /**
   * Must run after setURI, because the finally block releases the DatabaseManager entry under
   * getURI(). The object count is the size of the extent of Object including subclasses.
   */
  private void getInfo(DBService db) {
    DatabaseManager dbmanager = DatabaseManager.get();
    try {
    
      PersistenceManager pm = db.getPersistenceManager();
      creationTime = DatabaseMonitor.getCreationTime(pm);
      infos = DatabaseMonitor.getDatabaseInfo(pm);
      Extent extent = pm.getExtent(Object.class, true);
      numberOfObjects = Extents.size(extent);
      isNavajo = Product.get().hasBlocksAndCache();
      if(isNavajo) {
        // Block, page and cache keys are read only when isNavajo is true; the cluster fields keep
        // their earlier values, which are zero on a fresh view.
        blockSize = getPropertyValue(infos, "blockSize");;
        totalBlocks = getPropertyValue(infos, "totalBlocks");;
        usedBlocks = getPropertyValue(infos, "usedBlocks");;

        pageSize = getPropertyValue(infos, "pageSize");;
        cacheSize = getPropertyValue(infos, "cacheSize");;
      } else {
        clusterSize = getPropertyValue(infos, "DatabaseClusterSize");
        totalClusters = getPropertyValue(infos, "DatabaseNumberOfClusters");
        usedClusters = getPropertyValue(infos, "DatabaseNumberOfUsedClusters");
        dictClusterSize = getPropertyValue(infos, "DictionaryClusterSize");
        dictTotalClusters = getPropertyValue(infos, "DictionaryNumberOfClusters");
        dictUsedClusters = getPropertyValue(infos, "DictionaryNumberOfUsedClusters");
      }
    } finally {
      // Runs even when a read throws, so this view's reference on the URI is always released,
      // and its transaction does not keep the factory from closing.
      db.getTransaction().rollback();
      dbmanager.close(getURI());
    }
  }
  /**
   * Maps both an absent key and a non-integer value to -1, so callers cannot tell the two apart;
   * the -1 then shows up in makeInfo's rows and in the products computed from it.
   */
  private int getPropertyValue(Properties prop, String name) {
    try {
      String property = prop.getProperty(name);
      if(property != null) {
        return Integer.parseInt(property);
      } else {
        return -1;
      }
    } catch (NumberFormatException e) {
      return -1;
    }
  }
  /**
   * Only the info action, without the check actions that getActions adds.
   */
  public Action[] getStaticActions() {
    return new Action[] { showInfoAction };
  }
  public String getTitle() {
    return "Info " + uri;
  }
  public String getURI() {
    return uri;
  }
  /**
   * Nests the grid panel in a scroll pane that fills the center, so a long list of rows scrolls
   * vertically.
   */
  void jbInit() throws Exception {
    this.setLayout(borderLayout1);
    jPanel1.setLayout(gridBagLayout1);
    jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    jPanel1.setBorder(BorderFactory.createEtchedBorder());
    this.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(jPanel1, null);

  }
  /**
   * Every call passes the current index, which addLine advances after each added row, so rows
   * stack in call order without gaps. Sizes are multiplied as long: 600000 blocks of 8192 bytes is
   * 4915200000, which is beyond int range.
   */
  private void makeInfo() {
    if(isNavajo) {

      addInfo(index, "Database created", "creationTime", "Creation date and time of the database");
      addLine(index, "Number of objects", String.valueOf(numberOfObjects), "Number of currently stored Objects");
      addLine(index, "Total number of blocks", totalBlocks + "(" + bytes((long) totalBlocks * blockSize) + ")",
            "Total number of Blocks (Size in Byte)");
      // percentage truncates, so 37 of 200 used blocks gives 3700 / 200 = 18%.
      addLine(index, "Used Blocks", usedBlocks + "(" + bytes((long) usedBlocks * blockSize) + ", "
            + percentage(usedBlocks, totalBlocks) + ")",
            "Number of used Blocks  (Size in Byte, percentage of Total Blocks)");
      addLine(index, "Block size", String.valueOf(blockSize), "Size of one block in Byte");
      addLine(index, "Page size", String.valueOf(pageSize),
            "Fixed size portion (in Byte) that is read/written in one step during low level operations");
      // Cache size is counted in pages, so its byte size is pageSize times cacheSize.
      addLine(index, "Cache size", cacheSize + "(" + bytes((long) pageSize * cacheSize) + ")",
        "The size of an in-memory cache for the database in Pages");

      addInfo(index, "Index cache size", "indexCacheSize", "The size of the index node cache for all indexes in Nodes");
      addInfo(index, "Number of swap-out pages", "swapOutPages", "Number of pages that are swapped out when the database cache is full");
      addInfo(index, "Penalty for dirty page swap-out", "dirtyPageSwapOutPenalty", "Adds an additional 'time in cache' to control when pages are swapped out");
      addInfo(index, "Log file page size", "logPageSize", "Fixed size portion (in Byte) that is read/written in one step during low level operations");
      addInfo(index, "Log file cache size", "logCacheSize", "The size (in pages) of the in-memory cache for the recovery file");
      addInfo(index, "Name of log file", "logFileName", "Log file holds original state of objects until commit");
      addInfo(index, "Transaction mode", "transactionMode", "Specifies the type of recovery mechanism used - default is 2");
      addInfo(index, "Free space manager", "freeSpaceManager", "Name of the Free Space Manager");
      addInfo(index, "File version", "fileVersion", "Internal version of the database file format");
      addInfo(index, "Storage version", "storageVersion", "1: read only , 2: read/write , 3: exclusive");
    } else {
      addInfo(index, "Database created", "DatabaseCreationTime", "Creation date and time of the database");
      addLine(index, "Number of objects", String.valueOf(numberOfObjects), "Number of currently stored Objects");
      addLine(index, "Total number of clusters", totalClusters + "(" + bytes((long) totalClusters * clusterSize) + ")",
            "Total number of Clusters (Size in Bytes)");
      addInfo(index, "Length of file", "DatabaseLengthOfFile", "Length of database file in Byte");
      addLine(index, "Used Clusters", usedClusters + "(" + bytes((long) usedClusters * clusterSize) + ", "
            + percentage(usedClusters, totalClusters) + ")",
            "Number of used Clusters (Size in Bytes, percentage of Total Clusters)");
      addLine(index, "Cluster size", String.valueOf(clusterSize), "Size of one cluster in Byte");
      addInfo(index, "Number of clients", "DatabaseNumClients", "Current number of clients using the database");
      addInfo(index, "Free store manager", "DatabaseFSMVersion", "Version number of the Free Store Management (FSM)");
      addInfo(index, "File version", "DatabaseFileVersion", "Internal version of the database file format");
      addInfo(index, "Database Open Mode", "DatabaseOpenMode", "1: read only , 2: read/write , 3: exclusive");
      // The dictionary rows mirror the database rows above, using the Dictionary keys and the dict
      // fields.
      addInfo(index, "Dictionary created", "DictionaryCreationTime", "Creation date and time of the Dictionary");
      addLine(index, "Total number of clusters", dictTotalClusters + "("
            + bytes((long) dictTotalClusters * dictClusterSize) + ")", "Total number of Clusters (Size in Bytes)");
      addInfo(index, "Length of file", "DictionaryLengthOfFile", "Length of dictionary file in Byte");
      addLine(index, "Used Clusters", dictUsedClusters + "(" + bytes((long) dictUsedClusters * dictClusterSize) + ", "
            + percentage(dictUsedClusters, dictTotalClusters) + ")",
            "Number of used Clusters (Size in Bytes, percentage of Total Clusters)");
      addLine(index, "Cluster size", String.valueOf(dictClusterSize), "Size of one cluster in Byte");
      addInfo(index, "Number of clients", "DictionaryNumClients", "Current number of clients using the Dictionary");
      addInfo(index, "Free store manager", "DictionaryFSMVersion", "Version number of the Free Store Management (FSM)");
      addInfo(index, "File version", "DictionaryFileVersion", "Internal version of the dictionary file format");
      addInfo(index, "Dictionary Open Mode", "DictionaryOpenMode", "1: read only , 2: read/write , 3: exclusive");
    }
    
  }
  /**
   * Order matters: the URI must be set before getInfo releases it, and makeInfo needs the values
   * that getInfo read. Exceptions from getInfo propagate, and then no rows are built.
   */
  public void open(String uri, DBServiceRetriever dbRetriever) {
    setURI(uri);
    getInfo(dbRetriever.getDBService());
    makeInfo();
  }
  /**
   * Integer percentage of child over baby, truncated toward zero; a zero total yields "0%" instead
   * of dividing by zero.
   */
  private String percentage(long child, long baby) {
    if(baby == 0) {
      return "0%";
    } else {
      long retValue = child * 100 / baby;
      return new StringBuffer().append(retValue).append("%").toString();
    }
  }
  /**
   * Restores a view from its URI alone: it opens a fresh DBService, starts a write on it and runs
   * open, which re-reads all statistics. Any failure is rethrown as InvalidObjectException
   * carrying the original message.
   */
  public void readExternal(ObjectInput instr) throws IOException ,
    ClassNotFoundException {
    String uri = instr.readUTF();
    try {
      DBService ddb = new DBService();
      ddb.openDB( uri );
      ddb.startWrite();     
      open(uri, new SimpleDBServiceRetriever(ddb));
    } catch (Exception e) {
      throw new InvalidObjectException(e.getMessage());
    }
  }
  public void save() {
  }
  public void setReadOnly(boolean readOnly) {
  }
  public void setURI(String uri) {
    this.uri = uri;
  }
  public void shutdown() {
  }
  public boolean wantAppearInList() {
    return false;
  }
  /**
   * Only the URI is stored; readExternal rebuilds everything else from the database.
   */
  public void writeExternal(ObjectOutput outStr) throws java.io.IOException {
    outStr.writeUTF(uri);
  }
  /**
   * Opens a DatabaseInfo view for the URI of whichever main component is current, and does nothing
   * when that component has no URI.
   */
  private AbstractAction showInfoAction =
    new AbstractAction() {
      {
        putValue( Action.NAME, "Database Info" );
      }

      public void actionPerformed( ActionEvent e ) {
        MainComponent main = Main.theApp.currentMainComponent();
        if(main.getURI() != null) {
          String uri = main.getURI();
          Main.theApp.openMainComponent( uri, thisClass );
        }
      }
  };
}
